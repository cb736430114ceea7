// Declaration for the orphan DependencyCycleException: stands in for firebase-components' DependencyException.
package unnamed;

public class ComponentGraphException extends RuntimeException {

    public ComponentGraphException(String message) {
        super(message);
    }
}
