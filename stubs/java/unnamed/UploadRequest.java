// Stand-in for android-upload-service's MultipartUploadRequest: a multipart/form-data POST with retries on a background thread.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * startUpload() sends the fields of uploadParams and the added files as one multipart/form-data
 * POST to the server URL. A failed connection is tried again up to taskConfig.maxRetries times;
 * a 2xx reply completes the upload, any other reply is an error. The delegate is called on the
 * main thread.
 */
public class UploadRequest {

    public static class Params {
        public final ArrayList<UploadParam> parameters = new ArrayList<UploadParam>();
    }

    public static class TaskConfig {
        public int maxRetries = 0;
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final Context context;
    public final String uploadId;
    public final String serverUrl;
    public final Params uploadParams = new Params();
    public final TaskConfig taskConfig = new TaskConfig();
    /** Each entry: file path, form field name. */
    public final ArrayList<String[]> files = new ArrayList<String[]>();
    public UploadCallback delegate;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UploadRequest(Context context, String uploadId, String serverUrl) {
        this.context = context;
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
    }

    public UploadRequest addFile(String path, String parameterName) {
        files.add(new String[] {path, parameterName});
        return this;
    }

    public String startUpload() {
        // A plain thread, which nothing keeps alive once the app's process ends; the library runs
        // each upload inside its own UploadService.
        new Thread("upload-" + uploadId) {
            @Override
            public void run() {
                upload();
            }
        }.start();
        return uploadId;
    }

    public void upload() {
        final UploadStatus status = new UploadStatus(uploadId);
        IOException lastError = null;
        for (int attempt = 0; attempt <= taskConfig.maxRetries; attempt++) {
            if (attempt > 0) {
                try {
                    // Waits 1 s before the second attempt, 2 s before the third, and so on,
                    // growing linearly; the library's retry wait grows exponentially instead.
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException e) {
                    notifyCancelled(status);
                    return;
                }
            }
            try {
                final UploadResponse response = post(status);
                if (response.httpCode / 100 == 2) {
                    notifyCompleted(status, response);
                } else {
                    notifyError(status, response, new IOException("HTTP " + response.httpCode));
                }
                return;
            } catch (IOException e) {
                lastError = e;
            }
        }
        notifyError(status, null, lastError);
    }

    public UploadResponse post(UploadStatus status) throws IOException {
        String boundary = "-------UploadBoundary" + System.currentTimeMillis();
        byte[] boundaryLine = ("--" + boundary + "\r\n").getBytes(UTF8);
        byte[] newLine = "\r\n".getBytes(UTF8);
        byte[] closing = ("--" + boundary + "--\r\n").getBytes(UTF8);

        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        for (UploadParam param : uploadParams.parameters) {
            fields.write(boundaryLine);
            fields.write(("Content-Disposition: form-data; name=\"" + param.name + "\"\r\n\r\n").getBytes(UTF8));
            fields.write((param.value == null ? "" : param.value).getBytes(UTF8));
            fields.write(newLine);
        }
        ArrayList<byte[]> fileHeaders = new ArrayList<byte[]>();
        long total = fields.size() + closing.length;
        for (String[] file : files) {
            File f = new File(file[0]);
            String type = URLConnection.guessContentTypeFromName(f.getName());
            if (type == null) {
                type = "application/octet-stream";
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            header.write(boundaryLine);
            header.write(("Content-Disposition: form-data; name=\"" + file[1] + "\"; filename=\"" + f.getName() + "\"\r\n"
                    + "Content-Type: " + type + "\r\n\r\n").getBytes(UTF8));
            fileHeaders.add(header.toByteArray());
            total += header.size() + f.length() + newLine.length;
        }
        status.totalBytes = total;
        status.uploadedBytes = 0;

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(total);
            OutputStream out = connection.getOutputStream();
            try {
                write(out, fields.toByteArray(), status);
                byte[] buffer = new byte[8192];
                for (int i = 0; i < files.size(); i++) {
                    write(out, fileHeaders.get(i), status);
                    InputStream in = new FileInputStream(files.get(i)[0]);
                    try {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            status.uploadedBytes += n;
                            notifyProgress(status);
                        }
                    } finally {
                        in.close();
                    }
                    write(out, newLine, status);
                }
                write(out, closing, status);
                out.flush();
            } finally {
                out.close();
            }
            return new UploadResponse(connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }

    public void write(OutputStream out, byte[] bytes, UploadStatus status) throws IOException {
        out.write(bytes);
        status.uploadedBytes += bytes.length;
    }

    public int lastPercent = -1;

    public void notifyProgress(final UploadStatus status) {
        int percent = status.getProgressPercent();
        if (percent == lastPercent || delegate == null) {
            return;
        }
        lastPercent = percent;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onProgress(context, status);
            }
        });
    }

    public void notifyCompleted(final UploadStatus status, final UploadResponse response) {
        if (delegate == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onCompleted(context, status, response);
            }
        });
    }

    public void notifyError(final UploadStatus status, final UploadResponse response, final Exception exception) {
        if (delegate == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onError(context, status, response, exception);
            }
        });
    }

    public void notifyCancelled(final UploadStatus status) {
        if (delegate == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onCancelled(context, status);
            }
        });
    }
}
