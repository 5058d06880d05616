package fr.braratec.octodroid.api;

import android.support.annotation.IntRange;

/** Custom interface allowing to follow the status of the File Upload request. */
public interface ApiSend$OnFileUploadStatus {

    /**
     * Indicates that we are starting an HTTP request for file upload to OctoPrint.
     */
    void onFileUploadStart();

    /**
     * Indicates an onProgress of the file upload request.
     * @param progress onProgress percentage
     */
    void onProgress(@IntRange(from = 0, to = 100) int progress);

    /**
     * Indicates that the HTTP request for upload has successfully sent the file to OctoPrint.
     */
    void onFileUploaded();

    /**
     * Indicates that an error occurred either during the client/server connection, or if a problem occurred during the upload process.
     * @param statusCode HTTP status response
     */
    void onFileUploadError(final int statusCode);

}
