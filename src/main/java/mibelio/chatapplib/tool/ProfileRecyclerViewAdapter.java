/*
 * Shows one row per message, newest first, with the user name, formatted date and profile picture,
 * and opens ProfileActivity with the user id on tap. addItemSimple replaces a user's existing row
 * and moves it to the top, or inserts a new row there. Pictures come from Buffer: a cached one is
 * set at bind time; otherwise the adapter redraws all rows when the download ends, and the next
 * bind finds the picture in the cache.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.ProfileActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Message> mValues;
    private final Context context;
    protected final SimpleDateFormat sdf;

    public ProfileRecyclerViewAdapter(final Context context){
        this(context, new ArrayList<>());
    }

    public ProfileRecyclerViewAdapter(final Context context, final List<Message> items) {
        this.context = context;
        // The given list is held by reference, so changes the caller makes to it directly bypass
        // the notify calls.
        mValues = items;
        sdf = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
    }

    public void addItemSimple(final Message item) {
        // Example: rows [A, B, C] and a new message from B remove B at 1 and insert it at 0,
        // giving [B', A, C]; notifyItemMoved(1, 0) animates the move and notifyItemChanged(0)
        // rebinds the new content.
        for (int i = 0; i < mValues.size(); i++) {
            if(mValues.get(i).getUser().equals(item.getUser())){
                mValues.remove(i);
                mValues.add(0, item);
                notifyItemMoved(i, 0);
                notifyItemChanged(0);

                return;
            }
        }

        mValues.add(0, item);
        notifyItemInserted(0);
    }

    public void remove(final Message item) {
        // Lookup uses Message equality, so nothing happens when no equal item is present.
        final int position = mValues.indexOf(item);

        if (position >= 0) {
            mValues.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_liste_profile, parent, false);

        return new ViewHolderGeneric(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder pHolder, final int position) {

        final Message currentItem = mValues.get(position);

        final Bundle b = new Bundle();
        b.putString("user", currentItem.getUser());

        final ViewHolderGeneric holder = (ViewHolderGeneric) pHolder;
        holder.mUserName.setText(currentItem.getUserName());
        holder.mDate.setText(sdf.format(mValues.get(position).getDate()));
        // The launcher icon is set first so a recycled row never keeps the previous user's picture
        // while its own picture loads.
        holder.mImage.setImageResource(R.mipmap.ic_launcher);

        setListenerProfile(holder.mImage, b);
        setListenerProfile(holder.mView, b);

        Buffer.getDrawable(holder.itemView.getContext(), Buffer.getImageUrl(currentItem.getUser(), "0"), new Buffer.GetDrawable() {

            @Override
            public void getDrawableNow(Drawable result) {
                holder.mImage.setImageDrawable(result);
            }

            @Override
            public void getDrawableWait(Drawable result) {
                // Rebinding every row lets the row that asked, wherever it now sits, pick up the
                // picture from the cache through getDrawableNow.
                notifyDataSetChanged();
            }
        });


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    private void setListenerProfile(final View v, final Bundle b) {
        // Skips rows whose layout lacks the view.
        if (v == null) return;

        v.setOnClickListener(pView -> {
            final Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtras(b);
            context.startActivity(intent);
        });
    }

    public static class ViewHolderGeneric extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mUserName;
        public final TextView mDate;
        public final ImageView mImage;

        public ViewHolderGeneric(final View view) {
            super(view);
            mView = view;
            mDate = view.findViewById(R.id.messageDate);
            mUserName = view.findViewById(R.id.userName);
            mImage = view.findViewById(R.id.imageView);
        }
    }
}
