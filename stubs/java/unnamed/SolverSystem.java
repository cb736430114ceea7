// Declaration for the orphan ConstraintMeasurer: stands in for the ConstraintLayout solver's LinearSystem and SolverVariable.
package unnamed;

public interface SolverSystem {

    interface Variable {
    }

    Variable createVariable(LayoutWidget.Anchor anchor);

    void addEquality(Variable variable, int value);
}
