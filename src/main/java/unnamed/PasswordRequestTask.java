/*
 * Each constructor sets only one of fragment and activity. run calls the fragment when it is set,
 * otherwise the activity, and passes slushat on unchanged.
 */
package unnamed;

import telsanix.activity.myPreferencesActivity;

/**
 * Background run of the settings screen's password request (SMS, or a call when slushat is set).
 */
public class PasswordRequestTask implements Runnable {
    public DriverSettingsFragment fragment;
    public myPreferencesActivity activity;
    /**
     * Final, so both constructors must set it; the value is the same whichever target runs.
     */
    public final String slushat;

    public PasswordRequestTask(DriverSettingsFragment fragment, String slushat) {
        this.fragment = fragment;
        this.slushat = slushat;
    }

    public PasswordRequestTask(myPreferencesActivity activity, String slushat) {
        this.activity = activity;
        this.slushat = slushat;
    }

    @Override
    public void run() {
        if (fragment != null) fragment.sendPasswordRequest(slushat);
        else activity.requestPassword(slushat);
    }
}
