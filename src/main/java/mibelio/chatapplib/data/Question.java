/*
 * A Message that also carries a list of answer choices; it is always created as read, and the list
 * is kept as passed.
 */
package mibelio.chatapplib.data;

import java.util.Date;
import java.util.List;

public class Question extends Message {
    private final List<String> responses;

    public Question(String id, String user, String userName, String question, List<String> responses, Date date) {
        super(id, user, userName, true, question, date);

        this.responses = responses;
    }

    public List<String> getResponses() {
        return responses;
    }
}
