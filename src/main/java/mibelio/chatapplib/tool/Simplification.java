/*
 * Lowercases text and removes each listed punctuation mark and symbol by plain replacement in list
 * order, e.g. "Hi!!~" becomes "hi".
 */
package mibelio.chatapplib.tool;

public class Simplification {
    private static final String[] wordList =
            {".", "。", ",", "、", "，", "．", "☺", "🙏", "🙍", "~", "～", "-", "ー", "・", "!", "！", "❕", "⁉"};

    public static String simplify(final String origin){
        String result = origin.toLowerCase();

        for (String currentWord : wordList
             ) {
            result = result.replace(currentWord, "");
        }
        return result;
    }
}
