package com.ixnozo.momentummobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener {

    private static final String TAG = LogHelper.makeLogTag(MainActivity.class);
    public static final String EXTRA_WEBVIEW_LAST_URL = "com.ixnozo.momentummobile.EXTRA_WEBVIEW_LAST_URL";
    public static final String EXTRA_SCROLL_POSITION = "com.ixnozo.momentummobile.EXTRA_SCROLL_POSITION";
    private static final int GOOGLE_SECURITY_PROVIDER_ERROR_DIALOG_REQUEST_CODE = 1212;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1234;

    private ProgressBar mProgressBar;
    private MyWebView mWebView;
    private String mLastUrl;
    private final String mWebHost = "webapp.example", mWebURLRoot = "https://" + mWebHost + "/ImageStorage4/Demo";
    private String mUrlToLoad = null;
    private boolean mShouldClearHistory = false;
    private boolean mRetryProviderInstall = false;
    private Bundle savedStateBundle = null;
    private boolean haveWriteExternalStoragePermission = false;
    private boolean googlePlayServicesWarningShown = false;
    protected Bundle mWebViewState = null;

    private List<String> previous = new ArrayList<String>();

    private int mCachedScrollY = -1, mLastScrollY = -1;
    private boolean mRestoredScrollY = false;
    private boolean mWebViewEmpty = true;
    private boolean mPageLoadStarted = false, mFirstPageLoadStarted = false;

    private void scanMediaForChanges(Context callingContext, final File file, String mimetype) {

        MediaScannerConnection.scanFile(callingContext,
                new String[] {file.toString()}, new String[]{mimetype},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // A null URI means the scan failed, so the older scan broadcast is sent
                        // instead.
                        if (uri == null) {
                            LogHelper.d(TAG, "Scanning failed: " + path);
                            notifyMediaStoreScanner(file);
                        }
                        else {
                            LogHelper.d(TAG, "Scanned: " + path);
                            LogHelper.d(TAG, "-> Uri:" + uri);
                        }
                    }
                });
    }

    private void notifyMediaStoreScanner(File file) {

        // A missing or null file sends nothing.
        if (file == null || !file.exists())
            return;

        // Broadcast the updated file to the media scanner
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Make sure we have the latest version of Android security
        // to support HTTPS/TLS webpage loads...
        upgradeTLSIfNeeded();

        // Check if write external storage is granted,
        // so new files can be downloaded into a viewable folder...
        checkFileWritePermission();

        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Get the page load progress bar 'widget'
        mProgressBar = findViewById(R.id.page_load_progress_bar);
        mProgressBar.setVisibility(View.GONE);

        // Find webview control in existing layout, and then
        // enable javascript on the webview...
        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Set webview client object to catch page load events for progress bar control...
        mWebView.setWebViewClient(new MyWebViewClient());

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }
        });

        // Remember the last visited page on touch, so the back key can return to it
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                WebView webView = (WebView)view;
                WebView.HitTestResult hr = webView.getHitTestResult();

                // The page shown before the touch is pushed, so a link followed from this touch
                // can be undone with back. Consecutive duplicates are skipped.
                if (hr != null && !TextUtils.isEmpty(mLastUrl)) {
                    if (previous.isEmpty() || !previous.get(previous.size() - 1).equals(mLastUrl)) {
                        previous.add(mLastUrl);
                    }
                }

                // This return value decides whether the WebView's own touch handling still runs.
                return mWebView.performClick();
            }
        });

        mWebView.setOnScrollChangedListener(new MyWebView.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {

                // Only positive offsets are cached. -1 means no scroll has been recorded.
                if (t > 0) {
                    mCachedScrollY = t;
                }
            }
        });

        // Define a download listener - when link points to a '.pdf', '.mdb', '.txt', '.exe', or etc file
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // Without permission the request is made and this download is dropped. The
                    // link has to be tapped again after granting.
                    if (!haveWriteExternalStoragePermission) {
                        requestFileWritePermission();
                        return;
                    }

                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

                    // Save the download to the external storage download subfolder...
                    downloadFileWithService(url, filename, userAgent, mimetype);
                } catch (Exception e) {
                    debugMsg("Download Listener: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        // Determine the webpage to load from the intent...
        handleIntent(this.getIntent(), savedInstanceState);
    }

    /**
     * Handle branch link intents
     */
    @Override
    public void onStart() {
        super.onStart();

        Branch branch = Branch.getInstance();
        // The session is started with the current intent's link data, so onNewIntent's setIntent
        // must run before the next onStart.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    LogHelper.d("BRANCH SDK", referringParams.toString());
                    // params are the deep linked params associated with the link that the user clicked before showing up
                } else {
                    LogHelper.d("BRANCH SDK", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    /**
     * This function is called when new intent is received. Handles Branch.io intents
     * @param intent
     */

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() in onStart and onResume return this link. A null bundle
        // keeps saved state from overriding it.
        setIntent(intent);
        handleIntent(intent, null);
    }

    /**
     * Handle a web link intent... Sets the webpage url to load from the
     * path and query of the intent's data.
     * @param intent
     * @param savedInstanceState
     */

    private void handleIntent(Intent intent, Bundle savedInstanceState) {

        String intentAction = intent.getAction();
        Uri intentData = intent.getData();

        // Only ACTION_VIEW intents with data pick a page; any other intent leaves mUrlToLoad
        // unchanged, and onResume falls back to mWebURLRoot when it is still null.
        if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW) && intentData != null) {

            String relativeUrlLink = intentData.getPath(), intentQuery = intentData.getQuery();

            if (relativeUrlLink == null || relativeUrlLink.equals("/")) {
                mUrlToLoad = mWebURLRoot;
            }
            else {
                // Take out '/TestSite/' path part for test site...
                if (relativeUrlLink.contains("/TestSite/")) {
                    relativeUrlLink = relativeUrlLink.replace("/TestSite/", "/");
                }
                mUrlToLoad = mWebURLRoot + ((intentQuery == null || TextUtils.isEmpty(intentQuery)) ? relativeUrlLink : relativeUrlLink + "?" + intentQuery);
            }
            // Clearing the cache forces the linked page to come from the server, and the history
            // flag is consumed by onLoadResource on the next load.
            mWebView.clearCache(true);
            mShouldClearHistory = true;

            // If restoring the app after invoking it with an intent
            // url, then restore the last page and its scroll position from
            // the saved state bundle for its last accessed webpage...
            if (savedInstanceState != null) {
                // A saved state wins over the link's URL and may set mUrlToLoad to null if no last
                // URL was stored.
                mUrlToLoad = savedInstanceState.getString(EXTRA_WEBVIEW_LAST_URL);
                mLastScrollY = savedInstanceState.getInt(EXTRA_SCROLL_POSITION);
            }
        }
    }

    /**
     * Save activity state to bundle when activity is no longer in focus/foreground
     * @param outState
     */

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Save the last url webpage visited...
        outState.putString(EXTRA_WEBVIEW_LAST_URL, mLastUrl);

        // Save the screen scroll position for last accessed webpage...
        mLastScrollY = mCachedScrollY;
        // Only the cached positive offset is saved, so -1 is stored if the page was never
        // scrolled.
        outState.putInt(EXTRA_SCROLL_POSITION, mLastScrollY);

        // Save the web view state so we can restore it later when the
        // user goes back to the activity again...
        mWebView.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(onDownloadComplete);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mWebView != null) {

            // These resets let onResume reload and onPageFinished restore the scroll once more.
            mWebViewEmpty = true;
            mPageLoadStarted = false;
            mRestoredScrollY = false;

            // Save the web view state so we can restore it later when the
            // user goes back to the activity again...
            mWebViewState = new Bundle();

            // Save the last url webpage visited...
            mWebViewState.putString(EXTRA_WEBVIEW_LAST_URL, mLastUrl);

            // Save scroll position independently so it can
            // be restored if screen rotated...
            mLastScrollY = mCachedScrollY;
            mWebViewState.putInt(EXTRA_SCROLL_POSITION, mLastScrollY);

            // Save the web view state so we can restore it later if the
            // user is brought back to the activity again...
            mWebView.saveState(mWebViewState);
            // Save a copy of the web state to the activity's intent so it can be
            // restored in onResume...
            getIntent().putExtras(mWebViewState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload only when the page was not restored and no load has begun since onPause reset
        // these flags. mWebViewEmpty turns false only after a scroll restore in onPageFinished.
        if (mWebViewEmpty && !mPageLoadStarted) {

            Bundle bundle = getIntent().getExtras();

            // Get the last or next screen rotation page to load
            String lastWebUrl = null;
            // These extras were copied into the activity intent by onPause, so they survive a
            // pause and resume of the same instance.
            if (bundle != null && bundle.containsKey(MainActivity.EXTRA_WEBVIEW_LAST_URL)) {
                lastWebUrl = bundle.getString(MainActivity.EXTRA_WEBVIEW_LAST_URL);
                mLastScrollY = bundle.getInt(MainActivity.EXTRA_SCROLL_POSITION);
            }

            // override any intents with rotation restore info
            if (lastWebUrl != null && isWebAppUrl(lastWebUrl)) {
                mUrlToLoad = lastWebUrl;
            }

            if (mUrlToLoad == null) {
                mUrlToLoad = mWebURLRoot;
            }

            // only load if NOT simple rotation,
            // otherwise we lose the loaded web page state if rotated.
            if (!mWebView.canGoBack()){

                // Clear the webview cache so its default start page always
                // is force downloaded from server instead of its cache.
                mWebView.clearCache(true);

                loadWebPage(mUrlToLoad, savedStateBundle);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Retrying here rather than in onActivityResult waits until the activity and its fragments
        // are resumed, so a new error dialog can be shown.
        if (mRetryProviderInstall) {
            //Retry the provider install;
            upgradeTLSIfNeeded();
        }
        mRetryProviderInstall = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result or missing data never schedules a retry.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            return;
        }
        if (requestCode == GOOGLE_SECURITY_PROVIDER_ERROR_DIALOG_REQUEST_CODE) {
            // Set a flag here, which will cause the provider install
            // to be retried in onPostResume.
            mRetryProviderInstall = true;
        }
    }

    @Override
    public void onProviderInstalled() {
        LogHelper.d(TAG,"Google security provider installed.");
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            LogHelper.d(TAG,"Google security provider install failed, resolvable: " + errorCode);
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services, only once.
            if (!googlePlayServicesWarningShown) {
                LogHelper.d(TAG, "Showing Google Play Services update popup...");
                availability.showErrorDialogFragment(this, errorCode,
                        GOOGLE_SECURITY_PROVIDER_ERROR_DIALOG_REQUEST_CODE,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                LogHelper.d(TAG, "Google security provider install failed, user chose to cancel.");
                                // The user chose not to take the recovery action
                                onProviderInstallerNotAvailable();
                            }
                        });
                googlePlayServicesWarningShown = true;
            }
        } else {
            LogHelper.d(TAG, "Google security provider install failed, unresolvable!: " + errorCode);
            onProviderInstallerNotAvailable();
        }
    }

    /**
     * Makes sure the device's security provider is up to date
     * for TLS/SSL webpage loads.
     */
    private void upgradeTLSIfNeeded() {
        // Completion is reported asynchronously through onProviderInstalled or
        // onProviderInstallFailed.
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    /**
     * Called when we are not able to install the latest version of the google security provider.
     */
    private void onProviderInstallerNotAvailable() {
        // This is reached if the provider cannot be updated for some reason.
        // App should consider all HTTP communication to be vulnerable, and take
        // appropriate action.
    }

    private boolean isWebAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme(), host = uri.getHost();
        return scheme != null
                && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))
                && host != null && host.equals(mWebHost);
    }

    /**
     * A null bundle loads the URL; otherwise the bundle's saved WebView state is restored and the
     * URL is ignored.
     */
    private void loadWebPage(String url, Bundle savedStateBundle) {

        if (checkInternetConnection(this)) {
            if (savedStateBundle == null) {
                mWebView.loadUrl(url);
            }
            else {
                mWebView.restoreState(savedStateBundle);
            }
        }
        else {
            toastMsg("Unable to connect.");
        }
    }

    /**
     * Hook WebView keyboard primary (back) key clicks
     *
     * @param keyCode
     * @param event
     *
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            LogHelper.d(TAG, "onBackPressed");

            // previous works as a stack: back loads and pops its top entry. When it is empty the
            // activity's default back handling runs.
            int previousCount = previous.size();

            if (previousCount > 0) {
                String url = previous.get(previousCount - 1);
                // Clearing the flag keeps the progress bar hidden for this load.
                mPageLoadStarted = false;
                mWebView.loadUrl(url);
                previous.remove(previousCount - 1);
            }
            else {
                super.onBackPressed();
            }

            // Back is always consumed here, even when it finishes the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks to see if an internet connection is available from the given Activity.
     *
     * @param activity - The current Activity
     *
     * @return true if connected to an internet source, false if not or unable to determine
     */
    private boolean checkInternetConnection(final Activity activity) {

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three checks must pass. A null active network means offline.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    private class MyWebViewClient extends WebViewClient {

        // The progress bar is only shown from the second page load on
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogHelper.d(TAG, "OnPageStarted: " + url);

            // The bar shows only when both flags were already set on entry. The first load ever
            // and the first load after onPause or a back key press never show it.
            if (mPageLoadStarted && mFirstPageLoadStarted) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            if (mPageLoadStarted == false) {
                mPageLoadStarted = true;
            }

            if (mFirstPageLoadStarted == false) {
                mFirstPageLoadStarted = true;
            }
        }

        // The scroll recovery has to happen when the page is finished
        @Override
        public void onPageFinished(WebView view, String url) {
            LogHelper.d(TAG, "OnPageFinished: " + url);

            mProgressBar.setVisibility(View.GONE);

            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host != null && host.equals(mWebHost)) {
                mLastUrl = url;

                // Scroll is restored at most once per resume, and only when a positive offset was
                // saved. mRestoredScrollY is reset in onPause.
                if (!mRestoredScrollY && mLastScrollY > 0) {
                    mWebView.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {

                             // The WebView's load progress runs from 0 to 100. Below 100 the
                             // runnable re-posts itself and polls on every loop pass until the
                             // load completes.
                             int currentProgress = mWebView.getProgress();

                             if (currentProgress == 100) {
                                 // Let rendering catch up for scroll recovery...
                                 mWebView.postDelayed(
                                     new Runnable() {
                                         @Override
                                         public void run() {
                                             // Recover the scroll position when screen rotated...
                                             mWebView.scrollBy(0, mLastScrollY);
                                             // Resetting to -1 stops a later onPageFinished from
                                             // scrolling again with the same offset.
                                             mLastScrollY = -1;
                                             mRestoredScrollY = true;
                                             mWebViewEmpty = false;
                                         }
                                     }, 10
                                 );
                             }
                             else {
                                 mWebView.post(this);
                             }
                            }
                        }, 10
                    );
                }
            }
        }

        // Reusable function to check scheme and url (host)
        private boolean shouldAllowLoading(WebView view, String urlStr) {
            // A data: URL returns false, so the WebView loads it itself. A true return means this
            // method handled the URL, either by loading it here or by handing it to another app.
            Uri uri = Uri.parse(urlStr);
            String scheme = uri.getScheme(), host = uri.getHost();
            if (scheme != null && scheme.equalsIgnoreCase("data")) {
                return false;
            }
            if (host != null && host.equals(mWebHost)) {
                view.loadUrl(urlStr);
                return true;
            }

            // or (host == null || !host.equals(mWebHost))... open
            // link in real external browser...
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            try {
                MainActivity.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogHelper.w(TAG, "No app can open: " + urlStr);
            }
            // True is returned even when no app can open the link, so the WebView never loads
            // foreign hosts.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            return shouldAllowLoading(view, urlStr);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String urlStr = request.getUrl().toString();
            return shouldAllowLoading(view, urlStr);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Runs on the first resource of the load that follows a new link, so the back history
            // starts from the linked page.
            if (mShouldClearHistory) {
                // Clear the history once after a new intent was handled
                view.clearHistory();
                mShouldClearHistory = false;
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Error may need to be shown if user is involved in a 'MIM' attack...
            super.onReceivedSslError(view, handler, error);
            toastMsg("SSL error: " + error.toString(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Downloads a file into the download subfolder, or opens it if it is already there.
     *
     * @param url URL of the file to download
     * @param filename Name of the file without subfolder path
     * @param userAgent User agent of the web view
     * @param mimetype Mime type of the file
     */
    private void downloadFileWithService(String url, String filename, String userAgent, String mimetype) {

        String downloadMessageTitle = getString(R.string.file_download_started);
        // Cookies of the web view session...
        CookieManager cookieManager = CookieManager.getInstance();

        // For example, root "/storage/emulated/0" gives
        // "/storage/emulated/0/<subfolder>/<filename>".
        String subFolderPart = Globals.DOWNLOAD_SUBFOLDER,
                downloadFolder = Environment.getExternalStorageDirectory().getPath().concat("/") + subFolderPart,
                downloadFilePath = downloadFolder.concat("/").concat(filename);

        File downloadDirectory = new File(downloadFolder);

        // Always make download sub-folder if needed
        if (!downloadDirectory.exists()) {
            if (!downloadDirectory.mkdirs()) {
                toastMsg("Error creating folder: " + downloadFolder, Toast.LENGTH_LONG);
                return;
            }
        }

        // Open the file again, if it already exists
        File downloadFile = new File(downloadFilePath);
        // A file with the same name is opened instead of downloaded again, even if the server copy
        // changed.
        if (downloadFile.exists()) {
            mProgressBar.setVisibility(View.GONE);
            openFileWithIntent(downloadFilePath, mimetype);
            return;
        }

        toastMsg(downloadMessageTitle + ": " + Globals.DOWNLOAD_SUBFOLDER + "/" + filename);

        // Cookie needed if file is stored behind webpage access authentication
        String loginCookie = cookieManager.getCookie(url);

        // Start download file service
        Intent downloadServiceIntent = DownloadService.getDownloadService(this, url, Globals.DOWNLOAD_SUBFOLDER, filename, loginCookie, userAgent);
        startService(downloadServiceIntent);
    }

    /**
     * Opens the downloaded file with associated program if present on mobile device
     * @param downloadFilePath Absolute path to file including file name
     * @param mimetype Helps Android figure out which app supports helping with the file
     */
    private void openFileWithIntent(String downloadFilePath, String mimetype) {

        File file = new File(downloadFilePath);
        if (file.exists() == false) return;

        // On API >= 24, the file is shared using the FileProvider configured in the Manifest...

        Uri path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path = FileProvider.getUriForFile(this, "com.ixnozo.momentummobile.providers.file", file);
        } else {
            path = Uri.fromFile(file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, mimetype)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Open file with"));
    }

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String path = null, filename = null;
            // 0 is treated as a missing ID extra.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            if (downloadId == 0)
                return;

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Uri for the downloaded file:
            Uri downloadedFileUri = downloadManager.getUriForDownloadedFile(downloadId);
            // A null URI means the download failed or was removed.
            if (downloadedFileUri == null)
                return;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {

                    String urlString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    path = urlString.replace("file://", "").replace("file:/", "");
                    filename = path.substring(path.lastIndexOf('/') + 1, path.length());
                }
            }
            // The cursor is closed before further use of the manager.
            c.close();

            String mimetype = downloadManager.getMimeTypeForDownloadedFile(downloadId);
            File downloadedFile = new File(path);

            // Let the media scanner pick up the received file...
            scanMediaForChanges(MainActivity.this.getApplicationContext(), downloadedFile, mimetype);
            mProgressBar.setVisibility(View.GONE);
            toastMsg("Download complete: " + Globals.DOWNLOAD_SUBFOLDER.concat("/" + filename));
        }
    };

    private void checkFileWritePermission() {
        // check for 'write_external_storage' permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeStorageStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeStorageStatus != PackageManager.PERMISSION_GRANTED) {
                haveWriteExternalStoragePermission = false;
            }
            else {
                haveWriteExternalStoragePermission = true;
            }
        }
        else {
            haveWriteExternalStoragePermission = true;
        }
    }

    private void requestFileWritePermission() {

        checkFileWritePermission();
        if (haveWriteExternalStoragePermission)
            return;

        // The rationale dialog appears only after an earlier denial. Its OK button makes the same
        // request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showMessageOKCancel(getString(R.string.storage_permissions_title), getString(R.string.storage_permissions_prompt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    });
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Received permission result for write external storage permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                haveWriteExternalStoragePermission = true;
            } else {
                haveWriteExternalStoragePermission = false;
            }
        }
    }

    private void showMessageOKCancel(String title, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel does not request the permission and leaves an indefinite snackbar
                        // saying it is required.
                        showSnackbar(findViewById(R.id.mainActivityContainer), getString(R.string.storage_permissions_required), getString(R.string.dismiss), Snackbar.LENGTH_INDEFINITE);
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param v          The view to find a parent from.
     * @param mainText   The Snackbar text.
     * @param actionText The text of the action item.
     * @param length     The duration of the Snackbar
     */
    public void showSnackbar(View v, String mainText, String actionText, int length) {
        // Create snackbar that a click will dismiss...
        final Snackbar snackbar = Snackbar.make(v, mainText, length);

        snackbar.setAction(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View view) { snackbar.dismiss(); }
        });

        snackbar.show();
    }


    public void toastMsg(String message) {
        toastMsg(message, Toast.LENGTH_SHORT);
    }

    public void toastMsg(final String msg, final int duration) {

        // Posting to the UI thread lets callers on any thread show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, duration).show();
            }
        });
    }

    public void debugMsg(String message) {
        debugMsg(message, Toast.LENGTH_SHORT);
    }

    /**
     * Debug messages are shown as regular toasts.
     */
    public void debugMsg(String message, int length) {
        toastMsg(message, length);
    }
}
