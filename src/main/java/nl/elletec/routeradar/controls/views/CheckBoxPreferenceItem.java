package nl.elletec.routeradar.controls.views;

import android.view.View;

/**
 * A settings row with a check box, bound to a boolean in the default preferences.
 */
public class CheckBoxPreferenceItem extends TogglePreferenceItem
{
    /**
     * Adds no behaviour to TogglePreferenceItem; the type only names the kind of row.
     */
    public CheckBoxPreferenceItem(View row, String prefKey, int titleRes, boolean defaultValue)
    {
        super(row, prefKey, titleRes, defaultValue);
    }
}
