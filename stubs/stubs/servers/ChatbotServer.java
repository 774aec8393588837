// Stand-in for the chatbot server that TaiwaSocket talks to (chat-server.example:2088). That server is not
// served anywhere reachable here, so this is a plain echo bot on 127.0.0.1:2088 speaking the same protocol:
// three opening lines (language, "android-<name>", "<noLearning>"), then one "R:<line>" answer per line.
package stubs.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatbotServer implements AutoCloseable {
    public static final int PORT = 2088;

    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private ChatbotServer() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        daemon(this::acceptLoop);
    }

    /** Listens on 127.0.0.1:2088 until close(). */
    public static ChatbotServer start() throws IOException {
        return new ChatbotServer();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                daemon(() -> serve(socket));
            } catch (IOException e) {
                // closed by close(), or one failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            for (int i = 0; i < 3; i++) {
                if (in.readLine() == null) return;
            }
            String line;
            while ((line = in.readLine()) != null) {
                out.println("R:" + line);
            }
        } catch (IOException e) {
            // the client went away: only this connection ends
        } finally {
            clients.remove(socket);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "chatbot-server");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }
}
