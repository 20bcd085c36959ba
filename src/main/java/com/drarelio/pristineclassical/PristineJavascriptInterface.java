/*
 * Serves as the bridge between the player web page and native code. The page calls the
 * @JavascriptInterface methods on a WebView background thread. Each method that touches playback
 * posts its work to the main looper, and from there it reaches the media controller and state
 * machine through AppController. Track and preload requests arrive as JSON strings, and only the
 * "mp3" format is accepted. callJavaScript goes the other way, building a javascript: URL that
 * calls a method on the page-side object named by JS_NAME and loading it in the WebView.
 */
package com.drarelio.pristineclassical;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.drarelio.pristineclassical.Data.TrackData;
import com.drarelio.pristineclassical.Media.MediaController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The package-private constructor means instances come from AppController.makeJavascriptInterface,
 * which also hands the bridge to the UI controller.
 */
public class PristineJavascriptInterface {
    /**
     * Used both as the name under which the activity registers this object and as the receiver in
     * the scripts built by callJavaScript, so the two must match.
     */
    public final String JS_NAME = "PristineAndroid";

    WebView mWebView;
    boolean ignoreTrackEnded;

    /**
     * Becomes true once the page calls bound(), which marks that the page is ready to talk to
     * native code.
     */
    boolean mBound;

    public boolean isBound() {
        return mBound;
    }

    PristineJavascriptInterface(WebView webView) {
        mWebView = webView;
    }


    /**
     * Begin communication between web page and android code.
     */

    @JavascriptInterface
    public void bound() {
        Log.i("PristineAppInterface", "Bound!");
        log("Bound");
        // Set after the log call is posted; the script itself runs later on the main thread.
        mBound = true;
    }

    /**
     * Sends the message to the page prefixed with "[ANDROID] ", so native messages stand out in
     * the page's log.
     */
    public void log(String message) {
        callJavaScript("log", "[ANDROID] " + message);
    }

    /**
     * Works from any thread: the script is built and loaded on the main looper of the WebView's
     * context, since WebView must be used on its UI thread.
     */
    public void callJavaScript(final String methodName, final Object... params) {
        Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // For example, methodName "log" with the parameter "[ANDROID] Bound" produces
                // javascript:try{PristineAndroid.log('[ANDROID]
                // Bound')}catch(error){PristineAndroid.onError(error.message);}.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("javascript:try{");
                stringBuilder.append(JS_NAME + "." + methodName);
                stringBuilder.append("(");

                for (int i = 0; i < params.length; i++) {
                    Object param = params[i];
                    // Only String parameters are written out, each wrapped in single quotes.
                    if (param instanceof String) {
                        stringBuilder.append("\'");
                        // escape so the value stays inside the JS string literal
                        stringBuilder.append(((String) param).replace("\\", "\\\\").replace("'", "\\'"));
                        stringBuilder.append("\'");
                    }

                    // A comma goes between parameters but not after the last one.
                    if (i < params.length - 1) stringBuilder.append(",");
                };

                // A script error is caught in the page and passed to onError with its message.
                stringBuilder.append(")}catch(error){" + JS_NAME + ".onError(error.message);}");

                // Loading a javascript: URL runs the script in the current page without navigating
                // away.
                mWebView.loadUrl(stringBuilder.toString());
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns the stored key, or an empty string when none is stored.
     */
    @JavascriptInterface
    public String getAPIKey() {
        AppController appController = AppController.getInstance();

        return appController.getAuthManager().getApiKey();
    }

    @JavascriptInterface
    public void setAPIKey(String apiKey) {
        AppController appController = AppController.getInstance();
        appController.getAuthManager().setApiKey(apiKey);
    }

    @JavascriptInterface
    public void forgetAPIKey() {
        AppController appController = AppController.getInstance();
        // Stores an empty string, which hasApiKey reports as no key, so the next start shows the
        // sign-in page.
        appController.getAuthManager().setApiKey("");
    }

    @JavascriptInterface
    public void onError(String msg) {
        // Turns the page's script error message into a Java Error thrown on the calling thread.
        throw new Error(msg);
    }

    /**
     * The volume is only logged.
     */
    @JavascriptInterface
    public void setVolume(float volume) {
        Log.d("PristineAppInterface", "Rec Volume: " + volume);
    }

    @JavascriptInterface
    public void seek(final int seconds) {
        Log.d("PristineAppInterface", "Rec Seek: " + seconds);

        // The state is checked on the main thread, right before the seek, not on the bridge
        // thread.
        Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppController appController = AppController.getInstance();
                MediaController mediaController = appController.getMediaController();
                // Seeking is only passed on while a track is playing or paused. In any other state
                // the request is logged and dropped.
                if (appController.getState().is(AppStateMachine.State.Playing) ||
                        appController.getState().is(AppStateMachine.State.Paused)) {

                    mediaController.seek(seconds);
                } else {
                    Log.e("PristineAppIntrace",
                            "Tried to seek, but app state is " + appController.getState());
                }
            }
        });
    }

    @JavascriptInterface
    public void seekPercent(final float percent) {
        Log.d("PristineAppInterface", "Rec Seek %: " + percent);
        Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppController appController = AppController.getInstance();
                MediaController mediaController = appController.getMediaController();
                if (appController.getState().is(AppStateMachine.State.Playing) ||
                        appController.getState().is(AppStateMachine.State.Paused)) {
                    mediaController.seekPercent(percent);
                } else {
                    Log.e("PristineAppIntrace",
                            "Tried to seek, but app state is " + appController.getState());
                }
            }
        });
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mWebView.getContext(), toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void resume() {
        Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppController appController = AppController.getInstance();
                MediaController mediaController = appController.getMediaController();
                // Resume only applies from Ready or Paused, so a resume call while already Playing
                // does nothing.
                if (appController.getState().is(AppStateMachine.State.Ready) ||
                        appController.getState().is(AppStateMachine.State.Paused)) {
                    mediaController.resume();
                }
            }
        });
    }

    @JavascriptInterface
    public void pause() {
        Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppController appController = AppController.getInstance();
                MediaController mediaController = appController.getMediaController();
                // Pause and stop are passed on in every state, with no state check.
                mediaController.pause();
            }
        });

    }

    @JavascriptInterface
    public void stop() {
        Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppController appController = AppController.getInstance();
                MediaController mediaController = appController.getMediaController();
                mediaController.stop();
            }
        });
    }

    @JavascriptInterface
    public boolean playTrack(String trackJSON) {
        // The return value only says whether the request was accepted and queued. Playback itself
        // starts later on the main thread.
        boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(trackJSON);
            // getString throws JSONException when "format" is missing, and that goes to the
            // parse-error path, which returns false.
            final String format = jsonObject.getString("format");
            // Any format other than "mp3" is logged and rejected with false.
            if (!format.equals("mp3")) {
                Log.println(Log.ERROR,"playTrack", "Unsupported format.");
            } else {
                // The track is built from the JSON on the bridge thread, so a parse failure is
                // reported in the return value before anything is posted.
                final TrackData track = TrackData.fromJSON(jsonObject);
                Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppController appController = AppController.getInstance();
                        MediaController mediaController = appController.getMediaController();
                        mediaController.playTrack(track);
                    }
                });

                success = true;
            }
        } catch (JSONException jsonException) {
            // Both malformed JSON and missing keys end here, and the method returns false.
            Log.println(Log.ERROR,"playTrack", "Couldn't parse JSON");
        }

        return success;
    }

    @JavascriptInterface
    public boolean prepareNext(String queuedSourceJSON) {
        // Works like playTrack, but only the "src" string is passed to the media controller for
        // preloading.
        boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(queuedSourceJSON);
            final String format = jsonObject.getString("format");
            if (!format.equals("mp3")) {
                Log.println(Log.ERROR, "prepareNext", "Unsupported format.");
            } else {
                // A missing "src" throws JSONException, so nothing is posted and the method
                // returns false.
                final String source = jsonObject.getString("src");
                Handler mainHandler = new Handler(mWebView.getContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppController appController = AppController.getInstance();
                        MediaController mediaController = appController.getMediaController();
                        mediaController.preloadTrack(source);
                    }
                });

                // True only means the preload request was queued.
                success = true;
            }
        } catch (JSONException jsonException) {
            Log.println(Log.ERROR,"prepareNext", "Couldn't parse JSON");
        }

        return success;
    }
}
