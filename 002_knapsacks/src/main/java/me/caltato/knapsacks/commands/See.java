package me.caltato.knapsacks.commands;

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

/**
 * This command is to view someones Knapsack or the players Knapsack.
 */

public class See extends CommandHandler {
    private Player actPlayer;

    private int sackId;
    private String whoseKnapsack;
    private String knapsack;
    private String sackOwner;
    private String sackViewer;
    private String swapSack;
    private int swapSackId;

    public See(Knapsacks plugin) {
        super(plugin);
    }

    @Override
    protected Boolean OnCommand(CommandSender sender, String[] args) {
        this.sender = sender;
        // The sender is cast to Player without a check, so this command only works when a player
        // runs it.
        this.player = (Player) sender;
        // This must be set before isInvalid runs, because that method plays its sound to
        // actPlayer.
        this.actPlayer = (Player) sender;

        if (isInvalid(sender, Perms.SEE_SELF.getNode())) {
            return true; // If this is true, then its invalid, lets return. True means they messed it up
        }

        if (actPlayer.getGameMode() == GameMode.CREATIVE) {
            sendMsg(actPlayer, "&cCan't while in " + "Creative Mode");
            return true;
        }

        // These first if statments make sure the command was typed in correctly
        Boolean qikSee = false; // Set true when a single id is given to see your own knapsack
        // The three-part form is "see [player] [id]": args[1] must be a name and args[2] a number,
        // or the help is shown.
        if (args.length > 2 && !Utils.isNumeric(args[1])) {
            if (!Utils.isNumeric(args[2])) {
                showHelpMsg();
                return true; // args 2 should be a number ID
            }
        } else if (args.length == 1 && !Utils.isNumeric(args[0])) {
            showHelpMsg();
            return true; // if args 1 is not numeric return invalid
        }

        // The quick form only accepts ids from 1 to MAX_PLAYER_SACKS. For example, "/ks 3"
        // qualifies only if MAX_PLAYER_SACKS is at least 3.
        if (args.length == 1 && isNumeric(args[0]) && Integer.valueOf(args[0]) >= 1
                && Integer.valueOf(args[0]) <= Knapsacks.MAX_PLAYER_SACKS) {
            qikSee = true;
        }

        // Any other shape falls to the help message. This includes exactly two arguments, a
        // numeric args[1], or a single id that is out of range.
        if (args.length > 2 && !Utils.isNumeric(args[1])) {
            this.whoseKnapsack = args[1]; // The players name
            this.sackId = Integer.valueOf(args[2]); // The players knapsack id
            // sackOwner may come back null for an unknown name, and canOpen then rejects the
            // request.
            this.sackOwner = SackData.instance.getSackOwnerUUID(ChatColor.stripColor(this.whoseKnapsack));
        } else if (args.length == 1 && qikSee) {
            this.whoseKnapsack = ChatColor.stripColor(actPlayer.getName()); // If this is (me) seeing
            this.sackOwner = SackData.instance.getSackOwnerUUID(ChatColor.stripColor(actPlayer.getName()));

            this.sackId = Integer.valueOf(args[0]);
        } else {
            showHelpMsg();
            return true;
        }

        // canOpen must run first because it builds this.knapsack, which the open-check and
        // openKnapsack below rely on.
        if (canOpen()) { // Check if they can open first....

        	// A null result means nobody is viewing this knapsack yet.
        	this.sackViewer = SackMethods.instance.isKnapsackOpen(this.knapsack, this.whoseKnapsack); //this is to see if someone else is already in 

            String openerName = ChatColor.stripColor(actPlayer.getName());
            Player owner = plugin.getPlayerFromStringUUID(SackData.instance.getSackOwnerUUID(this.whoseKnapsack));

            if (this.sackViewer == null) {

                if (Knapsacks.debug) {
                    System.out.println("SEE: args[0]: " + args[0] + ChatColor.stripColor(actPlayer.getName()) + ", " + "sackOwner" + ": " + this.sackOwner
                            + ", " + "sackId" + ": " + this.sackId + ", " + "knapsack" + ": " + this.knapsack);
                }

                SackData.instance.openKnapsack(actPlayer, this.sackOwner, this.sackId, this.knapsack, true);
                this.sackViewer = openerName; // we are opening it so tag it as opened
            	
            } else { // someone is already viewing this knapsack
            	SackMethods.instance.displayOpenedSackMsg(this.sackViewer, this.actPlayer, this.knapsack, this.sackId, owner);
            }
        } // end canOpen

        // Now lets clear the variables so theres no confusion going on while on other commands
        this.sackViewer = ""; // Clear the tag

        return true;
    }

    private void showHelpMsg() {
        // Is not valid stop there and show teh methods
        sendMsg(ChatColor.RED + "Not valid for the [SEE] command!");
        sendMsg(ChatColor.YELLOW
                + "/ks see [player] [id]");
        sendMsg(ChatColor.YELLOW + "/ks [id]");
        if (SoundEvents.areSoundsEnabled()) {
            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(),
                    Sounds.instance.getPitch());
        }
    }

    

    private Boolean canOpen() { // Check if they can open the requested knapsack
        if ((this.sackId > 0) && (this.sackOwner != null)) { // If true the id is valid and the owner is known
            // The knapsack key is built from the id, so id 3 gives "Knapsack~3".
            this.knapsack = "Knapsack~" + this.sackId;

            // The size is read before the existence check at the end of this block.
            int size = SackData.instance.getKnapsackSize(this.sackOwner, this.knapsack); // get the size
            // In sack mode, the viewer may only open the knapsack they are swapped into. A
            // swapSackId of zero or less means no swap sack, and access is not limited.
            if (Interface.getPlayerIntMode(this.actPlayer, Interface.Node.SACK.getNode())) { // YOU are in sack mode ....

                this.swapSackId = SackData.instance.getSackSwapSackIdByPlayer(this.actPlayer.getUniqueId()
                        .toString());
                this.swapSack = "Knapsack~" + String.valueOf(this.swapSackId);
                // This player is in sack mode, limit access
                if (this.swapSackId > 0 && this.swapSackId != this.sackId) { // sack id greater then zero and its not the same knapsack
                    sendMsg(this.actPlayer, "&c" + "Knapsack is not available " + "while &f" + this.swapSack + "&c in SackMode!");
                    return false; // get out, you cant open a knapsack when your using one
                } // else you are allowed to try and open the Knapsack in SackMode
            } else { // You are not in sackmode, but is the owner in SackMode
                // The owner's sack-mode lock only applies while the owner is online.
                Player owner = plugin.getServer().getPlayer(plugin.getUUID2(this.whoseKnapsack));
                if ((owner != null) && (owner.isOnline()))  {
                  // check if the owner of this knapsack is active
                  if (Interface.getPlayerIntMode(owner, Interface.Node.SACK.getNode())) { // This owner is in sack mode, limit access
                      this.swapSackId = SackData.instance.getSackSwapSackIdByPlayer(owner.getUniqueId().toString());
                      this.swapSack = "Knapsack~" + String.valueOf(this.swapSackId);
                      
                      // if your target is the knapsack the owner has in sackmode
                      if (this.swapSackId > 0 && this.swapSackId == this.sackId) { 
                          sendMsg(this.actPlayer, "&a" + "Can't, " + this.whoseKnapsack + " is using &f" + this.swapSack);
                          return false; // get out, you cant open a knapsack the owner is using
                      }
                  }

                }
            }

            if (!SackData.instance.knapsackExist(this.sackOwner, this.knapsack)) { // if true, knapsack not exist
                sendMsg(ChatColor.RED + "Not a valid Knapsack for " + this.whoseKnapsack + "!");
                return false;
            }

            // Either the permission for this exact size or the "knapsacks.size.*" wildcard is
            // enough.
            if (!(plugin.hasSizePermission(actPlayer, size))
                    && !(plugin.hasPermission(actPlayer, "knapsacks.size.*"))) {
                sendMsg(ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
                if (SoundEvents.areSoundsEnabled()) {
                    Sounds.instance.playSound(actPlayer, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(),
                            Sounds.instance.getPitch());
                }
                return false;
            }

            // Names are compared ignoring case and colour codes, so this decides whether the
            // viewer is the owner.
            if (!this.whoseKnapsack.equalsIgnoreCase(ChatColor.stripColor(actPlayer.getName()))) { // <-- not me

                // Check if its in the players hands first so we dont let it be seen
                if (onHand()) {
                    return false;
                } else { // you dont have it, and its not in your hands

                    // You dont have it, and not is your hands, lets make sure you have permission to see other
                    if (!((this.actPlayer.hasPermission(Perms.SEE_OTHER.getNode()))
                            && this.actPlayer.hasPermission(Perms.OPEN_OTHER.getNode()))) {
                        sendMsg(ChatColor.RED + "You don't have permission to see into others knapsacks!");
                        if (SoundEvents.areSoundsEnabled()) {
                            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(),
                                    Sounds.instance.getPitch());
                        }
                        return false;
                    } // else you can try and see this persons knapsack

                    // now that we know your allowed to see other knapsacks, lets deny anywhere
                    if (!(this.actPlayer.hasPermission(Perms.SEE_OTHER_ANYWHERE.getNode()))
                            || !(this.actPlayer.hasPermission(Perms.OPEN_OTHER.getNode()))) {
                        // Nope, Standard see can't be done
                        sendMsg(ChatColor.RED + "No permission to see others stashed knapsacks!");
                        if (SoundEvents.areSoundsEnabled()) {
                            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(),
                                    Sounds.instance.getPitch());
                        }
                        return false;
                    } // else you have permission to see other knapsacks stored

                    // Seeing another player's stored knapsack also requires the SEE_SELF_ANYWHERE
                    // node.
                    if (!(this.actPlayer.hasPermission(Perms.SEE_SELF_ANYWHERE.getNode()))) {
                        sendMsg(ChatColor.RED + "You don't have permission to see stashed knapsacks!");
                        if (SoundEvents.areSoundsEnabled()) {
                            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(),
                                    Sounds.instance.getPitch());
                        }
                        return false;
                    }
                }

            } else { // <-- you opening your own

                // Check if its in the players hands first so we dont let it be seen
                if (onHand()) {
                    return true;
                } else { // you dont have it, and its not in your hands

                    // You dont have it, and not is your hands, lets make sure you have permission to see anywhere
                    if (!(plugin.hasSizePermission(actPlayer, size))
                            && !(plugin.hasPermission(actPlayer, "knapsacks.size.*"))) {
                        sendMsg(actPlayer, ChatColor.RED + "No permission to open that size " + "knapsack [" + size + "]");
                        if (SoundEvents.areSoundsEnabled()) {
                            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.BADSACKSIZE.getNodeName(),
                                    Sounds.instance.getVolume(), Sounds.instance.getPitch());
                        }
                        return false;
                    }

                    // Without SEE_SELF_ANYWHERE, owners can only see a knapsack they are holding.
                    if (!(this.actPlayer.hasPermission(Perms.SEE_SELF_ANYWHERE.getNode()))) {
                        // Nope, only let them see there knapsack if its in hands
                        sendMsg(ChatColor.RED + "You don't have permission to see stored knapsacks!");
                        if (SoundEvents.areSoundsEnabled()) {
                            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(),
                                    Sounds.instance.getPitch());
                        }
                        return false;
                    } // else you can anywhere
                }
            }
            // if it made it here, then all is good!!!
            return true;
        } // else return false, they can still get out
        // This is reached only when sackId is zero or less, or the owner could not be found.
        if (SoundEvents.areSoundsEnabled()) {
            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTOPEN.getNodeName(), Sounds.instance.getVolume(),
                    Sounds.instance.getPitch());
        }
        sendMsg(ChatColor.RED + "Invalid Knapsack Id and/or Knapack Owner");
        return false;
    }

    private Boolean onHand() {
        if (Knapsacks.debug) {
            System.out.println("SEE-ON_HAND: " + "knapsack" + ": " + this.knapsack + ", " + "whoseKnapsack" + ": " + this.whoseKnapsack);
        }
        // A null result means the named knapsack is not in the viewer's hands or inventory.
        ItemStack isHolding = SackItems.isHolding(this.knapsack, this.actPlayer, this.whoseKnapsack);
        if (isHolding == null) {
            return false;
        } else {
            // Lore line 1 holds the owner's name, so the held item must carry at least two lore
            // lines.
            String isHoldingOwner = ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1));
            // The warning is only sent when the held knapsack belongs to someone else. Either way,
            // holding it counts as true.
            if (!plugin.sameKnapsackOwners(isHoldingOwner, this.actPlayer)) { // compare the knapsackowner lore
                                                                              // to the player
                // the owner in your hands and the player do not match
                sendMsg(ChatColor.RED + "That knapsack is in your inventory. Use it!");
                if (SoundEvents.areSoundsEnabled()) {
                    Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(),
                            Sounds.instance.getPitch());
                }
            } // else were the same owner
            return true;
        }
    }

    @Override
    protected Boolean isInvalid(CommandSender sender, String node) {
        // Returning true means the permission is missing and the caller should stop.
        if (! plugin.hasPermission((Player)sender, node)) {
            this.sendMsg("&4You don't have permission for that!");
            this.sendMsg("&2Use /ks ? or /ks command for help on a command");
            if (SoundEvents.areSoundsEnabled()) {
                Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(),
                        Sounds.instance.getPitch());
            }
            return true;
        } else {
            return false;
        }
    }
}
