/*
 * Handles the knapsack viewing command. It accepts either a lone sack id for the sender's own
 * sack, or a player name plus an id, and resolves the owner's UUID through SackData. The sack
 * opens only when canOpen passes. canOpen checks the id and owner, that the sack exists and the
 * size permission, then runs a chain of self or other permission checks. In both branches it first
 * asks onHand whether the sack item is being held. The fields carry the parsed request from
 * OnCommand into canOpen and onHand, and canOpen fills in knapsack.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class See extends CommandHandler {
    /**
     * Id parsed from the command; canOpen only goes on when it is above zero.
     */
    private int sackId;
    /**
     * Either the name typed in the command or the sender's own stripped name; it is compared
     * case-insensitively to the sender to choose the self or other branch.
     */
    private String whoseKnapsack;
    /**
     * Storage key of the form "Knapsack~<id>", built in canOpen and reused by onHand and
     * openKnapsack.
     */
    private String knapsack;
    /**
     * Owner UUID looked up from the name; canOpen refuses when it is null.
     */
    private String sackOwner;
    
    public See(Knapsacks plugin) 
    {
		super(plugin);
	}
    
    @Override
    protected Boolean OnCommand(CommandSender sender, String args[]) 
    {
    	this.sender = sender;
        // Only player senders are expected; any other sender fails this cast with a
        // ClassCastException.
        player = (Player) sender;
        
        // Every form of the command needs at least the see-self node. isInvalid reports the denial
        // and returns true, and true is returned so the command counts as handled.
        if (isInvalid(sender, Perms.SEE_SELF.getNode()))
            return true;
        
        // Marks the one-argument form, e.g. "/ks 3" with args ["3"], valid only for ids from 1 to
        // MAX_PLAYER_SACKS; short-circuiting means parsing happens only after isNumeric passes.
        Boolean qikSee = false;
        if (args.length == 1 && 
        	isNumeric(args[0]) && 
        	Integer.valueOf(args[0]) >= 1 && 
        	Integer.valueOf(args[0]) <= Knapsacks.MAX_PLAYER_SACKS)
        	qikSee = true;
        	
        
        // Three or more arguments with a numeric third, e.g. ["see","Bob","2"], select a named
        // player's sack; the id is not range-checked here, only required to be above zero in
        // canOpen.
        if (args.length > 2 && isNumeric(args[2])) 
        {   // /ks see whose sackId
        	whoseKnapsack = args[1];
            sackId        = Integer.valueOf(args[2]);
            sackOwner     = SackData.instance.getSackOwnerUUID(ChatColor.stripColor(whoseKnapsack));
        }
        else
        {
	        // Anything that is neither the named form nor a valid quick id, such as "/ks see Bob"
	        // or "/ks 0", gets the usage text and the invalid-command sound.
	        if (!(args.length == 1 && qikSee)) 
	        {
	            sendMsg(ChatColor.RED         + "Not valid for the [SEE] command!");
	            sendMsg(ChatColor.YELLOW      + "/ks see [player] [id]");
	            sendMsg(ChatColor.YELLOW      + "/ks [id]");
	            sendMsg(ChatColor.YELLOW      + " or try " + cmdsHelp);
	            if (SoundEvents.areSoundsEnabled())
	                Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	            return true;
	        }
	        // /ks sackId
	        whoseKnapsack   = ChatColor.stripColor(player.getName());
	        sackOwner       = SackData.instance.getSackOwnerUUID(ChatColor.stripColor(player.getName()));
	        sackId          = Integer.valueOf(args[0]);
        }
        // canOpen sends its own messages on refusal, so a false result simply ends the command.
        if (canOpen())
            SackData.instance.openKnapsack(player, sackOwner, sackId, knapsack, true);
        return true;
    }
    
    private Boolean canOpen()
    {
    	
        // Both a positive id and a resolved owner are required; otherwise the cant-open sound
        // plays and a generic error is sent.
        if ((sackId > 0) && (sackOwner != null)) 
        {
            knapsack = "Knapsack~" + sackId;
        	// The size is read before the existence check and is used only by the permission
        	// checks below.
        	int size = SackData.instance.getKnapsackSize(sackOwner, knapsack);
            
            if (!SackData.instance.knapsackExist(sackOwner, knapsack))
            {
                sendMsg(ChatColor.RED + "Not a valid Knapsack for " + whoseKnapsack +"!");
                return false;
            }
            
            // Either the per-size permission or the knapsacks.size.* wildcard allows a sack of
            // this size.
            if (!plugin.hasSizePermission(player, size) 
            && !plugin.hasPermission(player, "knapsacks.size.*"))
            {
                sendMsg(player, ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
                if (SoundEvents.areSoundsEnabled())
                    Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                return false;
            }
            
            // The typed name is compared to the sender's stripped name, so "/ks see <own name> 2"
            // also takes this self branch.
            if (whoseKnapsack.equalsIgnoreCase(ChatColor.stripColor(player.getName()))) 
            {  // seeing self 
            	// A sack the sender is holding opens at once, skipping the see-anywhere check
            	// below.
            	if (onHand())
                    return true;

            	if (!plugin.hasSizePermission(player, size) 
	            && !plugin.hasPermission(player, "knapsacks.size.*"))
                {
                    sendMsg(player, ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
                    if (SoundEvents.areSoundsEnabled())
                        Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                    return false;
                }
            	
                // A sack that is not being held needs the self-anywhere node to be viewed from
                // storage.
                if (!player.hasPermission(Perms.SEE_SELF_ANYWHERE.getNode())) 
                {
                    sendMsg(ChatColor.RED + "You don't have permission to see stored knapsacks!");
                    if (SoundEvents.areSoundsEnabled())
                        Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                    return false;
                }
            }
            else 
            {
            	// Another player's sack that is being held is refused here; onHand has already
            	// sent a message if the held item's owner line doesn't match the sender.
            	if (onHand())
                    return false;
            	
	            // Viewing others needs the see-other and open-other nodes, then
	            // see-other-anywhere, and finally see-self-anywhere as well; the first missing one
	            // ends the check with the no-permissions sound.
	            if (!player.hasPermission(Perms.SEE_OTHER.getNode()) ||
	                !player.hasPermission(Perms.OPEN_OTHER.getNode())) 
	            {
	                sendMsg(ChatColor.RED + "You don't have permission to see at others knapsacks!");
	                if (SoundEvents.areSoundsEnabled())
	                    Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	                return false;
	            }
	            if (!player.hasPermission(Perms.SEE_OTHER_ANYWHERE.getNode()) ||
		            !player.hasPermission(Perms.OPEN_OTHER.getNode()))
		        {
		                sendMsg(ChatColor.RED + "No permission to see others stashed knapsacks!");
		                if (SoundEvents.areSoundsEnabled())
		                    Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		                return false;
		        }
	            if (!player.hasPermission(Perms.SEE_SELF_ANYWHERE.getNode())) 
	            {
	                sendMsg(ChatColor.RED + "You don't have permission to see stashed knapsacks!");
	                if (SoundEvents.areSoundsEnabled())
	                    Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	                return false;
	            }
            }
        }
        else 
        {
            if (SoundEvents.areSoundsEnabled())
                Sounds.instance.playSound(player, SoundEvents.EventName.CANTOPEN.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            sendMsg(player, ChatColor.RED + "Invalid Knapsack Id and/or Knapack Owner");
            return false;
        }
        return true;
    }

    private Boolean onHand() 
    {   
    	if (Knapsacks.debug)
            System.out.println("knapsack: " + knapsack + ", whoseKnapsack: " + whoseKnapsack);
        
        // SackItems.isHolding returns the held item for this key and name, or null; true is
        // returned exactly when it is non-null.
        ItemStack isHolding = SackItems.isHolding(knapsack, player, whoseKnapsack);
        if (isHolding != null) 
        {
            // The second lore line holds the owner name, as written by Share.doShares, so the held
            // item needs at least two lore lines.
            String isHoldingOwner = ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1));
            // The message and sound happen only when the held sack's owner differs from the
            // sender; true is returned either way.
            if (!plugin.sameKnapsackOwners(isHoldingOwner, player)) 
            {
                sendMsg(ChatColor.RED + "That knapsack is in your inventory. Use it!");
                if (SoundEvents.areSoundsEnabled())
                    Sounds.instance.playSound(player, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected Boolean isInvalid(CommandSender sender, String node)
    {
		// Returns true when the node is missing, after sending the help hint and playing the
		// no-permissions sound; callers stop on true.
		if(!plugin.hasPermission((Player)sender, node)) 
		{ 
			sendMsg("&4You don't have permission for that!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
		return false;
    }
}
