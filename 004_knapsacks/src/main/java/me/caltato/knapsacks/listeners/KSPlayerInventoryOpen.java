/*
 * Snapshots both halves of a player's inventory view whenever one opens, storing them as pre-stash
 * state through SackMethods. The top inventory is stored under a container name that SackMethods
 * derives from the player and that inventory. The bottom inventory is stored under its inventory
 * type's name. If the derived container name is already present, the player's whole entry in the
 * plugin's stashing matrix is removed first, so only fresh snapshots remain. Debug output brackets
 * each event when the debug flag is on.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class KSPlayerInventoryOpen extends Utils implements Listener {
    public KSPlayerInventoryOpen(Knapsacks plugin) {super(plugin);}

    /**
     * Monitor priority makes this handler run after handlers of every other priority, so it sees
     * the view as they left it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpenEvent(InventoryOpenEvent event) {
        // The cast assumes the viewer is a Player.
        Player player = (Player) event.getPlayer();
        String invTitle = event.getView().getTitle();
        Inventory invTop = event.getView().getTopInventory();
        InventoryType invTopType = invTop.getType();
        String invTopName = invTop.getName().toLowerCase();
        Inventory invBot = event.getView().getBottomInventory();
        InventoryType invBotType = invBot.getType();
        String invBotName = invBot.getName().toLowerCase();
        // The empty default is only kept when the null branch below is taken.
        String container = "";


        if(Knapsacks.debug) {
            System.out.println("-----------------------------------------------------");
        }

        if(Knapsacks.debug) {
            System.out.println("INV-OPEN: pl: " + ChatColor.stripColor(player.getName()) + ", t: " + invTitle);
        }

        if(Knapsacks.debug) {
            System.out.println("INV-OPEN: iBotName: " + invBotName + ", botSize: " + invBot.getSize() + "(" + invBotType + ")");
        }

        if (invTop != null && invBot != null) {
            container = SackMethods.instance.getPreStashContainerName(player, invTop);

            if(Knapsacks.debug) {
                System.out.println("INV-OPEN: iTopName: " + invTopName
                        + ", topSize: " + invTop.getSize() + "(" + invTopType + ")"
                        + ", cont: " + container);
            }

            if(SackMethods.instance.containerExistsInPreStash(player, container)) {
                if(Knapsacks.debug) {
                    System.out.println("container (" + container + ") already existed. Cleaning up all containers for player...");
                }

                // The stashing matrix is keyed by the UUID string, so this drops every container
                // stored for the player, not just the duplicate one.
                plugin.stashingMatrix.remove(player.getUniqueId().toString());
            }

            // Storing happens after the cleanup so the new snapshots are not removed along with
            // the old ones.
            SackMethods.instance.setPreStashInventory(player, invTop, container);

            // The bottom snapshot is keyed by the type name, for example PLAYER, rather than a
            // derived container name.
            SackMethods.instance.setPreStashInventory(player, invBot, invBotType.toString());
        } else {
            if(Knapsacks.debug) {
                System.out.println("************* null inv. containers ************");
            }
        }

        if(Knapsacks.debug) {
            System.out.println("-----------------------------------------------------");
        }
    }
}
