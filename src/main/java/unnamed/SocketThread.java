/*
 * Keeps a TCP client connection to a server given as "host:port". A worker thread connects, logs
 * in and hands the socket to a ServerMessageHandler read loop. After the connection ends, it
 * closes everything and tries again every few seconds while the network is up. The closed,
 * connected and stopped flags steer that loop and are also set by methods such as reconnect and
 * stopReconnecting. Writes go through the synchronized send, and screen updates are posted to the
 * main activity's handler rather than done on the worker; connection state, including which
 * instance is current, is mirrored into the shared OsmandApplication.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONArray;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class SocketThread extends Thread {
    public Socket socket = null;
    public PrintStream writer = null;
    public InputStream inputStream = null;
    public BufferedReader bufferedReader = null;
    public InputStreamReader streamReader = null;
    /**
     * Makes disconnect act at most once per connection; a successful connect resets it to false.
     */
    public boolean closed = false;
    public boolean connected = false;
    public boolean active = true;
    public boolean enabled = true;
    public OsmandApplication app;
    public String sessionId = null;
    public ServerMessageHandler reader;
    /**
     * Volatile because other threads set it to end the worker's connect loop.
     */
    public volatile boolean stopped = false;
    public boolean firstRun = true;
    public String serverAddress;
    public int startDelay = 0;
    /**
     * The same object as this, used inside the anonymous Runnables and handed to DataDownloader.
     */
    public SocketThread self;
    /**
     * Counts failed connect attempts for handleFailure.
     */
    public int failureCount = 0;
    public boolean paused = false;
    /**
     * The thread that actually executes run(). Its name tags the login line and the error logs.
     */
    public Thread worker;

    public SocketThread(OsmandApplication ct, String addr, int delay) {
        app = ct;
        serverAddress = addr;
        startDelay = delay;
        SidemenuSampleActivity context = app.mainActivity;
        // The connect loop runs on a separate Thread that wraps this object and starts at once.
        // Because of that, the fields assigned above are visible when run() begins.
        worker = new Thread(this);
        self = this;
        worker.start();
    }

    public boolean isWriterReady() {
        return writer != null;
    }

    public boolean isSocketOpen() {
        return socket != null;
    }

    public void handleFailure() {
        // The helper starts only once the count has passed 5, and the reset happens before the
        // increment below. From zero, the helper therefore first starts on the 7th failure and
        // then on every 6th failure after that. It is skipped while the app is reconnecting.
        if (failureCount > 5) {
            try {
                failureCount = 0;
                if (!app.reconnecting) startHelper();

            } catch (Exception e) {
                app.logError(e);
            }
        }
        failureCount++;
    }

    public void sleepMs(int msec) {
        try {
            // An interruption or any other exception is logged, and the sleep simply ends early.
            Thread.sleep(msec);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void setConnected(boolean con) {
        connected = con;
    }

    public void setClosed(boolean c) {
        closed = c;
        // Closing also marks the connection active again.
        if (closed) active = true;
    }

    /**
     * Clears the app's login flag right away. The red status icon and text are updated on the
     * activity's handler thread. That UI step is skipped when no activity is attached.
     */
    public void updateStatus() {
        try {
            app.setConnected(false);
            if (app.mainActivity != null) app.mainActivity._handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first block sets the app's own status, always with the red icon.
                        // Without network the text is empty, with network it is the connection
                        // text plus "...", and after a refused login it is the credentials text.
                        if (!app.loginFailed) {
                            if (!app.isNetworkAvailable()) {
                                app.setStatus("", R.drawable.circlered2);
                            } else {
                                String text = app.getResString(R.string.connection);
                                app.setStatus(text + "...", R.drawable.circlered2);
                            }
                        } else {
                            String text = app.getResString(R.string.credentials);
                            app.setStatus(text, R.drawable.circlered2);
                        }
                        // The activity is checked again here because this Runnable runs later, on
                        // the handler thread.
                        if (app.mainActivity != null) {
                            if (!app.loginFailed) {
                                // With network, the activity is also asked to connect if needed.
                                // Without network, or after a refused login, only the status is
                                // refreshed.
                                if (app.isNetworkAvailable()) {
                                    String text = app.getResString(R.string.connection);
                                    if (!isConnected()) app.mainActivity.updateConnectionStatus("no ping");
                                    app.mainActivity.setStatusText(text + "...", "FF0000");
                                    app.mainActivity.connectIfNeeded();
                                } else {
                                    if (!isConnected()) app.mainActivity.updateConnectionStatus("no ping");
                                    app.mainActivity.setStatusText("", "FF0000");
                                    app.refreshStatus();
                                }
                            } else {
                                String text = app.getResString(R.string.credentials);
                                app.mainActivity.setStatusText(text, "FF0000");
                                app.refreshStatus();
                            }
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void sendLogin() {
        // The login is rewritten into international form. "8123" becomes "+7123" (only the first 8
        // is dropped), "38…" or "7…" gets a leading "+", and "9…" gets "+7". For "0…", the
        // kod_strani setting is prepended when it is "+38", or the first 0 becomes "+996" when the
        // setting is "+996". A login that already starts with "+" matches none of these, so
        // repeated calls leave it as is.
        if (app.login.startsWith("8")) {
            app.login = TextBuilder.newBuilder("+7").append(app.login.replaceFirst("8", "")).toString();
        } else if (app.login.startsWith("38") || app.login.startsWith("7")) {
            app.login = "+" + app.login;
        } else if (app.login.startsWith("0")) {
            String _kod = app.getSetting("kod_strani");
            if (_kod.equals("+38")) {
                app.login = TextBuilder.newBuilder(_kod).append(app.login).toString();
            } else if (_kod.equals("+996")) {
                app.login = app.login.replaceFirst("0", "+996");
            }
        } else if (app.login.startsWith("9")) {
            app.login = "+7" + app.login;
        }
        // Login line format: login:sessionId:workerThreadName:password; the server echoes it back.
        String login = app.login + ":" + sessionId + ":" + worker.getName() + ":" + app.password;
        // The whole line is encoded by the app's crypto object before sending. Only the normalized
        // login is then saved to the default preferences, under the key from R.string.pr_login.
        send(app.getCrypto().encode(login));
        String savedLogin = app.login;
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext())
                    .edit();
            editor.putString(app.getString(R.string.pr_login), savedLogin);
            // commit writes synchronously on the calling thread, which here is the worker.
            editor.commit();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void disconnect() {
        try {
            app.trace();
            // Once closed is set, further calls do nothing until a new connection calls
            // setClosed(false).
            if (!closed) {
                closed = true;
                // The socket goes first: a read blocked on it holds the reader's lock, which
                // streamReader.close() would wait for.
                closeSocket();
                // Each close has its own try, so one failing close does not skip the rest.
                try {
                    if (streamReader != null) streamReader.close();
                } catch (Exception e) {
                    app.logError(e);
                }
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                    app.logError(e);
                }
                try {
                    if (bufferedReader != null) bufferedReader.close();
                } catch (Exception e) {
                    app.logError(e);
                }
                try {
                    if (writer != null) writer.close();
                } catch (Exception e) {
                    app.logError(e);
                }
                closeSocket();
                app.setConnected(false);
                // When the app is exiting, this also ends the connect loop and shuts down the
                // services and the app.
                if (app.isExiting()) {
                    app.exitRequested = true;
                    stopped = true;
                    app.stopServices();
                    app.exitApp();
                }
            }
            app.trace();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void run() {
        try {
            // An empty address or "1" means no server is chosen. The user then sees an alert and a
            // toast, and run ends without connecting.
            if (serverAddress.isEmpty() || serverAddress.equals("1")) {
                if (app.mainActivity != null)
                    app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String text = app.getResString(R.string.error);
                                String txt = app.getResString(R.string.select_a_company_in_the_settings);
                                app.showAlert(text, txt, app.mainActivity);
                                Toast.makeText(app, txt, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
            } else {
                if (startDelay > 0) {
                    // startDelay counts 6-second units, so a delay of 2 waits 12000 ms.
                    sleepMs(startDelay * 6000);
                }
                // The loop runs only while the network is available and nothing has set stopped;
                // losing the network ends run.
                while (app.isNetworkAvailable() && !stopped) {
                    String[] parts = serverAddress.split(":");
                    app.getCrypto();
                    // A new attempt happens only when the previous connection is closed or was
                    // never made. While a connection is up and open, the loop only traces and goes
                    // round again.
                    if ((app != null && closed) || !connected) {
                        app.forceStopState = 0;
                        try {

                            // A leftover socket is dropped, so each attempt starts with a fresh
                            // Socket.
                            if (isSocketOpen()) {
                                socket.close();
                                socket = null;
                            }
                            if (socket == null) {
                                socket = new Socket();
                                // The address must split into exactly a host and a port; otherwise
                                // the loop stops for good.
                                if (parts.length == 2) {
                                    if (!app.reconnecting) {
                                        app.trace();
                                        updateStatus();
                                        // After a refused login no connect is tried, and the loop
                                        // ends.
                                        if (!app.loginFailed) {
                                            // Connect waits at most 5000 ms. A timeout arrives as
                                            // an IOException and is handled below.
                                            socket.connect(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])), 5000);
                                            app.trace();
                                        } else {
                                            app.trace();
                                            stopped = true;
                                        }
                                    }
                                    // While the app is reconnecting, this thread stops and drops
                                    // its socket.
                                    if (app.reconnecting) {
                                        app.trace();
                                        stopped = true;
                                        closeSocket();
                                    }
                                } else {
                                    stopped = true;
                                    app.trace();
                                }
                            }
                            // Streams are built only when no branch above has stopped the thread.
                            // The session id is fetched fresh, and the login is sent before the
                            // connection is marked up.
                            if (!stopped) {
                                socket.setSoLinger(true, 1); //  абрубать соединение
                                socket.setTcpNoDelay(true);
                                inputStream = new DataInputStream(socket.getInputStream());
                                streamReader = new InputStreamReader(inputStream);
                                bufferedReader = new BufferedReader(streamReader);
                                writer = new PrintStream(socket.getOutputStream());
                                sessionId = app.getSessionId();
                                sendLogin();
                                connected = true;
                                setClosed(false);
                            }

                        } catch (UnknownHostException e) {
                            // Every kind of failure is counted, marks the connection down and
                            // waits 3 s before the code below runs.
                            handleFailure();
                            Log.e("connect er1", "UnknownHostException..." + e.getMessage() + " " + worker.getName());
                            connected = false;
                            sleepMs(3 * 1000);
                        } catch (IOException e) {
                            Log.e("connect er2", "IOException..." + e.getMessage() + " " + worker.getName());
                            handleFailure();
                            connected = false;
                            sleepMs(3 * 1000);
                        } catch (Exception e) {
                            Log.e("connect er3", "Exception..." + e.getMessage() + " " + worker.getName());
                            handleFailure();
                            connected = false;
                            sleepMs(3 * 1000);
                        }
                        // After a successful connect, the first one clears the info line once.
                        // readLoop then runs on this thread, and disconnect tidies up when it
                        // returns.
                        if (connected) {
                            if (firstRun) {
                                if (app.mainActivity != null)
                                    app.mainActivity._handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                app.workScreen.infoView.setText("");
                                            } catch (Exception e) {
                                                app.logError(e);
                                            }
                                        }
                                    });
                                firstRun = false;
                            }
                            active = true;
                            reader = new ServerMessageHandler(this);
                            reader.readLoop();
                            disconnect();
                        } else {
                            if (parts.length == 2) {
                                app.trace();
                            }
                            disconnect();
                        }
                        // A 3-second pause separates attempts, whether or not the last one
                        // connected.
                        sleepMs(3 * 1000);
                    } else {
                        app.trace();
                    }
                }
            }
            // forceStopState is reset to 0 at each attempt, so a value of 1 here marks the thread
            // stopped as it leaves.
            if (app.forceStopState == 1) {
                if (worker != null) {
                    stopped = true;
                    app.trace();
                }
            }
            app.trace();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public synchronized void send(String s) {
        // With no writer yet, the line is dropped. The method is synchronized so lines from
        // different threads do not interleave. PrintStream does not throw on write errors, so a
        // dead socket is not reported here.
        if (writer != null) {
            try {
                long startTime = System.currentTimeMillis();
                writer.println(s);
            } catch (Exception e) {
                app.logError(e);
            }
        }
    }

    public void closeSocket() {
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            app.logError(e);
        }
        // The field is cleared even when close fails, so isSocketOpen reports false afterwards.
        socket = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isClosed() {
        return closed;
    }

    public void startHelper() {
        // The DataDownloader is constructed on its own new thread rather than on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataDownloader dd = new DataDownloader(app, self);
            }
        }).start();
    }

    public int getStartDelay() {
        return startDelay;
    }

    public void reconnect() {
        // The first call starts a reconnect. It marks the app as reconnecting, makes this the
        // current connection, resets the chat list, records the reconnect preference, sends two
        // encoded requests, starts a DataDownloader and shows a ConnectionDialog on the UI thread.
        // A call made while already reconnecting instead stops this thread's loop and reader and
        // closes its socket.
        if (!app.reconnecting) {
            app.reconnecting = true;
            app.socketThread = self;
            app.clientChat = new JSONArray();
            try {
                app.setPref("reconnect", "true");
                send(app.getCrypto().encode("04:online"));
                send(app.getCrypto().encode("get_token_ws"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            new DataDownloader(app, self);
            SidemenuSampleActivity context = app.mainActivity;
            if (context != null) {
                context._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ConnectionDialog d = new ConnectionDialog(app.mainActivity);
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                });
            }

        } else {
            app.trace();

            stopped = true;
            reader.running = false;
            closeSocket();
        }
    }

    public void sendCommandBuffer() {
        try {
            // The stored buffer holds commands joined by "&", so "a&b" sends two lines. Each line
            // is prepared by the app and sent encoded with a "crypt:" prefix. The setting itself
            // is not cleared here.
            String commands = app.getSetting("command_buffer");

            if (commands.length() > 0) {
                String[] arrCommand = commands.split("&");
                app.log("command_buffer=" + commands + "arrCommand" + arrCommand[0]);
                for (int i = 0; i < arrCommand.length; i++) {
                    String js = self.app.prepareCommand(arrCommand[i]);
                    send(app.getCrypto().encode("crypt:" + js));
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void flushCommandBuffer() {
        try {
            String s = app.getSetting("command_buffer2");
            // A non-empty second buffer is logged and then emptied in the preferences; nothing
            // from it is sent.
            if (s.length() > 0) {
                app.log("command_buffer2=" + s);
                app.setPref("command_buffer2", "");
            }
        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * Set by the first logged-in line of this connection.
     */
    public boolean registered = false;

    public boolean isRegistered() {
        return registered;
    }

    /**
     * The first line after the login: this connection becomes the app's current one.
     */
    public void onFirstMessage() {
        registered = true;
        app.socketThread = self;
        // Clearing reconnecting lets reconnect, the connect loop and handleFailure act again.
        app.reconnecting = false;
    }

    /**
     * After a refused login the connect loop ends instead of retrying.
     */
    public void stopReconnecting() {
        stopped = true;
    }

    /**
     * A new board id came from the server: the main screen shows it again.
     */
    public void onBortChanged() {
        // Skipped when no activity is attached. refreshStatus runs on the activity's handler
        // thread.
        if (app.mainActivity != null) app.mainActivity._handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    app.mainActivity.refreshStatus();
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        });
    }
}
