/*
 * Holds one chat message as immutable core fields plus three public mutable extras (type, sound,
 * premium) that the longer constructors set. Every constructor chains to the six-argument one.
 */
package mibelio.chatapplib.data;

import java.util.Date;

public class Message {
    private final String id;
    private final String user;
    private final String userName;
    private final boolean read;
    private final String message;
    private final Date date;
    public String type = null;
    public String sound = null;
    /**
     * Stays false unless passed to the seven- or nine-argument constructor or set directly.
     */
    public boolean premium = false;

    public Message(String id, String user, String userName, boolean read, String message, Date date) {
        this.id = id;
        this.user = user;
        this.userName = userName;
        this.read = read;
        this.message = message;
        this.date = date;
    }

    public Message(String id, String user, String userName, boolean read, String message, Date date, boolean premium) {
        this(id, user, userName, read, message, date);
        this.premium = premium;
    }

    public Message(String id, String user, String userName, boolean read, String message, Date date, String type, String sound) {
        this(id, user, userName, read, message, date);
        this.type = type;
        this.sound = sound;
    }

    public Message(String id, String user, String userName, boolean read, String message, Date date, String type, String sound, boolean premium) {
        this(id, user, userName, read, message, date, type, sound);
        this.premium = premium;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRead() {
        return read;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        // Equality rests on id alone. Messages with the same id are equal whatever their text, and
        // a message with a null id equals only itself.
        return id != null && id.equals(message.id);
    }
}
