/*
 * Downloads an update package from url on the calling thread into the update directory. It writes
 * to a ".part" file and renames that file to the final name only after the length check and
 * FileUtils.validateApk pass. Progress, cancellation and the result are shared through FileUtils
 * static fields: downloadedBytes, cancelRequested, state and apkFile, with postStateChange
 * notifying listeners. Every return ends in READY, in IDLE, or in a setFailed code.
 */
package com.obtebex.zerohour.license;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK into the update directory, reporting progress and failures
 * through FileUtils status codes.
 */
public final class ApkDownloader implements Runnable {
    public final Context context;
    public final String url;
    public final long version;

    public ApkDownloader(Context context, String url, long version) {
        this.context = context;
        this.url = url;
        this.version = version;
    }

    public final void run() {
        HttpURLConnection connection = null;
        File partFile = null;
        try {
            File updatesDir = FileUtils.updateDirectory(context);
            updatesDir.mkdirs();
            // Empties the whole update directory, including earlier APKs and leftover part files,
            // so only this download remains there.
            File[] old = updatesDir.listFiles();
            if (old != null)
                for (File stale : old) stale.delete();
            File target = new File(FileUtils.updateDirectory(context), "ZeroFront-" + version + ".apk");
            partFile = new File(updatesDir, target.getName() + ".part");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "ZeroFront/1.4.0-zf.202611061601");
            if (connection.getResponseCode() != 200) {
                FileUtils.setFailed(1);
                return;
            }
            long total = connection.getContentLengthLong();
            // Math.max turns an unknown length of -1 into 0 for progress display.
            FileUtils.totalBytes = Math.max(0, total);
            // Required free space is the length plus 64 MiB of headroom, or 100 MiB plus 64 MiB
            // when the length is unknown. For example, a 50 MiB body needs 114 MiB free and an
            // unknown length needs 164 MiB.
            long need = (total > 0 ? total : 100L * 1024 * 1024) + 64L * 1024 * 1024;
            if (new StatFs(updatesDir.getPath()).getAvailableBytes() < need) {
                FileUtils.setFailed(4);
                return;
            }

            long lastNotifyAt = 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(partFile)) {
                byte[] buf = new byte[64 * 1024];
                int read;
                while ((read = in.read(buf)) > 0) {
                    // Cancellation is checked after each read, so the last chunk read is dropped
                    // without being written.
                    if (FileUtils.cancelRequested) break;
                    out.write(buf, 0, read);
                    FileUtils.downloadedBytes += read;
                    long now = System.currentTimeMillis();
                    // Throttles notifications to at most one every 250 ms.
                    if (now - lastNotifyAt > 250) {
                        lastNotifyAt = now;
                        FileUtils.postStateChange();
                    }
                }
            }
            // A cancel is not a failure: the partial file is removed and the state returns to
            // IDLE.
            if (FileUtils.cancelRequested) {
                partFile.delete();
                FileUtils.state = FileUtils.IDLE;
                FileUtils.postStateChange();
                return;
            }
            // Catches truncated bodies only when the length is known. This assumes downloadedBytes
            // was zero when the download started, because this method only adds to it.
            if (total > 0 && FileUtils.downloadedBytes != total) {
                partFile.delete();
                FileUtils.setFailed(2);
                return;
            }
            int verdict = FileUtils.validateApk(partFile);
            if (verdict != 0) {
                partFile.delete();
                FileUtils.setFailed(verdict);
                return;
            }
            // The rename comes last so the target file exists only once it has been validated.
            if (!partFile.renameTo(target)) {
                FileUtils.setFailed(5);
                return;
            }
            FileUtils.apkFile = target;
            FileUtils.state = FileUtils.READY;
            FileUtils.postStateChange();
        } catch (IOException ex) {
            if (partFile != null) partFile.delete();
            FileUtils.setFailed(1);
        } catch (Throwable t) {
            if (partFile != null) partFile.delete();
            FileUtils.setFailed(5);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
