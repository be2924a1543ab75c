/*
 * Base class for the observation screens. It reads the colour scheme from the arguments, wires the
 * send button and lane choice, styles option labels, and stores the finished report. Subclasses
 * inflate their layout in onCreateView and call setupRadioGroup, then override sendObservation to
 * set type and subtype before calling this version. This version adds direction and drive context,
 * puts the observation at the front of the application's list, saves it and finishes the activity.
 * Each fragment owns one Observation, created in the constructor and filled in only at send time.
 */
package nl.elletec.routeradar.__legacy__.ui.observation;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.drive.DriveContext;
import nl.elletec.routeradar.__legacy__.net.observations.Observation;
import nl.elletec.routeradar.__legacy__.ui.dialog.AutoCloseDialog;
import nl.elletec.routeradar.__legacy__.ui.widget.RadioButtonGroup;
import nl.elletec.routeradar.__legacy__.ui.widget.RadioButtonLayout;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;

public abstract class ObservationFragment
        extends AutoCloseDialog {

    /**
     * Set in onCreate, which runs before onCreateView, so subclasses can rely on it when choosing
     * the day or night layout. It is true when there are no arguments or no flag.
     */
    protected boolean dayScheme;

    protected Observation observation;
    /**
     * Created by setupRadioGroup; its selected data, "other" or "drive", becomes the observation's
     * direction.
     */
    private RadioButtonGroup laneRadioGroup;

    public ObservationFragment() {
        this.observation = new Observation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = this.getArguments();
        if (arguments != null)
            this.dayScheme = arguments.getBoolean("day-color-scheme", true);
        else
            this.dayScheme = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every subclass reports its screen through getPageView, which has to return a
        // PageView.
        AnalyticsManager.getInstance().trackScreen(this.getPageView());
    }

    /**
     * Takes the freshly inflated view because getView() is not yet available inside onCreateView.
     * A layout without a send button is accepted, and then only the lane group is created.
     */
    protected void setupRadioGroup(View view) {
        Button button = this.findSendButton(view);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendObservation();
                }
            });

        this.laneRadioGroup = new RadioButtonGroup(view);
        this.laneRadioGroup.addLayoutById(R.id.observationOtherLaneRadioButtonLayout, "other");
        this.laneRadioGroup.addLayoutById(R.id.observationMyLaneRadioButtonLayout, "drive");
    }

    protected void setOptionLabel(View view, int resourceId, String title, String description) {
        TextView textView = (TextView) view.findViewById(resourceId);
        SpannableString span;

        // With a description, the text is title, line break, description. For a 3-character title
        // and a 14-character description, the title style covers 0 to 3 and the subtitle style
        // covers 3 to 18, including the line break.
        if (TextUtils.isEmpty(description))
            span = new SpannableString(title);
        else
            span = new SpannableString(title + '\n' + description);

        final int titleLength = title.length();
        span.setSpan(
                new TextAppearanceSpan(
                        this.getActivity(),
                        this.dayScheme ? R.style.ObservationRadioButton_TextView_Day : R.style.ObservationRadioButton_TextView_Night),
                0,
                titleLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        if (!TextUtils.isEmpty(description))
            span.setSpan(
                    new TextAppearanceSpan(
                            this.getActivity(),
                            this.dayScheme ?
                                    R.style.ObservationRadioButton_Subtitle_TextView_Day :
                                    R.style.ObservationRadioButton_Subtitle_TextView_Night
                    ),
                    titleLength,
                    titleLength + description.length() + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

        textView.setText(span);
    }

    protected Button findSendButton(View view) {
        return (Button) view.findViewById(R.id.observationSendButton);
    }

    protected void setSendButtonEnabled(boolean enabled) {
        Button sendButton = this.findSendButton(this.getView());
        if (sendButton != null)
            sendButton.setEnabled(enabled);
    }

    /**
     * Looks the selected item up by id in the fragment's view and returns its data string; returns
     * null when there is no view or no item with the selected id.
     */
    protected String getSelectedData(RadioButtonGroup radioGroup) {
        View view = this.getView();
        if (view != null) {
            RadioButtonLayout selectedOption = (RadioButtonLayout) view.findViewById(radioGroup.getSelectedId());
            return selectedOption != null ? selectedOption.getData() : null;
        }

        return null;
    }

    protected String getDirection() {
        return this.getSelectedData(this.laneRadioGroup);
    }

    protected void sendObservation() {
        ObservationActivity activity = (ObservationActivity) this.getActivity();
        DriveContext context = activity.getDriveContext();
        // Without a drive context nothing is stored, but the activity is finished either way.
        if (context != null) {
            this.observation.setAnonymous(false);
            this.observation.setDirection(this.getDirection());
            this.observation.setContext(context);
            
            // Inserted at index 0 so the newest report comes first in the shared list.
            MainApplication.getObservations().add(0, this.observation);
            
            this.observation.save();
        }

        this.getActivity().finish();
    }

    protected void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = this.getFragmentManager();
        // The new screen replaces this one in R.id.container and is added to the back stack, so
        // pressing back restores this screen; the target fragment points back to it.
        fragment.setTargetFragment(this, 0);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.legacy_fragment_slide_left_enter, R.animator.legacy_fragment_slide_left_exit);
        transaction.replace(R.id.container, fragment).addToBackStack("frag").commit();
    }

    protected abstract PageView getPageView();
}
