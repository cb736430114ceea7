/*
 * Base for adapters driving a StepperLayout: subclasses implement setCurrentStep, and steps caches
 * Step objects by index. reset ignores its event and only empties that cache.
 */
package unnamed;

import android.util.SparseArray;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;

public abstract class StepperAdapter
{
    public final StepperLayout stepperLayout;
    public final SparseArray<Step> steps = new SparseArray<Step>();

    //==============================================================================================

    public StepperAdapter(final StepperLayout stepperLayout)
    {
        this.stepperLayout = stepperLayout;
    }

    //==============================================================================================

    public abstract void setCurrentStep(int index, boolean markAsSelected);

    //==============================================================================================

    public void reset(final StepChangeEvent event)
    {
        steps.clear();
    }
}
