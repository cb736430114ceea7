// Stand-in for android-upload-service's UploadStatusDelegate: called on the main thread as an upload proceeds.
package unnamed;

import android.content.Context;

public interface UploadCallback {

    void onProgress(Context context, UploadStatus uploadInfo);

    void onError(Context context, UploadStatus uploadInfo, UploadResponse serverResponse, Exception exception);

    void onCompleted(Context context, UploadStatus uploadInfo, UploadResponse serverResponse);

    void onCancelled(Context context, UploadStatus uploadInfo);
}
