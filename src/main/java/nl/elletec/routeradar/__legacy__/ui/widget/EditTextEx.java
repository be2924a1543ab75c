/*
 * EditText based on the platform class rather than an AppCompat one. When inflated from XML, it
 * passes the shared View styleable to UiUtils to apply a font and compound drawables.
 */
package nl.elletec.routeradar.__legacy__.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import nl.elletec.routeradar.Resources;
import nl.elletec.routeradar.__legacy__.app.UiUtils;

public class EditTextEx extends EditText {

    /**
     * No attributes are read here, so no font or drawables from UiUtils are applied.
     */
    public EditTextEx(Context context) {

        super(context);
    }

    public EditTextEx(
            Context context,
            AttributeSet attrs) {

        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public EditTextEx(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    private void applyAttributes(
            Context context,
            AttributeSet attrs) {

        // The edit-mode check keeps UiUtils from running in the layout editor preview.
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

            // Recycled only after both UiUtils calls have finished reading the array.
            attributes.recycle();
        }
    }

}
