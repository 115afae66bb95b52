/*
 * Handles the claim subcommand, which lets a player take over another player's knapsack. OnCommand
 * runs its checks in order and stops at the first failure, sending a message and, when sounds are
 * enabled, a sound: permission, server claim setting, argument shape, not self, numeric id, known
 * owner, existing sack, not a crafted unclaimed sack, matching empty sack item in the claimer's
 * inventory, and claimer capacity. doClaim then makes sure the claimer has an owner record and
 * creates a new knapsack record for them. It rewrites the held item's name and lore to point at
 * that record, deletes the old record and drops the old owner when they have no sacks left. State
 * passes from OnCommand to doClaim through instance fields.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.SoundEvents.EventName;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Claim extends CommandHandler {

  public Claim(Knapsacks plugin) {
    super(plugin);
  }

  /**
   * Filled by OnCommand and read by doClaim, so doClaim relies on the values from the run that
   * just passed its checks.
   */
  private String claimer;
  private ItemStack isHolding;
  private Player prevOwnerOnline;

  private String ownerUUID, newKnapsack, orgKnapsack, sackowner, sackname;
  /**
   * sackWeight and thiefGuard are passed unchanged to createKnapsack as the new record's values.
   */
  private int size, sackWeight = 0, thiefGuard = -1;

  @Override
  protected Boolean OnCommand(CommandSender sender, String[] args)
    throws Exception {
    this.sender = sender;
    // The cast assumes the sender is a player.
    player = (Player) sender;
    // Color codes are stripped so the name compares equal to the stripped lore and argument text
    // below.
    claimer = ChatColor.stripColor(player.getName());
    // Cleared so an item found in an earlier run cannot satisfy the inventory check.
    isHolding = null;
    if (isInvalid(sender, Perms.CLAIM_OWNERSHIP.getNode()))
      return true;
    // When the server setting forbids the claim, only operators may continue.
    if (!plugin.nonOwnerRenaming() && !player.isOp()) {
      sendMsg(ChatColor.DARK_RED
        + "Server settgings forbid claiming Knapsacks that are not yours!");
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    // Needs exactly three arguments, with args[1] not numeric. For example, "claim Steve 4"
    // passes, while "claim 12 4" and "claim Steve" are rejected.
    if (!(args.length == 3 && !Utils.isNumeric(args[1]))) {
      sendMsg(ChatColor.DARK_RED
        + "Not valid for the [CLAIM] command!");
      sendMsg(ChatColor.YELLOW + "/ks claim [player] [knapsack~id]");
      sendMsg(ChatColor.YELLOW + " or try " + cmdsHelp);
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    if (claimer.equalsIgnoreCase(ChatColor.stripColor(args[1]))) {
      sendMsg(ChatColor.DARK_RED
        + "You are trying to claim a Knapsack you own!! What??");
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.NOCLAIMSELF.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    if (!Utils.isNumeric(args[2])) {
      sendMsg(ChatColor.DARK_RED
        + "Knapsack ID not valid. Format is numerical only, 1 to 3 digits.");
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    // The owner is looked up by the name typed in args[1], and null means no such owner record
    // exists.
    ownerUUID = SackData.instance.getSackOwnerUUID(args[1]);
    if (ownerUUID == null) {
      sendMsg(ChatColor.DARK_RED + args[1]
        + " is not a valid Knapsack Owner or is spelled wrong!");

      return true;
    }
    sackowner = SackData.instance.getSackOwnerName(ownerUUID);
    sackname = SackData.instance.getSackName(ownerUUID, Integer.valueOf(args[2]));
    // Integer.valueOf normalises the id, so an argument of "007" becomes the key "Knapsack~7".
    orgKnapsack = "Knapsack~" + Integer.valueOf(args[2]);
    size = SackData.instance.getKnapsackSize(ownerUUID, orgKnapsack);
    // Bukkit getPlayer(UUID) returns null when that player is offline, and in that case doClaim
    // skips the notice to the old owner.
    prevOwnerOnline = plugin.getServer().getPlayer(plugin.getUUID(sackowner));
    if (!SackData.instance.knapsackExist(ownerUUID, "Knapsack~" + Integer.valueOf(args[2]))) {
      sendMsg(ChatColor.DARK_RED + "Not a valid Knapsack for " + args[1] + "!");
      return true;
    }
    // An owner name of "Crafted " marks a sack that has never been claimed.
    if (sackowner.equalsIgnoreCase("Crafted ")) {
      sendMsg(ChatColor.DARK_RED + "Your trying to claim a non claimed Knapsack. Open it to claim it!");
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    // the claimed sack must be in the claimer's inventory and empty
    for (ItemStack item : player.getInventory().getContents()) {
      if (item != null) {
        ItemMeta meta = item.getItemMeta();
        if (SackItems.isItemOfMaterialKnapsack(item.getType()) && meta.hasLore() && meta.getLore().size() > 1 && (!ChatColor.stripColor(meta.getDisplayName()).contains("Crafted Knapsack<")) &&
          ChatColor.stripColor(meta.getLore().get(1)).equalsIgnoreCase(sackowner)) {
          if (ChatColor.stripColor(meta.getLore().get(0)).equalsIgnoreCase(orgKnapsack)) {
            if (SackMethods.instance.isSackEmpty(ownerUUID, orgKnapsack)) {
              isHolding = item;
              break;
            }
          }
        }
      }
    }
    if (isHolding == null) {
      sendMsg(ChatColor.DARK_RED + "Nice try Thief! No Can Do.");
      sendMsg(ChatColor.DARK_PURPLE + "Knapsack MUST be EMPTY and it MUST be in your inventory to claim it!");
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.NOCLAIMINV.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    // will it fit?
    if (SackMethods.instance.atMaxAllowables(player, sackname, size, true, true)) {
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    doClaim(isHolding);
    return true;
  }

  private void doClaim(ItemStack hasItem) throws Exception {
    String claimerUUID = player.getUniqueId().toString();
    String feeds = "not yet implemented";
    // The first claim by a player who owns no sacks yet creates their owner record.
    if (!SackData.instance.sackOwnerUUIDExist(claimerUUID)) {
      SackData.instance.createSackOwner(claimer, claimerUUID, feeds, null, Utils.formatDate(), null, null);
    }
    if (hasItem != null) {
      if (ChatColor.stripColor(hasItem.getItemMeta().getLore().get(1)).equalsIgnoreCase(sackowner)) {
        ItemMeta meta = hasItem.getItemMeta();
        ArrayList<String> lore = new ArrayList<>();
        meta.setDisplayName(sackname);
        // The new record is created under the temporary name "tmp" so its generated id can be
        // fetched by that name. It is then renamed to Knapsack~<id>; an id of 12 gives
        // "Knapsack~12".
        SackData.instance.createKnapsack(claimerUUID, "tmp", sackname, size, sackWeight, thiefGuard, "", null, Utils.formatDate(), null, null);
        int sackId = SackData.instance.getKnapsackId(claimerUUID.toString(), "tmp");
        newKnapsack = "Knapsack~"+ sackId;
        SackData.instance.setKnapsackName(player.getUniqueId().toString(), newKnapsack, sackId);
        lore.clear();
        lore.add(newKnapsack);
        lore.add(ChatColor.YELLOW + claimer);
        meta.setLore(lore);
        hasItem.setItemMeta(meta);
        // The original record is removed only after the new one exists. Nothing is moved over,
        // because the sack was checked to be empty.
        SackData.instance.deleteKnapsack(ownerUUID, orgKnapsack);
        // When the previous owner is left with zero knapsacks, their owner record is deleted as
        // well.
        if (SackData.instance.getPlayerKnapsacksTotalCount(ownerUUID) == 0 && SackData.instance.sackOwnerUUIDExist(ownerUUID.toString())) {
          SackData.instance.deleteKSackOwner(ownerUUID);
        }
        if (prevOwnerOnline != null)
        {
          Utils.sendMsg(prevOwnerOnline, ChatColor.DARK_GREEN + claimer + " has just claimed one of your Knapsacks, named: " + sackname);
        }
        sendMsg(ChatColor.DARK_RED + "Knapsack Claimed! All Yours!");
        if(SoundEvents.areSoundsEnabled()) { 
          Sounds.instance.playSound(player, EventName.OPENOTHER.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
        }
        if (NotificationServices.getNsGeneralConsoleEnabled()) {
          Knapsacks.logger.log(Level.INFO, String.format("%s %s has claimed %s's Knapsack (%s - %s)", "[Knapsacks]:", claimer, sackowner, sackname, orgKnapsack));
        }
      }
    } else {
      sendMsg(ChatColor.DARK_RED + "Something happened. Was not able to claim that Knapsack!");
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
    }
  }

  @Override
  protected Boolean isInvalid(CommandSender sender, String node) {
    if (!plugin.hasPermission((Player) sender, node)) {
      sendMsg("&4You don't have permission to Claim others Knapsacks!");
      sendMsg("&2Use /ks ? or /ks command for help on that command");
      if(SoundEvents.areSoundsEnabled()) { 
        Sounds.instance.playSound(player, EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    return false;
  }
}
