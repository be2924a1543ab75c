/*
 * Shows the user's own observations in a RecyclerView. setItems copies a new list of
 * ObservationItem rows into the adapter's own list and redraws every row. Each bind turns the
 * observation's type, and for dangers its subtype, into a screen title, and formats its timestamp
 * in the Dutch locale. Each view holder loads the font once, when it is created.
 */
package nl.elletec.routeradar.adapters.observations;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.net.observations.Observation;
import nl.elletec.routeradar.font.FontLoader;

/**
 * Adapter for the list of the user's own observations: per row the kind of observation and when
 * it was made.
 */
public class ObservationAdapter extends RecyclerView.Adapter<ObservationAdapter.ObservationViewHolder> {
    /**
     * Owned by the adapter: setItems copies the entries in, so later changes to the caller's list
     * reach the rows only through another setItems.
     */
    protected final List<ObservationItem> items = new ArrayList<>();

    @Override
    public ObservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, because RecyclerView
        // attaches the row itself and an attached view would already have a parent.
        return new ObservationViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_v4_observation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ObservationViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces all rows.
     */
    public void setItems(List<ObservationItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // There is no per-row diff, so every visible row is bound again.
        notifyDataSetChanged();
    }

    /**
     * The title of the observation screen on which an observation of this type is made.
     */
    protected static int getTitle(Observation observation) {
        // An unknown type falls through to the general observation title.
        switch (observation.getType()) {
            case Observation.OBSERVATION_TYPE_JAM:
                return R.string.title_observation_jam;
            case Observation.OBSERVATION_TYPE_SPEEDCONTROL:
                return R.string.title_observation_speedcontrol;
            // A null subtype counts as a road danger; "weather-fog" starts with "weather" and gets
            // the weather title.
            case Observation.OBSERVATION_TYPE_DANGER:
                // The weather dangers have subtypes "weather-fog" and "weather-road-slippery".
                return observation.getSubtype() != null && observation.getSubtype().startsWith("weather")
                        ? R.string.title_observation_danger_weather
                        : R.string.title_observation_danger_road;
            case Observation.OBSERVATION_TYPE_MAP_ERROR_MAX_SPEED:
                return R.string.title_observation_map_error_max_speed;
            case Observation.OBSERVATION_TYPE_MAP_ERROR_OTHER:
                return R.string.title_observation_map_error_other;
            default:
                return R.string.title_observation;
        }
    }

    static class ObservationViewHolder extends RecyclerView.ViewHolder {
        private final View separatorView;
        private final TextView titleView;
        private final TextView timestampView;

        ObservationViewHolder(View view) {
            super(view);
            // Loaded per holder and applied to both text views; the separator takes no font.
            final Typeface typeface = FontLoader.loadTypeface(view.getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

            separatorView = view.findViewById(R.id.observation_separator);
            titleView = view.findViewById(R.id.observation_title);
            titleView.setTypeface(typeface);
            timestampView = view.findViewById(R.id.observation_timestamp);
            timestampView.setTypeface(typeface);
        }

        void bind(ObservationItem item) {
            Observation observation = item.getObservation();
            // GONE, not INVISIBLE, so a row without a separator takes no space for it.
            separatorView.setVisibility(item.isSeparatorVisible() ? View.VISIBLE : View.GONE);
            titleView.setText(getTitle(observation));
            // No time is shown for an observation without a drive context.
            Date timestamp = observation.getTimestamp();
            // Day-month-year and 24-hour time are joined by a no-break space, so a wrapped line
            // keeps them together; setting null clears the text a recycled row still holds.
            timestampView.setText(timestamp != null
                    ? new SimpleDateFormat("dd-MM-yyyy\u00A0HH:mm", UiUtils.getDutchLocale()).format(timestamp)
                    : null);
        }
    }
}
