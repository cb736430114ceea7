/*
 * Click handler that starts a phone call to a fixed number through the worksheet activity.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import telsanix.activity.Worksheet;

/**
 * Call-me button of the order dialog: dials the client's number ("+" and digits) directly, only
 * when CALL_PHONE is granted.
 */
public class CallClientClickListener implements View.OnClickListener {
    public final Worksheet worksheet;
    public final String phone;

    public CallClientClickListener(Worksheet worksheet, String phone) {
        this.worksheet = worksheet;
        this.phone = phone;
    }

    @Override
    public void onClick(View view) {
        try {
            // ACTION_CALL dials without a confirmation screen and needs CALL_PHONE, so the check
            // comes first; without it the click does nothing and no prompt appears.
            if (worksheet.app.hasPermission(worksheet, "android.permission.CALL_PHONE")) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // The number goes into the "tel:" URI unchanged.
                intent.setData(Uri.parse("tel:" + phone));
                worksheet.startActivity(intent);
            }
        } catch (Exception e) {
            worksheet.app.logError(e);
        }
    }
}
