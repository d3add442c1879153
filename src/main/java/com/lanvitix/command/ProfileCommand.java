/*
 * Parses /profile arguments, decides who may act on whom, and hands the work to the profile
 * service or the menu. onCommand lowercases the first word and answers nameless forms with the
 * usage text. It then routes: save and load pick a target through findTarget, delete needs the
 * admin permission, list joins the stored names, and gui needs operator access and a player
 * viewer. onTabComplete picks sub-commands, profile names or online player names by word position,
 * then keeps those starting with the typed prefix, ignoring case. Every onCommand path returns
 * true, so the server never prints its own usage line.
 */
package com.lanvitix.command;

import com.lanvitix.gui.ProfileGui;
import com.lanvitix.message.MessageService;
import com.lanvitix.profile.ProfileService;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /profile save|load|delete|list|gui. Only who may do what is decided here; names are validated
 * and the work is done by ProfileService and ProfileGui.
 */
public final class ProfileCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here is the order tab completion offers at the first word.
     */
    private static final List<String> SUB_COMMANDS = List.of("save", "load", "delete", "list", "gui");

    private final ProfileService profileService;
    private final ProfileGui profileGui;
    private final MessageService messages;

    public ProfileCommand(ProfileService profileService, ProfileGui profileGui, MessageService messages) {
        this.profileService = profileService;
        this.profileGui = profileGui;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps case folding independent of the server locale. A bare /profile gives
        // the empty string, which is neither list nor gui, so it gets the usage text just below.
        String subCommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Every form but list and gui needs a profile name.
        if (args.length < 2 && !subCommand.equals("list") && !subCommand.equals("gui")) {
            messages.sendUsage(sender);
            return true;
        }

        switch (subCommand) {
            case "save", "load" -> {
                // The optional third word names another player. When findTarget returns null it
                // has already told the sender why, so nothing more is sent here.
                Player target = findTarget(sender, args.length > 2 ? args[2] : null);
                if (target == null) {
                    return true;
                }
                if (subCommand.equals("save")) {
                    profileService.saveProfile(sender, target, args[1]);
                } else {
                    profileService.loadProfile(sender, target, args[1]);
                }
            }
            case "delete" -> {
                // Delete names no player, so it cannot go through findTarget; the admin permission
                // is checked directly instead.
                if (!sender.hasPermission(ProfileService.ADMIN_PERMISSION)) {
                    messages.send(sender, "no-permission");
                    return true;
                }
                profileService.deleteProfile(sender, args[1]);
            }
            case "list" -> {
                List<String> profiles = profileService.profileNames();
                if (profiles.isEmpty()) {
                    messages.send(sender, "no-profiles");
                } else {
                    // unparsed inserts the joined names as literal text, so a profile name is
                    // never read as MiniMessage tags.
                    messages.send(sender, "profile-list", Placeholder.unparsed("profiles", String.join(", ", profiles)));
                }
            }
            case "gui" -> {
                // The same check the menu makes on every click.
                if (!profileService.hasOperatorAccess(sender)) {
                    messages.send(sender, "no-permission");
                } else if (!(sender instanceof Player viewer)) {
                    messages.send(sender, "player-only");
                } else {
                    // In the gui form the player name is the second word, because gui takes no
                    // profile name.
                    Player target = findTarget(sender, args.length > 1 ? args[1] : null);
                    if (target != null) {
                        profileGui.open(viewer, target, 0);
                    }
                }
            }
            // Any unknown first word, even one followed by a name, prints the usage text.
            default -> messages.sendUsage(sender);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without this guard, the last-word lookup below would index -1.
        if (args.length == 0) {
            return List.of();
        }

        String subCommand = args[0].toLowerCase(Locale.ROOT);
        boolean saveOrLoad = subCommand.equals("save") || subCommand.equals("load");
        List<String> options = List.of();
        if (args.length == 1) {
            options = SUB_COMMANDS;
        } else if (args.length == 2 && (saveOrLoad || subCommand.equals("delete"))) {
            options = profileService.profileNames();
        } else if (args.length == 2 && subCommand.equals("gui")
                || args.length == 3 && saveOrLoad && sender.hasPermission(ProfileService.ADMIN_PERMISSION)) {
            // Operator precedence makes this (gui at word two) or (save/load at word three with
            // admin permission). Player names for another target are offered only to senders
            // findTarget would let through.
            options = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }

        // The last word is the one being typed. After a trailing space it is empty, and every
        // option passes startsWith("").
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }

    /**
     * The sender when no name is given. Returns null after telling the sender why there is no
     * target: the console names nobody, the player is offline, or naming another player needs
     * the admin permission.
     */
    private Player findTarget(CommandSender sender, String targetName) {
        if (targetName == null) {
            if (sender instanceof Player player) {
                return player;
            }
            messages.send(sender, "player-only");
            return null;
        }

        // Only online players are found; an offline name ends here with target-not-found.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            messages.send(sender, "target-not-found", Placeholder.unparsed("target", targetName));
            return null;
        }
        // Naming yourself needs no admin permission, so "/profile save kit Steve" from Steve acts
        // like the short form.
        if (!target.equals(sender) && !sender.hasPermission(ProfileService.ADMIN_PERMISSION)) {
            messages.send(sender, "no-permission");
            return null;
        }
        return target;
    }
}
