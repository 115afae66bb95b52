/*
 * Handles the knapsack remove command for players and the console, deleting a stored knapsack and
 * taking its item out of an inventory. OnCommand checks permission and parses either an owner name
 * plus id, or just an id for the sender's own sack. It fills instance fields that
 * doKnapsackRemoval and the autofill cleanup then read. When the sack isn't held, a sender allowed
 * to force is asked to repeat with a single-character 'f' argument. That arming is kept in fields
 * between calls, so the second command finds forceRemoval set and removes at once, and
 * doLocalResets clears the state after each removal or abandoned attempt.
 */
package me.caltato.knapsacks.commands;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Remove extends CommandHandler {
	
	public Remove(Knapsacks plugin) {
		
		super(plugin);
		
	}
	
	/**
	 * These fields carry one command's state from OnCommand into doKnapsackRemoval; they live on
	 * the handler instance and persist between commands until doLocalResets clears them.
	 */
	private Player actPlayer;
	private String knapsack;
	
	private String sackOwner;
	private String uuid;
	private String sackName;	
	private int    sackId;
	
	/**
	 * isSame is true only on the own-sack form; console marks any sender that is not a Player.
	 */
	private boolean isSame;
	private boolean console;
	
	/**
	 * Set when a removal needs force and the sender may force; the next command from the name
	 * stored in forceRequester, with argument 'F', completes it.
	 */
	private boolean forceRemoval;
	private String  forceRequester;
	

 
// /ks remove (player) [Knapsack Number]
    @Override
    protected Boolean OnCommand(CommandSender sender, String[] args) {
    	
    	this.sender = sender;
    	
    	// Reset on every call because these fields outlive the previous command.
    	isSame = false;
    	console = false;
    	
      	// Any sender that isn't a player is handled as the console; players are cast to Player.
      	if (!(sender instanceof Player))
      		console = true;
      	else { 
	        player = (Player) sender;
	        actPlayer = (Player) sender;
      	}
	  
      /////////////////  PERMISSIONS/INVALID ///////////////////////
       	if (console == false && isInvalid(sender,Perms.REMOVE.getNode())) 
       		return true;
      ////////////////   END INVALID CHECK /////////////////////////     		

    	
       ///// REMOVE FORCE VALUE SETTER
       if (args.length > 1 && Utils.isChar(args[1])) { 
    	   // A pending force completes only for the sender who armed it: if player A was prompted,
    	   // A typing '/ks remove f' removes the sack, while another sender's 'f' falls through to
    	   // the usage message below because forceRemoval is still set. Any second argument that
    	   // is not a single character clears pending force state first; a single character that
    	   // doesn't complete a force keeps it.
    	   if (forceRemoval && sender.getName().equals(forceRequester) && args[1].equalsIgnoreCase("F")) { 
    		   if (NotificationServices.getNsGeneralConsoleEnabled())
	    		   Knapsacks.logger.log(Level.INFO, String.format("%s %s forced removal of Knapsack: %s (owner: %s - %s",
	    		   "[Knapsacks]:", !console ? actPlayer.getName() : "CONSOLE", knapsack, sackOwner, uuid));    	   
	    	   // Removal reuses the owner, uuid and id stored by the earlier command; autofill
	    	   // cleanup runs next, then the state is cleared.
	    	   doKnapsackRemoval();    		   
	    	   FillMethods.instance.doKnapsackAutoFillCleanup(actPlayer, isSame, sackOwner, sackId, uuid, "REMOVE", console);
	    	   doLocalResets();
	    	   return true;
    	   }    	   
       } else 
    	   doLocalResets(); // clears any pending force state
       
       
///// BEGIN ARGS PROCESSING     
//  /ks remove (player) [Knapsack Number]		<-------------------------------------------------
       if (args.length > 2 && args.length == 3 && !forceRemoval) { 
    	   //validation
   		 if (!Utils.isNumeric(args[2])) { 	
   			 sendMsg((!console ? ChatColor.RED : "" ) + "Knapsack Id not valid. Format is numerical only, 1 to 3 digits.");
    		 if (!console && SoundEvents.areSoundsEnabled())
    			Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOMOVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());    		 
   			 return true;
   		 }
   	
   		// The owner is looked up by name: for '/ks remove Steve 2', uuid is Steve's stored UUID,
   		// sackId is 2 and knapsack is 'Knapsack~2'.
   		uuid = SackData.instance.getSackOwnerUUID(args[1]);
   		
	   		if (uuid == null) {
	   			sendMsg( (!console ? ChatColor.RED : "") + args[1] + " is not a valid Knapsack Owner or is spelled wrong!");
	   			return true;
	   		} 
	   			
	   	     //////// PROCESS: is this person the owner or do they have others.remove
	   	   if (console == false) {
	   		   // A player may remove their own sacks with the base permission, but another owner's
	   		   // sack also needs REMOVE_OTHER; the console skips this check. Naming yourself in
	   		   // this form still leaves isSame false.
	   		   if (!actPlayer.getUniqueId().toString().equals(uuid)) { 
	   			   if (!plugin.hasPermission(actPlayer, Perms.REMOVE_OTHER.getNode())) {
		   			sendMsg(ChatColor.RED + "No permission to remove other players Knapsacks!");
		   			if (SoundEvents.areSoundsEnabled())
					  Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		        	return true;
	   			   }
	   		   }
	   	   }
	 	   //////// END PROCESS: is this person the owner or do they have others.remove
   		  
   		   
	   		sackOwner = SackData.instance.getSackOwnerName(uuid);
	   		// args[2] already passed isNumeric above.
	   		sackId = Integer.valueOf(args[2]);
	   		sackName  = SackData.instance.getSackName(uuid, sackId);
	   		knapsack  = "Knapsack~" + String.valueOf(sackId);

       } else // /ks remove [sack number]	<-------------------------------------------------    

    	   if (args.length > 1 && args.length == 2 && !forceRemoval) { 
    		   
	    		//validation
	    		 if (!Utils.isNumeric(args[1])) { 	
	    			 sendMsg((!console ? ChatColor.RED : "" ) + "Knapsack Id not valid. Format is numerical only, 1 to 3 digits.");
	     		 if (!console && SoundEvents.areSoundsEnabled())
	     			Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOMOVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());    		 
	    			 return true;
	    		 }
    		 
    		   // The own-sack form needs a player, so the console is shown the full usage instead.
    		   if (console) {
    			   sendMsg("/ks remove (player) [knapsack~id]");
    			   return true;
    		   }
    		   
    		   // not allowed while in Creative mode
    		   if (actPlayer.getGameMode() == GameMode.CREATIVE) {
    			   sendMsg(actPlayer, "&cCan't while in Creative Mode");
    			   return true;
    		   }
    		   
    		   // The sender is the owner here; isSame tells doKnapsackRemoval to use actPlayer
    		   // rather than look the owner up by name.
    		   uuid = actPlayer.getUniqueId().toString();
    		   sackOwner = actPlayer.getName();
    		   sackName = SackData.instance.getSackName(uuid, Integer.valueOf(args[1]));
    		   
    		   knapsack = "Knapsack~" + Integer.valueOf(args[1]);
    		   sackId   = Integer.valueOf(args[1]);    		   
    		   isSame = true;
    	} else {
//  /ks remove <------------------------------- USE
       if ((args.length > 1 && args.length == 2 && forceRemoval) || args.length > 2 || args.length < 2) { 
    	   	 // Reached for any other argument count, or for a bare id while a force is pending.
    	   	 sendMsg((!console ? ChatColor.RED : "") + "Not valid for the [REMOVE] command!");
			 sendMsg((!console ? ChatColor.YELLOW : "") + "/ks remove (player) [knapsack~id]");
			 sendMsg((!console ? ChatColor.YELLOW : "") + cmdsHelp);
        	 if (!console && SoundEvents.areSoundsEnabled())
        		 Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
        	return true;	   
            }
       } 
// ############ END Use the Args ##################################################################################

    	
	//// BEGIN MAIN PROCESSING /////////////////
     ItemStack isHolding = null;
     Player otherPlayer = null;   // scope
	 		
		if (console) {
			// The console form needs the owner online, found by colour-stripped name, because the
			// item search below runs on that owner's inventory.
			otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
			if (otherPlayer == null || !otherPlayer.isOnline()) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s is Offline or Not a valid Player!!",
				"[Knapsacks]::[remove]:", sackOwner));
    			return true;
			}	
		    if (otherPlayer.getGameMode() == GameMode.CREATIVE) {
				sendMsg("Can't, player is in Creative Mode");
		        return true;
		    }
		}
			
		
		// A player sender's own inventory is searched even when naming another owner; the console
		// searches the owner's.
		isHolding = SackItems.isHolding(knapsack, !console ? actPlayer : otherPlayer, sackOwner);  // null is possible
		// The console may always force.
		boolean canForce = !console ? plugin.hasPermission(actPlayer, Perms.REMOVE_FORCE.getNode()) : true;
		
		
		// first test
		if (!SackData.instance.knapsackExist(uuid, knapsack)) { 
			sendMsg((!console ? ChatColor.RED : "") + "Knapsack does not exist! Trying to Clean Inventory...");
			if (!console && SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTSTACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());			
			if (isHolding != null && !console)
			   actPlayer.getInventory().remove(isHolding);
			else
				if (isHolding != null)
					otherPlayer.getInventory().remove(isHolding);
			
			doLocalResets();
			return true; // cleans any leftover ghost knapsacks
		}
		
		// 2nd test
		if (isHolding != null) { // was in inventory
			
			if (NotificationServices.getNsGeneralConsoleEnabled())
			  Knapsacks.logger.log(Level.INFO, String.format("%s %s is removing a held knapsack: %s (owner: %s - %s)", 
			  "[Knapsacks]:", !console ? actPlayer.getName() : "CONSOLE", knapsack, sackOwner, uuid));
			
				
				// Lore line index 1 holds the owner name; only a matching item is removed,
				// otherwise nothing happens and no message is sent. On the console path the item
				// is left here and taken later by doKnapsackRemoval.
				if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(sackOwner)) {
					if (!console)
						actPlayer.getInventory().remove(isHolding);
					doKnapsackRemoval();
					FillMethods.instance.doKnapsackAutoFillCleanup(actPlayer, isSame, sackOwner, sackId, uuid, "REMOVE", console);
					doLocalResets();
				}
		} else { // not held
			// On a first attempt at an unheld sack, senders allowed to force are armed for a
			// follow-up 'f' command; others are refused.
			if (!forceRemoval) { 
				if (canForce) {
					sendMsg( (!console ? ChatColor.RED : "") + "Needs to be removed w/force\n&anot on your back or found!\n&5Use &6/ks remove f &5to force removal");
					forceRemoval = true;
					forceRequester = sender.getName();
				} else {
					sendMsg( (!console ? ChatColor.RED : "") + "Can't remove Knapsack. Not in Inv. and/or found!");
					forceRemoval = false;
				}
				if (!console && SoundEvents.areSoundsEnabled())
				  Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOMOVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());				
			} 			
		}
	// END SECTION 2
		
		return true;
    } // END ONCOMMAND()

 
    
    
    
    
    /**
     * Deletes the stored knapsack using the fields set by OnCommand and regenerates the owner's
     * tasks if the sack had expired. On forced or console runs it also takes the item from another
     * owner who is online and tells them.
     */
    private void doKnapsackRemoval() {
    	Player otherPlayer = null;
    	boolean wasAged = false;
    	
    	if (!isSame)
 			otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
  	
   	   // Expiry is read before the removal call and decides whether tasks are regenerated
   	   // afterwards.
   	   wasAged = SackMethods.instance.isKnapsackExpired(!isSame ? otherPlayer : actPlayer, uuid, knapsack);
  	   SackMethods.instance.doKnapsackRemoval(uuid, knapsack);
  	   if (wasAged)      		
  		   SystemMethods.instance.doPlayerTasksRegen(!isSame ? otherPlayer : actPlayer, uuid);

  	   sendMsg((!console ? ChatColor.AQUA : "") + sackOwner + "'s " + sackName + " (" + knapsack + " ) " + (forceRemoval ? "forcefully " : "")  + "removed...");
  	   
 	   // A plain held removal already took the item from the sender's inventory, so this step runs
 	   // only for forced and console removals.
 	   if (forceRemoval || console) {
	  		    if (!isSame) {
	  		    	if (otherPlayer != null && otherPlayer.isOnline()) {
		   		    	ItemStack isHolding = SackItems.isHolding(knapsack, otherPlayer, sackOwner);
		  		        if (isHolding != null) { 
		  		        	otherPlayer.getInventory().remove(isHolding);
			      	        sendMsg(otherPlayer, "&3" + (!console ? actPlayer.getName() : "&9Console") + "&a has removed &7" + knapsack + "&a from you! It's Gone!!!");
								if (SoundEvents.areSoundsEnabled())
									Sounds.instance.playSound(otherPlayer, SoundEvents.EventName.BLACKLISTED.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());									  		        	
		  		        }
		  		    	
	  		    	}
	  		    }
	  			    
 	   }
    }
    
    
    
    
    /**
     * Clears the per-command fields, including any pending force; sackId, isSame and console are
     * left alone and are set again by the next command.
     */
    private void doLocalResets() {
   	 uuid = null;
   	 sackOwner = null;
   	 sackName = null;
   	 knapsack = null;
   	 
   	 forceRemoval = false;
   	 forceRequester = null;
    }
    
    
    
    
    
      
    @Override
	protected Boolean isInvalid(CommandSender sender, String node) {

  	    // The cast relies on callers passing only Player senders; OnCommand skips this check for
  	    // the console.
  	    if (!plugin.hasPermission((Player) sender, node) ) {
  		    sendMsg("&4You don't have permission for that!");
  			   if (SoundEvents.areSoundsEnabled())
  				  Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());  		  
      	   return true;
  	 }
  	 return false;
  }


}
