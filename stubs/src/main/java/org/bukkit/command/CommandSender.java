// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A plain class here; as itself it is the console, which holds every permission.
 */
public class CommandSender {

    private final String name;
    private final List<String> receivedMessages = new ArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return true;
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    /**
     * Printed as plain text after the receiver's name, and kept.
     */
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        receivedMessages.add(text);
        System.out.println("[" + name + "] " + text);
    }

    /**
     * Stand-in only: every message received so far, as plain text.
     */
    public List<String> receivedMessages() {
        return receivedMessages;
    }
}
