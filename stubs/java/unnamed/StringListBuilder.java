// Declaration for the orphan StringListMessage: stands in for its protobuf-generated Builder.
package unnamed;

public class StringListBuilder {
}
