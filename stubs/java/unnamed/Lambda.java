// Declaration for the orphan LoadingButtonEndCallback: stands in for Kotlin's kotlin.jvm.internal.Lambda.
package unnamed;

public abstract class Lambda {

    public final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }
}
