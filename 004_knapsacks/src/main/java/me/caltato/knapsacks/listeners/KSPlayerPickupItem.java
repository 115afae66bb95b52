package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.FillNodes;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPickupItemEvent;

/**
 * This class is for AutoFillings
 */
public class KSPlayerPickupItem extends Utils implements Listener {
    /**
     * Both fields live on the listener instance, so every player's pickups share them. They hold
     * only the most recent event's values.
     */
    private String fsfSack, sackId;

    public KSPlayerPickupItem(Knapsacks knapsacks) {
        super(knapsacks);
    }

    /**
     * MONITOR runs after every other priority. This handler still cancels the pickup and stores
     * the item itself.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public PlayerPickupItemEvent onPlayerPickupItemEvent(PlayerPickupItemEvent event) {
        /*
         * In this event, we attempt to perform the auto-filling
         * mechanism on picked up items. Cancelling the pickup lets
         * us move the stack into a knapsack and remove the item.
         */
        Player p = event.getPlayer();

        // A pickup already cancelled elsewhere is left alone
        if(event.isCancelled()) return event;

        // Always reset this value so it does not persist because of missed events
        boolean fillFirst = false;
        // Reset first so a return before the fill logic never leaves the previous pickup's sack
        // name in place.
        fsfSack = "";

        // Lets do some filling methods if enabled
        if(plugin.autoFillEnabled()) {
            /* Debugging info */
            if(Knapsacks.debug) System.out.println(new StringBuilder("PICKUP: player: ").append(ChatColor.stripColor(p.getName()))
                    .append(", fillOn: ").append(FillMethods.instance.getFillPlayerNode(p, FillNodes.FILLING_ON.getNode()))
                    .append(", storing: ").append(FillMethods.instance.getFillPlayerNode(p, FillNodes.STORING.getNode())).toString());

            // If they have fills defined, then lets use them
            if(FillMethods.instance.getFillPlayerNode(p, FillNodes.HAS_FILLS.getNode()) && FillMethods.instance.getFillPlayerNode(p, FillNodes.FILLING_ON.getNode())) {
                /*
                 * If there are no items to act on or the person is sprinting
                 * or is flying, then return
                 */
                if(event.getItem() == null || p.isFlying() || p.isSprinting()) return event;

                // Debugging info
                if(Knapsacks.debug) System.out.println("----------------- J U S T - I N ------------------------");

                /*
                 * Find the preferred fill knapsack for this item type and
                 * check whether it is a fill-first knapsack
                 */
                sackId = FillMethods.instance.getFillSackPreferred(p, event.getItem().getItemStack().getType().name());
                // The fill-first key is the sack id with a prefix, e.g. id 5 gives "Knapsack~5". A
                // null id still builds a string, "Knapsack~null".
                fsfSack = new StringBuilder("Knapsack~").append(sackId).toString();
                fillFirst = FillMethods.instance.detectFillFirst(p, fsfSack, sackId);
                // The result is kept as a player node, so the branch below and the debug output
                // read it back from there.
                FillMethods.instance.setFillPlayerNode(p, FillNodes.FILL_FIRST.getNode(), fillFirst);

                // Print some debugging info
                if(Knapsacks.debug) System.out.println(new StringBuilder("ff:").append(FillMethods.instance.getFillPlayerNode(p, FillNodes.FILL_FIRST.getNode()))
                        .append(", st:").append(FillMethods.instance.getFillPlayerNode(p, FillNodes.STORING.getNode())).append(", fsfSack:").append(fsfSack)
                        .append(", it:").append(event.getItem().getItemStack().getType().name()).toString());

                /*
                 * If not already storing, either store a fill-first item
                 * or, when the inventory is full, store the item in the
                 * knapsack instead
                 */
                if(!FillMethods.instance.getFillPlayerNode(p, FillNodes.STORING.getNode())) {
                    // STORING works as a per-player latch. While it is true, every later pickup by
                    // that player only gets cancelled by the final else branch. In this handler it
                    // goes back to false only when a matching stack still has room.
                    if (FillMethods.instance.getFillPlayerNode(p, FillNodes.FILL_FIRST.getNode())) {
                        // Cancel immediately and set storing
                        event.setCancelled(true);
                        // Storing is set before the items are moved, so pickups that arrive during
                        // the transfer are cancelled instead of handled twice.
                        FillMethods.instance.setFillPlayerNode(p, FillNodes.STORING.getNode(), true);

                        // The ground item is removed only if the fill reports success. Otherwise
                        // the cancelled pickup leaves it lying where it was.
                        if(FillMethods.instance.doAutoFillPickups(p, fsfSack, event.getItem().getItemStack(), false))
                            event.getItem().remove();

                    /*
                     * Check if the player has any free slots. If this value
                     * is negative, the inventory has no empty slot
                     */
                    } else if(p.getInventory().firstEmpty() < 0) {
                        /*
                         * First check: a matching stack in the inventory
                         * still has room
                         */
                        if(p.getInventory().firstEmpty() == -1 && SackMethods.instance.stackNotFull(p.getInventory(), event.getItem().getItemStack()))
                            // Not likely filling, so set it false immediately
                            FillMethods.instance.setFillPlayerNode(p, FillNodes.STORING.getNode(), false);

                        /*
                         * Second check: no matching stack has room, so
                         * cancel the pickup and store the item
                         */
                        else if(p.getInventory().firstEmpty() == -1 && ! SackMethods.instance.stackNotFull(p.getInventory(), event.getItem().getItemStack())) {
                            // Cancel immediately and set storing
                            event.setCancelled(true);
                            // Set before the transfer, for the same reason as in the fill-first
                            // branch.
                            FillMethods.instance.setFillPlayerNode(p, FillNodes.STORING.getNode(), true);

                            // The item is removed only on a successful fill. A failed fill leaves
                            // the item on the ground.
                            if(FillMethods.instance.doAutoFillPickups(p, fsfSack, event.getItem().getItemStack(), false))
                                event.getItem().remove();
                        }
                    }

                    // Print some debugging info
                    if(Knapsacks.debug) System.out.println(new StringBuilder("ff:").append(FillMethods.instance.getFillPlayerNode(p, FillNodes.FILL_FIRST.getNode()))
                                .append(", st:").append(FillMethods.instance.getFillPlayerNode(p, FillNodes.STORING.getNode())).append(", fsfSack:").append(fsfSack)
                                .append(", it:").append(event.getItem().getItemStack().getType().name()).toString());

                    // Debugging info Final Closure
                    if(Knapsacks.debug) System.out.println(
                            "-------------------B O T T O M----------------------------");
                /*
                 * If storing is already true, cancel this pickup
                 */
                } else if(FillMethods.instance.getFillPlayerNode(p, FillNodes.STORING.getNode()))
                    event.setCancelled(true);
            }
        }

        // Here, we give back the event
        return event;
    }
}
