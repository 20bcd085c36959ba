/*
 * Turns a media-button broadcast into a start command for PristineService. The key event is read
 * from the intent extra and mapped by key code to one of the service's playback actions, then sent
 * as an explicit service intent. Play/pause and headset-hook keys check the shared AppController
 * state to choose between pause and play.
 */
package com.drarelio.pristineclassical.Media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.drarelio.pristineclassical.AppController;
import com.drarelio.pristineclassical.AppStateMachine;
import com.drarelio.pristineclassical.PristineService;

/**
 * Media-button receiver named by the media session. Hands each key, on key down, to
 * PristineService as the ACTION_PLAYBACK_* of the matching notification button.
 */
public class RemoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Key-up events and intents without a key event are dropped, so one press sends one
        // command rather than two.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;

        String action = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = PristineService.ACTION_PLAYBACK_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = PristineService.ACTION_PLAYBACK_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Toggles like the notification's middle button.
                AppController app = AppController.getInstance();
                // With no AppController instance yet, the toggle falls back to play.
                action = app != null && app.getState().is(AppStateMachine.State.Playing)
                        ? PristineService.ACTION_PLAYBACK_PAUSE : PristineService.ACTION_PLAYBACK_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = PristineService.ACTION_PLAYBACK_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = PristineService.ACTION_PLAYBACK_PREV;
                break;
        }

        // Key codes not matched above leave action null and send nothing.
        if (action != null) {
            Intent command = new Intent(action);
            // Naming the component makes the intent explicit, so it is delivered to
            // PristineService.
            command.setComponent(new ComponentName(context, PristineService.class));
            context.startService(command);
        }
    }
}
