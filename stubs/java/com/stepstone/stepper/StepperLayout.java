// Stand-in for the stepstone material-stepper library's StepperLayout: a page container with Back / Next / Complete buttons.
package com.stepstone.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Every page fragment of the adapter is added once and then shown or hidden, so each page builds
 * its views once. Next and Complete first ask the current page to verify itself; an error keeps
 * the page and goes to the page's and the listener's onError. Back on the first page calls the
 * listener's onReturn.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    public class OnNextClickedCallback {
        public void goToNextStep() {
            goToStep(currentStepPosition + 1);
        }
    }

    public class OnCompleteClickedCallback {
        public void complete() {
            if (listener != null) {
                listener.onCompleted(completeButton);
            }
        }
    }

    public class OnBackClickedCallback {
        public void goToPrevStep() {
            if (currentStepPosition <= 0) {
                if (listener != null) {
                    listener.onReturn();
                }
                return;
            }
            goToStep(currentStepPosition - 1);
        }
    }

    /** Fixed so that fragments restored after re-creation find their container again. */
    public static final int CONTAINER_ID = 0x0f5e0001;

    public final TextView titleView;
    public final FrameLayout container;
    public final Button backButton;
    public final Button nextButton;
    public final Button completeButton;
    public AbstractFragmentStepAdapter adapter;
    public StepperListener listener;
    public int currentStepPosition = 0;
    /** Dot colours of the library's progress types (read by the orphan DottedProgressStepperBar). */
    public int selectedColor = 0xff2196f3;
    /**
     * Both colours are fixed here, whereas the library takes them from layout attributes.
     */
    public int unselectedColor = 0xffbdbdbd;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // A plain title line stands in for the library's progress indicator (dots, progress bar or
        // tabs).
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Pages are swapped in this FrameLayout by showing and hiding fragments, whereas the
        // library pages its steps with a ViewPager.
        container = new FrameLayout(context);
        container.setId(CONTAINER_ID);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout navigation = new LinearLayout(context);
        navigation.setOrientation(HORIZONTAL);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(context);
        // Button labels are fixed here, whereas the library reads them from layout attributes or
        // its string resources.
        backButton.setText("Назад");
        nextButton = new Button(context);
        nextButton.setText("Далее");
        completeButton = new Button(context);
        completeButton.setText("Готово");
        navigation.addView(backButton);
        navigation.addView(new View(context), new LayoutParams(0, 1, 1f));
        navigation.addView(nextButton);
        navigation.addView(completeButton);
        addView(navigation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        completeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCompleteClicked();
            }
        });
        updateViews();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public int getUnselectedColor() {
        return unselectedColor;
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        currentStepPosition = 0;
        FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
        for (int position = 0; position < adapter.getCount(); position++) {
            Fragment fragment = adapter.fragmentManager.findFragmentByTag(tag(position));
            if (fragment == null) {
                fragment = (Fragment) adapter.createStep(position);
                transaction.add(CONTAINER_ID, fragment, tag(position));
            }
            if (position == currentStepPosition) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        updateViews();
    }

    public static String tag(int position) {
        return "stepper_step_" + position;
    }

    public Step findStep(int position) {
        if (adapter == null) {
            return null;
        }
        FragmentManager fragmentManager = adapter.fragmentManager;
        fragmentManager.executePendingTransactions();
        return (Step) fragmentManager.findFragmentByTag(tag(position));
    }

    /** Asks the page to verify itself; true when it reported an error. */
    public boolean verifyStep(Step step) {
        VerificationError error = step.verifyStep();
        if (error == null) {
            return false;
        }
        step.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
        return true;
    }

    public void onNextClicked() {
        Step step = findStep(currentStepPosition);
        if (step == null || verifyStep(step)) {
            return;
        }
        OnNextClickedCallback callback = new OnNextClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onNextClicked(callback);
        } else {
            callback.goToNextStep();
        }
    }

    public void onCompleteClicked() {
        Step step = findStep(currentStepPosition);
        if (step == null || verifyStep(step)) {
            return;
        }
        OnCompleteClickedCallback callback = new OnCompleteClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onCompleteClicked(callback);
        } else {
            callback.complete();
        }
    }

    public void onBackClicked() {
        Step step = findStep(currentStepPosition);
        OnBackClickedCallback callback = new OnBackClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(callback);
        } else {
            callback.goToPrevStep();
        }
    }

    public void goToStep(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount() || position == currentStepPosition) {
            return;
        }
        FragmentManager fragmentManager = adapter.fragmentManager;
        Fragment current = fragmentManager.findFragmentByTag(tag(currentStepPosition));
        Fragment next = fragmentManager.findFragmentByTag(tag(position));
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (current != null) {
            transaction.hide(current);
        }
        if (next != null) {
            transaction.show(next);
        }
        transaction.commitAllowingStateLoss();
        currentStepPosition = position;
        updateViews();
        if (listener != null) {
            listener.onStepSelected(position);
        }
        if (next != null) {
            ((Step) next).onSelected();
        }
    }

    public void updateViews() {
        int count = adapter == null ? 0 : adapter.getCount();
        boolean last = currentStepPosition >= count - 1;
        nextButton.setVisibility(last ? GONE : VISIBLE);
        completeButton.setVisibility(last ? VISIBLE : GONE);
        CharSequence title = null;
        if (count > 0) {
            StepViewModel model = adapter.getViewModel(currentStepPosition);
            title = model == null ? null : model.title;
        }
        titleView.setText(title == null ? "" : title);
        titleView.setVisibility(title == null ? GONE : VISIBLE);
    }
}
