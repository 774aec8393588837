/*
 * Opens a blocking, line-based TCP connection to a fixed chat server, announces language and
 * player, and hands received lines to a Receiver. createTaiwaSocket connects off the main thread.
 * The constructor passes the socket to receiver.init before the three handshake lines are sent.
 * readAsync then starts a separate thread that runs until the stream ends or the socket is closed.
 */
package mibelio.chatapplib.chatbot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class TaiwaSocket extends Socket {

    private static final String TAG = "TaiwaSocket";
    private static final String server = "chat-server.example";
    private static final int port = 2088;

    private BufferedReader in;
    private PrintWriter out;

    private Receiver receiver;

    public static void createTaiwaSocket(String lang, String playerName, Receiver receiver) {
        AsyncTask.execute(() -> {
            try {
                Log.d(TAG, "Socket creation");
                new TaiwaSocket(receiver).init(lang, playerName);
            } catch (IOException e) {
                e.printStackTrace();
                // No connection: the receiver gets no socket.
                receiver.init(null);
            }
        });
    }

    public TaiwaSocket(Receiver receiver) throws IOException {
        super(server, port);
        this.receiver = receiver;
        // A read blocks at most 5 seconds. A timeout surfaces as an IOException in readAsync,
        // which keeps looping while the socket is still open.
        setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(getInputStream()));
        out = new PrintWriter(getOutputStream());
        receiver.init(this);
    }

    private void init(String lang, String playerName) {
        Log.d(TAG, "init");
        send(lang);
        send("android-"+playerName);
        send("<noLearning>");
    }

    /**
     * Writes one line and flushes at once, because PrintWriter buffers output. It blocks on the
     * network, and sendAsync runs it on a background executor instead.
     */
    public void send(String sentence) {
        Log.d(TAG, "Envoie : "+sentence);
         out.write(sentence);
         out.println();
         out.flush();
    }

    public void sendAsync(String sentence) {
        Log.d(TAG, "sendAsync");
        AsyncTask.execute(() -> {
            send(sentence);
        });
    }

    private String read() throws IOException {
        String answer = in.readLine();
        Log.d(TAG, "Reception : "+answer);
        return answer;
    }

    public void readAsync() {
        new Thread(() -> {
            Log.d(TAG, "readAsyncB : ");
            while(isConnected()) {
                try {
                    String answer = read();
                    if (answer == null) return;
                    // Lines starting with "R:" go to receiveMessage and all other lines to
                    // receiveData, both with their first two characters dropped. A null line means
                    // the peer closed the stream and ends the thread.
                    if (answer.startsWith("R:")) {
                        receiver.receiveMessage(answer.substring(2));
                    } else {
                        receiver.receiveData(answer.substring(2));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (isClosed()) break;
                }
            }
            Log.d(TAG, "End readAsyncB: ");
        }).start();
    }

    public void stop() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
