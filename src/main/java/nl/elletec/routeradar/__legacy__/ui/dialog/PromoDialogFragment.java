package nl.elletec.routeradar.__legacy__.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.purchases.util.PurchaseProduct;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;

/**
 * Promotes Routeradar Pro. RouteradarProExtra is shown when a user without Pro tries a Pro
 * feature (offline mode, map download). Buying starts the store's subscription flow through the
 * PurchaseManager, whose result comes back to MainActivity as request 1009; a logged-out user is
 * sent to the login-needed dialog instead. A Pro user only reads that Pro is on.
 */
public class PromoDialogFragment extends BaseDialog
{
	public enum PromoType {
		RouteradarPro,
		RouteradarProExtra
	}

	private static final String ARG_PROMO_TYPE = "promoType";
	private static final String ARG_ANALYTICS_SOURCE = "analyticsSource";

	/**
	 * @param analyticsSource The screen the promo is opened from, as the first part of its page
	 *                        name
	 */
	public static Bundle newArguments(PromoType type, String analyticsSource)
	{
		Bundle arguments = new Bundle();
		arguments.putSerializable(ARG_PROMO_TYPE, type);
		arguments.putString(ARG_ANALYTICS_SOURCE, analyticsSource);
		return arguments;
	}

	public static PromoDialogFragment newInstance(Bundle arguments)
	{
		PromoDialogFragment dialog = new PromoDialogFragment();
		// BaseDialog already holds an empty bundle; the arguments are added to it.
		dialog.getArguments().putAll(arguments);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// For source "map" the page is "map.routeradarpro". A missing source gives
		// "null.routeradarpro".
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle(
				getArguments().getString(ARG_ANALYTICS_SOURCE) + ".routeradarpro", null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// BaseDialog builds the dialog from these arguments
		Bundle args = getArguments();
		// The texts are written on each view creation. A price the store lists after the first
		// showing appears when the view is built again.
		args.putString("headingText", getString(R.string.routeradar_pro));
		// A Pro user gets only a close button, and no buy listener is set.
		if (MainApplication.isRouteradarPro()) {
			args.putString("detailText", getString(R.string.promo_routeradar_pro_active_detail));
			args.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));
		} else {
			// Enum constants keep their identity through a Bundle, so == holds. A missing type
			// shows the plain promo.
			boolean extra = args.getSerializable(ARG_PROMO_TYPE) == PromoType.RouteradarProExtra;
			args.putString("detailText", getString(extra
					? R.string.promo_routeradar_pro_extra_detail
					: R.string.promo_routeradar_pro_detail));
			args.putString("buttonLeftText", getString(R.string.alert_negative_cancel_button_text));

			// the price shows once the store has listed the product
			PurchaseProduct product = MainApplication.getActivityResultHandler().getProPurchase();
			args.putString("buttonRightText", product != null
					? getString(R.string.promo_buy_button_price_text, product.getPrice())
					: getString(R.string.promo_buy_button_text));
			setRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy();
				}
			});
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The purchase carries the user id as its payload, so it needs a logged-in user.
	 */
	private void buy()
	{
		// The activity is taken before dismiss(), since afterwards the fragment may be detached
		// and getActivity() may return null.
		Activity activity = getActivity();
		dismiss();
		if (MainApplication.getAccountManager().isLoggedOut()) {
			EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_LOGIN_NEEDED_ROUTERADAR_PRO_DIALOG));
		} else {
			// 1009 is the request code MainActivity matches the store's result against.
			MainApplication.getActivityResultHandler().launchSubscription(activity, 1009);
		}
	}
}
