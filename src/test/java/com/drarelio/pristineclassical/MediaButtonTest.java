/*
 * Sends ACTION_MEDIA_BUTTON broadcasts carrying key events and runs the service commands they
 * start. The tests check that keys pause, resume and skip like the notification buttons, and that
 * key-up is ignored.
 */
package com.drarelio.pristineclassical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.drarelio.pristineclassical.AppStateMachine.State;

import org.junit.Test;

public class MediaButtonTest extends AppHost {

    private void press(int action, int keyCode) {
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        runServices();
    }

    @Test
    public void mediaKeysActLikeTheNotificationButtons() {
        play(TRACK);
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(is(State.Paused));
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next reaches the page as a next( bridge call.
        assertEquals(1, pageGot("next("));
    }

    @Test
    public void playPauseTogglesOnKeyDownOnly() {
        play(TRACK);
        // Key-up sends nothing, so the track keeps playing.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(is(State.Playing));
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(is(State.Paused));
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(is(State.Playing));
    }
}
