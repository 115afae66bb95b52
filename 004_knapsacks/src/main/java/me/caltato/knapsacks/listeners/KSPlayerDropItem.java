package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * These events take place when a players
 * drop a Knapsack holding items in the world.
 * 
 */
public class KSPlayerDropItem extends Utils implements Listener {
	public KSPlayerDropItem(Knapsacks plugin) {
		super(plugin);
	}

	/******************************************************************
	 * Bukkit Event handler for player item dropping.
	 * Dropping a Knapsack that is not a crafted one is cancelled.
	 *
	 * @param PlayerDropItemEvent event.
	 * @see PlayerDropItemEvent
	 ******************************************************************/
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerDropItemEvent(PlayerDropItemEvent event) {
		Player player = event.getPlayer();
		// The item the player dropped.
		org.bukkit.entity.Item dropped = (Item) event.getItemDrop();
		ItemStack item = dropped.getItemStack();
		// The display name is read before the hasItemMeta test below.
		String dispName = item.getItemMeta().getDisplayName();
		
		// These three lines print only when Knapsacks.debug is on.
		if (Knapsacks.debug)
			System.out.println("ItemOnCursor   : " + event.getPlayer().getItemOnCursor().getType().name().toString());
		if (Knapsacks.debug)
			System.out.println("ItemInHand     : " + event.getPlayer().getItemInHand().getType().name().toString());
		if (Knapsacks.debug)
			System.out.println("OpenInvCursor  : " + event.getPlayer().getOpenInventory().getCursor().getType().name().toString());

		// Only Knapsack-material items whose display name lacks "Crafted Knapsack<" are held back;
		// a crafted Knapsack can still be dropped.
		if(SackItems.isItemOfMaterialKnapsack(item.getType()) && item.hasItemMeta() 
				&& (dispName == null || !dispName.contains("Crafted Knapsack<"))){
			if(SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(),
						Sounds.instance.getPitch());
			// Cancelling keeps the Knapsack in the player's inventory instead of spawning it in
			// the world.
			event.setCancelled(true);
		}
	}
}
