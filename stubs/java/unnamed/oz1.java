// Stand-in for the stepstone material-stepper library's VerificationError under its obfuscated name oz1 (used only by the orphan StepperAdapter).
package unnamed;

import com.stepstone.stepper.VerificationError;

public class oz1 extends VerificationError {

    public oz1(String errorMessage) {
        super(errorMessage);
    }
}
