/*
 * Contract for building a banner ad view for a page and placing it in a given panel.
 */
package nl.elletec.routeradar.__legacy__.app;

import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import nl.elletec.routeradar.net.analytics.PageView;

public interface AdViewProvider {

	PublisherAdView createAdView(PageView pageView, LinearLayout panel);
	
}
