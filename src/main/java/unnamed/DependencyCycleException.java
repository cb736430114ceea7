package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * An exception that signals a circular dependency among components that depend on each other.
 */
public class DependencyCycleException extends ComponentGraphException {

  public DependencyCycleException(List<ComponentSpec<?>> cycle) {
    super("Dependency cycle detected: " + Arrays.toString(cycle.toArray()));
  }
}
