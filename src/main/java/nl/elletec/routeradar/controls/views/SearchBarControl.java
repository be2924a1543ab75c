package nl.elletec.routeradar.controls.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.font.FontLoader;

/**
 * The SearchBar is a control within the application and can be used in several places and
 * identified by its root view. Can be used as search bar for road search or location search. After
 * instantiation you can set the required values of the control:
 * </br></br>
 * - Label text (optional)
 * </br>
 * - Entry field hint text
 * </br>
 * - Entry field text
 * </br>
 * - Add text watchers
 */
public class SearchBarControl
{
    // The root of this control view
    final View root;
    // Label shown inside the control.
    final AppCompatTextView label;
    // Clear button that will automatically hide when field is empty. Can be used to wipe all given text away.
    final AppCompatImageButton clearButton;
    // Entry field for giving input.
    final AppCompatEditText entryField;

    /**
     * Creates the view wrapper around the given root-view.
     * Creates and loads multiple attributes and listener in the control to make it work.
     *
     * @param root The root view
     */
    public SearchBarControl(View root)
    {
        this.root = root;
        this.label = root.findViewById(R.id.label);
        this.clearButton = root.findViewById(R.id.clear);
        this.entryField = root.findViewById(R.id.entry);

        // The label and the entry field share one font. The font is null if the asset fails to
        // load.
        Typeface tf = FontLoader.loadTypeface(root.getContext().getApplicationContext(), "font/rtl_graphiktt_medium.ttf");
        this.label.setTypeface(tf);
        this.entryField.setTypeface(tf);

        // This watcher is registered in the constructor, so it runs before watchers that callers
        // add later. The clear button only updates on text changes; until then it keeps the
        // visibility from the layout.
        this.addEntryWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only show the clear button when there is text
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Clearing fires the text watchers: the clear button hides, and listeners such as a list
        // filter see empty text.
        this.clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clear the entry field
                entryField.getText().clear();
            }
        });
    }

    /**
     * Sets the visibility of the root view.
     *
     * @param visibility The visibility constant (from View)
     */
    public void setRootVisibility(int visibility)
    {
        this.root.setVisibility(visibility);
    }

    /**
     * Sets the text attribute of the label.
     *
     * @param resId The text's resource ID
     */
    public void setLabelText(int resId)
    {
        this.label.setText(resId);
    }

    /**
     * Sets the hint text attribute of the entry-field.
     *
     * @param resId The text's resource ID
     */
    public void setHintText(int resId)
    {
        this.entryField.setHint(resId);
    }

    /**
     * Sets the text attribute of the entry-field.
     *
     * @param text Any text from which to make a string
     */
    public void setEntryText(CharSequence text)
    {
        this.entryField.setText(text);
    }

    /**
     * Adds a text-watcher to the entry-field.
     *
     * @param watcher The text-watcher to add
     */
    public void addEntryWatcher(TextWatcher watcher)
    {
        this.entryField.addTextChangedListener(watcher);
    }

    /**
     * Focusses the entry-field and shows the keyboard.
     *
     * @return True if and only if focus was acquired
     */
    public boolean focusEntry()
    {
        // Fails when the field is not focusable, for instance after setEntryClickListener with a
        // non-null listener.
        if (!this.entryField.requestFocus())
            return false;

        InputMethodManager imm = (InputMethodManager) this.entryField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT lets the system ignore the request; the return value reflects focus only.
        imm.showSoftInput(this.entryField, InputMethodManager.SHOW_IMPLICIT);

        return true;
    }

    /**
     * Sets the listener to use for clicks on the entry-field.
     *
     * @param listener The click-listener, or <code>null</code>
     */
    public void setEntryClickListener(View.OnClickListener listener)
    {
        // With a listener, the field cannot take focus, so a tap reaches the listener instead of
        // opening the keyboard. Passing null makes the field editable again.
        this.entryField.setFocusable(listener == null);
        this.entryField.setFocusableInTouchMode(listener == null);
        this.entryField.setOnClickListener(listener);
        // The wrapper gets the same listener, so taps around the field count as well.
        this.root.findViewById(R.id.entry_wrapper).setOnClickListener(listener);
    }
}
