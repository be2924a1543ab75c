package nl.elletec.routeradar.controls.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;

/**
 * Wraps a container view with an optional summary text.
 */
public class ItemViewHolder {

    /* region > attributes */

    protected final View container;
    protected final TextView summaryView;

    /* endregion */

    /* region > constructor */

    /**
     * The constructor for creating a view holder.
     *
     * @param container {@ref ItemViewHolder.container}
     */
    public ItemViewHolder(View container) {
        this.container = container;
        // The container must contain a TextView with this id.
        this.summaryView = container.findViewById(R.id.driveItemSummaryTextView);
    }

    /* endregion */

    /* region > public methods */

    /**
     * Sets the summary attribute in the summary text holder.
     *
     * @param summary Given summary String
     */
    public void setSummary(String summary) {
        // Null or empty hides the summary with GONE, so it takes no space in the layout.
        if (!TextUtils.isEmpty(summary)) {

            // The text is set before the view is shown, so stale text never flashes.
            this.summaryView.setText(summary);
            this.summaryView.setVisibility(View.VISIBLE);
        } else {
            this.summaryView.setVisibility(View.GONE);
        }
    }

    /**
     * Can hide or show the container entirely.
     *
     * @param visibility {@ref View.setVisibility()}
     */
    public void setContainerVisibility(int visibility) {
        this.container.setVisibility(visibility);
    }

    /* endregion */
}
