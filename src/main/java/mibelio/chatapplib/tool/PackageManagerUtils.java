/*
 * Looks up a package's signing certificates through the PackageManager and turns the first one
 * into a SHA-1 fingerprint string. When lookup or hashing fails it returns null instead of
 * throwing.
 */
package mibelio.chatapplib.tool;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageManagerUtils {

    /**
     * SHA-1 of the package's first signing certificate as upper-case hex, or null when the
     * package or its signatures can't be found.
     */
    public static String getSignature(final PackageManager pm, final String packageName) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // The three empty cases end here, so a caller gets the same null as for an unknown
            // package.
            if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return null;
            }
            Signature signature = packageInfo.signatures[0];
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X pads each byte to two digits and prints it unsigned, so a 20-byte SHA-1
                // digest gives 40 characters and a byte of -1 becomes "FF".
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
