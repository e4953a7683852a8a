/*
 * Handles WebView download requests by choosing between the system DownloadManager and a plain
 * ACTION_VIEW intent. onDownloadStart passes the url to startDownload, which first checks that the
 * public Downloads directory is mounted and exists or can be created; if not, the url goes to
 * whichever activity opens it. Otherwise downloadByRequest enqueues a DownloadManager request
 * saving into that directory, falling back to the intent when the service is missing or enqueue
 * throws. The returned id is the DownloadManager id, or -1 for the intent path.
 */
package cn.m4399.giab.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import cn.m4399.giab.R;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.Res;

import java.io.File;

public class WebkitDownloader implements DownloadListener {
    /**
     * Returned when the url went to an activity, since no DownloadManager id exists then.
     */
    private static final long ID_DOWNLOAD_BY_INTENT = -1;

    private long downloadByIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);
        return ID_DOWNLOAD_BY_INTENT;
    }

    private long downloadByRequest(String url) {
        long downloadId;
        DownloadManager dm = (DownloadManager) AlContext.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // 创建下载请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        int start = url.lastIndexOf('/');
        String filename = url.substring(start);

        // 保存在公共的下载目录
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                filename);
        // 处理下载通知样式，属性必须在Manager调用enqueue()之前加入到Request中
        request.setDescription(Res.getString(R.string.support_gamebox_msg_download_dir));
        // The notification stays visible after the download finishes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        try {
            // 使用DownloadManager的enqueue()方法提交下载，返回下载对象的ID
            if (dm != null) {
                downloadId = dm.enqueue(request);
                ActivityExt.showToast(R.string.support_gamebox_notification_downloading);
            } else {
                downloadId = downloadByIntent(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.v("Downloading by DownloadManager failed, use system intent instead");
            // Any failure to enqueue falls back to the intent, so the caller still gets an id, -1
            // in that case.
            downloadId = downloadByIntent(url);
        }

        return downloadId;
    }

    private File getDownloadDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            boolean ret = true;
            if (!dir.exists()) {
                ret = dir.mkdirs();
            }

            // A failed mkdirs counts as unavailable, so startDownload takes the intent path.
            return ret ? dir : null;
        }

        return null;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // Logs the url with the id that startDownload returned.
        AlLog.v("Start download url: %s, %s", url, startDownload(url));
    }

    /**
     * Download by DownloadManager when the public download directory is available,
     * otherwise hand the url to the system.
     *
     * @param url the url to download
     * @return the download id, or -1 when handed to the system
     */
    public long startDownload(String url) {
        File dir = getDownloadDir();
        if (dir == null) {
            return downloadByIntent(url);
        } else {
            return downloadByRequest(url);
        }
    }
}
