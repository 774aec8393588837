package mibelio.chatapplib;

import mibelio.chatapplib.fragment.ChatbotFragment;

/**
 * Shows the conversation with the chatbot.
 */
public class ChatbotActivity extends ToolbarActivity {

    public ChatbotActivity() {
        super(ChatbotFragment.class);
    }
}
