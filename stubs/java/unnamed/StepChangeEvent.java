// Declaration for the orphans StepperAdapter and DottedProgressStepperBar: stands in for the stepstone material-stepper library's StepAdapter.
package unnamed;

public interface StepChangeEvent {
}
