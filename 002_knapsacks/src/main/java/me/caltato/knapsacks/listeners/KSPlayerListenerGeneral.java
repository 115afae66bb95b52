/*
 * Reacts when a player switches hotbar slots, after other handlers have run (MONITOR priority),
 * and sends chat feedback about the newly held item. A knapsack item (one carrying knapsack lore)
 * triggers a configurable tagline naming the item and its sack id. The configured interface tool
 * triggers a tagline showing which of the spy, link or override modes is active. Both outputs
 * depend on the held-knapsack-info setting, because the method returns first when it is off.
 */
package me.caltato.knapsacks.listeners;

import java.util.List;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

public class KSPlayerListenerGeneral extends Utils implements Listener {
    public KSPlayerListenerGeneral(Knapsacks plugin) { super(plugin); }

    /**
     * Handle item held changes.
     *  -> usually, fires when player scrolls hotbar with item changes
     * @param event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onItemHeldChange(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        // This early return also skips the tool-mode display further down, even when that display
        // is enabled.
        if(!this.plugin.getHeldKnapsackItemChangeInfo()) { return; }

        ItemStack item = player.getInventory().getItem(event.getNewSlot());

        // nothing to show for an empty slot
        if (item != null) {
            // showItemName
            if (this.plugin.getHeldKnapsackItemChangeInfo() &&
                    item.hasItemMeta() &&
                    SackMethods.instance.hasKnapsackLore(player, item)) {

                    String disp = item.getItemMeta().getDisplayName();
                    // The first lore line carries the knapsack string that serves as the id
                    // source.
                    String knapsack = item.getItemMeta().getLore().get(0);
                    boolean cr = false;
                    String craftedTag = "Crafted Knapsack<";

                    // try and parse display for knapsackDetails
                    if (disp != null && !disp.isEmpty()) {
                        if (disp.contains(craftedTag)) { cr = true; } // see if contains craftedTag
                    }

                    // if the item has had the disp. changed, parse & display Ks~Id from lore.
                    String sackIdOrSackName = (!cr) ? String.valueOf(SackParser.getKnapsackId(knapsack)) : knapsack;

                    // knapsack is lore [0]
                    if (knapsack == null || knapsack.isEmpty()) {}
                    else {
                        String msg = this.plugin.getHeldKnapsackItemChangeInfoTagline();
                        if(msg.isEmpty() || msg == null) {}
                        else {
                            String cfgSection = "'Config.HeldKnapsackChanges.Tagline'";
                            // The tagline must contain both %displayname% and %knapsackid%; a
                            // missing one is logged, and the return ends the method, which skips
                            // the tool-mode display too.
                            if(!msg.contains("%displayname%")) {
                                Knapsacks.logger.info(String.format("%s Knapsack %s Error on displayname", "[Knapsacks]:", cfgSection));
                                return;
                            }
                            if(!msg.contains("%knapsackid%")) {
                                Knapsacks.logger.info(String.format("%s Knapsack %s Error on knapsackid", "[Knapsacks]:", cfgSection));
                                return;
                            }
                            // For example, the tagline "%displayname% %knapsackid%" on an item
                            // named Pack with parsed id 5 becomes "Pack ~5".
                            msg = msg.replace("%displayname%", (disp != null) ? disp : "").replace("%knapsackid%", "~" + sackIdOrSackName);
                            sendMsg(player, msg);
                        }
                    }
            }
            // showToolMode
            if (this.plugin.getHeldInterfaceToolShowMode() && item.getType().getId() == this.plugin.getInterfaceTool()) {
                boolean isLink, isSpy, isOvr;

                isLink = Interface.getPlayerIntMode(player, Interface.Node.LINK.getNode());
                isSpy = Interface.getPlayerIntMode(player, Interface.Node.SPY.getNode());
                isOvr = Interface.getPlayerIntMode(player, Interface.Node.OVERRIDE.getNode());

                if (isSpy || isLink || isOvr) {
                    String msg = this.plugin.getHeldInterfaceToolModeTagLine();
                    List<String> modes = this.plugin.getHeldInterfaceToolModesDisplays();

                    if (modes.size() > 0) {
                        int index = -1;

                        // Later checks overwrite earlier ones, so override wins over link and link
                        // over spy. The display list is read in the order spy, link, override.
                        if (isSpy) { index = 0; }
                        if (isLink) { index = 1; }
                        if (isOvr) { index = 2; }

                        // An index past the end of the list yields an empty string: with two
                        // entries and override active, index 2 is not below 2, so the error text
                        // is shown.
                        String modeIndex = (index < modes.size()) ? modes.get(index) : "";
                        msg = msg.replace("%sackmode%", (modeIndex.isEmpty() || modeIndex == null) ? "&cerror reading modes display data!" : modeIndex);
                        sendMsg(player, msg);
                    }
                    else {
                        System.out.println("[KNAPSACKS]: error reading Interface tool mode display data. " +
                                           "SackMode: " + (isSpy ? "Spy" : (isLink ? "Link" : (isOvr ? "Override" : "unknown"))));
                    }
                }
            }
        }
    }
}
