/*
 * Makes a set of RadioButtonLayouts behave as one exclusive choice. Each added layout gets the
 * shared clickListener on its radio button. A click or selectIndex goes to onItemSelected, which
 * unchecks every layout, checks the chosen one and then tells the SelectionListener. The list
 * order gives the indexes used by selectIndex.
 */
package nl.elletec.routeradar.__legacy__.ui.widget;

import android.view.View;
import android.view.ViewParent;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonGroup {

    private View rootView;

    /**
     * A layout added twice appears twice. It is then unchecked twice and takes up two indexes.
     */
    private final List<RadioButtonLayout> layouts = new ArrayList<>();

    private SelectionListener selectionListener;

    public interface SelectionListener {

        void onSelected(View radioButtonView);
    }

    public RadioButtonGroup(View root) {

        rootView = root;
    }

    protected void registerLayoutWithData(
            View parentView,
            int resourceId,
            String data) {

        // A null parent or a missing id is ignored silently. If the found view is not a
        // RadioButtonLayout, the cast throws ClassCastException.
        if (parentView != null) {

            RadioButtonLayout layout = (RadioButtonLayout) parentView.findViewById(resourceId);
            if (layout != null) {

                layout.setData(data);
                layouts.add(layout);
                layout.setOnClickListener(clickListener);
            }
        }
    }

    public void addLayoutById(
            int resourceId,
            String data) {

        registerLayoutWithData(rootView, resourceId, data);
    }

    public void addLayout(RadioButtonLayout radioButtonLayout) {

        layouts.add(radioButtonLayout);
        radioButtonLayout.setOnClickListener(clickListener);
    }

    /**
     * An instance field initializer, so it exists before the constructor body runs and before any
     * layout is added.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onItemSelected(v);
        }
    };

    protected void onItemSelected(View view) {

        // Clearing every layout first means at most one stays checked afterwards.
        for (RadioButtonLayout layout : layouts) {
            layout.setChecked(false);
        }

        // A click arrives from the inner RadioButton, so its parent layout is the one checked.
        // selectIndex passes the layout itself.
        if (view instanceof RadioButton) {

            ViewParent parent = view.getParent();
            if (parent instanceof RadioButtonLayout) {
                ((RadioButtonLayout) parent).setChecked(true);
            }

        } else if (view instanceof RadioButtonLayout) {

            ((RadioButtonLayout) view).setChecked(true);
        }

        if (selectionListener != null) {
            // The listener gets the view as passed in: the RadioButton on a click, the layout on
            // selectIndex.
            selectionListener.onSelected(view);
        }
    }

    /**
     * Returns the view id of the first checked layout in list order, or 0 when none is checked.
     */
    public int getSelectedId() {

        for (RadioButtonLayout layout : layouts) {
            if (layout.isChecked()) {
                return layout.getId();
            }
        }

        return 0;
    }

    public void setSelectionListener(SelectionListener value) {

        selectionListener = value;
    }

    public void selectIndex(int index) {

        // An index at or past the end does nothing. For example, with 3 layouts, selectIndex(3) is
        // ignored. A negative index reaches layouts.get and throws.
        if (index < layouts.size()) {

            onItemSelected(layouts.get(index));
        }
    }
}
