/*
 * Picks a canned reply for an input by scoring it against learned Rule pairs. setUp loads the
 * rules once from the context. Each replyTo call then scores every rule, sums the scores of rules
 * that share an output, and returns one of the outputs with the highest sum.
 */
package mibelio.chatapplib.fake;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ResponseGenerator {
    private static final Random rand = new Random();

    /**
     * Stays null until setUp runs; before that, replyTo finds no candidates and returns null.
     */
    private static List<Rule> rules = null;

    private static final List<Rule> keywordRules = null;

    private static final double MINSCORE = 0.2;

    public static String replyTo(final String input) {
        return generateReply(input);
    }

    public static void setUp(final Context context) {
        if (rules == null) {
            rules = LearnTools.learnRule(context);
        }
    }

    /**
     * Totals scores per output, so two rules giving "hi" with scores 0.8 and 2 make its total 2.8.
     */
    private static void addToMap(final Map<String, Double> map, final String key, final double value) {
        if (map.containsKey(key)) {
            map.put(key, value + map.get(key));
        } else {
            map.put(key, value);
        }
    }

    private static String generateReply(final String input) {
        Map<String, Double> scoreMap = new HashMap<>();

        if (rules != null) {
            for (Rule rule : rules) {
                double score = rule.getScore(input);
                // Scores of 0.2 or less are dropped, so an input close to no rule leaves the map
                // empty and the reply null.
                if (score > MINSCORE) addToMap(scoreMap, rule.getOutput(), score);
            }
        }

        if (keywordRules != null) {
            for (Rule rule : keywordRules) {
                double score = rule.getScore(input);
                if (score > MINSCORE)addToMap(scoreMap, rule.getOutput(), score);
            }
        }

        List<String> outputList = new ArrayList<>();

        double max = 0;

        for (String output : scoreMap.keySet()) {
            double score = scoreMap.get(output);

            if (score > max) {
                outputList.clear();
                outputList.add(output);
                max = score;
            } else if (score == max) {
                outputList.add(output);
            }
        }

        if (outputList.isEmpty()) {
            return null;
        } else {
            // Ties on the top total are broken at random.
            return outputList.get(rand.nextInt(outputList.size()));
        }
    }
}
