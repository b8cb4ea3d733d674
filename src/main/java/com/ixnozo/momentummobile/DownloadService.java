/*
 * Queues file downloads with the system DownloadManager from a background worker. Callers build
 * the start Intent with getDownloadService, which packs URL, public directory type, file name,
 * cookies and user agent into extras. onHandleIntent reads them back under the same keys and
 * passes them to startDownload, which stops early if the file already exists and otherwise
 * enqueues a request with the optional headers.
 */
package com.ixnozo.momentummobile;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class DownloadService extends IntentService {

    /**
     * Extra keys shared by getDownloadService and onHandleIntent; each value round-trips only
     * because both sides use the same constant.
     */
    private final static String DOWNLOAD_PATH =
            "com.ixnozo.momentummobile_DownloadService_Download_Path";
    private final static String DEST_PATH =
            "com.ixnozo.momentummobile_DownloadService_Dest_Path";
    private final static String DEST_FILENAME =
            "com.ixnozo.momentummobile_DownloadService_Dest_FileName";
    private final static String COOKIES =
            "com.ixnozo.momentummobile_DownloadService_Cookies";
    private final static String USER_AGENT =
            "com.ixnozo.momentummobile_DownloadService_UserAgent";

    /**
     * Only packages the arguments into an Intent for this service; nothing is started here.
     */
    public static Intent getDownloadService(@NonNull Context context,
                                            @NonNull final String url,
                                            @NonNull final String dirType,
                                            @NonNull final String fileName,
                                            @NonNull final String cookies,
                                            @NonNull final String userAgent) {
        return new Intent(context, DownloadService.class)
                .putExtra(DOWNLOAD_PATH, url)
                .putExtra(DEST_PATH, dirType)
                .putExtra(DEST_FILENAME, fileName)
                .putExtra(COOKIES, cookies)
                .putExtra(USER_AGENT, userAgent);
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // The parameter is nullable, and without an Intent there are no extras to download from.
        if (intent == null) {
            return;
        }

        startDownload(intent.getStringExtra(DOWNLOAD_PATH),
                intent.getStringExtra(DEST_PATH),
                intent.getStringExtra(DEST_FILENAME),
                intent.getStringExtra(COOKIES),
                intent.getStringExtra(USER_AGENT));
    }

    private void startDownload(final String url, final String dirTypePath,
                               final String fileName, final String cookies,
                               final String userAgent) {

        // For fileName "a.jpg" this is the external storage root plus "/Pictures/a.jpg"; the path
        // is used only for the existence check below.
        final String destFilePath = Environment.getExternalStorageDirectory().getPath() + "/" +
                Globals.DOWNLOAD_SUBFOLDER + "/" + fileName;
        final File destFile = new File(destFilePath);

        // When a file of that name already exists, the call returns and nothing is enqueued.
        if(destFile.exists()) { return; }

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // Allows Wi-Fi and mobile data, and keeps a notification shown during and after the
        // download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // TextUtils.isEmpty is true for both null and "", so a missing or blank extra adds no
        // header.
        if(!TextUtils.isEmpty(cookies)) {
            request.addRequestHeader("cookie", cookies);
        }
        if(!TextUtils.isEmpty(userAgent)) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(dirTypePath, fileName);
        final DownloadManager downloadManager =
                (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        // The download ID returned by enqueue is not kept.
        downloadManager.enqueue(request);
    }
}
