/*
 * Decides whether an anvil rename of a knapsack may go ahead and applies it from the result slot.
 * NoAnvilUse runs the permission chain. On the first refusal it messages the player, plays a
 * matching sound if sounds are enabled and returns true; false means every check passed.
 * isBadAnvilSlotAction reads the knapsack id and owner from the result item's lore, validates the
 * new name and renames through SackData. It returns true to report a refused or failed rename.
 * Both read the plugin stored statically by the constructor, so an instance must be created before
 * either static method is called.
 */
package me.caltato.knapsacks.items;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;

// Restrictions
// Only permitted players (or operators) can rename with an anvil
// Renaming other players knapsacks needs the server setting and its own permission
// The player needs the size permission for the knapsack
// When done..
// Ensure name is valid
public class Anvils {
    /**
     * Shared by both static methods; until the constructor has run it is null and any permission
     * check fails with an exception.
     */
    private static Knapsacks plugin;

    public Anvils(Knapsacks plugin) {
        Anvils.plugin = plugin;
    }

    /**
     * Checks run in a fixed order: anvil permission (operators pass), then the unowned "Crafted "
     * owner text, then the non-owner rules, then size. An operator therefore still needs the size
     * permission.
     */
    public static Boolean NoAnvilUse(Player player, String sackOwner, int size) {
        if (!plugin.hasPermission(player, Perms.ANVIL_RENAME.getNode()) && !player.isOp()) {
            Utils.sendMsg(player, ChatColor.RED + "No permission to rename knapsacks using Anvils");
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOANVIL.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        } else if (sackOwner.equalsIgnoreCase("Crafted ")) {
            Utils.sendMsg(player, ChatColor.RED + "Not allowed to rename knapsacks until you actually own it!\nOpen to take ownership first!");
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        } else if (!plugin.sameKnapsackOwners(sackOwner, player)) {
            if (!plugin.nonOwnerRenaming()) {
                Utils.sendMsg(player, ChatColor.RED + "Server Setting Forbids Renaming Other Players Knapsacks!");
                if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                return true;
            } else if (!plugin.hasPermission(player, Perms.RENAME_OTHER.getNode())) {
                Utils.sendMsg(player, ChatColor.RED + "Your not allowed to do that to other players knapsacks!");
                if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                return true;
            }
        }
        // Either the permission for this exact size or the knapsacks.size.* wildcard is enough;
        // the message reports the size that was refused.
        if (!plugin.hasSizePermission(player, size) && !plugin.hasPermission(player, "knapsacks.size.*")) {
            Utils.sendMsg(player, ChatColor.RED + "No permission to use Anvils for knapsacks of that size [" + size + "]");
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        }
        return false;
    }

    public static Boolean isBadAnvilSlotAction(Player player, InventoryClickEvent ev) {
        final SlotType slot = ev.getSlotType();
        final SlotType type = SlotType.CRAFTING;
        // Only a click on the result slot is examined; clicks on any other slot return false
        // without touching the item.
        if (slot == SlotType.RESULT) {
            String knapsack = ev.getCurrentItem().getItemMeta().getLore().get(0);
            String sackOwner = ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(1));
            String newName = ev.getCurrentItem().getItemMeta().getDisplayName();
            // An empty display name is validated and stored as "* Unnamed *".
            newName = (newName.length() <= 0) ?  "* Unnamed *" : newName;

            if (ev.getAction().name() != InventoryAction.NOTHING.toString()) {
                // An invalid name returns true without renaming, while a successful rename falls
                // through to false so the click goes ahead.
                if (SackMethods.instance.isvalidName(player, knapsack, sackOwner, newName)) {
                    if (SackData.instance.renameSackName(knapsack, newName, sackOwner)) {
                        Utils.sendMsg(player, ChatColor.GREEN + "Knapsack successfully renamed to : &6" + newName);
                    } else { // Error renaming knapsack
                        Utils.sendMsg(player, ChatColor.RED + "Error renaming knapsack to: " + newName);
                        if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADRENAME.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                        return true;
                    }
                } else return true;
            }
        }
        return false;
    }
}
