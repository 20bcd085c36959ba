/*
 * Base class for the playback backends that MediaController drives. It holds the context, the
 * controller and the current track, and declares the calls the controller makes on each mode.
 */
package com.drarelio.pristineclassical.Media;

import android.content.Context;

import com.drarelio.pristineclassical.Data.TrackData;

public abstract class PlayMode {
    protected Context mContext;
    protected MediaController mMediaController;
    protected TrackData mTrackData;

    public PlayMode(Context context, MediaController controller) {
        mContext = context;
        mMediaController = controller;
    }

    /**
     * Lets a subclass report that its availability changed, so the controller re-checks
     * isConnected and may switch modes.
     */
    protected void onStateChanged() {
        mMediaController.onPlayModesChanged();
    }

    public void setTrackData(TrackData track) { mTrackData = track; }

    public void play() {
    }
    private void pause() {
    }

    public abstract int getDuration();
    public abstract int getProgressSeconds();

    public abstract void onPreloadTrack(String uri);
    public abstract void onReset();
    public abstract void onTrackChanged();
    public abstract void onSeek(int seconds);
    public abstract void onSeekPercent(float percent);
    public abstract void onPrepare();
    public abstract void onPause();
    public abstract void onPlay();
    public abstract boolean isConnected();
}
