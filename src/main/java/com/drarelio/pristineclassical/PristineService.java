/*
 * Runs as a foreground service whose notification shows the current track and playback buttons,
 * and turns taps on those buttons into calls on the app's MediaController or UIController.
 * buildNotification reads the shared AppController state and downloads artwork, so
 * updateNotification runs it as a background task. onCreate builds the first notification and
 * starts the foreground state. The buttons send intents back to this same service, and
 * onStartCommand dispatches them by action. An UnknownHostException while fetching artwork is
 * passed to the MediaController as a lost connection.
 */
package com.drarelio.pristineclassical;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.drarelio.pristineclassical.Data.TrackData;
import com.drarelio.pristineclassical.Media.MediaController;

import java.net.UnknownHostException;

public class PristineService extends Service {

    /**
     * Fixed notification id shared by startForeground and notify, so each update replaces the same
     * notification.
     */
    private final int mId = 1;

    public PristineService() {

    }

    public static final String ACTION_EXIT = "EXIT";
    public static final String ACTION_CREATE = "CREATE";
    public static final String ACTION_UPDATE_NOTIFICATION = "UPDATE_NOTIFICATION";

    // Generated when notification buttons are tapped
    public static final String ACTION_PLAYBACK_PLAY = "PLAYBACK_PLAY";
    public static final String ACTION_PLAYBACK_PAUSE = "PLAYBACK_PAUSE";
    public static final String ACTION_PLAYBACK_NEXT = "PLAYBACK_NEXT";
    public static final String ACTION_PLAYBACK_PREV = "PLAYBACK_PREV";


    /**
     * Falls back to a generic title and text unless there is a current track and the app is
     * Playing or Paused. Downloads artwork on the calling thread and lets an UnknownHostException
     * from that download escape to the caller.
     */
    public Notification buildNotification() throws UnknownHostException {
        // Building Notification
        AppController c = AppController.getInstance();

        // What happens when you tap the notification?
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity is brought forward and reused
        // instead of a new one being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);


        Intent exitIntent = new Intent(this, PristineService.class);
        exitIntent.setAction(ACTION_EXIT);
        // The playback buttons also use request code 1. These PendingIntents stay distinct because
        // their intents carry different actions.
        PendingIntent pExitIntent = PendingIntent.getService(this, 1, exitIntent, 0);


        Notification.Builder builder = new Notification.Builder(this)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_pc)
                .setOngoing(false)
                .setContentIntent(pIntent);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)

                    .setColor(0xFF401A96);
        }


        builder.addAction(R.drawable.ic_action_close, "exit", pExitIntent);

        boolean hasMedia = false;
        if (c!=null) {
            MediaController mc = c.getMediaController();
            if (mc != null) {
                TrackData track = mc.getCurrentTrack();
                if (track != null && (c.getState().is(AppStateMachine.State.Playing)
                        || c.getState().is(AppStateMachine.State.Paused))) {

                    // MediaStyle with the session token exists only from Lollipop on; older
                    // versions get a plain notification with the same buttons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Notification.MediaStyle style = new Notification.MediaStyle()
                                .setMediaSession(mc.getSessionToken());
                        builder.setStyle(style);
                    }


                    Bitmap artwork = track.getArtworkAsBitmap();
                    builder
                            .setContentTitle(track.getAlbumTitle())
                            .setContentText(track.getTrackTitle())
                            .setContentInfo(track.getAlbumCode());

                    if (artwork != null) builder.setLargeIcon(artwork);
                    hasMedia = true;

                    // The middle button is pause while playing and play while paused, so tapping
                    // it sends the action that toggles the current state.
                    if (c.getState().is(AppStateMachine.State.Playing)) {
                        builder
                                .addAction(R.drawable.ic_skip_previous, "prev", getNotificationIntent("prev"))
                                .addAction(R.drawable.ic_action_pause, "pause", getNotificationIntent("pause"))
                                .addAction(R.drawable.ic_skip_next, "next", getNotificationIntent("next"));
                    } else {
                        builder
                                .addAction(R.drawable.ic_skip_previous, "prev", getNotificationIntent("prev"))
                                .addAction(R.drawable.ic_action_play_arrow, "play", getNotificationIntent("play"))
                                .addAction(R.drawable.ic_skip_next, "next", getNotificationIntent("next"));
                    }
                }
            }
        }

        if (!hasMedia) {
            builder
                    .setContentTitle("Pristine Streaming")
                    .setContentText("Tap to open app");
        }

        Notification n = builder.build();

        // The flag is set on the built object so that clearing all notifications does not remove
        // this one.
        n.flags |= Notification.FLAG_NO_CLEAR;
        n.defaults |= Notification.DEFAULT_LIGHTS;

        return n;
    }


    /**
     * Returns null for any action string other than the four handled cases.
     */
    private PendingIntent getNotificationIntent(String action) {

        ComponentName service = new ComponentName(getApplicationContext(), PristineService.class);

        PendingIntent pendingIntent = null;
        switch (action) {
            case "pause":

                Intent pauseIntent = new Intent(PristineService.ACTION_PLAYBACK_PAUSE);

                pauseIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(getApplicationContext(), 1, pauseIntent, 0);
                break;
            case "play":
                Intent playIntent = new Intent(PristineService.ACTION_PLAYBACK_PLAY);
                playIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(getApplicationContext(), 1, playIntent, 0);
                break;
            case "next":
                Intent nextIntent = new Intent(PristineService.ACTION_PLAYBACK_NEXT);
                nextIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(getApplicationContext(), 1, nextIntent, 0);

                break;
            case "prev":
                Intent prevIntent = new Intent(PristineService.ACTION_PLAYBACK_PREV);
                prevIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(getApplicationContext(), 1, prevIntent, 0);

                break;
        }

        return pendingIntent;
    }


    public void updateNotification() {

        // Runs on a background thread because buildNotification may block on the artwork download;
        // notify is called from there directly.
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    Notification n = buildNotification();
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(mId, n);

                } catch (UnknownHostException e) {
                    AppController c = AppController.getInstance();
                    MediaController mc = c.getMediaController();

                    // A host that cannot be resolved is reported to the MediaController as a lost
                    // connection, and the shown notification is left as it was.
                    mc.triggerLostConnection();

                }
                return null;
            }

        };

        task.execute();
    }


    @Override
    public void onCreate() {
        Log.i("PristineService", "Starting PristineService");
        super.onCreate();

        try {
            Notification n = buildNotification();
            // Send it off
            startForeground(mId, n);
            Log.i("PristineService", "Starting PristineService: done");

        } catch (UnknownHostException e) {
            AppController c = AppController.getInstance();
            MediaController mc = c.getMediaController();

            // If the artwork host is unreachable, startForeground is not called and the loss is
            // passed to the MediaController.
            mc.triggerLostConnection();

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after the system restarts the service, is treated as ACTION_CREATE.
        // That matches no case below, so it only reaches the default return.
        String action = intent != null ? intent.getAction() : null;

        if (action == null) action = ACTION_CREATE;

        AppController c = AppController.getInstance();
        // Without an AppController instance, every action is ignored, EXIT included.
        if (c == null) return super.onStartCommand(intent, flags, startId);
        MediaController mc = c.getMediaController();
        Log.i("PristineService", "action: " + action);
        switch (action) {
            case ACTION_EXIT:
                // Closing system dialogs collapses the notification shade before stopSelf and
                // System.exit end the service and the process.
                Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(i);

                stopSelf();
                System.exit(0);
                break;
            case ACTION_UPDATE_NOTIFICATION:
                updateNotification();
                break;
            case ACTION_PLAYBACK_PAUSE:
                // Pause acts only from Playing, and play only from Ready or Paused, so repeated or
                // stale notification taps are ignored.
                if (c.getState().is(AppStateMachine.State.Playing)) {
                    mc.pause();
                }
                break;
            case ACTION_PLAYBACK_PLAY:
                if (!c.getState().is(AppStateMachine.State.Ready) && !c.getState().is(AppStateMachine.State.Paused))
                    break;
                mc.resume();
                break;
            case ACTION_PLAYBACK_NEXT:
                // Next and previous go to the web UI through the UIController rather than to the
                // MediaController, so track selection is left to the JavaScript side.
                c.getUIController().onNext();
                break;
            case ACTION_PLAYBACK_PREV:
                c.getUIController().onPrev();
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so no client can bind; the service is driven by start intents.
        return null;
    }
}
