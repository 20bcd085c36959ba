/*
 * Robolectric tests of playback on the phone through the page's bridge. The tests call playTrack,
 * prepareNext, pause, resume, stop and seek, which drive the app state and the first MediaPlayer.
 * The bridge calls recorded on the WebView show what the page was told. Audio focus changes and
 * the noisy and headset-plug broadcasts are checked to pause and resume playback.
 */
package com.drarelio.pristineclassical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.drarelio.pristineclassical.AppStateMachine.State;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class LocalPlaybackTest extends AppHost {

    @Test
    public void playTrackLoadsThenPlaysAndTellsThePage() {
        assertTrue(is(State.Ready));
        play(TRACK);

        // Accepts either Loading or Playing, then checks that the player itself is running.
        assertTrue(AppController.getInstance().getState().is(State.Loading, State.Playing));
        assertTrue(players.get(0).isPlaying());
        assertEquals(1, pageGot("trackPlayed("));
    }

    @Test
    public void playTrackRefusesOtherFormatsAndBadJson() {
        // All three are refused: a format other than mp3, JSON that does not parse, and an album
        // without the code key.
        assertFalse(page.playTrack(track(TRACK, ARTWORK).replace("\"mp3\"", "\"flac\"")));
        assertFalse(page.playTrack("{not json"));
        assertFalse(page.playTrack(track(TRACK, ARTWORK).replace("\"code\"", "\"catalogue\"")));
        idle();
        assertTrue(is(State.Ready));
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void aTrackThatCannotBeLoadedPausesAndTheNextOnePlays() {
        String unreachable = "https://streaming.example/t/3.mp3?token=a";
        String json = track(unreachable, ARTWORK);
        // The shadow player throws this IOException when given the URL, so the load fails and the
        // app ends in Paused.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("unreachable"));
        assertTrue(page.playTrack(json));
        idle();
        assertTrue(is(State.Paused));
        assertEquals(1, pageGot("trackPaused("));

        play(TRACK);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void aPreparedNextTrackIsPlayedWithoutLoadingAgain() {
        play(TRACK);
        String next = stream("https://streaming.example/t/2.mp3?token=a");
        assertTrue(page.prepareNext("{\"src\":\"" + next + "\",\"format\":\"mp3\"}"));
        idle();
        MediaPlayer preloaded = players.get(1);
        assertFalse(preloaded.isPlaying());

        // Only the preloaded URL is known to the player: loading the new query again would throw.
        play("https://streaming.example/t/2.mp3?token=b");
        assertTrue(preloaded.isPlaying());
        // No third player is made: the preloaded player serves the next track.
        assertEquals(2, players.size());
    }

    @Test
    public void pauseResumeAndStopFollowTheState() {
        // Stop with nothing loaded leaves the state at Ready, while stop after playing leaves it
        // at Paused, as the end of this test shows.
        page.stop();
        idle();
        assertTrue(is(State.Ready));

        play(TRACK);
        loaded().clear();
        page.pause();
        idle();
        assertTrue(is(State.Paused));
        assertFalse(players.get(0).isPlaying());
        assertEquals(1, pageGot("trackPaused("));

        page.resume();
        idle();
        assertTrue(is(State.Playing));
        assertTrue(players.get(0).isPlaying());
        // A second resume while already Playing sends no second trackPlayed call.
        page.resume();
        assertEquals(1, pageGot("trackPlayed("));

        page.stop();
        idle();
        assertTrue(is(State.Paused));
    }

    @Test
    public void seekMovesByWholeSecondsOrByFractionOfTheLength() {
        page.seek(90);
        idle();
        // Seeking with nothing loaded starts no service command.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        play(TRACK);
        page.seek(90);
        idle();
        assertEquals(90_000, players.get(0).getCurrentPosition());
        page.pause();
        idle();
        page.seekPercent(0.25f);
        idle();
        // seekPercent takes a fraction of the 200 s length: 0.25 × 200 000 ms = 50 000 ms, and it
        // works while paused.
        assertEquals(50_000, players.get(0).getCurrentPosition());
    }

    @Test
    public void seekAndResumeFromThePageThreadRunOnTheMainThread() throws Exception {
        play(TRACK);
        page.pause();
        idle();
        Thread bridge = new Thread(() -> {
            page.seek(90);
            page.seekPercent(0.25f);
            page.resume();
        });
        bridge.start();
        bridge.join();
        // Bridge calls made on another thread take effect only when the main looper runs. Until
        // then the state and position are unchanged; after idle() the last seek (50 s) and the
        // resume have been applied.
        assertTrue(is(State.Paused));
        assertEquals(0, players.get(0).getCurrentPosition());

        idle();
        assertTrue(is(State.Playing));
        assertEquals(50_000, players.get(0).getCurrentPosition());
    }

    @Test
    public void thePageGetsThePositionOnceASecond() {
        play(TRACK);
        // The first update, sent as playback starts, reports all zeros.
        assertTrue(pageGot("updateTrackPosition('0.0','0.0','0.0')") > 0);
        page.seek(0);
        idle();
        loaded().clear();

        idleFor(3000);
        // After the seek to 0, three seconds of looper time give three updates, one per second.
        // One of them reads ('1.5','3.0','200.0'), ending with the 200 s length.
        assertEquals(3, pageGot("updateTrackPosition("));
        assertEquals(1, pageGot("updateTrackPosition('1.5','3.0','200.0')"));
    }

    @Test
    public void aFinishedTrackEndsOnThePage() {
        play(TRACK);
        // 201 s passes the end of the 200 s stream, so trackEnded is sent once and the player is
        // back in IDLE.
        idleFor(201_000);
        assertEquals(1, pageGot("trackEnded("));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(players.get(0)).getState());
    }

    @Test
    public void interruptionsPauseAndResume() {
        play(TRACK);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // The focus listener is called directly, so no idle is needed: a transient loss pauses and
        // a gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(is(State.Paused));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(is(State.Playing));

        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(is(State.Paused));
        // A plug event with state 1 resumes playback that the noisy broadcast paused.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(is(State.Playing));
        assertTrue(players.get(0).isPlaying());
    }
}
