/*
 * Shows the fixed STAMPS drawables as square image cells and reports the tapped cell's position to
 * one listener. The adapter position and the array index are the same, so the number reported is
 * the stamp index.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.R;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid of the stamps. A tap gives the stamp's index in STAMPS, which a message sends as
 * "STAMP:" followed by the index.
 */
public class StampRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnStampSelected {

        void onStampSelected(int index);
    }

    /**
     * Order matters: a stamp is sent as its index here, so moving an entry changes which picture
     * that index names.
     */
    public static final int[] STAMPS = {
            R.drawable.face_joie, R.drawable.face_surprise, R.drawable.face_tristesse, R.drawable.face_colere,
            R.drawable.face_peur, R.drawable.face_degout, R.drawable.cake, R.drawable.fritte, R.drawable.monstre_ferme
    };

    private static final int STAMP_SIZE_DP = 72;

    private final Context context;
    private final OnStampSelected listener;

    public StampRecyclerViewAdapter(final Context context, final OnStampSelected listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Converts dp to pixels with the screen density, so a density of 2.0 gives 144-pixel
        // cells; the cast drops any fraction.
        final int size = (int) (STAMP_SIZE_DP * context.getResources().getDisplayMetrics().density);
        final ImageView view = new ImageView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // This is an empty anonymous subclass, because RecyclerView.ViewHolder is abstract and the
        // cell needs no extra fields.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((ImageView) holder.itemView).setImageResource(STAMPS[position]);
        // The position is read at click time instead of using the bound position, so it stays
        // correct if items shifted after binding; during such a change it can be NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> listener.onStampSelected(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return STAMPS.length;
    }
}
