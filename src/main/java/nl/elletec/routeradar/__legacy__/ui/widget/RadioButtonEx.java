package nl.elletec.routeradar.__legacy__.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.Resources;
import nl.elletec.routeradar.__legacy__.app.UiUtils;

/**
 * Radio button whose height can track its width up to a limit, for example square buttons that
 * stop growing taller.
 */
public class RadioButtonEx
        extends AppCompatRadioButton {

    /**
     * -1 measures normally, 0 always keeps height equal to width, and a positive value keeps it
     * equal up to that many pixels.
     */
    private int heightFollowsWidthLimit = -1;

    /**
     * Exact height spec cached from the limit so measuring need not rebuild it.
     */
    private int fixedHeightSpec;

    public RadioButtonEx(Context context) {
        super(context);
    }

    public RadioButtonEx(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public RadioButtonEx(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    private void applyAttributes(
            Context context,
            AttributeSet attrs) {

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

            // A missing attribute reads as -1, which keeps normal measuring.
            setHeightFollowsWidthUntil(attributes.getDimensionPixelSize(
                    R.styleable.LegacyView_heightFollowsWidthUntil,
                    -1));

            attributes.recycle();
        }
    }


    @Override
    protected void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec) {

        // The width spec is passed as the height spec, so the height matches the width.
        if (heightFollowsWidthLimit == 0) {

            // Base the height to be the same as the width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        } else if (heightFollowsWidthLimit > 0) {

            // For example, with a limit of 100, a width of 80 gives height 80 and a width of 120
            // gives height 100.
            if (MeasureSpec.getSize(widthMeasureSpec) <= heightFollowsWidthLimit) {

                // The current width is not more than the set limit. Base the
                // height to be the same as the width.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);

            } else {

                // Fix the height on the limit value.
                super.onMeasure(widthMeasureSpec, fixedHeightSpec);
            }

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets the width of the view up to which its height follows its width.
     *
     * @param maxWidth Maximum width of the view after which point its height
     *                 is fixed.
     */
    public void setHeightFollowsWidthUntil(int maxWidth) {

        heightFollowsWidthLimit = maxWidth;
        if (heightFollowsWidthLimit > 0) {
            // Built here so onMeasure can use it directly whenever the limit is positive.
            fixedHeightSpec = MeasureSpec.makeMeasureSpec(heightFollowsWidthLimit, MeasureSpec.EXACTLY);
        } else {
            fixedHeightSpec = 0;
        }
    }
}
