package nl.elletec.routeradar.controls.views;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.font.FontLoader;

/**
 * A settings row that shows a title and a check box or switch, bound to a boolean in the default
 * preferences. Tapping the row or the control toggles the value and stores it.
 */
public class TogglePreferenceItem
{
    // The check box or switch of the row.
    private final CompoundButton toggleView;

    /**
     * Binds the row to the preference.
     *
     * @param row The root view of the row
     * @param prefKey The key of the preference
     * @param titleRes The title of the row
     * @param defaultValue The value shown while the preference is not stored
     */
    public TogglePreferenceItem(View row, final String prefKey, int titleRes, boolean defaultValue)
    {
        Typeface typeface = FontLoader.loadTypeface(row.getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        TextView titleView = row.findViewById(R.id.preference_title);
        titleView.setText(titleRes);
        titleView.setTypeface(typeface);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(row.getContext());
        // Kept in a field so the row's click listener flips the same control the preference
        // listener watches.
        this.toggleView = row.findViewById(R.id.preference_toggle);
        // Set before the listener is attached, so showing the value does not store it.
        this.toggleView.setChecked(preferences.getBoolean(prefKey, defaultValue));
        this.toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a tap never waits on storage.
                preferences.edit().putBoolean(prefKey, checked).apply();
            }
        });

        // Tapping the whole row toggles the control, which stores the value through its listener.
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flipping always changes the value, so the control's listener always runs and
                // stores the new value.
                toggleView.setChecked(!toggleView.isChecked());
            }
        });
    }
}
