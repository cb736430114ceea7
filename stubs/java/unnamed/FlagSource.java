// Declaration for the orphan LongFlag: stands in for the Phenotype flag factory of Play services measurement.
package unnamed;

public class FlagSource {
}
