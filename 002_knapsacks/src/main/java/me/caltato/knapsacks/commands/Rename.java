/*
 * Handles the knapsack rename command: a player or the console gives an owner, a numeric id and a
 * new name, or a player gives just an id and a name for their own sack. OnCommand parses the
 * arguments into instance fields and requires the owner to be online and, for player senders, not
 * in Creative mode. validateDoRename then checks size and other-owner permissions, finds the
 * carried item, and renames both its lore and the stored record. It returns false only for an
 * invalid name, an owner mismatch or a failed stored rename. Other refusals send their own message
 * and return true, so OnCommand shows its generic error only in those three cases.
 */
package me.caltato.knapsacks.commands;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Rename extends CommandHandler {
	
	public Rename(Knapsacks plugin) {
		
		super(plugin);
		
	}
	
	/**
	 * These fields hold one command's state; each call overwrites them and nothing clears them
	 * afterwards.
	 */
	Player actPlayer;
	Player otherPlayer;
	
	private String knapsack;
	
	private int sackId;
	private String sackOwner;
	/**
	 * The owner name as typed; it is compared case-insensitively with the sender's name to detect
	 * renaming another player's sack.
	 */
	private String whoseKnapsack;
	private String newName;
		
	private boolean console;
	
	private boolean isSame;

          
// /ks rename (player) [knapsack id] [new name]
   @Override
   protected Boolean OnCommand(CommandSender sender, String[] args) {
			
		this.sender = sender;
		otherPlayer = null;
		console = false;
		isSame = false;
		
		
		if (!(sender instanceof Player))
		    console = true;
		else { 
			player = (Player) sender;
			actPlayer = (Player) sender;
		}
		
	  /////////////////  PERMISSIONS/INVALID ///////////////////////
		if (!console && isInvalid(sender,Perms.RENAME.getNode())) 
			 return true;
	  ////////////////   END INVALID CHECK /////////////////////////
		
	   if (args.length == 4 && !Utils.isNumeric(args[1]) && Utils.isNumeric(args[2])) { // /ks r (player) 1 newname
		   // In the form with an owner, the id must be numeric and the owner must not be. '#'
		   // stands for a space, so 'Big#Bag' becomes 'Big Bag'.
		   whoseKnapsack = args[1];	   
		   sackId = Integer.valueOf(args[2]);
		   newName = ChatColor.stripColor(args[3].replaceAll("#", " "));
		   
	  	} else if (args.length == 3 && !console && Utils.isNumeric(args[1])) { // ks r 1 newname
	  		 // The own-sack form is for players only; the console falls through to the usage
	  		 // message.
	  		 whoseKnapsack = actPlayer.getName();
	  		 sackId = Integer.valueOf(args[1]);
	  		 isSame = true;
	  		 newName = ChatColor.stripColor(args[2]).replaceAll("#", " ");
	  		 
	  	} else {
	  		if (!console) {
			  sendMsg( ChatColor.DARK_RED + "Not valid for the [RENAME] command!");
			  sendMsg( ChatColor.YELLOW + "/ks rename (player) [knapsack id] [new name]");
			  sendMsg( ChatColor.YELLOW + "/ks rename [knapsack id] [new name]");
			  sendMsg( ChatColor.YELLOW + " or try " + cmdsHelp);
			  sendMsg( ChatColor.YELLOW + "\n&9Need Spacing in your name? Type a # sign as the space");
		   		  
	        	 if (SoundEvents.areSoundsEnabled())
	        		 Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	        } else {
	        	sendMsg("Not valid for the [RENAME] command!");
				sendMsg("ks rename (player) [knapsack id] [new name]");
				sendMsg("ks rename [knapsack id] [new name]");	        	
  			    sendMsg("Need Spacing in your name? Type a # sign as the space");
			}
	  		return true;	   
				
          }
	    
	    // The owner is resolved by name to an online Player; an offline or unknown name stops the
	    // command here.
	    otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(whoseKnapsack));
	  
	    if (otherPlayer == null) {
	    	
	    	if (!console)
	    	sendMsg(ChatColor.RED + whoseKnapsack + " is Offline or Not a valid player!!");
	    	else
	    		Knapsacks.logger.log(Level.WARNING, String.format("%s %s is Offline or Not a valid Player!!",
	    	    "[Knapsacks]::[rename]:", whoseKnapsack));
	    	return true;
	    }
	    
	    // The Creative check applies only to player senders.
	    if (!console)
	    	if (otherPlayer.getGameMode() == GameMode.CREATIVE) {
	    		sendMsg(actPlayer, "&cCan't, " + otherPlayer.getName() + " is in Creative Mode");
	    		return true;
	    	}
	   
	    // Only the three false cases described above reach this generic error; every other outcome
	    // has already sent its own message.
	    if (validateDoRename() == false) {
			 if (!console)
				 Utils.sendMsg(actPlayer, (!console ? ChatColor.RED : "") + "Error renaming knapsack to: " + newName);
			 else
				 Knapsacks.logger.log(Level.INFO, String.format("%s %s Knapsack was not renamed!",
				 "[Knapsacks]:", whoseKnapsack));
	    	
			 if (!console && SoundEvents.areSoundsEnabled())
				 Sounds.instance.playSound(actPlayer, SoundEvents.EventName.BADRENAME.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			
			 return true;
	    }
		return true;
   }
   
      
   
   
   

   
   private Boolean validateDoRename() {
	   
	 // For id 3, knapsack is 'Knapsack~3'; the size is read from the record under the owner's UUID
	 // and feeds the size permission check.
	 knapsack = ChatColor.stripColor("Knapsack~" + sackId);
	 sackOwner = ChatColor.stripColor(whoseKnapsack);
	 int size = SackData.instance.getKnapsackSize(SackData.instance.getSackOwnerUUID(ChatColor.stripColor(whoseKnapsack)) , knapsack);
	   
	// PROCESS: check if they have permission to rename the size knapsack.
	 if (sackId > 0  && sackOwner != null) {
			 // The console skips the size and other-owner checks.
			 if (console == false) {
				  // The sender needs permission for this size or the size wildcard; renaming
				  // another owner's sack also needs RENAME_OTHER or op.
				  if (plugin.hasSizePermission(actPlayer, size) || plugin.hasPermission(actPlayer,"knapsacks.size.*") == true) { 
					  if (!whoseKnapsack.equalsIgnoreCase(ChatColor.stripColor(actPlayer.getName()))
							  && actPlayer.hasPermission(Perms.RENAME_OTHER.getNode()) == false && actPlayer.isOp() == false) {
					   sendMsg(ChatColor.DARK_RED + "No permission to rename others Knapsacks!");
					   if (SoundEvents.areSoundsEnabled())
						   Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					   return true;
					  } 
				  } else {
				  	 sendMsg(actPlayer, ChatColor.DARK_RED + "No permission to rename that size knapsack [" + size + "]");
				  	 if (SoundEvents.areSoundsEnabled())
				  	    Sounds.instance.playSound(actPlayer, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					 return true;
				  }
			} // end player only section
			
			// The own-sack form searches the sender's inventory and the owner form searches the
			// owner's; the sack must be carried to be renamed.
			ItemStack isHolding = SackItems.isHolding(knapsack, isSame ? actPlayer : otherPlayer, sackOwner);
			if (isHolding != null) {
					
							// Lore index 1 must match the owner name, ignoring case. Then the new
							// name is validated, the item lore is rewritten and the stored name is
							// changed.
							if  (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(sackOwner)) {
								  if (!SackMethods.instance.isvalidName(isSame ? actPlayer : otherPlayer, knapsack, sackOwner, newName))
				        		  	return false;
				      	    SackMethods.instance.itemLoreUpdate(isSame ? actPlayer : otherPlayer, knapsack, sackOwner, isHolding, newName);
				       	  
				         if (SackData.instance.renameSackName(knapsack, newName, sackOwner)) {
		      	        	 if (!console)
		      	        	    Utils.sendMsg(actPlayer, ChatColor.GOLD + "Knapsack successfully renamed to : &a" + newName);
		      	        	 else
		      	        		Knapsacks.logger.log(Level.INFO, String.format("%s %s's Knapsack successfully renamed to: %s",
		      	        	    "[Knapsacks]:", whoseKnapsack, newName));
				        	  return true;
				         }
								
							}
							// owner mismatch or rename failed
							return false;

			} else {
				 if (!console)
					 Utils.sendMsg(actPlayer, ChatColor.RED + whoseKnapsack + ", have to be carrying Knapsack to rename it!");
	    		 else
	    			 Knapsacks.logger.log(Level.INFO, String.format("%s %s is Not carrying that Knapsack. Can Not Rename it!",
	    		     "[Knapsacks]:", whoseKnapsack));
	    		 if (!console && SoundEvents.areSoundsEnabled())
	    			Sounds.instance.playSound(actPlayer, SoundEvents.EventName.BADRENAME.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	    		 
	    		 return true;
			}			
	 } else {
		 sendMsg((!console ? ChatColor.DARK_RED : "") + "Invalid Knapsack Id and/or Knapsack Owner");
		 if (!console && SoundEvents.areSoundsEnabled())
			 Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		 return true;
	 }
	   
   
   }
   
   
   @Override
   protected Boolean isInvalid(CommandSender sender, String node) {

 	    // The cast relies on callers passing only Player senders; OnCommand skips this check for
 	    // the console.
 	    if (!plugin.hasPermission((Player) sender, node) ) {
 		    sendMsg("&4You don't have permission for that!");
 		    sendMsg("&2Use /ks ? or /ks command for help on that command");
 			   if (SoundEvents.areSoundsEnabled())
 				  Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
 		  return true;
 	 }
 	 return false;
 }


}
