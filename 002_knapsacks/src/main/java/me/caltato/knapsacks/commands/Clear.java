/*
 * Empties one of the sender's own Knapsacks, chosen by numeric id, either trashing its items or
 * dropping them at the player's feet. OnCommand checks permission, game mode and arguments, then
 * stores uuid, knapsack, size and the drop flag in fields. doClear reads those fields, so it is
 * only valid right after OnCommand has filled them in the same call. Finally the stored inventory
 * is replaced with an empty one.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Clear extends CommandHandler
{
	private boolean hasDropsPerm;
	/**
	 * Reset to false on every command, so a previous "-drop" never carries over to the next clear.
	 */
	private boolean clearWithDrops;
	private String uuid, knapsack;
	private int sackId, size;
	private Player actPlayer;

	public Clear(Knapsacks plugin) {
		super(plugin);
	}

	protected Boolean OnCommand(CommandSender sender, String[] args) {
		this.sender = sender;
		this.player = (Player)sender;
		actPlayer = (Player)sender;
		clearWithDrops=false;
		// Looked up before the clear permission check, so doClear can still test it later.
		hasDropsPerm = plugin.hasPermission(actPlayer, Perms.CLEAR_SACK_DROP.getNode());

		if(isInvalid(sender, Perms.CLEAR_SACK.getNode())) return true;
		if(actPlayer.getGameMode()==GameMode.CREATIVE) { sendMsg(actPlayer,"&cCan't while in Creative Mode"); return true; }
		
		// The id must be numeric; for example "/ks clear 3 -drop" gives sackId 3 and knapsack
		// "Knapsack~3".
		if(args.length >1 && Utils.isNumeric(args[1])) {
			uuid=actPlayer.getUniqueId().toString();
			sackId = Integer.valueOf(args[1]);
			knapsack="Knapsack~" + sackId;
			// Read before the existence check; doClear uses it to size the empty inventory it
			// saves.
			size = SackData.instance.getKnapsackSize(uuid,knapsack);
			// optional third param asks to drop the items instead of trashing them
			if(args.length ==3 && args[2].contains("-drop")) {
				//does they have the perms?
				if(!hasDropsPerm) {
					sendMsg(ChatColor.RED + "Your not allowed to drop items when clearing");
					if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					return true;
				}
				else
					clearWithDrops=true;
			}
			//sack must exist
			if( SackData.instance.knapsackExist(uuid, knapsack)) {
				// Runs only for a sack under the sender's own UUID, so only one's own Knapsacks
				// can be cleared.
				doClear();
				return true;			
			}
			sendMsg(ChatColor.RED + args[1] + " is not a valid Knapsack!");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer,SoundEvents.EventName.NOMOVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
		sendMsg(ChatColor.RED + "Not valid for the [CLEAR] command!");
		sendMsg(ChatColor.YELLOW + "Usage: /ks clear [id] -drop");
		if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		return true;
	}
	
	
	private void doClear() {
		String msg = "&aKnapsack (&7" + knapsack + "&a)";
		ItemStack[] sackInv=null;
	
		sackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);
		if(sackInv!=null) {
			for(ItemStack itemDrop : sackInv) {
				// Null slots and zero-count stacks are skipped, so nothing empty is dropped.
				if(itemDrop != null && itemDrop.getAmount()>0) {
					//drop them items maybe
					if(hasDropsPerm & clearWithDrops) {
						org.bukkit.entity.Item dropped = actPlayer.getWorld().dropItem(actPlayer.getLocation(), itemDrop);
						// The delay is in server ticks: 250 ticks is about 12.5 seconds at 20
						// ticks per second before the drop can be picked up.
						dropped.setPickupDelay(250);
					}
					itemDrop.setAmount(0);
				}
			}
		}
		// Saves size null slots whatever was loaded, so the sack ends up empty even when
		// getKnapsackInventory returned null.
		SackData.instance.saveKnapsack(uuid, knapsack, size, new ItemStack[size]);
		// The message and sound depend only on clearWithDrops, which is true only once the drop
		// permission has passed.
		if(!clearWithDrops) {
			msg+=" items trashed!!";
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CLEARSACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			
		}
		else {
			msg+=" items dropped!!";
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CLEARSACKDROPS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			
		}
		sendMsg(msg);				
		
	}
	//	checking permissions based off commands
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Returns true, after messages and a sound, when the sender lacks the node; OnCommand
		// stops on true.
		if(!plugin.hasPermission((Player)sender, node)) {
			sendMsg("&4You don't have permission for that!");
			sendMsg("&2Use /ks or /ks command for help on a command");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer,SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}		
		return false;
	}
}
