/*
 * Forwards notification requests to whatever implementation is stored in the static notification
 * field; when none is set, each call is silently dropped.
 */
package mibelio.chatapplib.link2app;

public class Link2App {
    public static Notification notification;

    public interface Notification {

        void sendNotification(final String user, final String title, final String body, final String titleLoc, final String bodyLoc);
    }

    public static void sendNotification(final String user, final String title, final String body, final String titleLoc, final String bodyLoc) {
        if(notification != null){
            notification.sendNotification(user, title, body, titleLoc, bodyLoc);
        }
    }
}
