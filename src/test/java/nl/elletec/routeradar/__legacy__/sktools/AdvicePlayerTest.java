/*
 * Drives the AdvicePlayer singleton through Robolectric's ShadowMediaPlayer. Three files are
 * registered at 1000 ms each, a create listener collects every shadow player, and a stored
 * preference picks the audio stream. A two-file queue at priority 1 starts on its first file. A
 * priority 0 request leaves that file playing, and one second of main looper time later the second
 * file follows on the same player. A priority 2 request switches at once to its file, after which
 * the player ends, having been the only player created.
 */
package nl.elletec.routeradar.__legacy__.sktools;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdvicePlayerTest {

    @Test
    public void theFilesPlayInTurnOnTheConfiguredStreamAndOnlyAHigherPriorityInterrupts() {
        // Stored before the first playAdvice, so the player is set up with "music" and the first
        // start can expect STREAM_MUSIC.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("nl_elletec_routeradar_settings_drive_notifications_stream_type", "music").commit();
        for (String file : new String[] {"/advice/a.mp3", "/advice/b.mp3", "/advice/c.mp3"}) {
            // MediaInfo(1000, 0) gives each file a 1000 ms duration and no preparation delay, so
            // idling the main looper for one second completes exactly one file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created registers its shadow here, which is what the final size check
        // of 1 counts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AdvicePlayer.getInstance().playAdvice(new String[] {"/advice/a.mp3", "/advice/b.mp3"}, 1);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource("/advice/a.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioManager.STREAM_MUSIC, player.getTheAudioStreamType());

        // Priority 0 is below the playing queue's 1.
        AdvicePlayer.getInstance().playAdvice(new String[] {"/advice/c.mp3"}, 0);
        assertEquals(DataSource.toDataSource("/advice/a.mp3"), player.getDataSource());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DataSource.toDataSource("/advice/b.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Priority 2 is above the playing queue's 1, so the source becomes c.mp3 straight away,
        // with no looper idling.
        AdvicePlayer.getInstance().playAdvice(new String[] {"/advice/c.mp3"}, 2);
        assertEquals(DataSource.toDataSource("/advice/c.mp3"), player.getDataSource());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // END means the player was released once c.mp3 finished, so the interrupted b.mp3 did not
        // resume.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(1, players.size());
    }
}
