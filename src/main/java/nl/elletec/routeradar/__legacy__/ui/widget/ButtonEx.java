package nl.elletec.routeradar.__legacy__.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import nl.elletec.routeradar.Resources;
import nl.elletec.routeradar.__legacy__.app.UiUtils;

/**
 * Button that applies the custom font and compound drawables declared in its layout attributes.
 */
public class ButtonEx extends AppCompatButton {

    /**
     * Constructor.
     *
     * @param context Context used to inflate this view.
     */
    public ButtonEx(Context context) {

        // Created from code without attributes, so no custom styling is applied.
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context Context used to inflate this view.
     * @param attrs   Set of attributes that were specified in Xml.
     */
    public ButtonEx(
            Context context,
            AttributeSet attrs) {

        super(context, attrs);

        applyAttributes(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context      Context used to inflate this view.
     * @param attrs        Set of attributes that were specified in Xml.
     * @param defStyleAttr Style attribute.
     */
    public ButtonEx(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    /**
     * Applies attributes set for the view in Xml.
     *
     * @param context Context used to inflate the view.
     * @param attrs   Set of attributes that were specified in Xml.
     */
    private void applyAttributes(
            Context context,
            AttributeSet attrs) {

        // Skipped in the layout editor, where the font and drawable lookups are not run.
        if (!isInEditMode()) {

            // Read the attributes.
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

            // The typed array must be recycled once both helpers have read from it.
            attributes.recycle();
        }
    }
}
