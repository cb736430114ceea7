/*
 * Drives a dot-style step indicator for a stepper layout. The constructor finds the dotted bar
 * view and applies the layout's selected and unselected colors. reset sizes the bar from the
 * event's step count, and setCurrentStep passes the position and success flag straight to the bar.
 */
package unnamed;

import android.view.View;

import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.internal.widget.DottedProgressBar;

/**
 * Implementation of {@link StepperAdapter}, which shows progress with dots.
 */
public class DottedProgressStepperBar extends StepperAdapter {

    public final DottedProgressBar progressBar;

    public DottedProgressStepperBar(StepperLayout layout) {
        super(layout);

        progressBar = (DottedProgressBar) layout.findViewById(StepperViewIds.ms_stepDottedProgressBar);
        progressBar.setSelectedColor(stepperLayout.getSelectedColor());
        progressBar.setUnselectedColor(stepperLayout.getUnselectedColor());

        if (layout.isInEditMode()) {

            final int dummyStepsCount = 3;
            progressBar.setDotCount(dummyStepsCount);
            progressBar.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void reset(StepChangeEvent event) {
        steps.clear();


        // The event is cast here, so any other event type throws ClassCastException.
        final int dotsCount = ((FormStepperAdapter) event).stepCount;
        progressBar.setDotCount(dotsCount);
        // For example, one step hides the bar with GONE, while two or more show it.
        progressBar.setVisibility(dotsCount > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCurrentStep(int currentStep, boolean successful) {
        progressBar.setCurrent(currentStep, successful);
    }
}
