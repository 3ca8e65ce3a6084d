// Stands in for the app's chat server: Debian's prosody (stubs/prosody) on 127.0.0.1:5222, one XMPP account a user.
package localserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ChatServer {
    /** The XMPP domain of the accounts (the app's AppConfig2.xmppDomain). */
    public static final String DOMAIN = "localhost";
    public static final int PORT = 5222;
    private static final String SCRIPT = new File("stubs/prosody/run.sh").getAbsolutePath();
    private static boolean started;

    /**
     * Starts prosody unless it runs already (once a JVM; this JVM stops what it started when it ends) and returns
     * the server's certificate file, which the clients trust. From now on each issued token is an account password.
     */
    public static synchronized String start() throws IOException, InterruptedException {
        if (!started) {
            boolean running = listening();
            run("start");
            if (!running) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        run("stop");
                    } catch (IOException | InterruptedException ignored) {
                    }
                }));
            }
            for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
            if (!listening()) throw new IOException("prosody does not listen on " + PORT + ": see target/prosody/prosody.log");
            started = true;
        }
        return new File("target/prosody/" + DOMAIN + ".crt").getAbsolutePath();
    }

    /** Creates or updates the user's account: the user id as name, the access token as password. */
    static void account(int userId, String token) {
        if (!started) return;
        try {
            run("register", String.valueOf(userId), token);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("no chat account for " + userId, e);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void run(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = SCRIPT;
        System.arraycopy(args, 0, command, 1, args.length);
        File log = new File("target/prosody/run.log");
        log.getParentFile().mkdirs();
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }
}
