/*
 * Helpers for a constraint layout solver: a bit-flag test, and a direct measurement of children
 * that fill their container. That measurement fixes the children's anchor variables in the
 * SolverSystem with equalities and records the resulting position and size on the widget. Each
 * axis is handled on its own, and an axis the container wraps is left untouched.
 */
package unnamed;

public class ConstraintMeasurer {

    public static boolean[] flags = new boolean[3];

    /**
     * True only when every bit of flag is also set in value: value 6 with flag 4 gives true, while
     * flag 5 gives 4 != 5, so false. A flag of 0 is always true.
     */
    public static final boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    // Pins MATCH_PARENT children straight to the container's edges.
    public static void measureMatchParent(
            WidgetContainer container,
            SolverSystem system,
            LayoutWidget widget) {
        // Both modes start at -1, so an axis that is not pinned below keeps -1 and only pinned
        // axes end up with 2.
        widget.horizontalSolveMode = -1;
        widget.verticalSolveMode = -1;
        // Pinning needs a known container size, so an axis on which the container wraps its
        // content is skipped even when the child asks for MATCH_PARENT.
        if (container.sizeBehaviours[0] != LayoutWidget.SizeBehaviour.WRAP_CONTENT
                && widget.sizeBehaviours[0] == LayoutWidget.SizeBehaviour.MATCH_PARENT) {
            int left = widget.leftAnchor.margin;
            // Example: a container width of 300 with left margin 10 and right margin 20 gives left
            // 10, right 280 and width 270.
            int right = container.getWidth() - widget.rightAnchor.margin;
            widget.leftAnchor.solverVariable = system.createVariable(widget.leftAnchor);
            widget.rightAnchor.solverVariable = system.createVariable(widget.rightAnchor);
            system.addEquality(widget.leftAnchor.solverVariable, left);
            system.addEquality(widget.rightAnchor.solverVariable, right);
            widget.horizontalSolveMode = 2;
            widget.x = left;
            widget.width = right - left;
            // The minimum only raises the recorded width; the anchor equalities above keep the
            // edges derived from the margins.
            if (widget.width < widget.minWidth) {
                widget.width = widget.minWidth;
            }
        }
        if (container.sizeBehaviours[1] != LayoutWidget.SizeBehaviour.WRAP_CONTENT
                && widget.sizeBehaviours[1] == LayoutWidget.SizeBehaviour.MATCH_PARENT) {
            int top = widget.topAnchor.margin;
            int bottom = container.getHeight() - widget.bottomAnchor.margin;
            widget.topAnchor.solverVariable = system.createVariable(widget.topAnchor);
            widget.bottomAnchor.solverVariable = system.createVariable(widget.bottomAnchor);
            system.addEquality(widget.topAnchor.solverVariable, top);
            system.addEquality(widget.bottomAnchor.solverVariable, bottom);
            // The baseline gets its own fixed variable at top plus baselineDistance, so top 8 with
            // distance 12 gives 20.
            if (widget.baselineDistance > 0 || widget.visibility == 8) {
                widget.baselineAnchor.solverVariable = system.createVariable(widget.baselineAnchor);
                system.addEquality(widget.baselineAnchor.solverVariable, top + widget.baselineDistance);
            }
            widget.verticalSolveMode = 2;
            widget.y = top;
            widget.height = bottom - top;
            if (widget.height < widget.minHeight) {
                widget.height = widget.minHeight;
            }
        }
    }

}
