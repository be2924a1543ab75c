package nl.elletec.routeradar.report.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.AdViewProvider;
import nl.elletec.routeradar.net.analytics.PageView;

/**
 * Adapter for the report list; each row's view type is the layout resource id of its item. The ad
 * views created by ad rows are kept here, so the owning screen can resume, pause and destroy them.
 */
public class ReportAdapter extends RecyclerView.Adapter<BaseReportViewHolder> {
    protected final List<ReportItem> items = new ArrayList<>();
    /**
     * Shared with every ad holder, which adds its ad view here; entries stay until destroyAds
     * clears them.
     */
    protected final List<PublisherAdView> adViews = new ArrayList<>();

    @Override
    public BaseReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself the layout id, so it is inflated directly; false because the
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.app_v4_report_item:
                return new ReportViewHolder(view);
            case R.layout.app_v4_report_heading_item:
                return new HeadingViewHolder(view);
            case R.layout.app_v4_report_ad_item:
                return new AdViewHolder(view, adViews);
            // The footer layout and any other id fall through to here; this holder copes with a
            // layout that has no separator.
            default:
                return new SeparatorViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(BaseReportViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item's factory, so each row gets the layout that matches its
        // payload class.
        return items.get(position).getType();
    }

    /**
     * The list is copied into this adapter's own list and every row is rebound.
     */
    public void setItems(List<ReportItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // Ad holders that already created an ad view do not create another when they are rebound
        // here.
        notifyDataSetChanged();
    }

    public void resumeAds() {
        for (PublisherAdView adView : adViews) {
            adView.resume();
        }
    }

    public void pauseAds() {
        for (PublisherAdView adView : adViews) {
            adView.pause();
        }
    }

    /**
     * Destroyed ad views are forgotten, so a second call does nothing.
     */
    public void destroyAds() {
        for (PublisherAdView adView : adViews) {
            adView.destroy();
        }
        adViews.clear();
    }

    /**
     * Holder for rows without content of their own (the footer); the separator is optional.
     */
    static class SeparatorViewHolder extends BaseReportViewHolder {
        private final View separator;

        SeparatorViewHolder(View theView) {
            super(theView);
            separator = theView.findViewById(R.id.reportItemSeparator);
        }

        @Override
        protected void bind(ReportItem theItem) {
            if (separator != null) {
                separator.setVisibility(theItem.isVisible() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Holder for a section heading; its payload is the heading text.
     */
    static class HeadingViewHolder extends SeparatorViewHolder {
        private final TextView titleView;

        HeadingViewHolder(View theView) {
            super(theView);
            titleView = theView.findViewById(R.id.reportItemHeadingTextView);
        }

        @Override
        protected void bind(ReportItem theItem) {
            super.bind(theItem);
            // The cast holds because ofHeading is the only factory for this layout and passes a
            // String.
            titleView.setText((String) theItem.getPayload());
        }
    }

    /**
     * Holder for an ad row; its payload is the page the ad is targeted at. The ad view is created
     * once, on the first bind, by the activity when it provides ads; otherwise the row stays empty.
     */
    static class AdViewHolder extends SeparatorViewHolder {
        private final LinearLayout panel;
        private final List<PublisherAdView> adViews;
        /**
         * Kept per holder, not per item: once set, binding this holder to another ad row creates
         * no new ad view.
         */
        private boolean created;

        AdViewHolder(View theView, List<PublisherAdView> adViews) {
            super(theView);
            this.panel = theView.findViewById(R.id.reportItemAdPanel);
            this.adViews = adViews;
        }

        @Override
        protected void bind(ReportItem theItem) {
            super.bind(theItem);

            Context context = itemView.getContext();
            if (!created && context instanceof AdViewProvider) {
                // Set before creating, so a null ad view is not retried on later binds.
                created = true;
                // The cast holds because ofAd is the only factory for this layout and passes a
                // PageView.
                PublisherAdView adView = ((AdViewProvider) context).createAdView((PageView) theItem.getPayload(), panel);
                if (adView != null) {
                    adViews.add(adView);
                }
            }
        }
    }
}
