/*
 * Serves Dart's cacheStatus, cacheDownload and cacheCancel calls, and on a worker thread streams a
 * zip over HTTP straight into the game dir without saving the archive first. The static volatile
 * fields are the shared state: the main thread sets them when a download starts and reads them for
 * status, and the worker updates sReceived and sTotal as bytes arrive and clears sDownloading at
 * the end. CountingStream sits under the ZipInputStream, so every byte read counts toward progress
 * and a cancel is seen on the next read. Every started download ends in one cacheDone, with ok
 * false and a message when an exception stopped it.
 */
package com.valdator.mobile.hud;

import android.content.Context;
import android.util.Log;

import com.valdator.mobile.ReVCActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.libsdl.app.SDLActivity;

/**
 * Fetches the game cache, a zip whose entries go straight into the game dir, for Dart's cache*
 * calls. The download runs in the background; progress and the end go to Dart as cacheProgress
 * and cacheDone.
 */
final class CacheDownloader {

    private static final String TAG = "CacheDownloader";
    /** The system property that points the download at a server. */
    private static final String URL_PROPERTY = "revc.cache.url";
    /**
     * Used when the revc.cache.url property is unset; the property is read at each download, so it
     * can change between downloads.
     */
    private static final String DEFAULT_URL = "https://game.example/cache.zip";
    /** cacheProgress is sent once this many more bytes have arrived. */
    private static final long PROGRESS_STEP = 256 * 1024;

    private static volatile boolean sDownloading;
    private static volatile boolean sCancelled;
    private static volatile long sReceived;
    /**
     * -1 while the length is unknown: before the response arrives, or when the server sends no
     * Content-Length.
     */
    private static volatile long sTotal = -1;

    private CacheDownloader() {}

    /** Called on the main thread for every Dart method that starts with "cache". */
    static void handleCall(String method, MethodChannel.Result result) {
        if ("cacheStatus".equals(method)) {
            Map<String, Object> status = new HashMap<>();
            status.put("installed", ReVCActivity.hasGameData(gameDir()));
            status.put("downloading", sDownloading);
            status.put("received", sReceived);
            status.put("total", sTotal);
            result.success(status);
            return;
        }
        if ("cacheDownload".equals(method)) {
            // A second cacheDownload during a run answers false and starts nothing; this check and
            // the set below both run on the main thread, so two calls cannot both pass.
            if (sDownloading) {
                result.success(false);
                return;
            }
            // State is reset before the thread starts, so a cacheStatus right after this answer
            // already reports downloading with 0 received.
            sDownloading = true;
            sCancelled = false;
            sReceived = 0;
            sTotal = -1;
            // The dir is resolved here on the main thread and handed to the worker.
            final File dir = gameDir();
            new Thread(new Runnable() {
                public void run() {
                    download(dir);
                }
            }, "cache-download").start();
            result.success(true);
            return;
        }
        if ("cacheCancel".equals(method)) {
            boolean running = sDownloading;
            // Cancelling only raises a flag; the worker stops at its next read and still sends
            // cacheDone, with error cancelled.
            if (running) sCancelled = true;
            result.success(running);
            return;
        }
        result.notImplemented();
    }

    /** The game dir, by the rule of ReVCActivity: the external files dir, else the files dir. */
    private static File gameDir() {
        Context ctx = SDLActivity.getContext();
        File dir = ctx.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable, and then the
        // internal files dir is used.
        return dir != null ? dir : ctx.getFilesDir();
    }

    private static void download(File dir) {
        String error = "";
        HttpURLConnection conn = null;
        try {
            String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
            Log.i(TAG, "downloading " + url + " into " + dir);
            conn = (HttpURLConnection) new URL(url).openConnection();
            int status = conn.getResponseCode();
            // Any status but 200 ends the download before unzipping; a 404, for example, reports
            // error HTTP 404.
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            sTotal = conn.getContentLengthLong();
            unzip(conn.getInputStream(), dir);
        } catch (Exception e) {
            // Some exceptions carry no message; toString then names at least the exception class.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            Log.w(TAG, "cache download failed: " + error);
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Cleared before cacheDone is sent, so a cacheStatus made after Dart sees cacheDone
        // reports downloading false.
        sDownloading = false;
        Map<String, Object> done = new HashMap<>();
        // ok is read from whether error still holds its initial value, which it keeps when no
        // exception was caught.
        done.put("ok", error.isEmpty());
        done.put("error", error);
        FlutterHud.invokeOnChannel("cacheDone", done);
    }

    private static void unzip(InputStream body, File dir) throws IOException {
        // The trailing separator makes the prefix check below match whole path parts: for a dir
        // /d/files, an entry ../files2/x resolves to /d/files2/x, which starts with /d/files but
        // not with /d/files/.
        String root = dir.getCanonicalPath() + File.separator;
        byte[] buf = new byte[64 * 1024];
        try (ZipInputStream zip = new ZipInputStream(new CountingStream(body))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry whose canonical path leaves the game dir, such as one with .. parts,
                // stops the whole unzip with an IOException, and the download reports that as its
                // error; entries written before it stay on disk.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the game dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent dirs are made here as well, since a file entry may come without a
                // directory entry before it.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buf)) != -1) os.write(buf, 0, n);
                }
            }
        }
    }

    /** Counts the bytes received, sends cacheProgress as they come and stops a cancelled download. */
    private static final class CountingStream extends FilterInputStream {
        /**
         * The value of sReceived at this stream's last cacheProgress.
         */
        private long mLastSent;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Checked before each read, so a cancel takes effect within one buffer.
            if (sCancelled) throw new IOException("cancelled");
            int n = super.read(b, off, len);
            // The end of the stream (-1) adds nothing.
            if (n > 0) sReceived += n;
            // Progress is sent after a rise of at least PROGRESS_STEP since the last send, not at
            // fixed multiples: with 100 KiB reads, sends come at 300 KiB and then at 600 KiB.
            if (sReceived - mLastSent >= PROGRESS_STEP) {
                mLastSent = sReceived;
                Map<String, Object> progress = new HashMap<>();
                progress.put("received", sReceived);
                progress.put("total", sTotal);
                FlutterHud.invokeOnChannel("cacheProgress", progress);
            }
            return n;
        }
    }
}
