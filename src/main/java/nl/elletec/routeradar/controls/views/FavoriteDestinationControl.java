package nl.elletec.routeradar.controls.views;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestination;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.net.auth.AccountManager;
import nl.elletec.routeradar.ui.SearchFragment;

/**
 * The FavoriteDestinationControl is a control within the application and can be used in several places
 * and identified by its root view. It shows the user's favourite destination (home or work) and opens
 * the search screen to change it when clicked.
 *
 */
public class FavoriteDestinationControl implements AccountManager.AccountListener
{
    // String key that guides the control to a specific type of destination.
    private final String destinationKey;
    // Label that can be changed.
    private final TextView titleView;
    // Value that is related to the destination key and can then become that value.
    private final TextView valueView;

    /**
     * Creates the view wrapper around the given root-view.
     * Creates and loads multiple attributes and listener in the control to make it work with a user.
     * The value is not loaded before subscribing.
     *
     * @param root The root view
     * @param destinationKey The key String that guides the user to a destination.
     */
    public FavoriteDestinationControl(View root, String destinationKey)
    {
        // The key also selects which destination refreshValue looks up in MainApplication.
        this.destinationKey = destinationKey;
        Typeface typeface = FontLoader.loadTypeface(root.getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        this.titleView = root.findViewById(R.id.favorite_destination_label);
        this.titleView.setTypeface(typeface);

        int labelId = 0;
        int hintId = 0;
        int requestId = 0;
        String labelText = null;

        // For now this control is made specific for this app. Labels, id's and texts can be swapped around
        // to a variable if needed. At the moment all the attributes are made specific from the given key.
        switch (this.destinationKey)
        {
            case "home":
                labelId = R.string.favorite_destination_home_label;
                hintId = R.string.favorite_destination_search_home;
                requestId = R.id.settings_my_routeradar_destinations_home;
                labelText = "instellingen.mijnrouteradar.thuis";
                break;
            case "work":
                labelId = R.string.favorite_destination_work_label;
                hintId = R.string.favorite_destination_search_work;
                requestId = R.id.settings_my_routeradar_destinations_work;
                labelText = "instellingen.mijnrouteradar.werk";
                break;
        }

        titleView.setText(labelId);

        this.valueView = root.findViewById(R.id.favorite_destination_value);
        this.valueView.setTypeface(typeface);

        // These are copies because the anonymous listener can capture only final locals, and the
        // switch assigns the originals.
        final int finalRequestId = requestId;
        final int finalHintId = hintId;
        final String finalLabelText = labelText;
        // The search screen is opened through the event bus; this control holds no fragment
        // manager.
        root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks the event bus to push the search fragment.
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_ONE_BOX_SEARCH_FRAGMENT,
                        SearchFragment.createArguments(finalRequestId, finalHintId, R.string.favorite_destination_search_hint, finalLabelText)));

            }
        });
    }

    /**
     * Shows the address of the favourite destination, or a placeholder text when none is set.
     */
    protected void refreshValue()
    {
        // Null when no destination is stored under this key.
        FavoriteDestination destination = MainApplication.getInstance().getDestination(this.destinationKey);
        if (destination != null)
        {
            // Shown as "addressLine, city"; the address itself must be non-null.
            this.valueView.setText(destination.getAddress().getAddressLine() + ", " + destination.getAddress().getCity());
        }
        else
        {
            this.valueView.setText(R.string.favorite_destination_unknown_value);
        }
    }

    /**
     * Subscribe to the MainApplication and then refresh the current value.
     */
    public void subscribe()
    {
        // The listener is added before the refresh, so a destination update that finishes in
        // between is not missed.
        MainApplication.getInstance().addListener(this);
        this.refreshValue();
    }

    /**
     * Stops listening to the MainApplication.
     */
    public void unsubscribe()
    {
        // Must be paired with subscribe; until then the application keeps a reference to this
        // control and its views.
        MainApplication.getInstance().removeListener(this);
    }

    @Override
    public void onStarted(AccountManager.AccountOperation operation)
    {
        // Do nothing
    }

    @Override
    public void onSucceeded(AccountManager.AccountOperation operation)
    {
        // Only successful destination operations change the shown value; every other operation is
        // ignored.
        switch (operation)
        {
            case DestinationsRead:
            case DestinationCreate:
            case DestinationUpdate:
            case DestinationDestroy:
                this.refreshValue();
                break;
        }
    }

    @Override
    public void onFailed(AccountManager.AccountOperation operation, Throwable throwable)
    {
        // Do nothing
    }

    @Override
    public void onCancelled(AccountManager.AccountOperation operation)
    {
        // Do nothing
    }
}
