package mibelio.chatapplib;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the library's screens other than the main one: a toolbar whose title view shows the
 * activity's title, above one content area that holds the given fragment, if any. The fragments
 * read the activity's intent themselves.
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    private final Class<? extends Fragment> fragmentClass;

    protected ToolbarActivity(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (fragmentClass != null && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragmentClass, null).commit();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        if (textViewTitle != null) textViewTitle.setText(title);
    }
}
