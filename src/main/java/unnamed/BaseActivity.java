/*
 * Base activity whose two dispatcher fields are one object, passing back presses to the AndroidX
 * OnBackPressedDispatcher so registered callbacks run before the default back action.
 */
package unnamed;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's AppCompat screens: the two back dispatchers run the default back action.
 */
public class BaseActivity extends AppCompatActivity {

    public final BackDispatcher backDispatcher = new BackDispatcher();
    /**
     * An alias of backDispatcher, not a second instance.
     */
    public final BackDispatcher backPressedDispatcher = backDispatcher;

    public FragmentManager getFragmentManagerCompat() {
        return getSupportFragmentManager();
    }

    public class BackDispatcher {
        public void handleBack() {
            getOnBackPressedDispatcher().onBackPressed();
        }

        public void dispatch() {
            handleBack();
        }
    }
}
