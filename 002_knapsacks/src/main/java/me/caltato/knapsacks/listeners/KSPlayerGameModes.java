package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.tasks.SetAutoFillStateGMC;
import me.caltato.knapsacks.tasks.SpawnSacks;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener that saves knapsacks when a player enters creative and restores them when the player
 * leaves it.
 */
public class KSPlayerGameModes extends Utils implements Listener
{
	public KSPlayerGameModes(Knapsacks plugin)
	{
		super(plugin);
	}
	
	// Captures game mode change event and makes necessary API calls when player goes into creative mode
	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerGameModeChange(PlayerGameModeChangeEvent ev)
	{
		// Variables
		Player player = ev.getPlayer();
		GameMode gMode = ev.getNewGameMode();

		// Cancelled game mode changes are ignored entirely.
		if (!ev.isCancelled())
		{
			// Only survival and adventure trigger a restore, never spectator.
			if (gMode == GameMode.ADVENTURE || gMode == GameMode.SURVIVAL)
			{
				// Switched to non creative gamemode
				if (plugin.getConfig().getBoolean("Config.CreativeGameMode.AutomaticRestore"))
				{
					// If the player has saved inventory, restore their knapsacks
					if (InventoryManager.instance.hasSavedInventory(player)) plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new SpawnSacks(plugin, player), 3L);
				}
				else
				{
					// This notice is sent on a switch to survival or adventure while automatic
					// restore is off and the player has a saved inventory.
					if (InventoryManager.instance.hasSavedInventory(player)) sendMsg(player, "&dStored Knapsacks available! Use &f/ks getsacks &dto put them on your back!");
				}
			}
			// Runs for every mode change, 2 ticks later, which is one tick before the 3-tick
			// restore task.
			plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new SetAutoFillStateGMC(plugin, player, gMode), 2L);
			if (gMode == GameMode.CREATIVE && plugin.getConfig().getBoolean("Config.CreativeGameMode.AutomaticSave"))
			{
				// Capture the players inventory and stash it, they are going into creative!
				// Save player's inventory using the inventory manager
				InventoryManager.instance.saveInventory(player, true, false);
				// Stash the knapsacks
				ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);

				// An empty saved inventory stashes nothing and sends no message.
				if (invArray.length > 0)
				{
					SackData.instance.savePlayersKnapsacks(player.getUniqueId().toString(), invArray);
					if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					sendMsg(player, "\n&dKnapsacks on your back saved! Restored on Creative Exit!");
				}
			}
			
			// Sack mode is switched off on entering creative.
			if (Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode()))
			{
				if (gMode == GameMode.CREATIVE)
				{
					if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					SackLinkMethods.instance.preSackLinkSwap(player, null, "GameModeChange");
					sendMsg(player, "&bSackMode turned Off... Not allowed in Creative!");
				}
			}
		}
	}

}
