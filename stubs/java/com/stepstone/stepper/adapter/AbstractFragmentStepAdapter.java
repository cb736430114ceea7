// Stand-in for the stepstone material-stepper library's AbstractFragmentStepAdapter: makes the page fragments of a StepperLayout.
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * createStep(i) must return a Fragment that implements Step.
 */
public abstract class AbstractFragmentStepAdapter {

    public final FragmentManager fragmentManager;
    public final Context context;

    public AbstractFragmentStepAdapter(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public abstract Step createStep(int position);

    public abstract int getCount();

    public StepViewModel getViewModel(int position) {
        return new StepViewModel.Builder(context).create();
    }
}
