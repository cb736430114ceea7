// Declaration for the orphan LoadingButtonEndCallback: stands in for Kotlin's kotlin.jvm.functions.Function1.
package unnamed;

public interface Function1 {

    Object invoke(Object value);
}
