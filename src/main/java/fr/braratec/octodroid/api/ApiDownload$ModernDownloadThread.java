/*
 * Downloads one URL to a file under external storage on its own thread, reporting through an
 * ApiDownload$OnFileDownloadStatus listener. run builds the target path, refuses names that
 * resolve outside the folder, deletes any old file, calls onFileDownloadStart, then streams the
 * response body to disk with progress callbacks before onFileDownloaded. Each failure reports a
 * negative code through onFileDownloadError and removes the partial file. All callbacks fire on
 * this worker thread.
 */
package fr.braratec.octodroid.api;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.Log;
import fr.braratec.octodroid.tool.StoredFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiDownload$ModernDownloadThread extends Thread {

    private static final String TAG = "ApiDownload";

    @NonNull
    OkHttpClient client;
    @NonNull
    String tag;
    @NonNull
    String url;
    @NonNull
    String fileName;
    @Nullable
    String filePrefix;
    @Nullable
    String fileExt;
    @NonNull
    String folder;
    @NonNull
    ApiDownload$OnFileDownloadStatus listener;

    ApiDownload$ModernDownloadThread(@NonNull OkHttpClient client, @NonNull String tag, @NonNull String url, @NonNull String fileName, @Nullable String filePrefix, @Nullable String fileExt, @NonNull String folder, @NonNull ApiDownload$OnFileDownloadStatus listener) {
        this.client = client;
        this.tag = tag;
        this.url = url;
        this.fileName = fileName;
        this.filePrefix = filePrefix;
        this.fileExt = fileExt;
        this.folder = folder;
        this.listener = listener;
    }

    @Override
    public void run() {

        // Création du répertoire de fichier.
        String sdCard = Environment.getExternalStorageDirectory().getPath();
        // Plain concatenation: folder must carry its own leading and trailing separators, e.g.
        // /Octo/ gives the storage path plus /Octo/ and then /Octo/name once the name is appended.
        String fullPath = sdCard + folder;

        File repository = new File(fullPath);
        if (!repository.exists()) {
            repository.mkdirs();
        }

        // Préparation du fichier à écrire.
        String targetName = fileName;
        // The name is reformatted only when both prefix and extension are non-empty; otherwise
        // fileName is used as given.
        if (!TextUtils.isEmpty(filePrefix)) {
            if (!TextUtils.isEmpty(fileExt)) {
                targetName = StoredFiles.formatFileNameFor(fileName, filePrefix, fileExt);
            }
        }
        // A name such as ../x resolves outside the folder, so no file is touched and code -3 is
        // reported before any start callback.
        if (!isInsideFolder(repository, new File(fullPath + targetName))) {
            Log.d(TAG, "downloadFile.invalid file name: " + targetName);
            listener.onFileDownloadError(-3);
            return;
        }
        fullPath = fullPath + targetName;

        // Si le fichier existe, on le supprime.
        StoredFiles.deleteFile(fullPath);

        // Start is reported after the old file is gone and before the request is sent, so every
        // error below follows a start callback.
        listener.onFileDownloadStart();

        Response response = null;
        FileOutputStream writer = null;
        try {

            Request request = new Request.Builder()
                    .url(url)
                    .tag(tag)
                    .addHeader("x-api-key", PrinterProfile.getApiKey())
                    .addHeader("content-type", "application/json")
                    .addHeader("user-agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)")
                    .build();

            // execute blocks this worker thread until the response arrives; the body is then read
            // below.
            response = client.newCall(request).execute();
            if (response != null && !response.isSuccessful()) {

                // An error page (401, 403, 404...) is no download: nothing is written.
                Log.d(TAG, "downloadFile.http error: " + response.code());
                response.close();
                listener.onFileDownloadError(-5);
                StoredFiles.deleteFile(fullPath);
            } else if (response != null && response.body() != null) {

                ResponseBody body = response.body();
                InputStream input = body.byteStream();

                writer = new FileOutputStream(fullPath);
                // Streams in 2048-byte chunks, so memory use stays fixed whatever the file size.
                byte[] buffer = new byte[2048];
                int totalRead     = 0;
                int percentLoaded = 0;

                long breakPointForFullSuccessfulDownload = body.contentLength();

                int read = input.read(buffer);
                while (read != -1) {

                    writer.write(buffer, 0, read);
                    totalRead += read;

                    // Progress, when the server gives the length (-1 when it does not).
                    double percentage = ((double)totalRead / breakPointForFullSuccessfulDownload) * 100;
                    // Progress fires only when the whole percent changes: with a 10000-byte body,
                    // 2048 bytes read give 20 and 4096 give 40, skipping the values in between.
                    if (breakPointForFullSuccessfulDownload > 0 && (int)percentage != percentLoaded) {
                        percentLoaded = (int) percentage;
                        listener.onProgress(percentLoaded);
                    }
                    read = input.read(buffer);
                }

                // Closed before onFileDownloaded so the listener is handed a fully written file.
                writer.close();
                input.close();
                body.close();

                listener.onFileDownloaded(fullPath);
                Log.i(TAG, "downloadFile.done: " + fullPath);

            } else {

                Log.d(TAG, "downloadFile.no response");
                listener.onFileDownloadError(-5);
                StoredFiles.deleteFile(fullPath);
            }

        } catch (MalformedURLException e) {

            // Codes by failure: -4 malformed URL, -3 file cannot be opened, -2 other I/O, -1
            // anything else; each catch also deletes the partial file.
            Log.d(TAG, "downloadFile.MalformedURLException: " + e.getMessage());
            listener.onFileDownloadError(-4);
            StoredFiles.deleteFile(fullPath);

        } catch (FileNotFoundException e) {

            Log.d(TAG, "downloadFile.FileNotFoundException: " + e.getMessage());
            listener.onFileDownloadError(-3);
            StoredFiles.deleteFile(fullPath);

        } catch (IOException e) {

            Log.d(TAG, "downloadFile.IOException: " + e.getMessage());
            listener.onFileDownloadError(-2);
            StoredFiles.deleteFile(fullPath);

        } catch (Exception e) {

            Log.d(TAG, "downloadFile.Exception: " + e.getMessage());
            listener.onFileDownloadError(-1);
            StoredFiles.deleteFile(fullPath);
        } finally {

            // Closed here in every case, so a failure partway leaves neither open.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first; the added separator
     * keeps a sibling such as /Octo2 from matching base /Octo. Any I/O failure while resolving
     * counts as outside.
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
