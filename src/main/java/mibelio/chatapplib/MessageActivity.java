/*
 * A ToolbarActivity whose content area gets a MessageFragment on first creation.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.fragment.MessageFragment;

/**
 * Shows a conversation.
 */
public class MessageActivity extends ToolbarActivity {

    public MessageActivity() {
        super(MessageFragment.class);
    }
}
