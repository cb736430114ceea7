// Stand-in for android-upload-service's ServerResponse: the HTTP status the server returned.
package unnamed;

/**
 * Only the status code is kept here, while the library's ServerResponse also carries the response
 * body and headers.
 */
public class UploadResponse {

    public final int httpCode;

    public UploadResponse(int httpCode) {
        this.httpCode = httpCode;
    }
}
