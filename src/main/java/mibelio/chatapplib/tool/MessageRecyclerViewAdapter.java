/*
 * Backs a RecyclerView of Message rows held in mValues, sorted by date with the newest first.
 * addItem and remove change the list and send the matching insert or remove notification; getItems
 * hands out the live list, so changes made through it are not notified. onBindViewHolder resets
 * every reusable view of the holder, then chooses the row's content from the message text. It
 * loads pictures through Buffer or a direct download. Loads that finish after binding either
 * rebind all rows or check the view's tag first, because holders are recycled.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.ProfileActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Question;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists messages, newest on top. The text decides what a row shows: "IMG:" a stored picture,
 * "IMG_URL:" a picture from the web, "STAMP:" a stamp, "TAG:" a chatbot face, "QUESTION_RESPONSE"
 * the answered-question text; type "sound" adds a play button and a Question lists its answers.
 * When clickable, a row opens the conversation with its user and the user's picture the profile.
 */
public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<MessageRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept newest first by addItem.
     */
    private final List<Message> mValues = new ArrayList<>();
    private final Context context;
    /**
     * Built once from the date_format string in the default locale and reused for every bind.
     */
    private final SimpleDateFormat sdf;
    /**
     * Read by setListener at bind time, so changing it affects only rows bound afterwards.
     */
    private boolean clickable = true;

    public MessageRecyclerViewAdapter(final Context context) {
        this.context = context;
        sdf = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
    }

    public void setClickable(final boolean clickable) {
        this.clickable = clickable;
    }

    public List<Message> getItems() {
        return mValues;
    }

    /**
     * Drops the item with the same id, then inserts item before the first one that is not newer,
     * so of two items with the same date the later added comes first.
     */
    public void addItem(final Message item) {
        // Removing first means a message that comes again with the same id moves to its new date
        // position instead of appearing twice.
        remove(item);

        int position = 0;
        // Linear scan: with dates 10:05, 10:00, 9:55 and a new item at 10:00, the loop stops at 1
        // because 10:00 is not after 10:00, so the new item lands ahead of the old 10:00.
        while (position < mValues.size() && mValues.get(position).getDate().after(item.getDate())) {
            position++;
        }
        mValues.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Matching uses equals, that is the id. An item that is not in the list is ignored.
     */
    public void remove(final Message item) {
        // indexOf returns -1 when the item is absent, which skips the removal and its
        // notification.
        final int position = mValues.indexOf(item);

        if (position >= 0) {
            mValues.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_liste_message, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Message item = mValues.get(position);
        // A null text becomes empty so the prefix checks below cannot throw.
        final String text = item.getMessage() == null ? "" : item.getMessage();

        holder.mUserName.setText(item.getUserName());
        holder.mUserName.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.mDate.setText(sdf.format(item.getDate()));
        // The premium colour wins over read state; a read, non-premium row gets colour 0, which is
        // fully transparent.
        holder.mView.setBackgroundColor(item.premium ? ContextCompat.getColor(context, R.color.premium)
                : item.isRead() ? 0 : ContextCompat.getColor(context, R.color.unread));
        holder.mText.setText(text);
        // These resets clear what an earlier bind left on a recycled holder: picture, tag, play
        // button and answer views.
        holder.mPicture.setVisibility(View.GONE);
        holder.mPicture.setTag(null);
        holder.mPlay.setVisibility(View.GONE);
        holder.mResponses.removeAllViews();

        // The placeholder first, because a recycled holder still shows the previous user's picture.
        holder.mImage.setImageResource(R.mipmap.ic_launcher);
        loadDrawable(Buffer.getImageUrl(item.getUser(), "0"), holder.mImage);

        // "IMG_URL:" does not start with "IMG:" because its fourth character is '_', so URL
        // messages reach their own branch below.
        if (text.startsWith("IMG:")) {
            holder.mText.setText(null);
            loadDrawable(text.substring(4), showPicture(holder));
        } else if (text.startsWith("STAMP:")) {
            holder.mText.setText(null);
            // For "STAMP:3" the index is 3. Text that is not a number throws
            // NumberFormatException, and an index outside STAMPS throws
            // ArrayIndexOutOfBoundsException.
            showPicture(holder).setImageResource(StampRecyclerViewAdapter.STAMPS[Integer.parseInt(text.substring(6))]);
        } else if (text.startsWith("TAG:")) {
            holder.mText.setText(null);
            showPicture(holder).setImageResource(TagConverter.convertToImage(text.substring(4)));
        } else if (text.startsWith("IMG_URL:")) {
            holder.mText.setText(null);
            // substring(8) strips the eight characters of "IMG_URL:".
            loadUrl(text.substring(8), showPicture(holder));
        } else if (text.startsWith("QUESTION_RESPONSE")) {
            holder.mText.setText(R.string.response_success);
        }

        if ("sound".equals(item.type) && item.sound != null) {
            holder.mPlay.setVisibility(View.VISIBLE);
            holder.mPlay.setOnClickListener(v -> play(item.sound));
        }

        if (item instanceof Question && ((Question) item).getResponses() != null) {
            for (String response : ((Question) item).getResponses()) {
                final TextView responseView = new TextView(context);
                responseView.setText(response);
                // Each answer opens the conversation with its author, carrying question_response
                // true. Like every listener here, it follows the clickable flag.
                setListener(responseView, conversation(item).putExtra("question_response", true));
                holder.mResponses.addView(responseView);
            }
        }

        // The chatbot user opens ChatbotActivity instead; its picture still opens ProfileActivity
        // with "robot" as the user.
        final Intent conversation = "robot".equals(item.getUser())
                ? new Intent(context, ChatbotActivity.class) : conversation(item);
        setListener(holder.mView, conversation);
        setListener(holder.mImage, new Intent(context, ProfileActivity.class).putExtra("user", item.getUser()));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    private Intent conversation(final Message item) {
        return new Intent(context, MessageActivity.class)
                .putExtra("user", item.getUser())
                .putExtra("userName", item.getUserName());
    }

    private void setListener(final View v, final Intent intent) {
        // When not clickable, a null listener also removes one set by an earlier bind of this
        // holder.
        v.setOnClickListener(clickable ? pView -> context.startActivity(intent) : null);
    }

    private static ImageView showPicture(final ViewHolder holder) {
        // Cleared so a recycled holder does not show the previous picture while the new one loads.
        holder.mPicture.setImageDrawable(null);
        holder.mPicture.setVisibility(View.VISIBLE);
        return holder.mPicture;
    }

    /**
     * A cached drawable is set at once; one that arrives later rebinds the rows, as the holder may
     * have been recycled meanwhile.
     */
    private void loadDrawable(final String url, final ImageView image) {
        Buffer.getDrawable(context, url, new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable result) {
                image.setImageDrawable(result);
            }

            @Override
            public void getDrawableWait(Drawable result) {
                // The result itself is dropped; the rebind asks Buffer again for every row.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Downloads off the main thread and sets the picture only if the holder still shows this url.
     */
    private static void loadUrl(final String url, final ImageView image) {
        // The tag is set before the download starts. A later bind that resets the tag or sets a
        // new url makes the check on the main thread fail, so a stale bitmap is not shown.
        image.setTag(url);
        AsyncTask.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream returns null for data it cannot decode, and setImageBitmap(null)
                // then leaves the picture empty.
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Views may only be touched on the main thread, so the result is posted there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (url.equals(image.getTag())) image.setImageBitmap(bitmap);
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void play(final String sound) {
        Buffer.getSound(context, sound, new Buffer.GetSound() {
            @Override
            public void getSoundNow(File file) {
                // A cached file and a downloaded one are played the same way.
                getSoundWait(file);
            }

            @Override
            public void getSoundWait(File file) {
                MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(file));
                // MediaPlayer.create returns null when the file cannot be played, and then nothing
                // starts.
                if (player != null) {
                    // No reference to the player is kept, so it is released from its own
                    // completion callback.
                    player.setOnCompletionListener(MediaPlayer::release);
                    player.start();
                }
            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout, so binds do not repeat the findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final TextView mUserName;
        public final TextView mDate;
        public final TextView mText;
        public final ImageView mPicture;
        public final Button mPlay;
        public final LinearLayout mResponses;

        public ViewHolder(final View view) {
            super(view);
            mView = view;
            mImage = view.findViewById(R.id.imageView);
            mUserName = view.findViewById(R.id.userName);
            mDate = view.findViewById(R.id.messageDate);
            mText = view.findViewById(R.id.messageText);
            mPicture = view.findViewById(R.id.messagePicture);
            mPlay = view.findViewById(R.id.playButton);
            mResponses = view.findViewById(R.id.responses);
        }
    }
}
