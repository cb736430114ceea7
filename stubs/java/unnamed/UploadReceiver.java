// Stand-in for android-upload-service's UploadServiceSingleBroadcastReceiver: tied to the activity's lifecycle; the request's delegate gets the events.
package unnamed;

import android.content.Context;

/**
 * The library's receiver passes on only the events of the upload id set on it, and the code sets
 * none, so every event reaches the activity through UploadRequest.delegate; registering has
 * nothing to do.
 */
public class UploadReceiver {

    public UploadReceiver(UploadCallback callback) {
    }

    public void register(Context context) {
    }

    public void unregister(Context context) {
    }
}
