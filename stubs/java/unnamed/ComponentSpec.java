// Declaration for the orphan DependencyCycleException: stands in for firebase-components' Component.
package unnamed;

public class ComponentSpec<T> {
}
