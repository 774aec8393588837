/*
 * Produces placeholder chat messages: getFakeMessage picks one of the fixed bodies at random and
 * stamps it with a random time from getRandomDate, always under the same sender name and the FAKE
 * id.
 */
package mibelio.chatapplib.fake;

import mibelio.chatapplib.data.Message;

import java.util.Date;
import java.util.Random;

public class FakeTools {
    public final static String FAKE = "fake";
    public static String USERNAME = "カレン";

    public static String[] bodies = new String[]{
            "絡もう！",
            "友達が欲しい",
            "寂しいです",
            "よろしくお願いします",
            "一緒に話しましょう！",
            "皆は何してますか",
            "暇ですね",
            "いい人いないかな",
            "ハロー",
            "頭痛いです",
            "風邪気味かも",
            "変態な人は嫌だよ！"
    };

    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    public final static int TIMERANGE = 12 * 60 * 60 * 1000;

    private final static Random rand = new Random();

    public static Date getRandomDate(final int multipleTimeRange) {
        Date date = new Date();
        long time = date.getTime();
        // Needs multipleTimeRange from 1 to 49: nextInt rejects a bound of zero or less, and 50 ×
        // 43,200,000 already exceeds the int range.
        time -= rand.nextInt(multipleTimeRange * TIMERANGE);
        return new Date(time);
    }

    public static Message getFakeMessage() {
        String body = bodies[rand.nextInt(bodies.length)];
        return new Message(FAKE, FAKE, USERNAME, true, body, getRandomDate(1));
    }
}
