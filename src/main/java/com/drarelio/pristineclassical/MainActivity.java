/*
 * Hosts the player web page in a WebView and adds the native pieces around it. onCreate registers
 * the JavaScript bridge from AppController, chooses the player page or the sign-in page depending
 * on whether an API key is stored, holds a Wi-Fi lock, starts the service, and subscribes to
 * cast-device changes so the title and menu stay current. The WebViewClient keeps known shop pages
 * and the player site inside the view and sends other links to outside apps. Main-frame load
 * errors hide the page and open a single "Connection lost" dialog. That dialog polls the streaming
 * host every two seconds and, once the host answers, reloads the page if needed and resumes
 * playback that was running when the connection dropped.
 */
package com.drarelio.pristineclassical;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.drarelio.pristineclassical.Media.ConnectPlayMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * latestInstance is overwritten in every onCreate, so it points at the most recently created
 * activity.
 */
public class MainActivity extends AppCompatActivity {
    private WebView mWebView;
    /**
     * Time of the last back press that did not go back in history, used to spot a second press
     * within 2000 ms.
     */
    private long mBackButtonPressedAt;

    /**
     * Set only by onReceivedHttpError. Each later successful reachability check reads it to decide
     * whether to reload the page.
     */
    private boolean mWebViewNeedsRefresh = false;

    /**
     * Acquired once in onCreate and released in onDestroy. Because it is reference counted, every
     * acquire needs exactly one release.
     */
    private WifiManager.WifiLock mWifiLock;

    public static MainActivity latestInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        latestInstance = this;

        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Context context = getApplicationContext();
        AppController appController = AppController.getOrCreateInstance(context);

        WebView.setWebContentsDebuggingEnabled(true);

        mWebView = findViewById(R.id.webView);
        // Clears the cache on every start, so the page and its scripts are fetched again each
        // time.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        PristineJavascriptInterface androidInterface =
                appController.makeJavascriptInterface(mWebView);

        // The page sees the bridge under the name in JS_NAME, and callJavaScript builds its calls
        // against that same name.
        mWebView.addJavascriptInterface(androidInterface, androidInterface.JS_NAME);

        final MainActivity activity = this;

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself, and returning true stops
                // it. Only the branch that opens another app returns true.
                boolean overrideLoadUrl = false;
                Log.d("MainActivity", "Loading URL: " + url);

                // These shop sign-in, signup, subscribe, challenge and account pages load inside
                // the WebView, so the empty branch on purpose leaves the result false.
                if (url.startsWith("https://www.shop.example/pages/player-auth") ||
                        url.startsWith("https://www.shop.example/pages/pristine-player-redirect") ||
                        url.startsWith("https://www.shop.example/pages/player-subscribe") ||
                        url.startsWith("https://www.shop.example/pages/player-signup") ||
                        url.startsWith("https://www.shop.example/challenge") ||
                        url.startsWith("https://www.shop.example/account")) {
                } else if (
                        url.startsWith("https://www.shop.example/membership-purchase-success") ||
                        url.startsWith("http://store.example/pages/membership-purchase-success")) {

                    // After a membership purchase succeeds, the view is sent to the mobile auth
                    // page so the player can pick up the new key.
                    view.loadUrl("https://www.shop.example/pages/player-auth?mode=mobile");
                } else if (!url.startsWith("https://player.example/")) {
                    // Any other URL that is not on the player site opens in whichever app handles
                    // ACTION_VIEW. For example, an outside link goes to the browser and the
                    // WebView stays where it was.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    overrideLoadUrl = true;
                }

                return overrideLoadUrl;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.i("MainActivity", "WebView onReceivedError");
                // hide the view
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only a failure of the top-level page hides the view; failed sub-resources
                    // such as images leave it visible.
                    if (request.isForMainFrame()) {
                        mWebView.setVisibility(View.INVISIBLE);
                    }
                }
                super.onReceivedError(view, request, error);
                // Each main-frame failure asks for the alert, and showDisconnectAlert's own flag
                // keeps repeated failures from stacking dialogs.
                if (request.isForMainFrame()) showDisconnectAlert();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
                //  hide the view
                Log.i("MainActivity", "WebView onReceivedHttpError");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.isForMainFrame()) {
                        mWebView.setVisibility(View.INVISIBLE);
                    }
                }
                super.onReceivedHttpError(view, request, errorResponse);
                // Unlike network errors, an HTTP error means the server answered, so the page has
                // to be reloaded once the host is reachable again.
                mWebViewNeedsRefresh = true;
                if (request.isForMainFrame()) showDisconnectAlert();
            }
        });

        AuthManager authManager = appController.getAuthManager();
        // With a stored key the player page loads directly; without one the user starts at the
        // sign-in page, which can store a key through the bridge's setAPIKey.
        if (authManager.hasApiKey()) {
            mWebView.loadUrl("https://player.example/mobile");
        } else {
            mWebView.loadUrl("https://www.shop.example/pages/player-auth?mode=mobile");
        }

        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // The high-performance Wi-Fi mode keeps the radio fully active for streaming while the
        // screen is off.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "PristineAndroid");
        mWifiLock.setReferenceCounted(true);
        mWifiLock.acquire();

        // Moves AppController's state to Ready and starts PristineService, unless the service is
        // marked as connected.
        appController.createService();

        // Called when the cast target changes: the title shows the connected device's friendly
        // name, or "Music Player" when there is none. The menu is then rebuilt so the connect and
        // disconnect items match.
        ConnectPlayMode.deviceChanged = new Runnable() {
            @Override
            public void run() {
                ConnectableDevice device = ConnectPlayMode.instance.getDevice();
                if (device == null) {
                    activity.setTitle("Music Player");
                } else {
                    activity.setTitle("Playing on " + device.getFriendlyName());
                }

                invalidateOptionsMenu();
            }
        };

        // Only the menu depends on whether any devices are available, so it is the only thing
        // rebuilt here.
        ConnectPlayMode.devicesAvailableChanged = new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("MainActivity", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Matches the acquire in onCreate.
        mWifiLock.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. Only at the first page do the double-press rules
        // apply.
        if (mWebView.canGoBack()) mWebView.goBack();
        else if (mBackButtonPressedAt + 2000 > System.currentTimeMillis()) {
            AppController appController = AppController.getInstance();
            // On a second press within 2000 ms, the app is sent to the background while music is
            // playing so playback continues. Otherwise the service is asked to exit.
            if (appController.getState().is(AppStateMachine.State.Playing)) moveTaskToBack(true);
            else {
                Intent intent = new Intent(this, PristineService.class);
                intent.setAction(PristineService.ACTION_EXIT);

                startService(intent);
            }
        } else {
            // A first press only starts the 2000 ms window. For example, a press at time t
            // followed by another before t+2000 takes the branch above.
            mBackButtonPressedAt = System.currentTimeMillis();
            AppController appController = AppController.getInstance();
            if (appController.getState().is(AppStateMachine.State.Playing)) {
                Toast.makeText(this, "Press BACK again to hide app", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.media_router, menu);

        // The connect item shows only when nothing is connected and at least one device is
        // available. The disconnect item shows only when a device is connected.
        if (ConnectPlayMode.instance.getDevice() == null) {
            if (ConnectPlayMode.instance.areDevicesAvailable()) {
                menu.findItem(R.id.connect_item).setVisible(true);
            } else {
                menu.findItem(R.id.connect_item).setVisible(false);
            }
            menu.findItem(R.id.disconnect_item).setVisible(false);
        } else {
            menu.findItem(R.id.connect_item).setVisible(false);
            menu.findItem(R.id.disconnect_item).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than connect and disconnect are left to the base class, and its answer is
        // returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.connect_item:
                ConnectPlayMode.instance.showConnectMenu();
                break;
            case R.id.disconnect_item:
                ConnectPlayMode.instance.disconnect();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }


    /**
     * Guards showDisconnectAlert so that only one dialog and one polling loop exist at a time. It
     * is cleared when the host is reachable again or a dialog button is pressed.
     */
    private boolean mShowingDisconnectAlert = false;

    public void showDisconnectAlert() {
        // Calls from the background checks below land here while the flag is still set, so an
        // unreachable host does not open another dialog.
        if (mShowingDisconnectAlert) return;

        mShowingDisconnectAlert = true;

        AppController appController = AppController.getInstance();
        // Records whether audio was playing when the connection dropped, so playback is resumed
        // only in that case after reconnecting.
        final boolean restartAudioAfterConnect = appController.getState().is(AppStateMachine.State.Playing);

        // The dialog and view changes must happen on the UI thread, but this method is also called
        // from AsyncTask background threads, so the work is posted to the main looper.
        final Handler mainHandler = new Handler(this.getMainLooper());
        final MainActivity activity = this;
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog cannot be cancelled, so it closes only through its two buttons or
                // through the polling check dismissing it.
                builder.setTitle("Connection lost")
                        .setMessage("You have lost internet connection.")
                        .setCancelable(false)
                        .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //check network connection
                                AsyncTask<Object,Object,Object> task = new AsyncTask<Object, Object, Object>() {
                                    @Override
                                    protected Object doInBackground(Object... objects)
                                    {
                                        // The reachability check does network I/O, so it runs off
                                        // the UI thread. If it fails, showDisconnectAlert returns
                                        // early only while the flag is still set.
                                        if(!isHostRechable("https://streaming.example/")){
                                            showDisconnectAlert();
                                        }
                                        else {
                                            // Shows the view again, since the error handlers hid
                                            // it on the same API levels. A page whose title says
                                            // "not available" is reloaded.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                        public void run() {
                                                        mWebView.setVisibility(View.VISIBLE);
                                                        // The title check is null-guarded because a page
                                                        // that failed to load may have no title.
                                                        if (mWebView.getTitle() != null && mWebView.getTitle().contains("not available")) mWebView.reload();
                                                    }
                                                });
                                            }
                                            if (mWebViewNeedsRefresh) {
                                                Runnable myRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mWebView.reload();
                                                    }
                                                };
                                                mainHandler.post(myRunnable);
                                            }
                                            // The media controller is called directly from the
                                            // background thread here, not through mainHandler.
                                            if (restartAudioAfterConnect) {
                                                AppController appController = AppController.getInstance();
                                                appController.getMediaController().resume();
                                            }
                                        }
                                        return true;
                                    }
                                };
                                task.execute();
                                // The flag is cleared right after the check starts, not when it
                                // finishes, so a failed check can open a new dialog.
                                mShowingDisconnectAlert = false;
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(MainActivity.this, PristineService.class);
                                // Asks the service to exit, the same way a second back press does
                                // when nothing is playing.
                                intent.setAction(PristineService.ACTION_EXIT);
                                startService(intent);
                                mShowingDisconnectAlert = false;
                            }
                        });
                final AlertDialog dialog = builder.create();
                // This Handler is created on the main thread inside the posted runnable, so it
                // uses the main looper for the delayed polling.
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable keeps a reference to itself so the background task can
                        // schedule the same check again.
                        final Runnable self = this;
                        AsyncTask<Object,Object,Object> task = new AsyncTask<Object, Object, Object>() {
                            @Override
                            protected Object doInBackground(Object... objects)
                            {
                                // While the host is unreachable, the flag stays set and the check
                                // is repeated every 2000 ms. For example, an outage of 7 seconds
                                // takes about four checks before the dialog closes by itself.
                                if(!isHostRechable("https://streaming.example/")){
                                    showDisconnectAlert();
                                }
                                else {
                                    // On success this path does what the Reconnect button does,
                                    // then dismisses the dialog if it is still shown.
                                    if (mWebViewNeedsRefresh) {
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                mWebView.reload();
                                            }
                                        };
                                        mainHandler.post(myRunnable);
                                    }
                                    if (restartAudioAfterConnect) {
                                        AppController appController = AppController.getInstance();
                                        appController.getMediaController().resume();
                                    }
                                    if (dialog.isShowing()) dialog.dismiss();
                                    // Clearing the flag here ends the loop, because the check
                                    // below then skips the repost.
                                    mShowingDisconnectAlert = false;
                                }
                                // The flag is also cleared by either dialog button, so pressing
                                // one stops further polling.
                                if (mShowingDisconnectAlert) {
                                    handler.postDelayed(self, 2000);
                                }
                                return true;
                            }
                        };
                        task.execute();
                    }
                };
                // The first automatic check runs 2000 ms after the dialog appears.
                handler.postDelayed(runnable, 2000);
                dialog.show();
            }
        };

        // Everything above runs later on the main thread, so this method returns right away on any
        // thread.
        mainHandler.post(myRunnable);
    }

    /**
     * Returns true only when the host answers with HTTP 200. Any other status, an unknown host, a
     * 10-second connect timeout or any other I/O error returns false.
     */
    private boolean isHostRechable(String urlString) {
        try
        {
            URL url = new URL(urlString);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Android Application");
            urlc.setRequestProperty("Connection", "close");
            // Only the connect phase has a timeout set; reading the response code uses the
            // connection's default read timeout.
            urlc.setConnectTimeout(10 * 1000);
            urlc.connect();
            if(urlc.getResponseCode() == HttpURLConnection.HTTP_OK){
                urlc.disconnect();
                return true;
            }
            else{
                // getResponseCode is read again for the log; after the first call the status is
                // already known.
                Log.d("MainActivity", "isHostRechable" + urlc.getResponseCode());
                urlc.disconnect();
            }
        }
        catch (UnknownHostException e) {
            Log.d("MainActivity", "isHostRechable error:");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.d("MainActivity", "isHostRechable error:");
            e.printStackTrace();
        }
        return false;
    }
}
