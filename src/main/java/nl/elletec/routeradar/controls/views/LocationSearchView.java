package nl.elletec.routeradar.controls.views;

import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;

import nl.elletec.routeradar.R;

/**
 * A special case of the search-bar control.  Adds an action button with a settable icon and
 * click-listener.
 */
public class LocationSearchView extends SearchBarControl
{
    final AppCompatImageButton actionButton;

    /**
     * Creates the view wrapper around the given root-view.
     *
     * @param root
     *            The root view
     */
    public LocationSearchView(View root)
    {
        super(root);
        actionButton = root.findViewById(R.id.action);
    }

    /**
     * Sets the resource ID of the drawable to use for the action-button icon.
     *
     * @param resId
     *            The drawable resource ID
     */
    public void setActionIcon(int resId)
    {
        // AppCompatResources lets vector drawables load on older platform versions.
        actionButton.setImageDrawable(AppCompatResources.getDrawable(actionButton.getContext(), resId));
    }

    /**
     * Sets the listener to use for clicks on the action button.
     *
     * @param listener
     *            The click-listener, or <code>null</code>
     */
    public void setActionListener(View.OnClickListener listener)
    {
        actionButton.setOnClickListener(listener);
        // A null listener also disables the button, so it no longer takes clicks or looks active.
        actionButton.setEnabled(listener != null);
    }
}
