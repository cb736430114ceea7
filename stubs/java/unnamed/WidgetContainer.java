// Declaration for the orphan ConstraintMeasurer: stands in for the ConstraintLayout solver's ConstraintWidgetContainer.
package unnamed;

/**
 * The body is empty here, while ConstraintWidgetContainer holds, measures and lays out its child
 * widgets.
 */
public class WidgetContainer extends LayoutWidget {
}
