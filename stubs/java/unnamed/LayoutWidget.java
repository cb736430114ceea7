// Declaration for the orphan ConstraintMeasurer: stands in for the ConstraintLayout solver's ConstraintWidget
// (its size behaviours, anchors and solved geometry).
package unnamed;

public class LayoutWidget {

    public enum SizeBehaviour { WRAP_CONTENT, MATCH_PARENT }

    public static class Anchor {
        public int margin;
        public SolverSystem.Variable solverVariable;
    }

    public final SizeBehaviour[] sizeBehaviours = new SizeBehaviour[2];
    public final Anchor leftAnchor = new Anchor();
    public final Anchor rightAnchor = new Anchor();
    public final Anchor topAnchor = new Anchor();
    public final Anchor bottomAnchor = new Anchor();
    public final Anchor baselineAnchor = new Anchor();
    public int horizontalSolveMode;
    public int verticalSolveMode;
    public int x;
    public int y;
    public int width;
    public int height;
    public int minWidth;
    public int minHeight;
    public int baselineDistance;
    public int visibility;

    /**
     * Answers width even for a gone widget; ConstraintLayout's ConstraintWidget answers 0 then,
     * and getHeight likewise.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
