package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles "/ks claim [player] [id]". It moves an empty knapsack that the claimer carries from the
 * named owner's records to the claimer's records, and rewrites the item so it matches.
 */
public class Claim extends CommandHandler
{
	private String ownerUUID;
	private String newKnapsack;
	private String orgKnapsack, orgSackId;	
	private String 	sackowner, sackname;
	private int size, sackWeight = 0, thiefGuard=-1;
	private Player prevOwnerOnline;
	private String claimer;
	private Player actPlayer;
	private ItemStack isHolding;

	public Claim(Knapsacks plugin) {
		super(plugin);
	}
	
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		this.player = (Player)sender;
		actPlayer = (Player)sender;
		claimer=ChatColor.stripColor(actPlayer.getName());
		// Fields persist between calls on this handler, so the item found by an earlier claim must
		// not carry over.
		isHolding=null;
		
		if(isInvalid(sender,Perms.CLAIM_OWNERSHIP.getNode())) return true;

		// When non-owner renaming is switched off, only ops may claim.
		if(!plugin.nonOwnerRenaming() && !actPlayer.isOp()) {
			sendMsg(ChatColor.DARK_RED + "Server settgings forbid claiming Knapsacks that are not yours!");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}				
		//valid entry will be 3 params and 2nd is not numberic. note sack owner might be typed in wrong
		if(args.length == 3 && !Utils.isNumeric(args[1])) {
			
			//reject claiming a sack you own
			if(claimer.equalsIgnoreCase(ChatColor.stripColor(args[1]))) {
				sendMsg(ChatColor.DARK_RED + "You are trying to claim a Knapsack you own!! What??");
				if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOCLAIMSELF.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			}			
			//validate sack id is numeric
			if(!Utils.isNumeric(args[2])) {
				sendMsg(ChatColor.DARK_RED + "Knapsack ID not valid. Format is numerical only, 1 to 3 digits.");
				if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			}
			//owner is valid?
			ownerUUID = SackData.instance.getSackOwnerUUID(args[1]);
			// Null means the store has no owner under that name.
			if(ownerUUID == null) {
				sendMsg(ChatColor.DARK_RED + args[1] + " is not a valid Knapsack Owner or spelled wrong!");
				return true;
			}
			//try and build and or get our data
			sackowner = SackData.instance.getSackOwnerName(ownerUUID);
			sackname = SackData.instance.getSackName(ownerUUID, Integer.valueOf(args[2]));
			orgSackId = args[2];
			orgKnapsack="Knapsack~" + Integer.valueOf(args[2]);
			size = SackData.instance.getKnapsackSize(ownerUUID, orgKnapsack);
			// Null when the previous owner is offline. doClaim uses it for autofill cleanup and
			// the notice.
			prevOwnerOnline = plugin.getServer().getPlayer(plugin.getUUID(sackowner));
			//check for valid knapsack name
			if(!SackData.instance.knapsackExist(ownerUUID, "Knapsack~" + Integer.valueOf(args[2]))) {
				sendMsg(ChatColor.DARK_RED + "Not a valid Knapsack for " + args[1] + "!" );
				return true;
			}
			//disallow claiming of crafted sacks that have not been opened yet
			if(sackowner.equalsIgnoreCase("Crafted ")) {
				sendMsg(ChatColor.DARK_RED + "Your trying to claim a non claimed Knapsack. Open it to claim it!" );
				if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			}
			String craftedTag="Crafted Knapsack<";
			//scan player inv for our sack
			for(ItemStack item : actPlayer.getInventory().getContents()) {
				if(item!=null) {
					ItemMeta meta = item.getItemMeta();
					//try to get our items identifiers that will make up the unique selection
					if(SackMethods.instance.hasKnapsackLore(actPlayer, item) && meta.hasLore() && meta.getLore().size() > 1 && !ChatColor.stripColor(meta.getDisplayName()).contains(craftedTag)
							&& ChatColor.stripColor(meta.getLore().get(1) ).equalsIgnoreCase(sackowner) && ChatColor.stripColor(meta.getLore().get(0) ).equalsIgnoreCase(orgKnapsack)) {
						//sack must be empty
						if(SackMethods.instance.isSackEmpty(ownerUUID, orgKnapsack)) {
							isHolding = item;
							break;
						}
					}
				}
			}
			if(isHolding!=null) {
				//claimer must not exceed their allowed knapsacks
				if(SackMethods.instance.atMaxAllowables(actPlayer, sackname, size, true, true)) {
					if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());				
					return true;
				}			
				// OK passed on Sending it off to be processed
				doClaim(isHolding);
				return true;				
			}	
			// Reached when no carried item matched or the stored sack still holds items.
			sendMsg(ChatColor.DARK_RED + "Nice try Thief! No Can Do." );
			sendMsg(ChatColor.DARK_PURPLE + "Knapsack MUST be EMPTY and it MUST be on your back to claim it!" );
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOCLAIMINV.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
		sendMsg(ChatColor.DARK_RED + "Not valid for the [CLAIM] command!");
		sendMsg(ChatColor.YELLOW + "/ks claim [player] [knapsack~id]");
		sendMsg(ChatColor.YELLOW + cmdsHelp);
		if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		return true;
	}
	
	/**
	 * The new record is created before the old one is deleted. The lore is rewritten into the same
	 * two-line shape the inventory scan in OnCommand reads.
	 */
	private void doClaim(ItemStack hasItem) throws Exception {
		String claimerUUID = actPlayer.getUniqueId().toString();
		int newSackId;
		String feeds="not yet implemented";
		ItemMeta meta;
		ArrayList<String> lore;
		
		if(actPlayer.getGameMode() == GameMode.CREATIVE) {
			sendMsg(actPlayer, "&cCan't claim while in Creative Mode");
			return;
		}

		//its possible this'll be the first time claimer is interacting with sackdata
		if(!SackData.instance.sackOwnerUUIDExist(claimerUUID.toString())) {
			// The claimer needs an owner record before a knapsack can be created under their UUID.
			SackData.instance.createSackOwner(claimer, claimerUUID.toString(), feeds, null, Utils.formatDate(), null, null, null, null, null);
		}
		
		if(hasItem!=null) {
			//stop any auto fills for the original sack
			FillMethods.instance.doKnapsackAutoFillCleanup(prevOwnerOnline, false, sackowner, Integer.valueOf(orgSackId), ownerUUID, "CLAIM", false);
			//item must still belong to the previous owner
			if(ChatColor.stripColor(hasItem.getItemMeta().getLore().get(1)).equalsIgnoreCase(sackowner)) {
				meta = hasItem.getItemMeta();
				lore = new ArrayList<String>();
				meta.setDisplayName(sackname);
				//create the claimer's knapsack record under a temporary name
				SackData.instance.createKnapsack(claimerUUID.toString(), "tmp", sackname, size, sackWeight, thiefGuard, "", 
						null, Utils.formatDate(), null, null, null, null);
				newSackId = SackData.instance.getKnapsackId(claimerUUID.toString(), "tmp");
				newKnapsack="Knapsack~" + newSackId;
				SackData.instance.setKnapsackName(actPlayer.getUniqueId().toString(), newKnapsack, newSackId);				

				// Line 0 is the sack name and line 1 the owner, matching what the scan checks.
				lore.clear();
				lore.add(newKnapsack); //id#
				lore.add(ChatColor.YELLOW + claimer);//both flags for owner as well as who has it.
				meta.setLore(lore);
				hasItem.setItemMeta(meta);
				// remove the old record
				SackData.instance.deleteKnapsack(ownerUUID, orgKnapsack);
				// see if prevowner has any remaining and if not, delete them too
				if(SackData.instance.getPlayerKnapsacksTotalCount(ownerUUID)==0 && 
						SackData.instance.sackOwnerUUIDExist(ownerUUID.toString()) )
					SackData.instance.deleteKSackOwner(ownerUUID);
				// notify prev owner if online
				if(prevOwnerOnline!=null) Utils.sendMsg(prevOwnerOnline, ChatColor.GREEN + claimer + " has just claimed one of your Knapsacks(&f" + sackname + ChatColor.GREEN + ")");
				// notify claimer
				sendMsg(actPlayer, "&aKnapsack Claimed! All Yours!");
				if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.OPENOTHER.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				if(NotificationServices.getNsGeneralConsoleEnabled()) Knapsacks.logger.log(Level.INFO, String.format("%s %s has claimed %s's Knapsack (%s - %s)",
							"[Knapsacks]:", claimer, sackowner, sackname, orgKnapsack));
			}
		}
		else {
			//let claimer know something happened during the process of claiming
			sendMsg(actPlayer,ChatColor.RED +"Something happened. Was not able to claim that Knapsack!");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
	}
	
	// 	checking permissions based off commands
	protected Boolean isInvalid(CommandSender sender, String node) {
		if(!plugin.hasPermission((Player)sender, node)) {
			sendMsg("&4You don't have permission to Claim others Knapsacks!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}		
		return false;
	}

}
