/*
 * Base for the plugin's /ks subcommands. It holds shared chat text with & color codes and a
 * %c%num%c placeholder, and makes each subclass supply OnCommand to run and isInvalid to check
 * arguments, while messaging comes from Utils.
 */
package me.caltato.knapsacks.handlers;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public abstract class CommandHandler extends Utils {

	public CommandHandler(Knapsacks plugin) {
		super(plugin);
	}
	public final String cmdsTitle =
			"Your Knapsack Command List &8( &4permission based &8)";
	public final String cmdsHelp =
			"/ks [command] for help on a command";
	public final String canCrft =
			"Allowed to Craft Knapsacks: ";
	public final String cmdsCrft =
			"Allowed to Craft Knapsacks: ";
	public final String cmdsFill =
			"Allowed to Auto-Fill Knapsacks: ";
	public final String cmdsEco =
			"Allowed to Interface with Knapsacks: ";
	public final String cmdsNumLinks =
			"Managing %c%num%c Knapsack Link";
	public final String cmdsLegend =
			"&2( ) &6= &2optional parameter | &2[ ] &6= &2required parameter";

	public Player player;
	protected abstract Boolean OnCommand(CommandSender sender, String[] split)  throws Exception;
	protected abstract Boolean isInvalid(CommandSender sender, String split);

	/**
	 * String.matches needs the whole input to match one alternative, so "on", "Off", "TRUE" and
	 * "false" pass but "ON" or "yes" fail.
	 */
	protected boolean ParseToggleInput(String test) {
		return test.matches("[oO]n|[oO]ff|[tT]rue|[fF]alse|[T]RUE|[F]ALSE");
	}
}
