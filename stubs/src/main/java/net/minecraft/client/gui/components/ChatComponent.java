// Stand-in for Minecraft's ChatComponent: keeps the messages shown in the client's chat until they are taken.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public synchronized void addMessage(Component message) {
        messages.add(message);
    }

    /** The messages added since the last call, oldest first. */
    public synchronized List<Component> takeNewMessages() {
        List<Component> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }
}
