/*
 * Screens user text: a message is rejected when all its characters are uppercase letters or when
 * it contains a word from wordList, and the strict check also rejects six digits in a row.
 * checkDate limits an action to once per ten minutes using the shared Preferences.lastDate.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.data.Preferences;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Restriction {

    private static final int MINIMAL_TIME = 1000 * 60 * 10;//10 minutes

    /**
     * Entries are matched as substrings of the simplified message (lowercase, without spaces, dots,
     * hyphens, tildes, brackets or '!'), or, ignoring case, of the message as written.
     */
    public static String[] wordList = {
            "えっち", "エッチ",
            "え○ち", "エチ",
            "ちんこ", "チンコ",
            "援交", "セフレ", "せふれ",
            "まんこ", "巨乳", "爆乳", "きょ乳", "マンコ",
            "ムラムラ", "むらむら", "風俗", "ふうぞく", "ふぞく",
            "セックス", "裸", "はだか",
            "ハダカ", "オナニー", "オナニ", "おなに",
            "バカ", "ばか",
            "sex", "fuck", "prostitute", "stupid", "slut", "pussy", "chatte", "bitch", "terrorism",
            "shut up", "garbage", "disgust", "horny", "naked", "nude", "squirt",
            "おなにー", "おっぱい", "オッパイ", "アナル", "エロ", "中出し",
            "なかだし", "中だし", "ナカダシ", "子宮", "削除", "てめえ", "てめぇ", "テメェ",
            "憎しみ", "恨み", "悪徳業者", "死体", "膣臭い",
            "Θ", "Λ", "中傷", "Φ", "Σ", "悪口", "ブロック",
            "死ね", "殺し", "傷つ", "抹殺", "植民地", "沈没", "歪曲", "精神病",
            "反日", "断絶", "精神病", "犯罪者", "野郎", "変態", "見せ合い",
            "섹스", "섹수", "섻", "죽였", "젠장", "씨발", "병신", "엿먹어", "미친놈", "미친년",
            "걸레같은 년", "꺼저", "씹새끼", "지랄", "시발라마", "일본제국주", "시발", "씨발", "씨팔", "씹팔", "십팔",
            "色聊", "性爱", "刻蚀", "好色", "他妈的", "傻屄", "肏你妈", "贱女人", "拍马屁", "笨蛋", "坏蛋", "混蛋", "变态", "打飞机", "做愛",
            "性愛", "刻蝕", "他媽的", "肏你媽", "賤女人", "拍馬屁", "壞蛋", "混蛋", "變態", "打飛機", "加我", "做爱", "http://", "https://", "www.", "เงี่ยนอยู่"};

    private static final String[] regexList = {
            "[0-9]{6}"
    };

    private static String simpleString(final String origin) {
        // Example: "S-E X!" becomes "sex"; both ASCII and full-width spaces, hyphens, tildes and
        // parentheses are removed.
        return origin.toLowerCase().replace(" ", "").replace("　", "").replace("-", "").replace("ー", "").replace("~", "").replace("〜", "")
                .replace("(", "").replace(")", "").replace("（", "").replace("）", "").replace(".", "").replace("!", "");
    }

    public static boolean isNotAccepted(final String message) {
        // Every character must be an uppercase letter, so "HELLO" is rejected while "HELLO WORLD"
        // passes this check, because the space is not one.
        if (StringUtils.isAllUpperCase(message)) return true;

        final String simpleMessage = simpleString(message);

        for (String bad : wordList
                ) {
            // The second test catches entries that keep a space, such as "shut up": the simplified
            // message has lost its spaces, but the lowercased original still contains the phrase.
            if (simpleMessage.contains(bad) || message.toLowerCase().contains(bad.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same checks as isNotAccepted, plus the patterns in regexList.
     */
    public static boolean isNotAcceptedStrict(final String message) {
        if (StringUtils.isAllUpperCase(message)) return true;

        final String simpleMessage = simpleString(message);

        for (String bad : wordList
                ) {
            if (simpleMessage.contains(bad) || message.toLowerCase().contains(bad.toLowerCase())) {
                return true;
            }
        }
        for (String regex : regexList
                ) {
            Pattern pattern = Pattern.compile(regex);
            // Matching runs on the simplified text, so "123 456" or "123-456" becomes "123456" and
            // is rejected.
            Matcher matcher = pattern.matcher(simpleMessage);
            if (matcher.find()) {
                return true;
            }
        }

        return false;
    }

    public static boolean checkDate() {
        final long currentTime = new Date().getTime();

        // Returns true while less than ten minutes have passed and leaves lastDate alone;
        // otherwise it stores now. Example: a call 5 minutes after the last accepted one returns
        // true, while one at 11 minutes returns false and restarts the window.
        if (currentTime - Preferences.lastDate < MINIMAL_TIME) {
            return true;
        } else {
            Preferences.lastDate = currentTime;
            return false;
        }
    }
}
