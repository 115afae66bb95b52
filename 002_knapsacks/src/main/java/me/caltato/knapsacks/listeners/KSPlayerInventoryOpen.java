/*
 * Runs whenever a player opens an inventory, after other plugins have handled the event (MONITOR
 * priority), and takes one of two paths depending on the player's sack-mode flag. Outside sack
 * mode, it records both the opened top inventory and the player's bottom inventory in the
 * pre-stash store; the top one is filed under a container name derived from it, the bottom one
 * under its inventory type name. If that container name is already stored, the player's whole
 * stashing entry is dropped first, so the two fresh records replace it. In sack mode, it fills the
 * opened sack view's slots that hold no knapsack item with a configured filler item.
 */
package me.caltato.knapsacks.listeners;

import java.util.List;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class KSPlayerInventoryOpen extends Utils implements Listener {
    public KSPlayerInventoryOpen(Knapsacks plugin) { super(plugin); }

    /**
     * INVENTORY-Open
     *  -> used for pre-stashing containers/inventories &
     *     filling empty slots while in SackMode.
     * @param event
     */
    @EventHandler(priority= EventPriority.MONITOR)
    public void onInventoryOpenEvent(InventoryOpenEvent event) {
        Player player = (Player)event.getPlayer();
        String invTitle = event.getView().getTitle();

        // inventory (top) & type
        Inventory invTop = event.getView().getTopInventory();
        InventoryType invTopType = invTop.getType();
        String invTopName = invTop.getName().toLowerCase();

        // bottom inventory(s)
        Inventory invBot = event.getView().getBottomInventory();
        InventoryType invBotType = invBot.getType();
        String invBotName = invBot.getName().toLowerCase();

        // This flag alone picks the branch: the pre-stash path when false, the filler path when
        // true.
        boolean isInSackMode = Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode());

        String container = "";

        if (Knapsacks.debug) { System.out.println("-----------------------------------------------------"); }
        if (Knapsacks.debug) {
          System.out.println("INV-OPEN: pl: " + ChatColor.stripColor(player.getName()) + ", t: " + invTitle);
        }

        if (Knapsacks.debug)
          System.out.println("---: iBotName: " + invBotName + ", botSize: " + invBot.getSize() + "(" + invBotType + ")");

        if (Knapsacks.debug) System.out.println("---: sackMode: " + (isInSackMode ? "YES" : "NO"));

        if (!isInSackMode) {
            if (invTop != null && invBot != null) {
                container = SackMethods.instance.getPreStashContainerName(player, invTop);

                if (Knapsacks.debug)
                  System.out.println("---: iTopName: " + invTopName + ", topSize: " + invTop.getSize() +
                                     "(" + invTopType + ")" + ", cont: " + container);

                // Checked before the two inserts so that reopening the same container starts the
                // player's record over instead of adding to stale data.
                if (SackMethods.instance.containerExistsInPreStash(player, container)) {
                    if (Knapsacks.debug)
                      System.out.println("---: container (" + container + ") already existed. Cleaning up all containers for player...");

                    // Removes the player's entire entry keyed by UUID string, not just this
                    // container.
                    this.plugin.stashingMatrix.remove(player.getUniqueId().toString());
                }

                SackMethods.instance.setPreStashInventory(player, invTop, container);
                // The bottom inventory is keyed by its type name (for example PLAYER), not by a
                // derived container name.
                SackMethods.instance.setPreStashInventory(player, invBot, invBotType.toString());
            }
            else {
                if (Knapsacks.debug) { System.out.println("************* null inv. containers ************"); }
            }
        }
        else if(isInSackMode) {
            // These GUI nodes hold the id and slot count of the sack view the player has open; an
            // empty id means no sack view, and the inventory is left alone.
            String openId = this.plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
            int openSize = Integer.valueOf(this.plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode()));

            if (openId == null || openId.isEmpty()) { }
            else {
                int i; // slot index
                // Filling covers at most 36 slots: openSize 54 gives 36, openSize 27 gives 27.
                int loopSize = (openSize > 36) ? 36 : openSize;
                ItemStack[] inv = invTop.getContents(); //contents

                String knapsack = this.plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
                // The stored sack name is looked up by the player's UUID and the numeric id parsed
                // out of the open-id string.
                String sackName = SackData.instance.getSackName(player.getUniqueId().toString(),
                                                                SackParser.getKnapsackId(knapsack));

                ItemInfo filler = Items.itemByString(SackLinkMethods.instance.getFillerItem());
                String disp = SackLinkMethods.instance.getFillerDisplayName();
                // The filler's lore is built once from the sack id, name and size and reused for
                // every filled slot.
                List<String> lore = SackLinkMethods.instance.getFillerLore(knapsack,
                                                                           sackName,
                                                                           openSize,
                                                                           "KNAPSACK");

                if (Knapsacks.debug)
                  System.out.println("SACK-OPEN:IN_SACKMODE: openSize: " + openSize + ", knapsack: " + knapsack +
                                     ", loopSize: " + loopSize);

                // process filler
                for(i=0; i < loopSize - 1; i++) {
                    // A slot receives filler when it is empty or its item does not carry knapsack
                    // lore.
                    if (!SackMethods.instance.hasKnapsackLore(player, inv[i]) || inv[i] == null) {
                        if (Knapsacks.debug)
                          System.out.println("adding filler @slot-inv[" + i + "] - " + inv[i]);

                        SackLinkMethods.instance.doSlotFiller(inv,
                                                              openSize,
                                                              i,
                                                              filler,
                                                              disp,
                                                              lore,
                                                              1);
                    }
                }

                // Changes made to the array by doSlotFiller only reach the inventory when the
                // array is written back here.
                invTop.setContents(inv);
            }
        }

        if (Knapsacks.debug) { System.out.println("-----------------------------------------------------"); }
    }
}
