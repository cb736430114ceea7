/*
 * When a fragment's animator ends, finishes the fragment's view transition and, if the fragment's
 * view has already left the container, reports the removal through the callback.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class FragmentTransitionEndListener extends AnimatorListenerAdapter {
    public final ViewGroup container;
    public final View view;
    public final Fragment fragment;
    public final TransitionSupport.Callback callback;
    public final OperationSignal operation;

    public FragmentTransitionEndListener(ViewGroup container, View view, Fragment fragment, TransitionSupport.Callback callback, OperationSignal operation) {
        this.container = container;
        this.view = view;
        this.fragment = fragment;
        this.callback = callback;
        this.operation = operation;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Ends the transition the container began for this view, so the container stops holding it
        // for the animation.
        this.container.endViewTransition(this.view);
        Animator animator = this.fragment.getAnimator();
        // The stored animator is read and then cleared, so the completion below fires only if an
        // animator was still set; a later end call finds null and reports nothing.
        this.fragment.setAnimator((Animator) null);
        if (animator != null && this.container.indexOfChild(this.view) < 0) {
        	((FragmentCoordinator.RemovalCallback) this.callback).onComplete(this.fragment, this.operation);
        }
    }
}
