// Declaration for the orphan LoadingButtonEndCallback: stands in for Kotlin's kotlin.jvm.internal.Lambda.
package unnamed;

public abstract class Lambda {

    public Lambda(int arity) {
    }
}
