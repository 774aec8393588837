/*
 * A ToolbarActivity whose content area gets a ProfileFragment on first creation.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.fragment.ProfileFragment;

/**
 * Shows a user's profile.
 */
public class ProfileActivity extends ToolbarActivity {

    public ProfileActivity() {
        super(ProfileFragment.class);
    }
}
