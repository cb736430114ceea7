// Stand-in for android-upload-service's UploadInfo: the state of one upload, passed to the callbacks.
package unnamed;

/**
 * Only the id, byte counts and percentage are kept here, while UploadInfo also tracks start time,
 * retries, files and rate.
 */
public class UploadStatus {

    public final String uploadId;
    public long uploadedBytes;
    public long totalBytes;

    public UploadStatus(String uploadId) {
        this.uploadId = uploadId;
    }

    public int getProgressPercent() {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) (uploadedBytes * 100 / totalBytes);
    }
}
