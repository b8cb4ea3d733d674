/*
 * Robolectric tests of the download path. The web view's DownloadListener first checks storage
 * permission. It then either opens a file that already exists or starts DownloadService, which
 * queues a DownloadManager request. A completion broadcast then makes the activity toast and
 * media-scan the file. Tests launch MainActivity through MainActivityTest's helpers, start
 * downloads by calling the registered listener directly, and read queued requests back through
 * ShadowDownloadManager. The application and DownloadManager fields are shared by the activity,
 * the service and the assertions.
 */
package com.ixnozo.momentummobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String URL = "https://webapp.example/files/report.pdf";
    /**
     * The only permission these tests grant, request or answer.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * These are the same instances the activity and service use, which the assertions rely on to
     * read back what the service queued.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final DownloadManager downloadManager =
            (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * Grants WRITE before launch when permitted; otherwise the activity starts without it, so the
     * listener must ask.
     */
    private MainActivity start(boolean permitted) {
        if (permitted) {
            shadowOf(application).grantPermissions(WRITE);
        }
        return MainActivityTest.start(MainActivityTest.launcherIntent()).get();
    }

    /**
     * Calls the listener as the web view would, with user agent TestAgent, no content disposition,
     * a PDF mime type and a length of zero.
     */
    private static void download(MainActivity activity) {
        DownloadListener listener = shadowOf((WebView) activity.findViewById(R.id.webView)).getDownloadListener();
        listener.onDownloadStart(URL, "TestAgent", null, "application/pdf", 0);
    }

    /**
     * Creates the file the activity is expected to find at Pictures/report.pdf. The assertion
     * fails if the directory already exists, so each test calls this at most once.
     */
    private static File downloadedFile() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/report.pdf");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        return file;
    }

    /**
     * Where downloads are expected to land: report.pdf in the public Pictures directory.
     */
    private static File publicPicture() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "report.pdf");
    }

    /**
     * Shadow.extract exposes a request's recorded URI, headers, destination, mime type and status.
     */
    private static ShadowDownloadManager.ShadowRequest shadowOfRequest(DownloadManager.Request request) {
        return Shadow.extract(request);
    }

    @Test
    public void downloadAsksForStoragePermission() {
        // Without the permission, the first download requests WRITE with code 1234.
        MainActivity activity = start(false);
        download(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1234, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);

        // Once a rationale is due, download shows an explanation dialog instead, and its negative
        // button ends in a snackbar saying the permission is required.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        download(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.storage_permissions_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.storage_permissions_prompt), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so the work queued by the click runs before the snackbar text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbarText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.storage_permissions_required), snackbarText.getText().toString());

        // A denied result leaves the next download without a service start; a granted one lets it
        // start DownloadService.
        activity.onRequestPermissionsResult(1234, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        download(activity);
        assertNull(shadowOf(application).getNextStartedService());

        activity.onRequestPermissionsResult(1234, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        download(activity);
        assertEquals(DownloadService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadStartsTheServiceWhichQueuesTheRequest() {
        MainActivity activity = start(true);
        // The listener is expected to copy this cookie into the request headers.
        CookieManager.getInstance().setCookie(URL, "session=42");
        download(activity);

        // The toast names the path relative to external storage, not the full public directory
        // path.
        assertEquals("File download started: Pictures/report.pdf", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Resolving the started intent checks that DownloadService is declared in the manifest.
        assertNotNull(application.getPackageManager().resolveService(started, 0));
        // Calls onHandleIntent directly on the test thread, so the request is queued before it is
        // read back.
        Robolectric.setupService(DownloadService.class).onHandleIntent(started);

        ShadowDownloadManager.ShadowRequest request = shadowOfRequest(shadowOf(downloadManager).getRequest(0));
        assertEquals(Uri.parse(URL), request.getUri());
        // Headers are expected in this order: cookie first, then User-Agent.
        assertEquals(Arrays.asList(Pair.create("cookie", "session=42"), Pair.create("User-Agent", "TestAgent")),
                request.getRequestHeaders());
        assertEquals(Uri.fromFile(publicPicture()), request.getDestination());
    }

    @Test
    public void downloadServiceLeavesOutEmptyHeadersAndSkipsFilesAlreadyThere() throws IOException {
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Builds the service intent from the URL, directory and file name, with both header values
        // empty.
        Intent intent = DownloadService.getDownloadService(service, URL, Environment.DIRECTORY_PICTURES,
                "report.pdf", "", "");
        // A null intent queues nothing, and the real one queues exactly one request with no
        // headers, because empty values are dropped.
        service.onHandleIntent(null);
        service.onHandleIntent(intent);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertTrue(shadowOfRequest(shadowOf(downloadManager).getRequest(0)).getRequestHeaders().isEmpty());

        // Once the target file exists, handling the same intent again adds no request.
        downloadedFile();
        service.onHandleIntent(intent);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void downloadOfAFileAlreadyThereOpensIt() throws IOException {
        // With the file already in Pictures, download opens a chooser around an ACTION_VIEW of a
        // content URI from the app's file provider. That view keeps the PDF type, and no service
        // starts.
        MainActivity activity = start(true);
        downloadedFile();
        download(activity);

        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.ixnozo.momentummobile.providers.file/downloads/report.pdf",
                view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    @Config(shadows = DeviceDownloadManager.class)
    public void downloadCompleteScansTheFile() {
        MainActivity activity = start(true);
        // All three requests share one URL and destination. Completing the first, successful one
        // and the failed one toasts nothing.
        long ignoredId = queue(DownloadManager.STATUS_SUCCESSFUL);
        long failedId = queue(DownloadManager.STATUS_FAILED);
        long doneId = queue(DownloadManager.STATUS_SUCCESSFUL);

        complete(ignoredId);
        complete(failedId);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Completing the last request toasts its relative path and hands its public path and mime
        // type to the media scanner.
        complete(doneId);
        assertEquals("Download complete: Pictures/report.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(publicPicture().toString(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals("application/pdf", ShadowMediaScannerConnection.getSavedMimeTypes().iterator().next());
    }

    /**
     * Queues a PDF request to the public Pictures directory, then forces its status on the shadow
     * and returns the download id.
     */
    private long queue(int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL))
                .setMimeType("application/pdf")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "report.pdf");
        long id = downloadManager.enqueue(request);
        shadowOfRequest(request).setStatus(status);
        return id;
    }

    /**
     * Sends the completion broadcast the activity listens for, then idles the main looper so the
     * receiver runs.
     */
    private void complete(long id) {
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stands in for the device's DownloadManager, whose cursor answers the media_type column that
     * Robolectric's lacks, with the mime type of the request.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {

        /**
         * The index the wrapper reports for the media type column; getString intercepts it before
         * the wrapped cursor sees it.
         */
        private static final int MEDIA_TYPE_INDEX = 100;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Wraps the shadow's cursor so that only the media type column is answered here; every
            // other column passes through.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getColumnIndexOrThrow(String columnName) {
                    return DownloadManager.COLUMN_MEDIA_TYPE.equals(columnName)
                            ? MEDIA_TYPE_INDEX : super.getColumnIndexOrThrow(columnName);
                }

                @Override
                public String getString(int columnIndex) {
                    if (columnIndex != MEDIA_TYPE_INDEX) {
                        return super.getString(columnIndex);
                    }
                    // Looks up the request for the row's download id and returns the mime type it
                    // was queued with.
                    long id = getLong(getColumnIndex(DownloadManager.COLUMN_ID));
                    return shadowOfRequest(getRequest(id)).getMimeType().toString();
                }
            };
        }
    }
}
