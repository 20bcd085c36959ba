/*
 * Routes playback commands to the active PlayMode, either local playback or a connected output,
 * and keeps the app state machine, UI, notification service and MediaSession in step. Each command
 * updates AppStateMachine and the UI first, then calls the play mode, and ends with
 * onStatusChanged. That call refreshes the service notification, pushes a progress update and
 * updates session metadata. Play modes call back into pause, resume and trackCompleted from player
 * and focus events, so these can nest: resume can lead to pause when audio focus is refused.
 */
package com.drarelio.pristineclassical.Media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.drarelio.pristineclassical.AppController;
import com.drarelio.pristineclassical.AppStateMachine;
import com.drarelio.pristineclassical.Data.TrackData;
import com.drarelio.pristineclassical.MainActivity;
import com.drarelio.pristineclassical.PristineService;
import com.drarelio.pristineclassical.R;

public class MediaController {
    private Context mContext;

    private LocalPlayMode mLocalPlayMode;
    private ConnectPlayMode mConnectPlayMode;
    /**
     * Either mLocalPlayMode or mConnectPlayMode; it starts as local, and only onPlayModesChanged
     * changes it.
     */
    private PlayMode mCurrentPlayMode;
    /**
     * Last track given to playTrack. It stays null until then, and while it is null
     * updateMediaSession deactivates the session.
     */
    private TrackData mCurrentTrack;

    private MediaPlayer mMediaPlayer;
    private MediaSession.Token mSessionToken;
    private MediaSessionCompat mSession;

    private Handler mProgressHandler;
    private Runnable mProgressUpdate;
    private boolean mProgressHandlerRunning = false;

    public MediaController(Context context) {
        mContext = context;
        mLocalPlayMode = new LocalPlayMode(mContext, this);
        mConnectPlayMode = new ConnectPlayMode(mContext, this);
        mCurrentPlayMode = mLocalPlayMode;


        ComponentName receiver = new ComponentName(mContext.getPackageName(), RemoteReceiver.class.getName());
        // RemoteReceiver is given as the session's media button receiver component.
        mSession = new MediaSessionCompat(mContext.getApplicationContext(), "PristineService", receiver, null);
        mSessionToken = (MediaSession.Token) mSession.getSessionToken().getToken();
        mSession.setFlags ( MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS );
        // Starts PAUSED at position 0 and speed 0, offering only play/pause to media controls.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build());
        // Overriding without calling super skips the default mapping of button presses to onPlay
        // and onPause; false reports the event as unhandled.
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent ( Intent mediaButtonIntent ){
                Log.i ( "MediaController", "media button intent" + mediaButtonIntent );
                return false;
            }
        } );
        mSession.setActive ( true );



        // A Handler created without a looper is bound to the thread running this constructor, so
        // the progress loop runs on that thread.
        mProgressHandler = new Handler();
        // Reschedules itself every 1000 ms, replacing any pending run so that one loop runs at a
        // time, and hands the values to the UI on the main looper.
        // percent is on a 0-100 scale: progress 30 of 120 seconds gives 25.0.
        mProgressUpdate = new Runnable() {
            @Override
            public void run() {

                Handler mainHandler = new Handler(mContext.getMainLooper());

                final int duration = mCurrentPlayMode.getDuration();
                final int progress = mCurrentPlayMode.getProgressSeconds();
                // With nothing loaded, both values are 0, and 0f/0 in float arithmetic gives NaN.
                final float percent = (float) progress / duration * 100.0f;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppController appController = AppController.getInstance();
                        appController.getUIController().onPositionChange(percent, progress, duration);
                    }
                });

                mProgressHandler.removeCallbacks(mProgressUpdate);
                mProgressHandler.postDelayed(mProgressUpdate, 1000);
            }
        };
    }

    /**
     * The album code goes under the compilation key, and the artwork is always the launcher icon,
     * decoded again on each call.
     */
    public void updateMediaSession() {
        if (mCurrentTrack != null) {
            mSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, mCurrentTrack.getAlbumCode())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mCurrentTrack.getAlbumTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mCurrentTrack.getTrackTitle())
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                    .build());
            mSession.setActive(true);
        } else {
            mSession.setActive(false);
        }
    }
    public MediaSession.Token getSessionToken() {
        return mSessionToken;
    }


    public TrackData getCurrentTrack() {
        return mCurrentTrack;
    }

    private void startDurationTimer() {
        // The flag is set here and cleared nowhere in this class, so this posts the first run at
        // most once. Later runs come from the runnable reposting itself.
        if (!mProgressHandlerRunning) {
            mProgressHandlerRunning = true;
            mProgressHandler.postDelayed(mProgressUpdate, 1000);
        }
    }


    public void updateDuration() {
        // Runs the update at once on the calling thread; since run() reposts itself, this also
        // restarts the 1000 ms countdown from now.
        mProgressUpdate.run();
    }

    public void playTrack(TrackData track) {
        mCurrentTrack = track;

        AppController appController = AppController.getInstance();
        // Outside Ready, prepare() resets the play mode before the new track is loaded.
        if (!appController.getState().is(AppStateMachine.State.Ready)) {
            prepare();
        }

        AppStateMachine state = appController.getState();
        state.ready();
        state.load();


        // setTrackData must come before onTrackChanged, which reads the play URL from the stored
        // track.
        mCurrentPlayMode.setTrackData(track);
        mCurrentPlayMode.onTrackChanged();
        onStatusChanged();
    }

    public void onPlayModesChanged() {
        // Connect mode is left when it reports disconnected, and local mode is left as soon as
        // connect reports connected. In both cases stop() pauses the old mode before the swap, and
        // the current track is replayed on the new one.
        if (mCurrentPlayMode == mConnectPlayMode) {
            if (!mConnectPlayMode.isConnected()) {
                stop();
                mCurrentPlayMode = mLocalPlayMode;
                if (mCurrentTrack != null)
                    playTrack(mCurrentTrack);
            }
        } else {
            if (mConnectPlayMode.isConnected()) {
                stop();
                mCurrentPlayMode = mConnectPlayMode;
                if (mCurrentTrack != null)
                    playTrack(mCurrentTrack);
            }
        }
    }

    private void onStatusChanged() {

        // Asks PristineService to refresh its notification; the progress timer is started only in
        // the Playing state.
        Intent updateIntent = new Intent(mContext, PristineService.class);
        updateIntent.setAction(PristineService.ACTION_UPDATE_NOTIFICATION);
        mContext.startService(updateIntent);

        AppController appController = AppController.getInstance();
        if (appController.getState().is(AppStateMachine.State.Playing)) {
            startDurationTimer();
        }

        updateDuration();
        updateMediaSession();
    }

    public void preloadTrack(String src) {
        mCurrentPlayMode.onPreloadTrack(src);
    }

    private void prepare() {
        AppController appController = AppController.getInstance();
        AppStateMachine state = appController.getState();
        state.ready();

        mCurrentPlayMode.onPrepare();
        onStatusChanged();
    }


    public void seek(int seconds) {

        Log.i("MediaController", "Seeking: " + seconds);

        mCurrentPlayMode.onSeek(seconds);
        onStatusChanged();
    }

    public void seekPercent(float percent) {
        Log.i("MediaController", "Seeking%: " + percent);

        mCurrentPlayMode.onSeekPercent(percent);
        onStatusChanged();
    }

    public void stop() {
        AppController appController = AppController.getInstance();
        AppStateMachine state = appController.getState();
        // Unlike pause(), the state machine changes only when it is Playing. UI and play mode are
        // paused in every state.
        if (state.is(AppStateMachine.State.Playing)) {
            state.pause();
        }

        AppController.getInstance().getUIController().onPause();

        mCurrentPlayMode.onPause();
        onStatusChanged();
    }

    public void pause() {
        AppController appController = AppController.getInstance();
        AppStateMachine state = appController.getState();
        state.pause();

        AppController.getInstance().getUIController().onPause();

        mCurrentPlayMode.onPause();
        onStatusChanged();
    }

    public void resume() {


        AppController appController = AppController.getInstance();
        AppStateMachine state = appController.getState();
        // state.play() comes before onPlay, because onPlay may call pause() when focus is refused,
        // and that pause must be the last state change.
        state.play();



        AppController.getInstance().getUIController().onResume();

        mCurrentPlayMode.onPlay();
        onStatusChanged();
    }

    public void trackCompleted() {

        AppController appController = AppController.getInstance();
        appController.getUIController().onEnd();

        // onReset abandons focus and idles the player; app state is left unchanged here.
        mCurrentPlayMode.onReset();
        onStatusChanged();
    }




    public void triggerLostConnection() {
        // Uses the static MainActivity.latestInstance and shows the alert before pausing.
        MainActivity.latestInstance.showDisconnectAlert();
        pause();
    }

}
