/*
 * Shows the personal settings page: the nickname, rows for profile edit, logout and profile
 * deletion, the home and work favorite destinations, and a list of observations. Most actions go
 * out as event bus events, except logout, which calls the application directly. The observation
 * list is fed from the application's observations collection. onResume subscribes the destination
 * rows, registers the collection observer, draws what the collection already holds and then starts
 * a fetch. onPause undoes the registrations.
 */
package nl.elletec.routeradar.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.NoOpCollectionObserver;
import com.zaltaro.model.operation.Operation;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.observations.Observation;
import nl.elletec.routeradar.adapters.observations.ObservationAdapter;
import nl.elletec.routeradar.adapters.observations.ObservationItem;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.controls.views.FavoriteDestinationControl;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.auth.AccountManager;
import nl.elletec.routeradar.ui.AnalyticsScreen;
import nl.elletec.routeradar.font.FontLoader;

public class MyRouteradarFragment extends Fragment implements AnalyticsScreen {
	private TextView nicknameView;
	private FavoriteDestinationControl homeDestination;
	private FavoriteDestinationControl workDestination;
	/**
	 * Empty until onResume first fills it from the observations collection.
	 */
	private ObservationAdapter observationAdapter;
	private RecyclerView observationList;

	public static MyRouteradarFragment newInstance() {
		return new MyRouteradarFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_v4_fragment_settings_my_routeradar, container, false);
		Context applicationContext = getContext().getApplicationContext();
		Typeface typefaceSemibold = FontLoader.loadTypeface(applicationContext, "font/rtl_graphiktt_semibold.ttf");
		Typeface typefaceRegular = FontLoader.loadTypeface(applicationContext, "font/rtl_graphiktt_regular.ttf");

		((TextView) view.findViewById(R.id.title)).setTypeface(typefaceSemibold);

		((TextView) view.findViewById(R.id.settings_my_routeradar_profile_caption)).setTypeface(typefaceSemibold);
		nicknameView = view.findViewById(R.id.settings_my_routeradar_profile_edit_caption);
		nicknameView.setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_my_routeradar_profile_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the profile edit screen is left to whoever handles this event.
				EventBus.getInstance().post(new AppEvent(AppEvent.EventType.START_PROFILE_EDIT_ACTIVITY));
			}
		});

		((TextView) view.findViewById(R.id.settings_my_routeradar_logout_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_my_routeradar_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logout page view is tracked only when the network store reports a login, but
				// logout is called either way.
				if (RouteradarApplication.getNetworkStore().isLoggedIn()) {
					AnalyticsManager.getInstance().trackScreen(PageView.createArticle("uitloggen", null));
				}
				MainApplication.logout();
			}
		});

		((TextView) view.findViewById(R.id.settings_my_routeradar_profile_delete_caption)).setTypeface(typefaceRegular);
		view.findViewById(R.id.settings_my_routeradar_profile_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only asks for the confirmation dialog; nothing is deleted here.
				EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_CONFIRM_DELETE_PROFILE_DIALOG));
			}
		});

		((TextView) view.findViewById(R.id.settings_my_routeradar_destinations_caption)).setTypeface(typefaceSemibold);
		// The "home" and "work" keys select which saved destination each row shows. Each item has
		// subscribe and unsubscribe, which are called from this fragment's lifecycle.
		homeDestination = new FavoriteDestinationControl(view.findViewById(R.id.settings_my_routeradar_destinations_home), "home");
		workDestination = new FavoriteDestinationControl(view.findViewById(R.id.settings_my_routeradar_destinations_work), "work");

		((TextView) view.findViewById(R.id.settings_my_routeradar_observations_caption)).setTypeface(typefaceSemibold);

		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		observationAdapter = new ObservationAdapter();
		observationList = view.findViewById(R.id.observation_list);
		// Observations are shown in a vertical list in the collection's own order.
		observationList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		observationList.setAdapter(observationAdapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateNickname();
		homeDestination.subscribe();
		workDestination.subscribe();
		// The observer is added before the fetch so its events are not missed, and the list is
		// drawn first so cached observations appear at once.
		MainApplication.getObservations().addObserver(observer);
		updateObservations();
		MainApplication.getObservations().fetch();
	}

	@Override
	public void onPause() {
		// Observer and subscriptions are dropped on pause, so no list updates run while the screen
		// is hidden.
		MainApplication.getObservations().removeObserver(observer);
		homeDestination.unsubscribe();
		workDestination.unsubscribe();
		super.onPause();
	}

	/**
	 * The nickname is left blank when the user is logged out or has no nickname.
	 */
	private void updateNickname() {
		AccountManager accountManager = MainApplication.getAccountManager();
		String nickname = null;
		if (accountManager.isLoggedIn()) {
			nickname = accountManager.getUser().getNickname();
		}
		nicknameView.setText(nickname == null ? "" : nickname);
	}

	/**
	 * The whole item list is rebuilt on each call rather than updated in place.
	 */
	private void updateObservations() {
		List<ObservationItem> items = new ArrayList<>();
		for (ModelEntity entity : MainApplication.getObservations()) {
			Observation observation = (Observation) entity;
			// The second argument is false only for the first item: for example, with three
			// observations it is false, true, true.
			items.add(ObservationItem.of(observation, items.size() != 0));
		}
		observationAdapter.setItems(items);
	}

	/**
	 * Change, finish and failure all rebuild the list, so after a failed fetch it still shows
	 * whatever the collection holds.
	 */
	AutoFetchable.FetchObserver observer = new NoOpCollectionObserver() {
		@Override
		public void notifyChanged(AutoFetchable fetchable) {
			updateObservations();
		}

		@Override
		public void notifyFinished(AutoFetchable fetchable, Operation operation) {
			updateObservations();
		}

		@Override
		public void notifyFailed(AutoFetchable fetchable, Operation operation, Throwable error) {
			updateObservations();
		}

		@Override
		public long getFetchEventMask() {
			return 524L;
		}
	};

	@Override
	public void trackScreen() {
		// Tracked as the index page for this settings screen.
		AnalyticsManager.getInstance().trackScreen(PageView.createIndex("instellingen.mijnrouteradar"));
	}
}
