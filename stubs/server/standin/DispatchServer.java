// Stand-in for the taxi dispatch server (not rebuilt): accepts the app's TCP connection, answers the
// login line "login:session:thread:password" with its echo and the app's keep-alive "1" with "1", prints
// every line the app sends and passes on to the app the lines that its operator types (standalone) or a
// test gives it (send()).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DispatchServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private volatile PrintStream out;
    /** Every line the app sent, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public DispatchServer(int port) throws Exception {
        serverSocket = new ServerSocket(port, 5, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "dispatch-standin");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                boolean first = true;
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("app> " + line);
                    received.add(line);
                    if (first) {
                        first = false;
                        send(line);
                    } else if (line.equals("1")) {
                        send("1");
                    }
                }
            } catch (Exception e) {
                if (!serverSocket.isClosed()) System.out.println("dispatch: " + e);
            }
            out = null;
        }
    }

    /** Sends one line to the connected app; false when no app is connected. */
    public boolean send(String line) {
        PrintStream o = out;
        if (o == null) return false;
        o.print(line + "\n");
        o.flush();
        return true;
    }

    /** Waits for the next line the app sends that starts with prefix; null after the timeout. */
    public String await(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            String line = received.poll(left, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) return line;
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        serverSocket.close();
    }

    /** Standalone: java standin.DispatchServer [port]; each typed line goes to the app. */
    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("dispatch stand-in on 127.0.0.1:" + server.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!server.send(line)) System.out.println("no app connected");
        }
        Thread.currentThread().join();
    }
}
