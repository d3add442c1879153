// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public abstract class Command {

    private final String name;
    private final String permission;

    protected Command(String name, String permission) {
        this.name = name;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * The server's own check of the command's permission, told to the sender when it fails.
     */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) {
            return true;
        }
        sender.sendMessage(Component.text("You do not have permission to use /" + name + "."));
        return false;
    }

    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }
}
