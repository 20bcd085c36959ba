/*
 * Tests the foreground service's notification: its texts, its media session token and its four
 * buttons. Each button's PendingIntent is fired and the resulting service command is run. The
 * tests also check play and pause commands sent outside their states, and an artwork host that
 * does not resolve.
 */
package com.drarelio.pristineclassical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.drarelio.pristineclassical.AppStateMachine.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServiceTest extends AppHost {

    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    private void tap(Notification notification, int button) throws Exception {
        // Fires the button's PendingIntent, and runServices then hands the started intent to the
        // service.
        notification.actions[button].actionIntent.send();
        runServices();
    }

    @Test
    public void theNotificationShowsTheTrackAndItsButtonsControlPlayback() throws Exception {
        play(TRACK);
        Notification playing = service.get().buildNotification();
        assertEquals("Sonatas", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Adagio", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("PASC 001", playing.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertNotNull(playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(AppController.getInstance().getMediaController().getSessionToken(),
                playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The button order is exit, prev, play/pause, next, so index 2 is the toggle.
        assertEquals(Arrays.asList("exit", "prev", "pause", "next"), buttons(playing));

        tap(playing, 2);
        assertTrue(is(State.Paused));
        Notification paused = service.get().buildNotification();
        assertEquals(Arrays.asList("exit", "prev", "play", "next"), buttons(paused));
        tap(paused, 2);
        assertTrue(is(State.Playing));

        // The buttons of the older paused notification still work, and next and prev reach the
        // page as bridge calls.
        tap(paused, 3);
        assertEquals(1, pageGot("next("));
        tap(paused, 1);
        assertEquals(1, pageGot("prev("));
        tap(paused, 0);
        // runServices leaves the exit intent queued, so it is read here instead of being run.
        assertEquals(PristineService.ACTION_EXIT,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void pauseAndPlayCommandsAreIgnoredOutsideTheirStates() {
        command(PristineService.ACTION_PLAYBACK_PAUSE);
        assertTrue(is(State.Ready));

        play(TRACK);
        // Play while already Playing is ignored, so the page gets no second trackPlayed.
        command(PristineService.ACTION_PLAYBACK_PLAY);
        assertEquals(1, pageGot("trackPlayed("));
    }

    @Test
    public void anArtworkHostThatDoesNotResolveCountsAsALostConnection() throws Exception {
        assertTrue(page.playTrack(track(TRACK, "http://artwork.invalid/cover.jpg")));
        runServices();
        // The Connection lost result arrives through background work, so this polls until the
        // state is Paused and the dialog shows.
        waitFor(() -> is(State.Paused) && connectionLostShown());
    }
}
