/*
 * Robolectric tests of casting. A device is added to DiscoveryManager and picked from the options
 * menu. The tests then check the activity title, the menu items, the media sent to the device, the
 * positions the page receives and what disconnecting does. Devices without audio playback or that
 * are unreachable must leave playback on the phone.
 */
package com.drarelio.pristineclassical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MediaPlayer;
import com.drarelio.pristineclassical.AppStateMachine.State;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CastTest extends AppHost {
    // The device's media lasts 120 s; the phone's stream lasts 200 s.
    private final ConnectableDevice speaker = new ConnectableDevice("Living Room", 120_000, MediaPlayer.Play_Audio);

    private boolean menuShows(int item) {
        return shadowOf(activity).getOptionsMenu().findItem(item).isVisible();
    }

    /**
     * Adds the device, opens the picker from the connect item and clicks the last row, which is
     * the device just added.
     */
    private void pick(ConnectableDevice device) {
        DiscoveryManager.getInstance().addDevice(device);
        idle();
        shadowOf(activity).clickMenuItem(R.id.connect_item);
        // The picker lists the devices in the order they were found.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, list.getCount() - 1, 0);
        idle();
    }

    /**
     * Scans the WebView's loaded URLs from newest to oldest, so the most recent position update is
     * returned, or null if none was sent.
     */
    private String lastPosition() {
        List<String> calls = loaded();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).contains(".updateTrackPosition(")) return calls.get(i);
        }
        return null;
    }

    @Test
    public void aPickedDeviceTakesThePlayingTrackUntilDisconnected() {
        assertFalse(menuShows(R.id.connect_item));
        play(TRACK);
        pick(speaker);

        assertEquals("Playing on Living Room", activity.getTitle().toString());
        assertTrue(menuShows(R.id.disconnect_item));
        assertFalse(menuShows(R.id.connect_item));
        assertEquals(TRACK, speaker.getMediaPlayer().getMediaInfo().getUrl());
        assertEquals("audio/mp3", speaker.getMediaPlayer().getMediaInfo().getMimeType());
        assertTrue(is(State.Playing));
        // Once the device takes over, the phone's own main player no longer plays.
        assertFalse(players.get(0).isPlaying());

        page.pause();
        page.seek(60);
        idleFor(3000);
        // While paused after a seek to 60 s, the update reports 60 s against the device's 120 s
        // length rather than the stream's 200 s.
        assertTrue(lastPosition(), lastPosition().contains("('50.0','60.0','120.0')"));
        page.resume();
        idleFor(3000);
        // After resuming, the position has moved past 60 s and the length is still the device's.
        assertTrue(lastPosition(), lastPosition().contains("','120.0')") && !lastPosition().contains("'60.0'"));

        loaded().clear();
        // A further minute takes playback past the device's 120 s, so the page is told exactly
        // once that the track ended.
        idleFor(60_000);
        assertEquals(1, pageGot("trackEnded("));

        shadowOf(activity).clickMenuItem(R.id.disconnect_item);
        idle();
        assertEquals("Music Player", activity.getTitle().toString());
        assertTrue(menuShows(R.id.connect_item));
        assertTrue(is(State.Playing));
        // Disconnecting hands playback back to the phone's main player, and the state stays
        // Playing.
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void aFlacUrlIsCastAsFlacAndADeviceWithoutAudioOrConnectionIsDropped() {
        pick(speaker);
        assertTrue(page.playTrack(track("https://streaming.example/t/2.flac?token=a", ARTWORK)));
        idle();
        assertEquals("audio/flac", speaker.getMediaPlayer().getMediaInfo().getMimeType());

        speaker.disconnect();
        idle();
        assertEquals("Music Player", activity.getTitle().toString());
        // A device created without Play_Audio is not taken when picked.
        pick(new ConnectableDevice("Screen", 120_000));
        assertEquals("Music Player", activity.getTitle().toString());

        ConnectableDevice away = new ConnectableDevice("Kitchen", 120_000, MediaPlayer.Play_Audio);
        away.setReachable(false);
        pick(away);
        assertEquals("Music Player", activity.getTitle().toString());
        assertTrue(menuShows(R.id.connect_item));
        assertFalse(menuShows(R.id.disconnect_item));
    }
}
