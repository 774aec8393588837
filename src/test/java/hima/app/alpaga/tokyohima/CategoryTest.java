/*
 * Robolectric test of the category screen. It seeds two members under tokyo/category/love and
 * opens that category from the wall's love button. It then checks that opening the category
 * records the current user there. It also checks that the list shows members newest first with the
 * current user on top, and that a row opens that member's profile. Finally, it checks that a later
 * update to a member re-sorts the rows while the screen is open.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import mibelio.chatapplib.CategoryActivity;
import mibelio.chatapplib.ProfileActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.WallFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void categoryPutsMeThereAndListsItsNewestUsers() {
        // This is captured before any write, so the current user's entry, written when the screen
        // opens, must carry a date at or after it.
        long now = System.currentTimeMillis();
        DatabaseReference love = FirebaseDatabase.getInstance().getReference("tokyo/category/love");
        // Ken is dated 1000 ms after Aki, so Ken must come before Aki in a newest-first list.
        love.child("u1").setValue(Map.of("user", "u1", "userName", "Aki", "date", now - 2000));
        love.child("u2").setValue(Map.of("user", "u2", "userName", "Ken", "date", now - 1000));

        WallFragment wall = WallTest.openWall();
        wall.getView().findViewById(R.id.buttonLove).performClick();
        Intent intent = shadowOf(wall.getActivity()).getNextStartedActivity();
        // The wall starts the category through an intent that Robolectric only records, so the
        // test launches it from that intent itself.
        CategoryActivity category = Host.launch(CategoryActivity.class, intent);
        assertEquals("love", ((TextView) category.findViewById(R.id.textViewTitle)).getText().toString());

        @SuppressWarnings("unchecked")
        Map<String, Object> me = (Map<String, Object>) Host.read("tokyo/category/love/" + Preferences.id);
        assertEquals(Preferences.id, me.get("user"));
        assertEquals(Preferences.userName, me.get("userName"));
        assertTrue((Long) me.get("date") >= now);

        ViewGroup content = category.findViewById(R.id.content);
        RecyclerView list = (RecyclerView) content.getChildAt(0);
        // Expected order: the current user (dated at or after now), then Ken (now - 1000), then
        // Aki (now - 2000).
        String[] names = {Preferences.userName, "Ken", "Aki"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.userName);
            assertEquals(names[i], name.getText().toString());
        }
        // Position 1 is Ken, so the profile intent must carry u2.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(category).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u2", next.getStringExtra("user"));

        // Aki comes back: her row moves to the top and shows the new date.
        long back = now + 60_000;
        // now + 60000 ms is later than the current user's entry, which was written just after now,
        // so Aki should take the top row.
        love.child("u1").setValue(Map.of("user", "u1", "userName", "Aki", "date", back));
        Host.idle();
        // Measuring and laying out makes the RecyclerView rebind after the update; otherwise
        // findViewHolderForAdapterPosition could return a holder bound before the change.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Aki", ((TextView) top.findViewById(R.id.userName)).getText().toString());
        // The expected text uses the app's own date_format string and the default locale, so the
        // check holds under any locale.
        assertEquals(new SimpleDateFormat(category.getString(R.string.date_format), Locale.getDefault()).format(new Date(back)),
                ((TextView) top.findViewById(R.id.messageDate)).getText().toString());
    }
}
