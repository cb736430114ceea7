package unnamed;

import android.view.View;
import android.widget.ProgressBar;

import com.stepstone.stepper.StepperLayout;

/**
 * Implementation of {@link ProgressIndicator} backed by the stepper's progress bar.
 *
 * @see ProgressIndicator
 */
public class StepperProgressBarView implements ProgressIndicator {

    public final ProgressBar progressBar;

    public StepperProgressBarView(StepperLayout stepperLayout) {
        progressBar = (ProgressBar) stepperLayout.findViewById(StepperViewIds.ms_stepPagerProgressBar);
    }

    @Override
    public void hide() {
        progressBar.setVisibility(View.GONE);
    }
}
