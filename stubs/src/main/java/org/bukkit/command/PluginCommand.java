// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String permission) {
        super(name, permission);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A false result sends no usage message here, and a refused permission returns false,
        // where Bukkit returns true.
        return testPermission(sender) && executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (tabCompleter == null || !testPermissionSilent(sender)) {
            return List.of();
        }
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
