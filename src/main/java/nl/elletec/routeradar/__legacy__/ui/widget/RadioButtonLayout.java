/*
 * Frame that expects a RadioButton as child 0 and a CheckedTextView as child 1. The check state
 * lives in the radio button and is mirrored to the text view. The XML "checked" value is held in a
 * field and applied only once inflation has added the children. Any child missing or of the wrong
 * type is skipped, so each call on it becomes a no-op.
 */
package nl.elletec.routeradar.__legacy__.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.Resources;

public class RadioButtonLayout extends FrameLayout {

    /**
     * An opaque string that RadioButtonGroup stores on registration and callers read back with
     * getData.
     */
    protected String data;

    /**
     * Holds only the initial XML value. setChecked does not update it, and isChecked reads the
     * radio button instead.
     */
    protected boolean checked;

    /**
     * Without attributes, checked stays false.
     */
    public RadioButtonLayout(Context context) {
        super(context);
    }

    public RadioButtonLayout(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public RadioButtonLayout(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    protected void applyAttributes(
            Context context,
            AttributeSet attrs) {

        // Read the Xml attributes.
        TypedArray attributes = context.obtainStyledAttributes(
                attrs,
                Resources.Styleables.View);

        // Defaults to false when the attribute is absent.
        checked = attributes.getBoolean(
                R.styleable.LegacyView_checked,
                false);

        attributes.recycle();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {

        // The listener goes only on the radio button, not on the frame. If child 0 is not a
        // RadioButton, the listener is dropped.
        RadioButton radioButton = getRadioButton();
        if (radioButton != null) {
            radioButton.setOnClickListener(listener);
        }
    }

    @Override
    protected void onFinishInflate() {

        // Perform base class operation.
        super.onFinishInflate();

        // Children exist only after inflation finishes. In the constructor, getRadioButton would
        // find none, so the XML value is applied here.
        setChecked(checked);
    }

    protected RadioButton getRadioButton() {

        // Only child 0 is checked. null means it is missing or not a RadioButton.
        if (getChildCount() >= 1) {

            View radioButtonView = getChildAt(0);

            if (radioButtonView instanceof RadioButton) {

                return (RadioButton) radioButtonView;
            }
        }

        return null;
    }

    protected RadioButtonEx getRadioButtonEx() {

        if (getChildCount() >= 1) {
            View radioButtonView = getChildAt(0);
            if (radioButtonView instanceof RadioButtonEx) {
                return (RadioButtonEx) radioButtonView;
            }
        }

        return null;
    }

    /**
     * Looks only at child 1, so text calls do nothing when there are fewer than two children.
     */
    protected CheckedTextView getTextView() {

        if (getChildCount() >= 2) {

            View textView = getChildAt(1);

            if (textView instanceof CheckedTextView) {
                return (CheckedTextView) textView;
            }
        }

        return null;
    }

    public boolean isChecked() {

        // Reports false when there is no radio button, even if the XML "checked" was true.
        RadioButton radioButton = getRadioButton();
        if (radioButton != null) {
            return radioButton.isChecked();
        }
        return false;
    }

    public void setChecked(boolean checkedValue) {

        RadioButton radioButton = getRadioButton();
        if (radioButton != null) {
            radioButton.setChecked(checkedValue);
        }

        CheckedTextView textView = getTextView();
        if (textView != null) {
            textView.setChecked(checkedValue);
        }
    }

    /**
     * Does nothing unless child 0 is a RadioButtonEx; a plain RadioButton is skipped.
     */
    public void setHeightFollowsWidthUntil(int maxWidth) {

        RadioButtonEx radioButton = getRadioButtonEx();
        if (radioButton != null) {
            radioButton.setHeightFollowsWidthUntil(maxWidth);
        }
    }

    public void setData(String value) {

        data = value;
    }

    public String getData() {

        return data;
    }

    public void setText(String value) {

        CheckedTextView textView = getTextView();
        if (textView != null) {
            textView.setText(value);
        }
    }
}
