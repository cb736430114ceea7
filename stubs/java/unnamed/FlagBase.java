// Declaration for the orphan LongFlag: stands in for the Phenotype flag base class of Play services measurement.
package unnamed;

public abstract class FlagBase {

    public final String name;

    public FlagBase(FlagSource source, String name, Object defaultValue) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Object parseValue(Object value);
}
