/*
 * Two ways to fetch a file into external storage. downloadFileAndroidApi hands a printer file URL
 * to the system DownloadManager, which saves into the Download folder and shows a completion
 * notification; downloadFile starts an ApiDownload$ModernDownloadThread that fetches with OkHttp
 * and reports through a listener.
 */
package fr.braratec.octodroid.api;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fr.braratec.octodroid.config.PrinterProfile;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;

import org.apache.commons.codec.binary.Base64;

public class ApiDownload extends Api {

    public static void downloadFileAndroidApi(@NonNull Context context, @NonNull String ipAddress, @NonNull String fileName, @NonNull String filePath, @NonNull String source) {

        // Encode
        if (filePath.contains("~")) {
            // Only the tilde is percent-encoded here, e.g. a~b.gcode becomes a%7Eb.gcode; other
            // characters go into the URL as given.
            filePath = filePath.replace("~", "%7E");
        }
        // Request.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(formatIp(ipAddress, PrinterProfile.isEnableSSL()) + "/downloads/files/" + source + "/" + filePath));

        // Credentials are sent as login:password in Base64 after the word Basic, the standard HTTP
        // basic scheme.
        if (Memory$User.shouldUseBasicAuth()) {
            String creds = String.format("%s:%s", Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd());
            String auth = "Basic " + new String(new Base64().encode(creds.getBytes()));
            request.addRequestHeader("Authorization", auth);
        }

        // File
        String folder = Environment.getExternalStorageDirectory() + "/Download/";

        // A name that resolves outside the Download folder ends the call with nothing queued and
        // no error reported.
        if (!isInsideFolder(new File(folder), new File(folder + fileName))) {
            return;
        }

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        request.setDestinationUri(Uri.parse("file://" + folder + fileName));

        File repository = new File(folder);
        if (!repository.exists()) {
            repository.mkdirs();
        }

        // Si le fichier existe, on le supprime.
        File resultFile = new File(folder + fileName);
        // An earlier file at the destination is deleted before the new download is queued.
        if (resultFile.exists()) {
            resultFile.delete();
        }

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // With no download service available nothing is queued and the caller is not told.
        if (manager != null) {
            manager.enqueue(request);
        }
    }

    public static ApiDownload$ModernDownloadThread downloadFile(@NonNull OkHttpClient client, @NonNull String tag, @NonNull String url, @NonNull String fileName, @Nullable String filePrefix, @Nullable String fileExt, @NonNull String folder, @NonNull ApiDownload$OnFileDownloadStatus listener) {

        ApiDownload$ModernDownloadThread modernDownloadThread = new ApiDownload$ModernDownloadThread(client,
                tag,
                url,
                fileName,
                filePrefix,
                fileExt,
                folder,
                listener);
        // The thread is already running when returned; the caller gets it only as a handle.
        modernDownloadThread.start();
        return modernDownloadThread;
    }

    /**
     * Same canonical-path check as the download thread: true only when target lies under base.
     */
    private static boolean isInsideFolder(@NonNull File base, @NonNull File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
