/*
 * Tests the WebView client and the activity around the page. They cover which URLs stay in the
 * WebView, which reload sign-in and which open in a browser. They also check how main-frame and
 * sub-resource load errors differ, the Reconnect path of the Connection lost dialog, back-button
 * handling, and the bridge's bind, toast and error helpers.
 */
package com.drarelio.pristineclassical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebShellTest extends AppHost {
    private static final String SIGN_IN = "https://www.shop.example/pages/player-auth?mode=mobile";

    @Test
    public void linksStayInTheAppOrOpenOutside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        loaded().clear();
        // Login, challenge and player URLs return false and load in place; no activity is started
        // and the app loads nothing itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.shop.example/account/login"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.shop.example/challenge"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://player.example/mobile"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.emptyList(), loaded());

        // The purchase-success page is not overridden, but the app then loads the sign-in page
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.shop.example/membership-purchase-success"));
        assertEquals(Collections.singletonList(SIGN_IN), loaded());

        // Other shop pages return true and are handed to an ACTION_VIEW intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.shop.example/collections/bach"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://www.shop.example/collections/bach"), outside.getData());
        // The bridge is for the app's own pages: another site opens outside too.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        assertEquals(Uri.parse("https://elsewhere.example/page"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Builds a WebResourceRequest from a dynamic proxy. getUrl gives the sign-in URI, and any
     * other method returns mainFrame, which is what isForMainFrame needs.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebShellTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(SIGN_IN) : (Object) mainFrame);
    }

    @Test
    public void aLoadErrorHidesThePageAndReconnectChecksTheServer() throws Exception {
        // An ERROR_HOST_LOOKUP error, as a failed name lookup reports it.
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A failed image or script leaves the page as it is.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, request(false), error);
        client.onReceivedHttpError(webView, request(false), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(connectionLostShown());

        // The same error on the main frame hides the WebView and shows Connection lost.
        client.onReceivedError(webView, request(true), error);
        idle();
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertTrue(connectionLostShown());

        // https://streaming.example/ does not answer here, so Reconnect shows the dialog again.
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reconnect closes the first dialog; waitFor then polls because the server check runs in
        // the background.
        assertFalse(first.isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog() != first && connectionLostShown());
        // The page stays hidden while the server cannot be reached.
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void backGoesBackInThePageThenAsksBeforeExiting() {
        // With two history entries, the first back press goes back within the page.
        shadowOf(webView).pushEntryToHistory("https://player.example/mobile");
        shadowOf(webView).pushEntryToHistory("https://player.example/mobile#album");
        activity.onBackPressed();
        assertEquals("https://player.example/mobile", webView.getUrl());

        // With no history left, the first press only shows a toast and starts no service; the
        // second press starts the exit command.
        activity.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        activity.onBackPressed();
        assertEquals(PristineService.ACTION_EXIT,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void backWhilePlayingHidesTheAppInstead() {
        play(TRACK);
        // While playing, the double press moves the task to the back instead of exiting.
        activity.onBackPressed();
        assertEquals("Press BACK again to hide app", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pageHelpersBindToastAndThrow() {
        // bound() marks the bridge as bound and logs to the page exactly once.
        page.bound();
        assertTrue(page.isBound());
        assertEquals(1, pageGot("log('[ANDROID] Bound')"));
        page.showToast("Saved to favourites");
        assertEquals("Saved to favourites", ShadowToast.getTextOfLatestToast());
        // onError throws an Error rather than returning.
        assertThrows(Error.class, () -> page.onError("page failed"));
    }
}
