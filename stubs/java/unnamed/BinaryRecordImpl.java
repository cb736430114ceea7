// Declaration for the orphan BinaryRecord: stands in for its generated (AutoValue-style) implementation's Builder.
package unnamed;

final class BinaryRecordImpl {

    static final class Builder extends BinaryRecord.Builder {
    }
}
