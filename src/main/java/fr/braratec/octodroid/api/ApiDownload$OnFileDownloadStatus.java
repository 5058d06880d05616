/*
 * Callbacks a download reports through: start, whole-percent progress from 0 to 100, the saved
 * file's path, or a negative error code.
 */
package fr.braratec.octodroid.api;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

public interface ApiDownload$OnFileDownloadStatus {

    void onProgress(@IntRange(from = 0, to = 100) int percentage);

    void onFileDownloadStart();

    void onFileDownloaded(@NonNull String filePath);

    void onFileDownloadError(int errorCode);
}
