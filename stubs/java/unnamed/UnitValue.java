// Declaration for the orphan LoadingButtonEndCallback: stands in for Kotlin's kotlin.Unit.
package unnamed;

public final class UnitValue {

    public static final UnitValue INSTANCE = new UnitValue();
}
