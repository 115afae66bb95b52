package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

/**
 * Turns auto-fill on or off to match the player's new game mode and saves the choice.
 */
public class KSPlayerGameModes extends Utils implements Listener {
	public KSPlayerGameModes(Knapsacks plugin) {
		super(plugin);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerGameModeChange(PlayerGameModeChangeEvent event) {
		Player player = event.getPlayer();
		GameMode gm   = event.getNewGameMode();
		boolean filling = false;

		// nothing to do when the player has no fills set up
		if(!FillMethods.instance.getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode()) ) return;

		if(!event.isCancelled()) {
			String preferences = SackData.instance.getPlayerAutoFillPreferences(player.getUniqueId().toString());

			// Survival and adventure turn filling on only while a fill tool is held. Creative and
			// every other mode turn it off.
			if(gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE) {

				// - turn it on in survival and in their preferences
				// - if the player does not hold a fill tool he won't be gainfully attempting to fill a knapsack
				if(!FillMethods.instance.isPlayerHoldingFillChain(player)) {
					sendMsg(player, "&cAuto-Fills are &fStill Off!");
					filling = false;
				}
				else {
					sendMsg(player, "&aAuto-Fills turned &fOn!");
					filling = true;
				}
			}
			else if(gm == GameMode.CREATIVE) {
				// - turn it off in creative...
				sendMsg(player, "&cTurning Auto-Fills &fOff!");
				filling = false;
			}
			else filling = false;

			// set the preferences according to gameMode
			if(filling && preferences.contains("-off")) {
				preferences = preferences.replace("-off", "-on");
			}
			else if(!filling && preferences.contains("-on")) {
				preferences = preferences.replace("-on", "-off");
			}

			// Save the preference for filling on SG/A and off for Creative...
			FillMethods.instance.setFillPlayerNode(player, FillNodes.FILLING_ON.getNode(), filling);
			SackData.instance.setPlayerAutoFillPreferences(player.getUniqueId().toString(), preferences);
		}
	}
}
