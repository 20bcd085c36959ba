// Stand-in for Connect SDK's MediaControl of a device: the media loaded there, with a play state
// and a position in ms that moves with the clock while Playing and ends in Finished at the
// media's length. State changes go to the subscribers, and every answer comes on the main looper.
package com.connectsdk.service.capability;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.List;

public class MediaControl {
    public enum PlayStateStatus {
        Playing,
        Paused,
        Finished
    }

    public interface ResponseListener<T> {
        void onSuccess(T object);

        void onError(ServiceCommandError error);
    }

    public interface DurationListener extends ResponseListener<Long> {
    }

    public interface PositionListener extends ResponseListener<Long> {
    }

    public interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    private final long length;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayStateListener> subscribers = new ArrayList<>();
    private final Runnable finish;
    private PlayStateStatus state = PlayStateStatus.Paused;
    // The position at startedAt; while Playing the clock adds to it.
    private long position;
    private long startedAt;

    MediaControl(long length) {
        this.length = length;
        finish = () -> {
            position = length;
            setState(PlayStateStatus.Finished);
        };
    }

    /** New media replaces the old: back to the start, paused, with no subscribers. */
    void load() {
        handler.removeCallbacks(finish);
        subscribers.clear();
        state = PlayStateStatus.Paused;
        position = 0;
    }

    public void play(ResponseListener<Object> listener) {
        if (state != PlayStateStatus.Playing) {
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(finish, length - position);
            setState(PlayStateStatus.Playing);
        }
        answer(listener, null);
    }

    public void pause(ResponseListener<Object> listener) {
        position = currentPosition();
        handler.removeCallbacks(finish);
        if (state != PlayStateStatus.Paused) setState(PlayStateStatus.Paused);
        answer(listener, null);
    }

    public void seek(long position, ResponseListener<Object> listener) {
        this.position = Math.max(0, Math.min(position, length));
        startedAt = SystemClock.uptimeMillis();
        if (state == PlayStateStatus.Playing) {
            handler.removeCallbacks(finish);
            handler.postDelayed(finish, length - this.position);
        }
        answer(listener, null);
    }

    public void getDuration(DurationListener listener) {
        answer(listener, length);
    }

    public void getPosition(PositionListener listener) {
        answer(listener, currentPosition());
    }

    public void subscribePlayState(PlayStateListener listener) {
        subscribers.add(listener);
    }

    private long currentPosition() {
        if (state != PlayStateStatus.Playing) return position;
        return Math.min(length, position + SystemClock.uptimeMillis() - startedAt);
    }

    private void setState(PlayStateStatus newState) {
        state = newState;
        for (PlayStateListener subscriber : new ArrayList<>(subscribers)) answer(subscriber, newState);
    }

    private <T> void answer(final ResponseListener<T> listener, final T value) {
        if (listener != null) handler.post(() -> listener.onSuccess(value));
    }
}
