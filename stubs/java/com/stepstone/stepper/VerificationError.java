// Stand-in for the stepstone material-stepper library's VerificationError: the error a step's check returns.
package com.stepstone.stepper;

public class VerificationError {

    /**
     * The message is dropped here, whereas the library's VerificationError keeps it for
     * getErrorMessage.
     */
    public VerificationError(String errorMessage) {
    }
}
