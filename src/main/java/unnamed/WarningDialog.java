/*
 * Shows a dialog saying that the map app named by BatteryOptimization.MAPS_ME_PACKAGE is missing
 * and offers to open its store page. The positive button opens that page and the negative button
 * just closes the dialog. The activity given to the constructor shows the dialog and also starts
 * the store intent, so it must still be alive when the button is pressed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells that MAPS.ME is not installed and offers its store page.
 */
public class WarningDialog {
    public Activity activity;

    public WarningDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("MAPS.ME")
                .setMessage("Приложение MAPS.ME не установлено. Установить?")
                .setPositiveButton("Установить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the market: scheme first, which opens the device's store app. When
                        // no activity handles that scheme, Android throws
                        // ActivityNotFoundException, and the same package id is then opened as a
                        // web page in a browser.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + BatteryOptimization.MAPS_ME_PACKAGE)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + BatteryOptimization.MAPS_ME_PACKAGE)));
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
