/*
 * Downloads a file from the server root on a thread that the constructor starts, saves it in the
 * app's external downloads folder under the same name, then asks the activity's UI thread to open
 * it with the package installer. The installer gets a FileProvider content URI with read
 * permission granted, because the file lives in the app's own storage. Every failure, whether
 * network, file or a missing installer, is only logged.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import telsanix.driver.OsmandApplication;

/**
 * Downloads an apk (fileName) from the firm web server into the app's download folder and opens
 * the package installer for it.
 */
public class ApkDownloader extends Thread {
    public OsmandApplication app;
    public String fileName;
    public Activity activity;

    public ApkDownloader(OsmandApplication app, String fileName, Activity activity) {
        this.app = app;
        this.fileName = fileName;
        this.activity = activity;
        start();
    }

    @Override
    public void run() {
        try {
            URL url = new URL("http://" + app.getServerHost() + "/" + fileName);
            // The local file reuses fileName: an existing file of that name is overwritten, and a
            // name with a subfolder needs that folder to exist.
            File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies 8192-byte chunks until the stream ends.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            connection.disconnect();

            // The authority string must match the app's declared FileProvider, or getUriForFile
            // throws and no install is offered.
            Uri uri = FileProvider.getUriForFile(app, "telsanix.mycityd.FileProvider", file);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // startActivity must run on the UI thread, and its own try keeps a failure from
            // escaping the posted Runnable.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
