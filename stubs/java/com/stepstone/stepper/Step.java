// Stand-in for the stepstone material-stepper library's Step: a page a StepperLayout shows.
package com.stepstone.stepper;

public interface Step {

    /** Null when the page may be left, else the error to show. */
    VerificationError verifyStep();

    /** The page became the current one. */
    void onSelected();

    /** verifyStep returned an error. */
    void onError(VerificationError error);
}
