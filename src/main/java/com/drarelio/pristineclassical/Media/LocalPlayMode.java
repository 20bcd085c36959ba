/*
 * Plays the current track through an Android MediaPlayer and answers the MediaController's
 * play-mode calls, while a second MediaPlayer prepares the next track ahead of time.
 * onTrackChanged either swaps in that prepared player or loads the URL into the main one. Either
 * way onPrepared marks the track ready and calls the controller's resume, which comes back through
 * onPlay to request audio focus and start playback. Player callbacks, audio focus changes and
 * headset broadcasts do not act on the player directly. They go through the shared AppController's
 * MediaController, which updates app state and UI before calling back here.
 */
package com.drarelio.pristineclassical.Media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.drarelio.pristineclassical.AppController;
import com.drarelio.pristineclassical.AppStateMachine;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays tracks on the device with a MediaPlayer, keeping a second player to prepare the next track
 * in advance. mState is STATE_STOPPED on reset, STATE_BUFFERING while preparing, STATE_PLAYING when
 * prepared or playing and STATE_PAUSED when paused; position and seek calls act only in the last
 * two.
 */
public class LocalPlayMode extends PlayMode implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Active player. onTrackChanged may release it and put mPreloadMediaPlayer in its place, so
     * the object behind this field can change on any track change.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Player preparing or holding the next track; null until the first preload and again after
     * onTrackChanged takes it over.
     */
    private MediaPlayer mPreloadMediaPlayer;
    /**
     * URL from the last onPreloadTrack call, compared against the next play URL in hasPreloaded.
     */
    private String mPreloadingURI;
    private int mState;
    /**
     * STATE_BUFFERING while the preload player prepares; STATE_STOPPED once it is prepared or when
     * no preload is pending.
     */
    private int mPreloadMediaPlayerState;
    private AudioManager mAudioManager;

    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Pauses through the controller when output is about to fall back to the speaker, such as when
     * headphones are pulled out, but only when app state is Playing; in any other state the
     * broadcast is ignored.
     */
    private BroadcastReceiver mNoisyReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("LocalPlayMode", "Got action: " + intent.getAction());

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i("LocalPlayMode", "Becoming Noisy");
                AppController appController = AppController.getInstance();
                AppStateMachine state = appController.getState();
                if (state.is(AppStateMachine.State.Playing)) {
                    appController.getMediaController().pause();
                }
            }
        }
    };


    MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            mContext.registerReceiver(mNoisyReciever, mNoisyIntentFilter);
        }

        @Override
        public void onStop() {
            mContext.unregisterReceiver(mNoisyReciever);
        }
    };

    private IntentFilter mHeadphoneJackIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private BroadcastReceiver mHeadphoneJackReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("LocalPlayMode", "Got action: " + intent.getAction());

            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The "state" extra is 1 when plugged and 0 when unplugged; -1 is the fallback for
                // a missing extra, so only an explicit 1 leads to a resume.
                int state = intent.getIntExtra("state", -1);
                if (state == 1) {

                    Log.i("LocalPlayMode", "Headset plugged in");

                    AppController appController = AppController.getInstance();
                    AppStateMachine appState = appController.getState();
                    // Resumes only from Paused, so plugging in while stopped or loading starts
                    // nothing.
                    if (appState.is(AppStateMachine.State.Paused)) {
                        appController.getMediaController().resume();
                    }
                }
            }
        }
    };

    // True from the start, so that the first track's completion is reported like any other.
    private boolean firstCompletion = true;

    public LocalPlayMode(Context context, MediaController controller) {
        super(context, controller);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while this player plays with the screen off.
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        // These listeners must be set again on any player swapped in later, which onTrackChanged
        // does.
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        // Both start STOPPED, so position and duration read 0 and hasPreloaded fails until a
        // preload has been started.
        mState = PlaybackStateCompat.STATE_STOPPED;
        mPreloadMediaPlayerState = PlaybackStateCompat.STATE_STOPPED;

        context.registerReceiver(mNoisyReciever, mNoisyIntentFilter);
        context.registerReceiver(mHeadphoneJackReciever, mHeadphoneJackIntentFilter);
    }


    @Override
    public boolean isConnected() {
        // Always true, because the device itself is the output.
        return true;
    }

    @Override
    public int getProgressSeconds() {
        // Whole seconds by integer division, so 61500 ms gives 61; 0 in STOPPED or BUFFERING,
        // where the player has no usable position.
        return (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED)
                ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    @Override
    public int getDuration() {
        // Same conversion for the length: a 245800 ms track reports 245.
        return (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED )
                ? mMediaPlayer.getDuration () / 1000 : 0;
    }

    @Override
    public void onReset() {
        mState = PlaybackStateCompat.STATE_STOPPED;

        Log.i("LocalPlayMode", "Abandon audio focus (onReset)");

        // Focus is given up, then the player goes back to idle; it needs a new data source, which
        // the next onTrackChanged supplies.
        mAudioManager.abandonAudioFocus(this);
        mMediaPlayer.reset();
    }

    @Override
    public void onPlay() {
        mState = PlaybackStateCompat.STATE_PLAYING;

        Log.i("LocalPlayMode", "Requesting audio focus (onPlay)");


        // mState is already STATE_PLAYING here. If focus is refused, the controller's pause() calls
        // back into onPause and sets it to STATE_PAUSED.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // On refusal the player is not started, and the pause goes through the controller so app
        // state and UI follow as well.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AppController appController = AppController.getInstance();
            appController.getMediaController().pause();

        } else {
            Log.i("LocalPlayMode", "playing");
            mMediaPlayer.start();
        }
    }
    @Override
    public void onPause() {

        Log.i("LocalPlayMode", "Abandon audio focus (onPause)");

        // Focus is abandoned on every pause, so the next onPlay has to request it again.
        mAudioManager.abandonAudioFocus(this);
        mState = PlaybackStateCompat.STATE_PAUSED;
        mMediaPlayer.pause();
    }


    /**
     * Returns the URL up to and including its first '?', so "x/1.flac?t=a" gives "x/1.flac?". It
     * returns null when there is no '?'.
     */
    private String cleanPlayUri(String uri) {
        String regexStr = "(.*?)\\?";
        Pattern regex = Pattern.compile(regexStr);
        Matcher match = regex.matcher(uri);
        if (match.find()) {
            return match.group(0);
        }
        return null;
    }

    /**
     * With the query dropped by cleanPlayUri, "a?t=1" and "a?t=2" count as the same track.
     */
    private boolean hasPreloaded(String uri) {
        // A preload player still preparing (STATE_BUFFERING) is not used, so the track is loaded
        // again from scratch.
        if (mPreloadMediaPlayerState != PlaybackStateCompat.STATE_STOPPED) {
            Log.d("LocalPlayMode", "hasPreloaded: false (Incorrect state)");
            return false;
        }
        if (mPreloadingURI == null) {
            Log.d("LocalPlayMode", "hasPreloaded: false (No preload URI)");
            return false;
        }
        if (mPreloadMediaPlayer == null) {
            Log.d("LocalPlayMode", "hasPreloaded: false (No player)");
            return false;
        }


        String preloadingURI = cleanPlayUri(mPreloadingURI);
        String playURI = cleanPlayUri(uri);

        // Without a '?' the raw URL is used, so such URLs must match in full.
        if (preloadingURI == null)
            preloadingURI = mPreloadingURI;
        if (playURI == null)
            playURI = uri;


        Log.d("LocalPlayMode", "hasPreloaded: comparing: ");
        Log.d("LocalPlayMode", preloadingURI);
        Log.d("LocalPlayMode", playURI);


        return preloadingURI.equals(playURI);
    }
    @Override
    public void onTrackChanged(){
        // The reset comes first so the current track stops and the player is idle before either
        // branch.
        mState = PlaybackStateCompat.STATE_STOPPED;
        mMediaPlayer.reset();

        String newPlayUri = mTrackData.getPlayUrl();


        if (hasPreloaded(newPlayUri)) {
            // The reset main player is released and the already prepared preload player takes its
            // place. Its listeners are then pointed here, because it was built with only a preload
            // prepared listener.
            mMediaPlayer.release();

            mMediaPlayer = mPreloadMediaPlayer;
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);

            Log.i("LocalPlayMode", "Preloaded source: " + mTrackData.getPlayUrl());

            mState = PlaybackStateCompat.STATE_STOPPED;
            mPreloadMediaPlayer = null;
            mPreloadingURI = null;
            // Preload fields are cleared so hasPreloaded returns false until onPreloadTrack runs
            // again.
            mPreloadMediaPlayerState = PlaybackStateCompat.STATE_STOPPED;

            // The swapped player finished preparing earlier, so its prepared callback has already
            // fired and onPrepared is called directly. This sets STATE_PLAYING and asks the
            // controller to resume.
            onPrepared(mMediaPlayer);
        } else {
            try {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // setDataSource needs an idle player, which the reset above provides.
                mMediaPlayer.setDataSource(mTrackData.getPlayUrl());

                Log.i("LocalPlayMode", "Changed source: " + mTrackData.getPlayUrl());

            } catch (IOException ex) {
                AppController appController = AppController.getInstance();
                // On load failure the controller pauses and mState stays STATE_STOPPED, so
                // position and seek calls do nothing.
                appController.getMediaController().pause();

                Log.i("LocalPlayMode", "Couldn't load source, pausing");
                return;
            }

            // prepareAsync returns at once; onPrepared later moves STATE_BUFFERING to
            // STATE_PLAYING.
            mMediaPlayer.prepareAsync();
            mState = PlaybackStateCompat.STATE_BUFFERING;
        }
    }

    @Override
    public void onPreloadTrack(final String src) {

        Log.d("LocalPlayMode", "Got preload instruction: " + src);


        // The URI is recorded and the state set to STATE_BUFFERING before preparing, so
        // hasPreloaded rejects this player until its prepared callback sets STATE_STOPPED again.
        mPreloadingURI = src;
        mPreloadMediaPlayerState = PlaybackStateCompat.STATE_BUFFERING;

        // An earlier preload, prepared or not, is released and replaced, so only the latest src is
        // held.
        if (mPreloadMediaPlayer != null)
            mPreloadMediaPlayer.release();

        mPreloadMediaPlayer = new MediaPlayer();
        mPreloadMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPreloadMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        // This player gets only a prepared listener, so its errors and completion do not reach
        // this class's handlers until onTrackChanged rewires it.
        mPreloadMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                Log.d("LocalPlayMode", "Preload success" + src);
                mPreloadMediaPlayerState = PlaybackStateCompat.STATE_STOPPED;
                // Start then pause leaves the player paused, and after the swap the start() in
                // onPlay resumes it.
                player.start();
                player.pause();
            }
        });

        try {
            mPreloadMediaPlayer.setDataSource(src);
            mPreloadMediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Log.d("LocalPlayMode", "Preload failed" + src);
            ex.printStackTrace();
        }
    }

    @Override
    public void onPrepare() {
        // Returns the player to idle with STATE_STOPPED before the controller loads a track.
        mState = PlaybackStateCompat.STATE_STOPPED;
        mMediaPlayer.reset();
    }

    @Override
    public void onSeek(int seconds) {

        Log.i("LocalPlayMode", "onSeek: " + seconds);
        // Seconds become milliseconds, so 90 seeks to 90000 ms; the call is ignored unless a track
        // is prepared.
        if (mState == PlaybackStateCompat.STATE_PAUSED
                || mState == PlaybackStateCompat.STATE_PLAYING) {
            mMediaPlayer.seekTo(seconds * 1000);
        }
    }

    @Override
    public void onSeekPercent(float percent) {

        Log.i("LocalPlayMode", "onSeekPercent: " + percent);

        if (mState == PlaybackStateCompat.STATE_PAUSED
                || mState == PlaybackStateCompat.STATE_PLAYING) {
            // percent is used as a fraction of the length in ms: 0.25 of 200000 ms seeks to 50000
            // ms, with the cast dropping any fraction of a ms.
            int milliseconds = (int) (mMediaPlayer.getDuration() * percent);
            mMediaPlayer.seekTo(milliseconds);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The first branch is the only place firstCompletion is assigned, and it starts true, so
        // each completion takes the else branch and reports trackCompleted.
        if (!firstCompletion)
        {
            firstCompletion = true;
        }
        else
        {
            AppController appController = AppController.getInstance();
            appController.getMediaController().trackCompleted();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        Log.i("LocalPlayMode", "Prepared");

        // Reached from the player's callback and directly from onTrackChanged. The controller's
        // resume leads to onPlay, which starts the player once focus is granted.
        mState = PlaybackStateCompat.STATE_PLAYING;
        AppController appController = AppController.getInstance();

        MediaController controller = appController.getMediaController();
        controller.resume();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves the error unhandled, and MediaPlayer then calls onCompletion, so
        // a failed track reaches the controller as a completed one.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }
        

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent, transient and duckable losses all pause through the controller, so no volume
        // ducking is done. Gain resumes, which calls onPlay and requests focus again.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

            Log.i("LocalPlayMode", "Audio focus loss, pausing");

            AppController appController = AppController.getInstance();
            appController.getMediaController().pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

            Log.i("LocalPlayMode", "Audio focus loss, pausing");


            AppController appController = AppController.getInstance();
            appController.getMediaController().pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            Log.i("LocalPlayMode", "Audio focus loss, pausing");


            AppController appController = AppController.getInstance();
            appController.getMediaController().pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

            Log.i("LocalPlayMode", "Audio focus gain, playing");


            AppController appController = AppController.getInstance();
            appController.getMediaController().resume();
        }
    }
}
