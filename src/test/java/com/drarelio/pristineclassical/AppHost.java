package com.drarelio.pristineclassical;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as a device plays it: launches MainActivity the way the launcher icon does and
 * runs the services the app starts. Tests and the launcher build on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, AppHost.DeviceMediaPlayer.class})
public abstract class AppHost {
    protected static final String TRACK = "https://streaming.example/t/1.mp3?token=a";
    // Refused at once: the notification is built without artwork.
    protected static final String ARTWORK = "http://localhost:1/art.jpg";

    /** Every MediaPlayer the app makes, in order: the first is LocalPlayMode's main player. */
    protected final List<MediaPlayer> players = new ArrayList<>();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected PristineJavascriptInterface page;
    protected ServiceController<PristineService> service;

    @Before
    public void launch() throws Exception {
        // The process-wide singleton outlives a test in Robolectric's sandbox.
        Field instance = AppController.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startActivity();
    }

    protected void startActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        page = (PristineJavascriptInterface) shadowOf(webView).getJavascriptInterface("PristineAndroid");
        runServices();
    }

    /** Hands each started intent to PristineService; EXIT is left queued, as it ends the process. */
    protected void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null
                && !PristineService.ACTION_EXIT.equals(intent.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service == null) service = Robolectric.buildService(PristineService.class, intent).create();
            service.withIntent(intent).startCommand(0, 0);
            idle();
        }
    }

    /** Makes the URL known to the MediaPlayer as a stream of 200 s. */
    protected static String stream(String src) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(200_000, 0));
        return src;
    }

    /** The page's playTrack JSON. */
    protected static String track(String src, String artwork) {
        return "{\"src\":\"" + stream(src) + "\",\"format\":\"mp3\",\"track\":{\"title\":\"Adagio\",\"position\":1,"
                + "\"duration\":200,\"album\":{\"title\":\"Sonatas\",\"code\":\"PASC 001\",\"artwork\":\"" + artwork + "\"}}}";
    }

    protected void play(String src) {
        assertTrue(page.playTrack(track(src, ARTWORK)));
        idle();
    }

    /** Starts PristineService with this command, as the notification's buttons do. */
    protected void command(String action) {
        activity.startService(new Intent(action).setClass(activity, PristineService.class));
        runServices();
    }

    protected static boolean connectionLostShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return "Connection lost".contentEquals(title.getText());
    }

    protected static boolean is(AppStateMachine.State state) {
        return AppController.getInstance().getState().is(state);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for background work (AsyncTask) that posts back to the main looper. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Every URL the WebView was handed, the page's bridge calls included. */
    protected List<String> loaded() {
        idle();
        return ((RecordingWebView) Shadow.extract(webView)).loaded;
    }

    /** How many times the page got this bridge call, e.g. "trackPlayed" or "log('[ANDROID] Bound')". */
    protected int pageGot(String call) {
        int calls = 0;
        for (String url : loaded()) {
            if (url.startsWith("javascript:try{PristineAndroid." + call)) calls++;
        }
        return calls;
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** A device's MediaPlayer gives 0 as the length of nothing loaded, where the shadow throws. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected int getDuration() {
            return getMediaInfo() == null ? 0 : super.getDuration();
        }
    }
}
