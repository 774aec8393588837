package mibelio.chatapplib.chatbot;

/**
 * Receives the events of a TaiwaSocket: the connected socket, then each line the chatbot server
 * sends, split by TaiwaSocket into answers ("R:" lines) and other data.
 */
public interface Receiver {

    /** The connected socket, or null when the server could not be reached. */
    void init(TaiwaSocket socket);

    void receiveMessage(String message);

    void receiveData(String data);
}
