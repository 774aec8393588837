package mibelio.chatapplib.tool;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Opens the image picker for one picture slot. The slot comes back as the request code of the
 * fragment's onActivityResult.
 */
public class ImageSelect implements View.OnClickListener {
    private final Fragment fragment;
    private final int slot;

    public ImageSelect(final Fragment fragment, final int slot) {
        this.fragment = fragment;
        this.slot = slot;
    }

    @Override
    public void onClick(final View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(intent, slot);
    }
}
