package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.FillNodes;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * These events take place when a user/player
 * moves, look around, jump, or walk in the game world.
 * 
 */
public class KSPlayerMoveEvent extends Utils implements Listener {
	public KSPlayerMoveEvent(Knapsacks plugin) {
		super(plugin);
	}
	/******************************************************************
	 * Bukkit Event handler for player movement.
	 * 
	 * @param PlayerMoveEvent event.
	 * @see PlayerMoveEvent
	 ******************************************************************/
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerMove(PlayerMoveEvent event) {
		Player player = event.getPlayer();
		boolean wasCancelled = event.isCancelled();
		// With auto fill disabled, nothing but the final cancel-state restore runs.
		if(plugin.autoFillEnabled()){
			// After a plugin reload, reset the fill nodes once.
			if(plugin.wasReloaded) {
				// wasReloaded is one flag for the whole plugin, so only the first player to move
				// after a reload gets this reset, and that move does no filling.
				plugin.wasReloaded = !plugin.wasReloaded;
				FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
				FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
				return;
			}
			/*
			 * If we have the node 'filling on' and have fillable items then try and fill.
			 */
			if(FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode()) &&
					FillMethods.instance.getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode()) ) {
				/*
				 * Attempt to process filling if we are not already storing.
				 */
				if(!FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode()) &&
					!FillMethods.instance.getFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode())){
					if(Knapsacks.debug)
						System.out.println("MOVE: player: " + ChatColor.stripColor(player.getName() +
							", filling-on: " + FillMethods.instance.getFillPlayerNode(player,
							FillNodes.FILLING_ON.getNode())));
					/*
					 * Only kick off the filling when the inventory is full.
					 */
					if(player.getInventory().firstEmpty() == -1){
						// The move is held back while the fill is started, and released again if
						// kickOffAutoFillSacks returns false.
						event.setCancelled(true);
						if(Knapsacks.debug)
							System.out.println("MOVE: player: " + ChatColor.stripColor(player.getName() + " doing kickOff... "));
						// firstEmpty of -1 means no free slot, so filling starts only on a full
						// inventory. On success the move-event node is cleared again.
						if(FillMethods.instance.kickOffAutoFillSacks(player))
							FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
						else {
							event.setCancelled(false);
						}
					}
				/*
				 * Already storing or filling: reset the nodes.
				 */
				} else {
					// If storing or a move-triggered fill is already flagged, both nodes are
					// cleared so a later move can try again.
					FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
					FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
				}
			}
		}
		// The event leaves this handler with the cancelled state it arrived with.
		event.setCancelled(wasCancelled);
	}
}
