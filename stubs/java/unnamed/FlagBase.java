// Declaration for the orphan LongFlag: stands in for the Phenotype flag base class of Play services measurement.
package unnamed;

public abstract class FlagBase {

    public final FlagSource source;
    public final String name;
    public final Object defaultValue;

    public FlagBase(FlagSource source, String name, Object defaultValue) {
        this.source = source;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public abstract Object parseValue(Object value);
}
