// Stand-in for android-upload-service's NameValue: one form field of an upload request.
package unnamed;

public class UploadParam {

    public final String name;
    public final String value;

    public UploadParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
