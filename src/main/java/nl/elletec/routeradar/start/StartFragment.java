/*
 * Shows the start screen with login, register and continue buttons in a semibold typeface and a
 * version label in the regular one. Each button carries its AppEvent as its view tag. The fragment
 * itself is the shared click listener, and it posts that tag to the EventBus, so what each choice
 * leads to is decided by the bus subscribers.
 */
package nl.elletec.routeradar.start;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.ui.AnalyticsScreen;

public class StartFragment extends Fragment implements View.OnClickListener, AnalyticsScreen {

    AppCompatButton loginButton;

    AppCompatButton registerButton;

    AppCompatButton continueButton;

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_v4_fragment_start, container, false);
        // One semibold face is loaded once and shared by all three buttons.
        Typeface semibold = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");

        loginButton = view.findViewById(R.id.login_button);
        loginButton.setTypeface(semibold);
        // The tag is the event this button stands for, and onClick reads it back, so any button
        // added here needs both a tag and this listener.
        loginButton.setTag(new AppEvent(AppEvent.EventType.START_LOGIN_ACTIVITY));
        loginButton.setOnClickListener(this);

        registerButton = view.findViewById(R.id.register_button);
        registerButton.setTypeface(semibold);
        registerButton.setTag(new AppEvent(AppEvent.EventType.START_REGISTER_ACTIVITY));
        registerButton.setOnClickListener(this);

        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setTypeface(semibold);
        continueButton.setTag(new AppEvent(AppEvent.EventType.START_AGREEMENT_ACTIVITY));
        continueButton.setOnClickListener(this);

        Typeface regular = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        TextView versionText = view.findViewById(R.id.version);
        versionText.setTypeface(regular);

        return view;

    }

    @Override
    public void onClick(View view) {
        // Posts whatever tag the clicked view holds, so it relies on each view using this listener
        // having its AppEvent tag set in onCreateView; a view without a tag would post null.
        EventBus.getInstance().post(view.getTag());
    }

    @Override
    public void trackScreen() {
        // Reports the page index "start" to analytics.
        AnalyticsManager.getInstance().trackScreen(PageView.createIndex("start"));
    }
}
