/*
 * Handles the knapsack recipe subcommand by checking a size argument against SackSizes and showing
 * the crafting recipe for that size. OnCommand checks permission and the argument, then
 * showCrafting builds the text and returns an empty string when a player lacks permission for that
 * size, so nothing more is sent.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackSizes;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Recipe extends CommandHandler {

	// Feilds
	private int size;
	private String sack;
	
	private boolean console;
	
	//Constructor
	public Recipe(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) {
		this.sender = sender;
		console = false;
		// Any sender that is not a player is treated as the console and skips the permission
		// check.
		if (!(sender instanceof Player)) {
			console = true;
		} else {
			player = (Player)sender;
		}
		// has .recipe perm?
		if (!console)
			if (isInvalid(sender, Perms.RECIPE.getNode()))
				return true;
		
		// args length
		if (args.length > 1) {
			if (SackSizes.isValidSackSize(args[1])) {
				size = Integer.valueOf(args[1]);
				String
					recipe = showCrafting();
				if (!recipe.isEmpty())
					sendMsg(recipe);
				
			} else {
				// The error gives the size step and the maximum from SackSizes; players also hear
				// the bad-size sound.
				sendMsg((!console?ChatColor.RED:"")+"Invalid size. [size] must be intervals of "+SackSizes.Sizes.MIN_SIZE.getENumSize()+" not exceeding "+SackSizes.Sizes.MAX_SIZE.getENumSize());
				if (!console)
				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			}
		} else {
			// invalid number of arguments
			sendMsg((!console?ChatColor.RED:"")+"Not valid for the [RECIPE] command!");
			sendMsg((!console?ChatColor.YELLOW:"")+"Usage: /ks recipe [size]");
			if (!console)
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			
			return true;
		}

		return true;
	}

	// ========== Support Methods ==========
	private String showCrafting() {
		StringBuilder msg = new StringBuilder();
		boolean hasPerm = true;
		this.sack = SackItems.getEnumSackName(String.valueOf(size));
		
		// The console gets the recipe first and the title last; players get the title first.
		if (console)
			msg.append(SackItems.getRecipeChunk(sack,console)).append("\n")
			.append("KNAPSACK SIZE [").append(size).append("] CRAFTING RECIPE");
		else
			msg.append(ChatColor.DARK_AQUA)
				.append("KNAPSACK SIZE ").append("&6").append(size)
				.append(ChatColor.DARK_AQUA).append(" CRAFTING RECIPE").append("\n")
				.append(ChatColor.GREEN).append(SackItems.getRecipeChunk(sack,console));
		
		// Check sack permission
		if (!console)
		if (!plugin.hasPermission(player, "knapsacks.size.*") && !plugin.hasSizePermission(player, size)) {
			hasPerm = false;
				sendMsg(ChatColor.RED+"No permission to view size ["+size+"] Knapsack recipe!");
				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
		
			// The console text is always returned after parseColor; a player gets it only with
			// permission.
			return console ? Utils.parseColor(msg.toString()) :
				hasPerm ? msg.toString() : "";
	}
	
	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Only called for player senders, so the cast holds; it sends the denial, the usage line
		// and the no-permission sound.
		if (!plugin.hasPermission((Player)sender, node)) {
			sendMsg("&4You don't have permission for that!");
			sendMsg("&2Usage /ks recipe [size]");
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}

		return false;
	}
}
