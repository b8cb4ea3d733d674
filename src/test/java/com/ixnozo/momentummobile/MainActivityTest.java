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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ROOT = "https://webapp.example/ImageStorage4/Demo";

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String lastLoadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheWebAppWithTheProgressBarHidden() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();

        assertEquals(ROOT, lastLoadedUrl(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.page_load_progress_bar).getVisibility());
    }

    @Test
    public void startWithoutNetworkLoadsNothing() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();

        assertNull(lastLoadedUrl(activity));
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinksLoadTheirPageUnderTheWebAppRoot() {
        assertEquals(ROOT + "/Gallery/Item?id=7", lastLoadedUrl(Robolectric.buildActivity(MainActivity.class,
                link("https://webapp.example/Gallery/Item?id=7")).setup().get()));
        assertEquals(ROOT, lastLoadedUrl(Robolectric.buildActivity(MainActivity.class,
                link("https://webapp.example/")).setup().get()));

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        controller.pause().newIntent(link("https://webapp.example/Gallery")).resume();
        assertEquals(ROOT + "/Gallery", lastLoadedUrl(controller.get()));
    }

    @Test
    public void branchSessionStartsWithTheApplicationsInstance() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();

        assertTrue(controller.get().getApplication() instanceof BranchApp);
        assertNotNull(Branch.getInstance());
        controller.stop().start();
    }
}
