/*
 * Checks Restriction's text filters and its ten-minute posting interval, and ResponseGenerator's
 * rule-based replies, by calling their static methods directly. Only the reply test uses the
 * Robolectric application.
 */
package mibelio.chatapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.ResponseGenerator;
import mibelio.chatapplib.tool.Restriction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules posts and the fake peer rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void restrictionRefusesBannedWordsDigitsAndShouting() {
        // The strict check rejects a banned word broken up by a hyphen, spaces and punctuation,
        // any digits, and an all-capital word, while it accepts ordinary mixed-case text.
        assertTrue(Restriction.isNotAcceptedStrict("F-u c k!"));
        assertTrue(Restriction.isNotAcceptedStrict("call 123-456"));
        assertTrue(Restriction.isNotAcceptedStrict("HELLO"));
        assertFalse(Restriction.isNotAcceptedStrict("Hello, nice to meet you"));
        // Only the strict check counts digits.
        assertFalse(Restriction.isNotAccepted("call 123-456"));
        assertTrue(Restriction.isNotAccepted("ばか"));
    }

    @Test
    public void postsWaitTenMinutes() {
        // From lastDate 0, checkDate returns false (posting allowed) and stores the current time.
        // A second call at once returns true and leaves the time unchanged. Moving lastDate back
        // by 600001 ms, one more than ten minutes, allows posting again.
        Preferences.lastDate = 0;
        assertFalse(Restriction.checkDate());
        long posted = Preferences.lastDate;
        assertTrue(Restriction.checkDate());
        assertEquals(posted, Preferences.lastDate);

        Preferences.lastDate -= 10 * 60 * 1000 + 1;
        assertFalse(Restriction.checkDate());
    }

    @Test
    public void fakePeerAnswersFromLearnedRules() {
        // replyTo is used only after setUp has received the application. Unmatched text and empty
        // input both give null, not an empty reply.
        ResponseGenerator.setUp(RuntimeEnvironment.getApplication());
        assertEquals("こんにちは！元気？", ResponseGenerator.replyTo("こんにちは!"));
        assertEquals("I live in Tokyo", ResponseGenerator.replyTo("Where do you live"));
        assertNull(ResponseGenerator.replyTo("全く関係のない長い文章です"));
        assertNull(ResponseGenerator.replyTo(""));
    }
}
