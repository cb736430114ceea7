/*
 * Shows a popup, 100 from the bottom of this activity's window, with a link-styled text. Tapping
 * the text opens SidemenuSampleActivity and dismisses the popup. A runnable that posts itself
 * again dismisses the popup about five seconds after start.
 */
package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class myPopupWindow extends Activity {
    public boolean dismissing = false;
    public OsmandApplication app;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            app = (OsmandApplication) getApplication();
            LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
            View layout = inflater.inflate(R.layout.popup, null);
            TextView textView = (TextView) layout.findViewById(R.id.url);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText("dfghdfghdfhd");
            final PopupWindow popupWindow = new PopupWindow(layout,

                    LinearLayout.LayoutParams.WRAP_CONTENT,

                    LinearLayout.LayoutParams.WRAP_CONTENT, false);


            final View anchor = getWindow().getDecorView();
            // Posting to the decor view defers showAtLocation until the window's view has been
            // attached.
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 100);
                }
            });

            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);

            final Handler handler = new Handler();

            // first run arms a 5 s delay, the delayed run dismisses the popup
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The first pass only sets the flag and arms the delay. The delayed pass
                    // dismisses the popup and clears the flag, so the cycle stops there.
                    if (dismissing){
                        popupWindow.dismiss();
                        handler.removeCallbacks(this);
                        dismissing = false;
                    } else {
                        dismissing = true;
                        handler.postDelayed(this,5000);
                    }
                }
            };
            // onCreate already runs on the UI thread, so runOnUiThread runs the first pass
            // immediately.
            runOnUiThread(runnable);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.openActivity(SidemenuSampleActivity.class);
                    popupWindow.dismiss();
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }

        // Runs last, even after a caught exception. It inflates the popup layout again as a
        // separate view tree, apart from the one shown in the popup.
        setContentView(R.layout.popup);

    }
}
