/*
 * Checked text view that, when built from XML, reads the shared View styleable. It passes those
 * attributes to UiUtils.applyFontFromAttrs and applyCompoundDrawables before recycling them.
 */
package nl.elletec.routeradar.__legacy__.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import nl.elletec.routeradar.Resources;
import nl.elletec.routeradar.__legacy__.app.UiUtils;

public class CheckedTextViewEx extends AppCompatCheckedTextView {

    /**
     * Built without an AttributeSet, so applyAttributes is never called and no font or drawables
     * are applied.
     */
    public CheckedTextViewEx(Context context) {
        super(context);
    }

    public CheckedTextViewEx(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public CheckedTextViewEx(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    private void applyAttributes(
            Context context,
            AttributeSet attrs) {

        // Skipped in the layout editor preview, so the view there shows only the attributes the
        // base class handles.
        if (!isInEditMode()) {

            TypedArray attributes = context.obtainStyledAttributes(
                    attrs,
                    Resources.Styleables.View);

            UiUtils.applyFontFromAttrs(
                    context,
                    this,
                    attributes);

            UiUtils.applyCompoundDrawables(
                    context,
                    this,
                    attributes);

            // The TypedArray must be recycled after both UiUtils calls, because they read from it.
            attributes.recycle();
        }
    }
}
