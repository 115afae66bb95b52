package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.GUInodes;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sacks.SackParser;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Saves a knapsack's contents, updates its date and clears the player's open-sack GUI nodes when
 * its inventory is closed.
 */
public class KSPlayerSackClose extends Utils implements Listener {
    public KSPlayerSackClose(Knapsacks knapsacks) {
        super(knapsacks);

    }

    /**
     * The check is the word "Knapsack" in the title, so any inventory whose title contains it is
     * handled here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCloseEvent(InventoryCloseEvent event) {
        // We only catch legit knapsacks
        if(event.getInventory().getTitle().contains("Knapsack")) {
            // The viewer is cast to Player, so a closing entity that is not a player would throw
            // here.
            Player player = (Player) event.getPlayer();
            Boolean isExpired = false;
            String knapsack = null;
            String knapsackOwner = null;
            String uuidOwner = null; // Key will be the player's uuid.toString();
            String playerUUID = player.getUniqueId().toString();

            // Resolve the opened knapsack id and its owner from the gui nodes
            knapsack = (plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode()).contains("~")) ?
                       SackParser.getKnapsack(plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode())) :
                       plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
            // The owner name comes from the GUI node, not the player. This lets a sack opened by
            // someone else be saved under its real owner.
            knapsackOwner = plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode());

            // A player who dies with a sack open has the held item cleared and is sent the
            // configured message.
            if(player.isDead()) {
                // clear their hands
                player.setItemInHand(null);
                sendMsg(
                        player,
                        plugin.getConfig().getString("NotificationServices.Events.SackOpenDeathMsg")
                                .replaceAll("%player%", ChatColor.stripColor(player.getName()))
                );
            }

            /*
             * knapsackOwner should be equal to the player.getName() of owner,
             * anything else is a different claim. We need to check this
             * before we do anything else, especially the UUID thing
             */
            uuidOwner = (plugin.sameKnapsackOwners(knapsackOwner, player)) ?
                        plugin.getUUID(knapsackOwner).toString() : // this is me
                                SackData.instance.getSackOwnerUUID(knapsackOwner); // another player

            Inventory inv = event.getInventory();
            // The contents are read once here and used for the save below.
            ItemStack[] invArray = inv.getContents();

            // Default Close sound of chest
            if(SoundEvents.areSoundsEnabled())
                Sounds.instance.playSound(
                        player,
                        SoundEvents.EventName.SACKCLOSE.getNodeName(),
                        Sounds.instance.getVolume(),
                        Sounds.instance.getPitch()
                );

            // Now that we have everything from the inventory event, lets save it all
            int openSize = Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode()));
            // The size comes from the stored GUI node, so a missing or non-numeric value makes
            // Integer.valueOf throw before anything is saved.
            SackData.instance.saveKnapsack(uuidOwner, knapsack, openSize, FillMethods.instance.newInventoryCollection(invArray, openSize));

            /*
             * Notification Services Event Monitor:
             * We only check if expired for a PLAYER opening HIS OWN bag
             * and not another person's
             */
            if(playerUUID.equalsIgnoreCase(uuidOwner) && NotificationServices.getEventExpiryEnabled())
                isExpired = SackMethods.instance.isKnapsackExpired(player, playerUUID, knapsack);

            // Update the date for knapsacks opened by people
            SackData.instance.setKnapsackDate(uuidOwner, knapsack, Utils.formatDate());

            /*
             * If the knapsack has expired, apply the regen tasks to
             * the player once closed (after saving the sack), using
             * the owner's uuid
             */
            if(isExpired) SystemMethods.instance.doPlayerTasksRegen(player, uuidOwner);

            // These nodes are cleared only after the save and expiry steps, which read them above.
            // OPEN_SIZE is reset to "0" rather than null so it still parses.
            plugin.setGuiNode(player, GUInodes.OPEN_ID.getNode(), null);         // Clear Last Knapsack Opened
            plugin.setGuiNode(player, GUInodes.OPEN_OWNER.getNode(), null);      // Clear overridden last Knapsack opened
            plugin.setGuiNode(player, GUInodes.OPEN_SIZE.getNode(), "0");        // Clear last size of Knapsack opened

            // Clearing the viewers may throw a NullPointerException, which is ignored
            try {
                player.getInventory().getViewers().clear(); // Clear since we want it closed when done
            } catch(NullPointerException ex) {
                ex.getStackTrace();
                ex.getMessage();
            }
        }
    }
}
