// Stand-in for android-upload-service's ServerResponse: the HTTP status and body the server returned.
package unnamed;

public class UploadResponse {

    public final int httpCode;
    public final byte[] body;

    public UploadResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }
}
