/*
 * Decodes an image from a content Uri at reduced size by reading its dimensions first and then
 * decoding again with a power-of-two sample size.
 */
package mibelio.chatapplib.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ImageTool {
    // Static methods to support image scale.
    public static Bitmap reduce(final Context context, final Uri selectedImage, int targetW) throws IOException {
        // From URI get InputStream from ContentProvider.
        InputStream is = context.getContentResolver().openInputStream(selectedImage);

        BitmapFactory.Options bopts = new BitmapFactory.Options();
        bopts.inJustDecodeBounds = true;
        bopts.inDither = true;
        bopts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The bounds-only decode reads width and height without allocating pixels; it consumes the
        // stream, so a second stream is opened for the real decode.
        BitmapFactory.decodeStream(is, null, bopts);
        is.close();

        int photoW = bopts.outWidth;
        int photoH = bopts.outHeight;

        Log.e(ImageTool.class.getCanonicalName(), "photoW:" + photoW + ", photoH:" + photoH);
        int targetH = (photoH * targetW) / photoW;

        // Decide the sample size.
        int sampleSize = 1;
        if (targetW > 0 && targetH > 0) {
            // Example: a 4000x3000 photo with targetW 500 gives targetH 375 and sampleSize min(8,
            // 8) = 8.
            sampleSize = Math.min(photoW / targetW, photoH / targetH);
        }
        bopts = new BitmapFactory.Options();
        bopts.inSampleSize = getPowerOfTwoForSampleRatio(sampleSize);
        bopts.inDither = true;
        bopts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        is = context.getContentResolver().openInputStream(selectedImage);

        Bitmap scaledBitmap =  BitmapFactory.decodeStream(is, null, bopts);
        is.close();
        return scaledBitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Rounds down to a power of two, e.g. 6 gives 4; a ratio below 1 gives 0, which is mapped
        // to 1 (full size).
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }
}
