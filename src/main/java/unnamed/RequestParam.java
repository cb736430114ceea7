/*
 * An immutable pair: both fields are final and set once in the constructor.
 */
package unnamed;

/**
 * One name/value pair of an HTTP form request (app.sendRequest / app.postRequest).
 */
public class RequestParam {
    public final String name;
    public final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
