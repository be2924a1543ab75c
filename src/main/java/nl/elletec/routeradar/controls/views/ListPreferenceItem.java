package nl.elletec.routeradar.controls.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.ui.OptionPickerFragment;

/**
 * A settings row that shows a title and, as summary, the label of the current value of a string
 * in the default preferences. Tapping the row opens the option picker for it.
 */
public class ListPreferenceItem implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // Key of the string in the default preferences.
    private final String prefKey;
    // Labels and values are parallel arrays: label i is shown for value i.
    private final String[] labels;
    /**
     * values must not be longer than labels. A matching value at an index with no label throws in
     * refreshSummary.
     */
    private final String[] values;
    // Value used while the preference is not stored.
    private final String defaultValue;
    private final SharedPreferences preferences;
    // Shows the label of the current value.
    private final TextView summaryView;

    /**
     * The picker opened from this row plays no sound.
     */
    public ListPreferenceItem(View row, String prefKey, int titleRes, int labelsRes, int valuesRes, String defaultValue, String analyticsGroup, String analyticsType)
    {
        this(row, prefKey, titleRes, labelsRes, valuesRes, defaultValue, analyticsGroup, analyticsType, false);
    }

    /**
     * Binds the row to the preference; the arguments after the row are handed to the option picker.
     *
     * @param playSoundEnabled If the picker plays the sound of a chosen value
     */
    public ListPreferenceItem(View row, final String prefKey, int titleRes, int labelsRes, int valuesRes, final String defaultValue, final String analyticsGroup, final String analyticsType, final boolean playSoundEnabled)
    {
        Context context = row.getContext();
        this.prefKey = prefKey;
        this.labels = context.getResources().getStringArray(labelsRes);
        this.values = context.getResources().getStringArray(valuesRes);
        this.defaultValue = defaultValue;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Typeface typeface = FontLoader.loadTypeface(context.getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        final String title = context.getString(titleRes);
        TextView titleView = row.findViewById(R.id.preference_title);
        titleView.setText(title);
        titleView.setTypeface(typeface);

        this.summaryView = row.findViewById(R.id.preference_summary);
        this.summaryView.setTypeface(typeface);
        // Filled once here. startListening must be called to follow later changes.
        this.refreshSummary();

        // The picker is opened through the event bus; it stores the chosen value under the same key.
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_PREFERENCE_LIST_FRAGMENT,
                        OptionPickerFragment.createArgs(prefKey, title, labels, values, defaultValue, analyticsGroup, analyticsType, playSoundEnabled)));
            }
        });
    }

    /**
     * Shows the label of the current value, or nothing when the value is not in the list.
     */
    protected void refreshSummary()
    {
        String value = this.preferences.getString(this.prefKey, this.defaultValue);
        // Cleared first so that a value not in the list shows nothing instead of the previous
        // label.
        this.summaryView.setText(null);
        // The loop does not stop at a match, so with duplicate values the last label is shown.
        for (int i = 0; i < this.values.length; i++)
        {
            if (this.values[i].equals(value))
            {
                this.summaryView.setText(this.labels[i]);
            }
        }
    }

    /**
     * Follows changes of the preference and refreshes the summary; pair it with stopListening.
     */
    public void startListening()
    {
        // SharedPreferences keeps only a weak reference to its listeners, so this item must be
        // held strongly while it listens.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        // Catches changes made while not listening, such as a value stored by the picker.
        this.refreshSummary();
    }

    public void stopListening()
    {
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // key can be null when the preferences are cleared. equals then gives false and the
        // summary is not refreshed.
        if (this.prefKey.equals(key))
        {
            this.refreshSummary();
        }
    }
}
