// Stand-in for Connect SDK's MediaPlayer capability of a device: it keeps the MediaInfo it was
// last sent and loads it on the device's MediaControl, answering on the main looper.
package com.connectsdk.service.capability;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.sessions.LaunchSession;

public class MediaPlayer {
    public static final String Play_Audio = "MediaPlayer.Play.Audio";

    private final MediaControl mediaControl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaInfo mediaInfo;

    public MediaPlayer(long mediaLengthMs) {
        mediaControl = new MediaControl(mediaLengthMs);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, final LaunchListener listener) {
        this.mediaInfo = mediaInfo;
        mediaControl.load();
        handler.post(() -> listener.onSuccess(new MediaLaunchObject(new LaunchSession(), mediaControl)));
    }

    public interface LaunchListener extends MediaControl.ResponseListener<MediaLaunchObject> {
    }

    public static class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }
}
