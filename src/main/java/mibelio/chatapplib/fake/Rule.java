/*
 * Pairs an example input with a reply and rates how close a user's text is to that input, using
 * case-insensitive Levenshtein distance capped at five edits.
 */
package mibelio.chatapplib.fake;

import android.util.Log;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class Rule {
    private final String input;
    private final String output;

    public Rule(final String input, final String output) {
        this.input = input;
        this.output = output;
    }

    public String getOutput() {
        return output;
    }

    private static final LevenshteinDistance LEVENSHTEIN_DISTANCE = new LevenshteinDistance(5);

    public double getScore(final String inputCandidate) {
        if (inputCandidate.isEmpty()) return 0;

        String rule = input.toLowerCase();
        String input = inputCandidate.toLowerCase();

        if (this.input.equals(inputCandidate)) return 2;

        // With a threshold of 5, the library returns -1 for anything past five edits; that value
        // falls to the final branch and scores 0.
        Integer distance = LEVENSHTEIN_DISTANCE.apply(input, rule);

        if (distance == 0) {
            return 2;
        } else if (distance >=0 && distance <= 5) {
            // Scaled by the candidate's length: "hallo" against "hello" is 1 edit over 5
            // characters, which gives 0.8.
            double score = (double) (input.length() - distance) / input.length();
            if (score <= 0.5) return 0;
            Log.d("RULE",rule+" - "+input+"->"+score);
            return score;
        } else {
            return 0;
        }
    }
}
