package me.caltato.knapsacks.items;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

// Checks whether a player may craft a knapsack of a given size at a workbench:
// craft permission (or operator), size permission and the maximum allowed knapsacks.
public class Workbenches {
    private static Knapsacks plugin;

    public Workbenches(Knapsacks plugin) {
        Workbenches.plugin = plugin;
    }

    /**
     * Returns true when crafting is refused. The checks run in this order: craft permission (or
     * operator), size permission (or size.* wildcard), then the maximum allowed.
     */
    public static Boolean NoWorkbenchUse(Player player, String sackOwner, int craftSize, String knapsack) {
        // Player can craft
        if (!plugin.hasPermission(player, Perms.CRAFT.getNode()) && !player.isOp()) {
            Utils.sendMsg(player, ChatColor.RED + "No permission to Craft knapsacks");
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOWORKBENCH.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        // Player is allowed to craft the desired sized knapsack
        } else if (!plugin.hasSizePermission(player, craftSize) && !plugin.hasPermission(player, "knapsacks.size.*")) {
            Utils.sendMsg(player, ChatColor.RED + "No permission to Craft knapsacks of that size [" + craftSize + "]");
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        // Check if player already has the maximum allowed
        } else if (SackMethods.instance.atMaxAllowables(player, knapsack, craftSize, true, true)) {
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        }
        return false;
    }
}
