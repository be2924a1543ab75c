/*
 * Builds the about section of settings, whose rows open the store rating page, a feedback email,
 * the FAQ link, the conditions, the privacy statement and the licenses. onCreateView applies the
 * fonts and binds each row to one of the public opener methods. The rate, feedback and FAQ openers
 * record a page view before launching. The conditions, privacy and licenses openers instead pass a
 * dotted screen name as an intent extra to the web view activity. trackScreen records the index
 * page of this screen.
 */
package nl.elletec.routeradar.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarWebViewActivity;
import nl.elletec.routeradar.__legacy__.ui.util.AppInfo;
import nl.elletec.routeradar.__legacy__.ui.helpers.EmailIntentBuilder;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.config.Config;
import nl.elletec.routeradar.ui.AnalyticsScreen;
import nl.elletec.routeradar.font.FontLoader;

public class AboutFragment extends Fragment implements AnalyticsScreen {
	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The two typefaces are loaded from assets on each view creation and applied to the
		// captions below: semibold for headings, regular for rows.
		View view = inflater.inflate(R.layout.app_v4_fragment_settings_about_routeradar, container, false);
		Context applicationContext = getContext().getApplicationContext();
		Typeface typefaceSemibold = FontLoader.loadTypeface(applicationContext, "font/rtl_graphiktt_semibold.ttf");
		Typeface typefaceRegular = FontLoader.loadTypeface(applicationContext, "font/rtl_graphiktt_regular.ttf");

		((TextView) view.findViewById(R.id.title)).setTypeface(typefaceSemibold);

		((TextView) view.findViewById(R.id.settings_about_questions_and_feedback_caption)).setTypeface(typefaceSemibold);

		((TextView) view.findViewById(R.id.settings_about_review_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_about_review).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRateApp();
			}
		});

		((TextView) view.findViewById(R.id.settings_about_feedback_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_about_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFeedbackEmail();
			}
		});

		((TextView) view.findViewById(R.id.settings_about_faq_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_about_faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second argument becomes the suffix of the tracked page name in openUrl.
				openUrl(Config.getRouteradarFaqURL(), "veelgesteldevragen");
			}
		});

		((TextView) view.findViewById(R.id.settings_about_conditions_and_privacy_caption)).setTypeface(typefaceSemibold);

		((TextView) view.findViewById(R.id.settings_about_conditions_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_about_conditions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openConditions();
			}
		});

		((TextView) view.findViewById(R.id.settings_about_privacy_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_about_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyStatement();
			}
		});

		((TextView) view.findViewById(R.id.settings_about_licenses_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_about_licenses).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLicenses();
			}
		});

		((TextView) view.findViewById(R.id.settings_about_other_caption)).setTypeface(typefaceSemibold);

		((TextView) view.findViewById(R.id.settings_about_version_caption)).setTypeface(typefaceRegular);

		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is delegated to the hosting activity, which decides what leaving this
				// screen means.
				getActivity().onBackPressed();
			}
		});

		return view;
	}

	/**
	 * The page view is tracked before the market intent for the given package name is started.
	 */
	public void openRateApp() {
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle("instellingen.overrouteradar.beoordeel", null));
		startActivity(AppInfo.createMarketIntent("nl.elletec.routeradar"));
	}

	public void openFeedbackEmail() {
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle("instellingen.overrouteradar.feedback", null));
		FragmentActivity activity = getActivity();
		// The builder gets the activity so it can start the chooser; the chooser title, subject
		// and body come from string resources.
		EmailIntentBuilder emailBuilder = new EmailIntentBuilder(activity);
		emailBuilder.setChooserTitle(getString(R.string.about_email_intent_title));
		emailBuilder.setRecipient("support@mail.example");
		emailBuilder.setSubject(getString(R.string.about_email_subject));
		// The body template is filled with three values in order: the version name, the device
		// name and the OS version.
		emailBuilder.setBody(getString(R.string.about_email_body_template,
				new AppInfo(activity).getVersionName(true),
				AppInfo.getDeviceName(),
				AppInfo.getOsVersion()));
		emailBuilder.send();
	}

	public void openConditions() {
		// Each of the three web view openers puts the same three extras, which hold a screen
		// title, an HTML file name and a dotted screen name. The openers differ only in these
		// values.
		Intent intent = new Intent(getActivity(), RouteradarWebViewActivity.class);
		intent.putExtra("7915159d4899483edd7d0b657a10b005", getString(R.string.title_conditions));
		intent.putExtra("9da111932d9f283c3bc87949a2ff4dc3", "conditions.html");
		intent.putExtra("5e663d22dd69e90b66ed5b3d8fb767d9", "instellingen.overrouteradar.gebruiksvoorwaarden");
		startActivity(intent);
		// Called right after startActivity so the new screen slides in from the right while this
		// one slides out to the left.
		getActivity().overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
	}

	public void openPrivacyStatement() {
		Intent intent = new Intent(getActivity(), RouteradarWebViewActivity.class);
		intent.putExtra("7915159d4899483edd7d0b657a10b005", getString(R.string.title_privacy));
		intent.putExtra("9da111932d9f283c3bc87949a2ff4dc3", "privacy.html");
		intent.putExtra("5e663d22dd69e90b66ed5b3d8fb767d9", "instellingen.overrouteradar.privacystatement");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
	}

	public void openLicenses() {
		Intent intent = new Intent(getActivity(), RouteradarWebViewActivity.class);
		intent.putExtra("7915159d4899483edd7d0b657a10b005", getString(R.string.title_licenses));
		intent.putExtra("9da111932d9f283c3bc87949a2ff4dc3", "licenses.html");
		intent.putExtra("5e663d22dd69e90b66ed5b3d8fb767d9", "instellingen.overrouteradar.licenties");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
	}

	public void openUrl(String url, String option) {
		// For example, option "veelgesteldevragen" is tracked as
		// "instellingen.overrouteradar.veelgesteldevragen".
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle("instellingen.overrouteradar." + option, null));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The URL is handed to whichever app handles ACTION_VIEW for it, such as a browser.
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void trackScreen() {
		AnalyticsManager.getInstance().trackScreen(PageView.createIndex("instellingen.overrouteradar"));
	}
}
