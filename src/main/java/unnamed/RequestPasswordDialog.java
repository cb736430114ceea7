/*
 * onCreateView builds the dialog body in code, with no layout file: a vertical list of three
 * tappable texts for SMS, call and cancel. Each one forwards the tap to the host login screen.
 */
package unnamed;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import telsanix.stepper.LoginFormActivity;

/**
 * Asks how the password should come: by SMS or by a call; the choices call the login screen's
 * poSmsTextViewOnClick, listenPassTextViewOnClick and buttonCancelOnClick.
 */
public class RequestPasswordDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a LoginFormActivity; shown from any other activity, the cast throws.
        final LoginFormActivity host = (LoginFormActivity) getActivity();
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for this screen. At density 2.0 that is 32 px around the list,
        // and item gives each row 16 px above and below.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(item(host, "Получить пароль по SMS", pad, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not dismiss itself here; each choice only calls its host method,
                // passing the tapped TextView.
                host.poSmsTextViewOnClick(v);
            }
        }));
        layout.addView(item(host, "Прослушать пароль (звонок)", pad, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.listenPassTextViewOnClick(v);
            }
        }));
        layout.addView(item(host, "Отмена", pad, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.buttonCancelOnClick(v);
            }
        }));
        return layout;
    }

    private static TextView item(LoginFormActivity host, String text, int pad, View.OnClickListener l) {
        TextView tv = new TextView(host);
        tv.setText(text);
        // The size is in sp, so the text follows the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setPadding(0, pad / 2, 0, pad / 2);
        tv.setOnClickListener(l);
        return tv;
    }
}
