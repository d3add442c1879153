/*
 * Shows a six-row chest menu that lets a viewer manage saved profiles for an online target player,
 * with one head per profile name. Opening and refreshing both fetch the name list from storage
 * asynchronously, then build the inventory back on the main thread. Each menu's ProfileMenuHolder
 * keeps the target and page, so clicks and refreshes can rebuild the same view. Clicks inside a
 * menu are always cancelled, and buttons are recognised by string tags in item persistent data.
 * Action tags change the page or reload the menu; profile tags call load, save or delete on the
 * service.
 */
package com.lanvitix.gui;

import com.lanvitix.message.MessageService;
import com.lanvitix.profile.ProfileService;
import com.lanvitix.profile.ProfileStorage;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProfileGui implements Listener {

    /**
     * Slots 0–44 hold up to 45 profiles. The bottom row has previous at 45, refresh in the middle
     * at 49 and next at 53.
     */
    private static final int SIZE = 54;
    private static final int PROFILES_PER_PAGE = 45;
    private static final int PREVIOUS_SLOT = 45;
    private static final int REFRESH_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    private final JavaPlugin plugin;
    private final ProfileStorage storage;
    private final ProfileService profileService;
    private final MessageService messages;
    /**
     * The two keys tag menu items: profileKey stores a profile name and actionKey stores a
     * navigation action.
     */
    private final NamespacedKey profileKey;
    private final NamespacedKey actionKey;

    public ProfileGui(JavaPlugin plugin, ProfileStorage storage, ProfileService profileService, MessageService messages) {
        this.plugin = plugin;
        this.storage = storage;
        this.profileService = profileService;
        this.messages = messages;
        this.profileKey = new NamespacedKey(plugin, "profile_name");
        this.actionKey = new NamespacedKey(plugin, "profile_action");
    }

    /**
     * The requested page may be out of range; createInventory clamps it.
     */
    public void open(Player viewer, Player target, int page) {
        // The storage callback may finish off the main thread, so runSync hops back before any
        // inventory work. Both online checks happen after the wait because either player may have
        // left in the meantime.
        storage.listProfiles().whenComplete((profiles, throwable) -> runSync(() -> {
            if (throwable != null) {
                plugin.getLogger().log(Level.SEVERE, "Could not open profile menu.", throwable);
                messages.send(viewer, "menu-open-failed");
                return;
            }

            if (!viewer.isOnline()) {
                return;
            }

            if (!target.isOnline()) {
                messages.send(viewer, "target-not-found", Placeholder.unparsed("target", target.getName()));
                return;
            }

            viewer.openInventory(createInventory(viewer, target, profiles, page));
        }));
    }

    public void refreshOpenMenus() {
        // Called from another thread, it reschedules itself onto the main thread first.
        if (!Bukkit.isPrimaryThread()) {
            runSync(this::refreshOpenMenus);
            return;
        }

        storage.listProfiles().whenComplete((profiles, throwable) -> runSync(() -> {
            if (throwable != null) {
                plugin.getLogger().log(Level.WARNING, "Could not refresh profile menus.", throwable);
                return;
            }

            // Every online player whose top inventory is one of these menus gets a freshly built
            // inventory at their stored page. The page is reclamped if the list shrank.
            for (Player player : Bukkit.getOnlinePlayers()) {
                InventoryView view = player.getOpenInventory();
                InventoryHolder topHolder = view.getTopInventory().getHolder();
                if (!(topHolder instanceof ProfileMenuHolder holder)) {
                    continue;
                }

                // A null lookup by UUID means the target has gone offline, so that viewer's menu
                // is closed instead.
                Player target = Bukkit.getPlayer(holder.targetId());
                if (target == null) {
                    player.closeInventory();
                    messages.send(player, "target-not-found", Placeholder.unparsed("target", holder.targetName()));
                    continue;
                }

                player.openInventory(createInventory(player, target, profiles, holder.page()));
            }
        }));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof ProfileMenuHolder profileHolder)) {
            return;
        }

        // Cancelling comes before every other check, so nothing can be moved while the menu is
        // open. That includes clicks and shift-clicks in the viewer's own inventory.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Access is checked again on every click, not only when the menu opens.
        if (!profileService.hasOperatorAccess(player)) {
            messages.send(player, "no-permission");
            return;
        }

        Player target = Bukkit.getPlayer(profileHolder.targetId());
        if (target == null) {
            messages.send(player, "target-not-found", Placeholder.unparsed("target", profileHolder.targetName()));
            player.closeInventory();
            return;
        }

        // Clicks in the bottom inventory stay cancelled but trigger nothing.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir() || !clicked.hasItemMeta()) {
            return;
        }

        ItemMeta meta = clicked.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // Action tags are checked first; profile heads carry only profileKey.
        String action = data.get(actionKey, PersistentDataType.STRING);
        if (action != null) {
            handleAction(player, profileHolder, action);
            return;
        }

        String profileName = data.get(profileKey, PersistentDataType.STRING);
        if (profileName == null) {
            return;
        }

        ClickType click = event.getClick();
        // Shift-right is tested first because it also counts as a right click. Shift-left falls
        // into the load branch, and other click types, such as middle clicks, do nothing.
        if (click.isShiftClick() && click.isRightClick()) {
            profileService.deleteProfile(player, profileName);
        } else if (click.isLeftClick()) {
            profileService.loadProfile(player, target, profileName);
        } else if (click.isRightClick()) {
            profileService.saveProfile(player, target, profileName);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        // A drag is cancelled whenever a menu is the top inventory, even if it only touches the
        // bottom half.
        if (event.getView().getTopInventory().getHolder() instanceof ProfileMenuHolder) {
            event.setCancelled(true);
        }
    }

    private Inventory createInventory(Player viewer, Player target, List<String> profiles, int requestedPage) {
        // There is at least one page even when the list is empty. For example, 46 profiles give
        // ceil(46/45) = 2 pages, and page index 1 shows only profile 45, in slot 0. A request for
        // page 5 clamps to 1.
        int pages = Math.max(1, (int) Math.ceil(profiles.size() / (double) PROFILES_PER_PAGE));
        int page = clamp(requestedPage, 0, pages - 1);
        ProfileMenuHolder holder = new ProfileMenuHolder(viewer.getUniqueId(), target.getUniqueId(), target.getName(), page);
        Component title = messages.configComponent(
                "gui.title",
                Placeholder.unparsed("target", target.getName()),
                Placeholder.unparsed("page", Integer.toString(page + 1)),
                Placeholder.unparsed("pages", Integer.toString(pages))
        );
        Inventory inventory = Bukkit.createInventory(holder, SIZE, title);
        // The holder is created before the inventory because createInventory needs it, so the
        // back-reference is set here.
        holder.inventory(inventory);

        if (profiles.isEmpty()) {
            // Slot 22 is the centre of the 45-slot profile area.
            inventory.setItem(22, namedItem(Material.GRAY_DYE, messages.configComponent("gui.empty")));
        } else {
            int start = page * PROFILES_PER_PAGE;
            int end = Math.min(start + PROFILES_PER_PAGE, profiles.size());
            for (int index = start; index < end; index++) {
                inventory.setItem(index - start, profileHead(profiles.get(index), target));
            }
        }

        // Previous appears only after the first page and next only when another page follows, so
        // these buttons never point past either end.
        if (page > 0) {
            inventory.setItem(PREVIOUS_SLOT, actionItem(Material.ARROW, messages.configComponent("gui.previous-page"), "previous"));
        }
        inventory.setItem(REFRESH_SLOT, actionItem(Material.COMPASS, messages.configComponent("gui.refresh"), "refresh"));
        if (page + 1 < pages) {
            inventory.setItem(NEXT_SLOT, actionItem(Material.ARROW, messages.configComponent("gui.next-page"), "next"));
        }

        return inventory;
    }

    private ItemStack profileHead(String profileName, Player target) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        // Italics are turned off because custom display names otherwise render italic.
        meta.displayName(Component.text(profileName).decoration(TextDecoration.ITALIC, false));
        meta.lore(messages.configComponentList(
                "gui.profile-lore",
                Placeholder.unparsed("profile", profileName),
                Placeholder.unparsed("target", target.getName())
        ));
        // The click handler passes this stored name to the service, not the display text.
        meta.getPersistentDataContainer().set(profileKey, PersistentDataType.STRING, profileName);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack actionItem(Material material, Component name, String action) {
        ItemStack item = namedItem(material, name);
        ItemMeta meta = item.getItemMeta();
        // Lowercased so it matches the lowercase literals in handleAction's switch.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action.toLowerCase(Locale.ROOT));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack namedItem(Material material, Component name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Every action reopens the menu through open, which fetches the list again. Paging therefore
     * also picks up new profiles, and unknown actions are ignored.
     */
    private void handleAction(Player player, ProfileMenuHolder holder, String action) {
        Player target = Bukkit.getPlayer(holder.targetId());
        if (target == null) {
            messages.send(player, "target-not-found", Placeholder.unparsed("target", holder.targetName()));
            player.closeInventory();
            return;
        }

        switch (action) {
            case "previous" -> open(player, target, holder.page() - 1);
            case "next" -> open(player, target, holder.page() + 1);
            case "refresh" -> open(player, target, holder.page());
            default -> {
            }
        }
    }

    private void runSync(Runnable runnable) {
        // runTask queues the task for a later tick on the main thread, even when already on it.
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
