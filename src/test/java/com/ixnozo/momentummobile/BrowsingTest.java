/*
 * Robolectric tests that drive MainActivity's WebView through its WebViewClient, WebChromeClient,
 * touch events, back key and lifecycle, then check what the web view loaded, which activity or
 * toast appeared and what the progress bar shows. Each test starts a fully set-up activity with
 * the helpers imported from MainActivityTest. It then pulls the activity's own client back out of
 * the ShadowWebView, so every call runs the activity's routing code rather than a browser engine.
 * Some tests add shadows through Config, and one makes AsyncTask work run inline on the calling
 * thread.
 */
package com.ixnozo.momentummobile;

import static com.ixnozo.momentummobile.MainActivityTest.ROOT;
import static com.ixnozo.momentummobile.MainActivityTest.lastLoadedUrl;
import static com.ixnozo.momentummobile.MainActivityTest.launcherIntent;
import static com.ixnozo.momentummobile.MainActivityTest.link;
import static com.ixnozo.momentummobile.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    /**
     * PAGE is ROOT plus /Gallery, so the client is expected to keep it in the web view; OTHER_PAGE
     * is on another host and is expected to leave the app.
     */
    private static final String PAGE = "https://webapp.example/ImageStorage4/Demo/Gallery";
    private static final String OTHER_PAGE = "https://elsewhere.example/page";

    private static MyWebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Reads back the client the activity registered on its web view, so calls below reach the
     * activity's own handling.
     */
    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * A minimal main-frame GET with a user gesture, for the overload of shouldOverrideUrlLoading
     * that takes a request; only getUrl carries test data.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void linksToTheWebAppStayInTheWebViewAndOthersOpenOutside() {
        MainActivity activity = start(launcherIntent()).get();
        WebView webView = webView(activity);

        // With the string overload, a web-app URL returns true and the activity itself loads it
        // into the web view.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, PAGE));
        assertEquals(PAGE, lastLoadedUrl(activity));

        // An outside URL is also consumed, but it goes out as an ACTION_VIEW intent for another
        // app instead of a web view load.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request(OTHER_PAGE)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(OTHER_PAGE), outside.getData());

        // A data: URL returns false, so the web view handles it; no new load is recorded and no
        // activity is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView, request("data:text/html,hello")));
        assertEquals(PAGE, lastLoadedUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, Robolectric throws when no activity matches an intent, yet true
        // is still expected for about:blank, so a failed outside launch must not escape the
        // client.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "about:blank"));
    }

    @Test
    public void backKeyLoadsTheTouchedPagesNewestFirstThenLeaves() {
        MainActivity activity = start(launcherIntent()).get();
        MyWebView webView = webView(activity);
        // One ACTION_DOWN at (1,1), reused for every dispatch to mark the current page as touched.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Trace: ROOT is touched twice, OTHER_PAGE once and PAGE once. The presses below expect
        // PAGE, then ROOT, then finishing, so OTHER_PAGE is never reloaded and ROOT's two touches
        // count as one.
        client(activity).onPageFinished(webView, ROOT);
        webView.dispatchTouchEvent(touch);
        webView.dispatchTouchEvent(touch);
        client(activity).onPageFinished(webView, OTHER_PAGE);
        webView.dispatchTouchEvent(touch);
        client(activity).onPageFinished(webView, PAGE);
        webView.dispatchTouchEvent(touch);

        // The first back press reloads the newest touched page, which is PAGE itself.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(PAGE, lastLoadedUrl(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(ROOT, lastLoadedUrl(activity));
        assertFalse(activity.isFinishing());
        // Once the touched pages run out, back finishes the activity instead of loading anything.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressBarFollowsLaterPagesAndADeepLinkClearsHistoryOnce() {
        // Started from a deep link, so the first page load is the linked one, and the bar is
        // expected to stay hidden for it.
        MainActivity activity = start(link(PAGE)).get();
        WebView webView = webView(activity);
        ProgressBar progressBar = activity.findViewById(R.id.page_load_progress_bar);

        client(activity).onPageStarted(webView, PAGE, null);
        assertEquals(View.GONE, progressBar.getVisibility());
        client(activity).onPageFinished(webView, PAGE);
        // A later page start shows the bar, and onProgressChanged on the chrome client sets its
        // progress directly.
        client(activity).onPageStarted(webView, ROOT, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        client(activity).onPageFinished(webView, ROOT);
        assertEquals(View.GONE, progressBar.getVisibility());

        // Trace: with only PAGE in history, a resource load under ROOT clears it to size 0. After
        // ROOT is pushed, the same load leaves one entry, so the deep-link clearing happens once.
        shadowOf(webView).pushEntryToHistory(PAGE);
        client(activity).onLoadResource(webView, ROOT + "/style.css");
        assertEquals(0, webView.copyBackForwardList().getSize());
        shadowOf(webView).pushEntryToHistory(ROOT);
        client(activity).onLoadResource(webView, ROOT + "/style.css");
        assertEquals(1, webView.copyBackForwardList().getSize());
    }

    /** Stands in for the device's WebView, whose progress reads 100 once the page has loaded. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Always answers 100, so any code reading the web view's progress during the rotation test
         * sees a loaded page.
         */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Test
    @Config(shadows = LoadedWebView.class)
    public void pageAndScrollPositionAreKeptAcrossPauseAndRotation() {
        // PAGE is finished and scrolled to y=300. Pause is then expected to write both values as
        // extras into the activity's own intent.
        ActivityController<MainActivity> controller = start(launcherIntent());
        client(controller.get()).onPageFinished(webView(controller.get()), PAGE);
        webView(controller.get()).onScrollChanged(0, 300, 0, 0);
        controller.pause();
        Intent intent = controller.get().getIntent();
        assertEquals(PAGE, intent.getStringExtra(MainActivity.EXTRA_WEBVIEW_LAST_URL));
        assertEquals(300, intent.getIntExtra(MainActivity.EXTRA_SCROLL_POSITION, 0));
        // Resume reloads the saved page in the same activity.
        controller.resume();
        assertEquals(PAGE, lastLoadedUrl(controller.get()));

        // A new activity started from that intent stands in for rotation: it loads PAGE, and once
        // the page finishes and 100 ms of main-looper time has run, the scroll is back at 300.
        MainActivity rotated = start(intent).get();
        assertEquals(PAGE, lastLoadedUrl(rotated));
        client(rotated).onPageFinished(webView(rotated), PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(300, webView(rotated).getScrollY());

        // A saved URL outside the web app is ignored, and the start falls back to ROOT.
        intent.putExtra(MainActivity.EXTRA_WEBVIEW_LAST_URL, OTHER_PAGE);
        assertEquals(ROOT, lastLoadedUrl(start(intent).get()));
    }

    @Test
    public void deepLinkedActivityRecreatedFromItsSavedStateLoadsTheSavedPage() {
        // The activity opens from a deep link to an item but reports PAGE as finished before its
        // state is saved.
        Intent deepLink = link("https://webapp.example/Gallery/Item?id=7");
        ActivityController<MainActivity> controller = start(deepLink);
        client(controller.get()).onPageFinished(webView(controller.get()), PAGE);
        Bundle savedState = new Bundle();
        controller.saveInstanceState(savedState);

        // Recreating with the same deep link plus the saved bundle must load PAGE, not the link's
        // target, so saved state takes precedence over the intent's data.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class, deepLink).setup(savedState).get();

        assertEquals(PAGE, lastLoadedUrl(recreated));
    }

    @Test
    public void sslErrorCancelsTheLoadAndToasts() {
        MainActivity activity = start(launcherIntent()).get();
        // A bare handler whose shadow records whether cancel was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The certificate fields only feed SslError.toString, which is what the toast text is
        // compared with.
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("webapp.example", "unknown", new Date(0), new Date(0)), PAGE);

        client(activity).onReceivedSslError(webView(activity), handler, error);

        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("SSL error: " + error, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts log lines reporting the security provider failure; in these tests each install
     * attempt is expected to fail and log once.
     */
    private static long providerInstallFailures() {
        return ShadowLog.getLogs().stream()
                .filter(item -> item.msg.contains("Google security provider install failed")).count();
    }

    @Test
    public void tlsProviderInstallFailsWithOneDialogAndRunsAgainAfterAnOkResult() {
        // AsyncTask work runs inline on the calling thread, so the install attempt and its log
        // line finish during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = start(launcherIntent());
        // The first attempt fails once and shows one dialog.
        assertEquals(1, providerInstallFailures());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A cancelled result for request 1212, then pause and resume, starts no new attempt, so
        // the count stays at 1.
        controller.get().onActivityResult(1212, Activity.RESULT_CANCELED, new Intent());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, providerInstallFailures());

        // An OK result makes the next resume try again, giving a second failure, yet only one
        // dialog is shown across both failures.
        controller.get().onActivityResult(1212, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, providerInstallFailures());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void debugMessagesToastForTheLengthGiven() {
        MainActivity activity = start(launcherIntent()).get();

        // The one-argument form defaults to LENGTH_SHORT; the two-argument form passes the given
        // length through.
        activity.debugMsg("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        activity.debugMsg("long", Toast.LENGTH_LONG);
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
