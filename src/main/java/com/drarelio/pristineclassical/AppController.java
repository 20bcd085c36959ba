/*
 * Wires the app's shared parts into one lazily built singleton, so the activity and the JavaScript
 * bridge reach the same state machine, auth manager, media controller and UI controller.
 * getOrCreateInstance must run first, as the activity does, because getInstance only returns the
 * stored instance and gives null before then. makeJavascriptInterface ties a WebView's bridge to
 * the UI controller, and createService moves the state machine to Ready and starts the background
 * service.
 */
package com.drarelio.pristineclassical;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.webkit.WebView;

import com.drarelio.pristineclassical.Media.MediaController;

public class AppController implements ServiceConnection {
    /**
     * Set and cleared only by the ServiceConnection callbacks below; while true, createService
     * does nothing.
     */
    private boolean mServiceConnected = false;
    private Context mApplicationContext;
    private PristineJavascriptInterface mJavascriptInterface;
    private MediaController mMediaController;
    private UIController mUIController;
    private AuthManager mAuthManager;
    private AppStateMachine mState;

    /**
     * Holds the single shared instance; it stays null until getOrCreateInstance is first called.
     */
    private static AppController mInstance = null;

    /**
     * Does not create anything, so callers reached before getOrCreateInstance get null back.
     */
    public static AppController getInstance() {
        return mInstance;
    }

    /**
     * The context passed on the first call is kept for the whole process; later calls ignore their
     * argument and return the existing instance.
     */
    public static AppController getOrCreateInstance(Context applicationContext) {
        if (mInstance == null) {
            mInstance = new AppController(applicationContext);
        }

        return mInstance;
    }

    /**
     * Each helper gets the same context, which is the application context when called from the
     * activity.
     */
    private AppController(Context applicationContext) {
        mState = new AppStateMachine();
        mApplicationContext = applicationContext;
        mAuthManager = new AuthManager(applicationContext);
        mMediaController = new MediaController(mApplicationContext);
        mUIController = new UIController(mApplicationContext);
    }

    /**
     * Each call builds a new bridge and points the UI controller at it, replacing any earlier one,
     * so the returned object must be the one registered on the WebView.
     */
    public PristineJavascriptInterface makeJavascriptInterface(WebView webView) {
        mJavascriptInterface = new PristineJavascriptInterface(webView);
        mUIController.setInterface(mJavascriptInterface);

        return mJavascriptInterface;
    }

    public AuthManager getAuthManager() {
        return mAuthManager;
    }
    public UIController getUIController() {
        return mUIController;
    }

    public AppStateMachine getState() {
        return mState;
    }

    /**
     * Moves the state machine to Ready before starting the service, so the state is Ready even if
     * the service start is still pending.
     */
    public void createService() {
        if (!mServiceConnected) {
            mState.ready();

            Intent serviceIntent = new Intent(mApplicationContext, PristineService.class);
            mApplicationContext.startService(serviceIntent);
        }
    }

    /**
     * Only the connection flag is recorded; the binder is not kept.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mServiceConnected = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mServiceConnected = false;
    }

    public MediaController getMediaController() {
        return mMediaController;
    }
}
