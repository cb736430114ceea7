package unnamed;

import android.animation.Animator;

import com.dx.dxloadingbutton.lib.LoadingButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * One-argument callback that requires an Animator argument, updates the captured button and
 * returns Unit.INSTANCE.
 */
public final class LoadingButtonEndCallback extends Lambda implements Function1 {
    public final LoadingButton button;

    public LoadingButtonEndCallback(LoadingButton button) {
        super(1);
        this.button = button;
    }

    @Override
    public Object invoke(Object value) {
        // Fails with ClassCastException if the argument is not an Animator.
        Animator animator = (Animator) value;
        this.button.h = 2;
        LoadingButton.a(this.button, true);
        return Unit.INSTANCE;
    }
}
