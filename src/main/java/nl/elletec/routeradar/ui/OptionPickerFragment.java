package nl.elletec.routeradar.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;

/**
 * A fragment used for choosing a single option from a list; the chosen value is stored as a preference.
 * Can play a sound for the chosen option using a MediaPlayer.
 * The choices, title, preference key and sound setting are passed in the argument bundle.
 */
public class OptionPickerFragment extends Fragment implements AnalyticsScreen {

    /* region > fields */

    /** Counter used to generate the ids of the option radio buttons */
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    /** title of Screen. */
    protected String title = null;
    /** All the possible labels. */
	protected String[] labels = null;
    /** All the possible values. */
	protected String[] values = null;

    /** Key name of the specific preference that is checked per Screen */
    protected String prefKey = null;
    /** Default value, which is chosen standard */
	protected String defaultValue = null;
    /** Analytics group type that is tracked on this page */
	protected String analyticsGroup = null;
    /** Analytics type that is tracked on this page */
	protected String analyticsType = null;

    /** If a sound is enabled when clicking on a radio button */
	protected boolean playSoundEnabled;

    /** MediaPlayer object that plays the sound of the chosen option */
    private MediaPlayer player;

    /* endregion */

    /* region > public overrides */

    /**
     * Creates the argument bundle for passing "instance data" to a new instance (OptionPickerFragment).
     *
     * @param prefKey               {@link OptionPickerFragment#prefKey}
     * @param title                 {@link OptionPickerFragment#title}
     * @param labels                {@link OptionPickerFragment#labels}
     * @param values                {@link OptionPickerFragment#values}
     * @param defaultValue          {@link OptionPickerFragment#defaultValue}
     * @param analyticsGroup        {@link OptionPickerFragment#analyticsGroup}
     * @param analyticsType         {@link OptionPickerFragment#analyticsType}
     * @param playSoundEnabled      {@link OptionPickerFragment#playSoundEnabled}
     * @return the newly created Bundle
     */
    public static Bundle createArgs(String prefKey, String title, String[] labels, String[] values, String defaultValue, String analyticsGroup, String analyticsType, boolean playSoundEnabled) {

        Bundle args = new Bundle();
        // These one- and two-letter keys must match the ones read back in onCreate. A key renamed
        // on only one side makes that field come back null (false for the boolean) without any
        // error.
        args.putString("k", prefKey);
        args.putString("n", title);
        args.putStringArray("e", labels);
        args.putStringArray("v", values);
        args.putString("d", defaultValue);
        args.putString("ab", analyticsGroup);
        args.putString("at", analyticsType);
        args.putBoolean("s", playSoundEnabled);

        return args;
    }


    /**
     * Creates a new OptionPickerFragment instance with the given arguments.
     *
     * @param args The arguments passed on creation
     * @return The new fragment
     */
    public static OptionPickerFragment newInstance(Bundle args) {
        OptionPickerFragment fragment = new OptionPickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Is called when the fragment is created; reads the options from the argument bundle.
     *
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments must have been set through newInstance with a bundle from createArgs; with no
        // arguments, args is null here and this throws.
        this.prefKey = args.getString("k");
        this.title = args.getString("n");
        this.labels = args.getStringArray("e");
        this.values = args.getStringArray("v");
        this.defaultValue = args.getString("d");
        this.analyticsGroup = args.getString("ab");
        this.analyticsType = args.getString("at");
        this.playSoundEnabled = args.getBoolean("s");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_v4_fragment_preference_list, container, false);

        Typeface semiboldTypeface = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");
        Typeface regularTypeface = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        TextView titleLabel = view.findViewById(R.id.title);
        titleLabel.setText(this.title);
        titleLabel.setTypeface(semiboldTypeface);

        AppCompatImageButton backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        RadioGroup options = view.findViewById(R.id.preference_list_options);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The stored preference wins over defaultValue. If neither exists, checkedValue is null
        // and is dereferenced in the loop below, so defaultValue must be non-null unless the
        // preference is always set.
        String checkedValue = prefs.getString(this.prefKey, this.defaultValue);

        // labels and values are parallel arrays: label i is shown for value i, so values must be
        // at least as long as labels.
        for(int i = 0; i < this.labels.length; i++) {
            RadioButton choice = (RadioButton) inflater.inflate(R.layout.app_v4_preference_list_option, options, false);
            // RadioGroup keeps exactly one button checked by view id. Every button inflated from
            // the same layout needs its own id, or the buttons would not uncheck each other.
            choice.setId(generateViewId());
            choice.setText(this.labels[i]);
            // The tag carries the stored value; the change listener reads it back instead of the
            // label.
            choice.setTag(values[i]);
            // This runs before the change listener is attached, so marking the current value
            // neither rewrites the preference nor plays a sound.
            choice.setChecked(checkedValue.equals(values[i]));
            choice.setTypeface(regularTypeface);
            options.addView(choice);
        }

        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                String value = (String) radioGroup.findViewById(checkedId).getTag();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // commit writes synchronously, so the new value is stored before the sound starts
                // and before the user can leave the screen.
                prefs.edit().putString(prefKey, value).commit();

                if(playSoundEnabled) {
                    playSound(value);
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // Releasing on pause stops any sound once the screen is left; the next playSound creates a
        // fresh player.
        this.releasePlayer();
        super.onPause();
    }

    /**
     * Creates the media player if it does not exist yet.
     */
    protected void preparePlayer() {
        // The player is created lazily and discarded on pause, so this runs again after every
        // resume that plays a sound.
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setAudioStreamType(RouteradarApplication.getStreamType());

            // Playback starts only here, because playSound prepares asynchronously.
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // On prepared, start playing.
                    mp.start();
                }
            });

            // Resetting returns the player to the idle state, in which playSound can set the next
            // data source.
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, reset the player.
                    mp.reset();
                }
            });

            // Returning false makes MediaPlayer call the completion listener, which resets the
            // player for the next sound.
            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // On error, let's just ignore what went wrong.
                    return false;
                }
            });
        }
    }

    /**
     * Cleanly releases the media player.
     */
    protected void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Plays sound using the media player.
     *
     * @param value The value of the choice
     */
    protected void playSound(String value) {
        Uri uri = RouteradarApplication.getSoundUriFor(value);
        // Values with no sound are silent and do not create a player.
        if (uri == null) return;

        preparePlayer();

        if (this.player.isPlaying()) {
            this.player.stop();
        }
        // setDataSource is only allowed in the idle state, so the reset is needed even when
        // nothing was playing.
        this.player.reset();

        try {
            this.player.setDataSource(getContext(), uri);
            // This returns immediately; the sound starts in the prepared listener.
            this.player.prepareAsync();
        } catch (IOException e) {
            // A sound that cannot be opened is only logged; the next call resets the player
            // anyway.
            e.printStackTrace();
        }
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return A generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread moved the counter between get and compareAndSet,
        // it retries with the new value.
        for (;;) {
            final int result = nextViewId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Example: when the counter holds 0x00FFFFFF, that value is returned and 1 is stored
            // as the next id.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (nextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /* endregion */

    /* region > public (interface) events */

    @Override
    public void trackScreen() {
        // Screens built without an analytics group are not reported; analyticsType may still be
        // null when a group is set.
        if(this.analyticsGroup == null) {
            return;
        }
        AnalyticsManager.getInstance().trackScreen(PageView.createArticle(this.analyticsGroup, this.analyticsType));
    }

    /* endregion */
}
