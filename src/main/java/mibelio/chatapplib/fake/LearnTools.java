package mibelio.chatapplib.fake;

import mibelio.chatapplib.R;
import mibelio.chatapplib.tool.Simplification;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LearnTools {

    /**
     * Reads the rules of res/raw/rules, one a line as input, tab, output. Inputs are simplified
     * the way Simplification does, so punctuation in the file does not count.
     */
    public static List<Rule> learnRule(final Context context) {
        List<Rule> rules = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.rules), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] pair = line.split("\t");
                if (pair.length == 2) {
                    rules.add(new Rule(Simplification.simplify(pair[0]), pair[1]));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rules;
    }
}
