/*
 * Robolectric tests of MainActivity's startup, plus the helpers the other test classes import: the
 * web-app ROOT, launcher and deep-link intents, a fully set-up activity controller, and the last
 * URL the activity's web view loaded. The tests cover the first load, the no-network case, how
 * deep-link paths map under ROOT, and Branch setup through the application.
 */
package com.ixnozo.momentummobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;


import io.branch.referral.Branch;
import io.branch.referral.BranchApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String ROOT = "https://webapp.example/ImageStorage4/Demo";

    /**
     * Uses the launch intent the package manager builds from the manifest, so the activity starts
     * as it would from the launcher.
     */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned controller holds a
     * fully started activity.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * ShadowWebView records the most recent loadUrl, or null if nothing was loaded.
     */
    static String lastLoadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheWebAppWithTheProgressBarHidden() {
        MainActivity activity = start(launcherIntent()).get();

        assertEquals(ROOT, lastLoadedUrl(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.page_load_progress_bar).getVisibility());
    }

    @Test
    public void startWithoutNetworkLoadsNothing() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connectivity; the activity is expected to load nothing
        // and toast instead.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        MainActivity activity = start(launcherIntent()).get();

        assertNull(lastLoadedUrl(activity));
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinksLoadTheirPageUnderTheWebAppRoot() {
        // The link's path and query are appended to ROOT, and a bare host maps to ROOT itself.
        assertEquals(ROOT + "/Gallery/Item?id=7",
                lastLoadedUrl(start(link("https://webapp.example/Gallery/Item?id=7")).get()));
        assertEquals(ROOT, lastLoadedUrl(start(link("https://webapp.example/")).get()));

        ActivityController<MainActivity> controller = start(launcherIntent());
        // A link delivered as a new intent to a running activity is handled the same way on
        // resume.
        controller.pause().newIntent(link("https://webapp.example/Gallery")).resume();
        assertEquals(ROOT + "/Gallery", lastLoadedUrl(controller.get()));
    }

    @Test
    public void branchSessionStartsWithTheApplicationsInstance() {
        MainActivity activity = start(launcherIntent()).get();

        // The manifest's application class is expected to be a BranchApp, so a Branch instance
        // exists once the activity is up.
        assertTrue(activity.getApplication() instanceof BranchApp);
        assertNotNull(Branch.getInstance());
        // With no Branch key, initSession answers the listener with an error, which it logs
        assertTrue(ShadowLog.getLogsForTag("LogHelper").stream()
                .anyMatch(item -> item.msg.startsWith("BRANCH SDK\tTrouble initializing Branch")));
    }
}
