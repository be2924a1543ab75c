package nl.elletec.routeradar.controls.views;

import android.view.View;

/**
 * A settings row with a switch, bound to a boolean in the default preferences.
 */
public class SwitchPreferenceItem extends TogglePreferenceItem
{
    public SwitchPreferenceItem(View row, String prefKey, int titleRes, boolean defaultValue)
    {
        super(row, prefKey, titleRes, defaultValue);
    }
}
