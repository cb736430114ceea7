// Declaration for the orphans DottedProgressStepperBar and StepperProgressBarView: stands in for the stepstone material-stepper library's R.id (views the StepperLayout stand-in does not create).
package unnamed;

public final class StepperViewIds {

    /**
     * Fixed numbers here; the library's R.id values are assigned when the app is built.
     */
    public static final int ms_stepDottedProgressBar = 0x0f5e0002;
    public static final int ms_stepPagerProgressBar = 0x0f5e0003;
}
