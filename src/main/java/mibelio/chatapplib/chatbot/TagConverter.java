/*
 * Converts chatbot reply strings that may contain angle-bracket tags into what the chat shows:
 * plain text, a "TAG:" marker, an "IMG_URL:" marker, null, or a drawable id for a tag.
 * convertToMessage first checks exact tag strings, then regex forms. The image and emotion
 * patterns must run before the catch-all colon and bracket patterns, because those would also
 * match them.
 */
package mibelio.chatapplib.chatbot;

import mibelio.chatapplib.R;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagConverter {

	private static final Pattern taglinkPattern = Pattern.compile("<link:(.*)>");
	private static final Pattern tagemotionPattern = Pattern.compile("<emotion:(.*)>");
	/**
	 * Matches any whole bracketed string containing a colon, so it also matches image, emotion and
	 * link tags; it must stay after those checks in convertToMessage.
	 */
	private static final Pattern tagcatPattern = Pattern.compile("<(.*?):(.*)>");
	private static final Pattern tagPattern = Pattern.compile("<(.*)>");
	private static final Pattern tagImagePattern = Pattern.compile("<image:(.*)>");

	/**
	 * Returns null only when the whole string is a single bracketed span, since matches() needs
	 * the full input; "hi <joy>" comes back unchanged.
	 */
	public static String convertToText(String text){
		Matcher tagPatternMatcher = tagPattern.matcher(text);
		if (tagPatternMatcher.matches())
			return null;
		return text;
	}

    public static String convertToMessage(String text, Context context) {
		if (text.equals("<invocation>")) return "TAG:"+text;
    	if (text.equals("<food>")) return "TAG:"+text;
    	if (text.equals("<cake>")) return "TAG:"+text;

    	if (text.equals("<joy>")) return "TAG:"+text;
    	// Some tags are aliased to another emotion rather than echoed, so "<date>" yields
    	// "TAG:<joy>" and "<-tsukiau>" yields "TAG:<disgust>".
    	if (text.equals("<date>")) return "TAG:"+"<joy>";
    	if (text.equals("<tsukiau>")) return "TAG:"+"<joy>";
		if (text.equals("<-tsukiau>")) return "TAG:"+"<disgust>";
    	if (text.equals("<anger>")) return "TAG:"+text;
    	if (text.equals("<fear>")) return "TAG:"+text;
    	if (text.equals("<surprise>")) return "TAG:"+text;
    	if (text.equals("<disgust>")) return "TAG:"+text;
    	if (text.equals("<sadness>")) return "TAG:"+text;

		if (text.equals("<vide>")) return "TAG:"+text;

		Matcher tagImagePatternMatcher = tagImagePattern.matcher(text);
		if (tagImagePatternMatcher.matches())
			return "IMG_URL:"+tagImagePatternMatcher.group(1);

		Matcher tagemotionPatternMatcher = tagemotionPattern.matcher(text);
		if (tagemotionPatternMatcher.matches()) {
			// Re-enters with the bare name, so "<emotion:anger>" becomes "<anger>" and returns
			// "TAG:<anger>". An unlisted name such as "<emotion:calm>" ends at the bracket pattern
			// and gives null.
			return convertToMessage("<" + tagemotionPatternMatcher.group(1) + ">", context);
		}

		Matcher taglinkPatternMatcher = taglinkPattern.matcher(text);
		if (taglinkPatternMatcher.matches())
			return null;

		Matcher tagcatPatternMatcher = tagcatPattern.matcher(text);
		if (tagcatPatternMatcher.matches())
			return null;

		Matcher tagPatternMatcher = tagPattern.matcher(text);
		if (tagPatternMatcher.matches())
			return null;

    	return text;
    }

    public static int convertToImage(String text){
    	if (text.equals("<food>")) return R.drawable.fritte;
    	if (text.equals("<cake>")) return R.drawable.cake;

    	if (text.equals("<joy>")) return R.drawable.face_joie;
    	if (text.equals("<anger>")) return R.drawable.face_colere;
    	if (text.equals("<fear>")) return R.drawable.face_peur;
    	if (text.equals("<surprise>")) return R.drawable.face_surprise;
    	if (text.equals("<disgust>")) return R.drawable.face_degout;
    	if (text.equals("<sadness>")) return R.drawable.face_tristesse;

    	if (text.equals("<vide>")) return R.drawable.face_surprise;

    	// Any text not listed above, such as "<invocation>" or "<date>", gets this default
    	// drawable.
    	return R.drawable.monstre_ferme;

    }

}
