/*
 * Maps each BlockingStep callback of the stepper library onto an abstract method with the app's
 * name, so a page implements only the six app methods and the defaults forward the stepper's calls
 * one to one. verifyStep returns whatever validateStep gives: the library takes null as a passing
 * step, and with a non-null error it calls onError, which lands in onValidationError.
 */
package unnamed;

import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

/**
 * A stepper page under the app's method names; the defaults hand the stepper's calls to them.
 */
public interface StepFormListener extends BlockingStep {

    VerificationError validateStep();

    void onStepSelected();

    void onValidationError(VerificationError error);

    /**
     * Receives the library's callback unchanged, so the page decides when to move on, for example
     * by calling goToNextStep on it after its own work finishes.
     */
    void onNextAction(StepperLayout.OnNextClickedCallback callback);

    void onCompleteAction(StepperLayout.OnCompleteClickedCallback callback);

    void onCustomBackAction(StepperLayout.OnBackClickedCallback callback);

    @Override
    default VerificationError verifyStep() {
        return validateStep();
    }

    @Override
    default void onSelected() {
        onStepSelected();
    }

    @Override
    default void onError(VerificationError error) {
        onValidationError(error);
    }

    @Override
    default void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        onNextAction(callback);
    }

    @Override
    default void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
        onCompleteAction(callback);
    }

    @Override
    default void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        onCustomBackAction(callback);
    }
}
