// Declaration for the orphan StepperProgressBarView: stands in for the stepstone material-stepper library's progress stepper type.
package unnamed;

public interface ProgressIndicator {

    void hide();
}
