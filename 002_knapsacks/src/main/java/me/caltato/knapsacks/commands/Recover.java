/*
 * Handles the recover subcommand, which gives a lost (dropped) knapsack back as a fresh item,
 * either to the player who ran it or, with a third argument, to another online player. OnCommand
 * checks the sender, permissions, game mode and argument shape. It then fills the instance fields
 * with the target player, owner name, owner UUID, id, knapsack key and size, and calls doRecovery,
 * which reads those fields. doMsg also reads console, isSame, actPlayer and otherPlayer to route
 * replies, so these must be set before it runs. The fields are cleared again after each recovery
 * attempt.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.Arrays;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.managers.WorldManager;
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
import org.bukkit.inventory.meta.ItemMeta;

public class Recover extends CommandHandler
{

  /**
   * actPlayer is the player who ran the command; otherPlayer is the recipient when a third
   * argument names someone else, and null on the self-recover path.
   */
  private Player actPlayer, otherPlayer;
  private String sackOwner, ownerUUID;
  private int sackId, size;
  private String knapsack;
  /**
   * Console senders reach a recovery only through the three-argument form, so a console recovery
   * always runs with isSame false.
   */
  private boolean console, isSame; // isSame - rec for act. player

  public Recover(Knapsacks plugin)
  {
      super(plugin);
  }

        @Override
        protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception
          {

            this.sender = sender;

            // Reset on every call because, as an instance field, it would otherwise keep the
            // previous call's value.
            console = false;

            // Any sender that isn't a player is handled as the console, and only a player is cast
            // to Player. For the console, player and actPlayer keep whatever an earlier call left
            // in them.
            if (!(sender instanceof Player))   console = true;
            else {
                player = (Player) sender;
                actPlayer = (Player)sender;
            }

            if (!plugin.KNAPSACK_RECOVERY) {
                sendMsg((console ? "" : ChatColor.RED) + "Knapsack Recovery is disabled on the server!");
                return true;
            }

            // The console skips the self-recover permission check; isInvalid only tests players.
            if (!console) if (isInvalid(sender, Perms.RECOVER_SELF.getNode())) return true;
            
            if (!console && actPlayer.getGameMode() == GameMode.CREATIVE)
            {
                sendMsg(actPlayer,"&cCan't while in Creative Mode");
                return true;
            }

            // Argument layout: args[0] is the subcommand, args[1] the numeric knapsack id and
            // args[2] an optional player name. Help is shown for a missing id, a non-numeric id,
            // or a console sender without a player name; e.g. "recover 3" from the console shows
            // help, while "recover 3 Steve" goes on.
            if (args.length == 1 || args.length >= 2 && !Utils.isNumeric(args[1]) || console && args.length <= 2)
            {
                showHelp();
            }
            else
               if (args.length >= 2 && Utils.isNumeric(args[1]))
                 {
                   // Three-argument form: a player needs RECOVER_OTHER permission or op status to
                   // recover for someone else, while the console skips this check.
                   if (args.length == 3 && Utils.isNumeric(args[1]))
                     {
                       if (!console) {
                           if (!plugin.hasPermission(actPlayer, Perms.RECOVER_OTHER.getNode()) && !actPlayer.isOp())
                           {
                               sendMsg(actPlayer, "&cNo Permission to recover anothers Knapsack for them!");
                               return true;
                           }
                       }
                       // The name is colour-stripped, resolved to a UUID through the plugin and
                       // then to an online Player, so an offline name gives null and stops here.
                       otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(args[2])));
                       if (otherPlayer == null)
                       {
                           sendMsg("&f" + args[2] + " &cneeds to be online to recieve the recovered Knapsack!");
                           return true;
                       }
                       else if (otherPlayer.getGameMode() == GameMode.CREATIVE)
                       {
                           sendMsg("&cCan't, player is in Creative Mode");
                           return true;
                       }

                       // The owner is the named player, so the knapsack is looked up under the
                       // recipient's UUID rather than the sender's.
                       sackOwner = ChatColor.stripColor(args[2]);
                       ownerUUID = otherPlayer.getUniqueId().toString();
                       isSame = false;
                     }
                   else if (console || args.length != 2 || !Utils.isNumeric(args[1]))
                      {
                     	   showHelp();
                     	   return true;
                      }

                   if (args.length == 2)
                   {
                       otherPlayer = null;
                       sackOwner = ChatColor.stripColor(actPlayer.getName());
                       ownerUUID = actPlayer.getUniqueId().toString();
                       isSame = true;
                   }

                   if (!ownerUUID.isEmpty() && ownerUUID != null)
                   {
                     // Knapsack keys are stored as "Knapsack~" plus the id; e.g. id 3 checks
                     // "Knapsack~3" under the owner's UUID.
                     if (!SackData.instance.knapsackExist(ownerUUID, "Knapsack~" + args[1]))
                     {
                       doMsg("&cNot a valid Knapsack!");
                       return true;
                     }

                     // The id is parsed only after the existence check. The knapsack key and its
                     // size are then read for doRecovery, which uses size to pick the item type
                     // and the world rules.
                     sackId = Integer.valueOf(args[1]);
                     knapsack = SackData.instance.getKnapsack(ownerUUID, sackId);
                     size = SackData.instance.getKnapsackSize(ownerUUID, knapsack);

                     doRecovery();
                   }

                   // Cleared after every attempt so a later call cannot reuse this target or
                   // knapsack.
                   otherPlayer = null;
                   sackId = 0;
                   size = 0;
                   knapsack = "";
                   ownerUUID = "";
                 }

              return true;
          }

        private void showHelp()
         {
           // The console gets the usage line without its leading slash, e.g. "ks recover [id]
           // (player)".
           doMsg("&3Use: /ks recover [&7id&3] (&7player&3)\n".replace("/", (console ? "" : "/")));
         }

       private void doMsg(String msg)
         {
           // Empty messages are dropped, which lets doRecovery pass a cleared msg after it has
           // already sent its own reply.
           if (!msg.isEmpty())
           {
             // Player replies go to the recipient when recovering for someone else, and to the
             // runner otherwise. The console gets the same text with colour codes stripped.
             if (!console) sendMsg(!isSame ? otherPlayer : actPlayer, msg); 
             if (console) sendMsg(ChatColor.stripColor(msg));
           }

         }
 
         // here it distinguishes between stash and invd k. to recover
         private void doRecovery() throws Exception
          {

            long minAge = SackMethods.instance.getMinKnapsackDropAge();
            long maxAge = SackMethods.instance.getMaxKnapsackDropAge();
            boolean isUnlimitedAge = plugin.KNAPSACK_RECOVERY_UNLIMITED_AGE;
            // The age exemption is read from the target player (runner or recipient), not from
            // whoever sent the command.
            boolean isExempt = plugin.hasPermission(isSame ? actPlayer : otherPlayer, Perms.RECOVER_AGE_EXEMPT.getNode());
            // Holds the matching item if the target already carries this knapsack, or null
            // otherwise.
            org.bukkit.inventory.ItemStack isHolding = SackItems.isHolding(knapsack,
                                                     (isSame ? actPlayer : otherPlayer), sackOwner);
            String msg = "";
            String stashId = SackData.instance.getKnapsackStashId(ownerUUID, sackId);
            String dropDate = SackMethods.instance.getKnapsackDropDate(ownerUUID, knapsack);
            int daysRemain = 0;
            long daysLeft = 0L;

            // Only a dropped knapsack has a drop date; without one, daysLeft and daysRemain stay
            // 0.
            if (!dropDate.isEmpty())   daysLeft = SackMethods.instance.getKnapsackDropDaysLeft(dropDate);

            if (!dropDate.isEmpty())
              daysRemain = SackMethods.instance.getKnapsackDropDaysRemain(daysLeft);

            // World rules are checked only for a dropped knapsack. The remaining-days hint appears
            // only when age limits apply, meaning neither unlimited age nor exemption; 0 or more
            // than 1 days reads "days" and exactly 1 reads "day".
            if (!dropDate.isEmpty())
              if (WorldManager.instance.failedWorldChecks(isSame ? actPlayer : otherPlayer, size, "RECOVER"))
                {
                  doMsg("&cNot allowed to &fRecover&c Knapsacks in this World!");
                  if (!isUnlimitedAge && !isExempt)
                    doMsg("&aHave &f" + daysRemain + " day" + (daysRemain == 0 || daysRemain > 1 ? "s" : "") +
                          " &aremaining to locate or recover &f" + knapsack);
                  return;
                }
              if (!dropDate.isEmpty() && Knapsacks.debug) System.out.println("DO_RECOVERY: pl: " + (isSame ? ChatColor.stripColor(actPlayer.getName()) :
                                                      ChatColor.stripColor(otherPlayer.getName())) + ", daysLeft: " + daysLeft + ", daysRemain: " + daysRemain +
                                                      ", isExempt: " + isExempt + ", isUnlimtedAge: " + isUnlimitedAge);
              if (!dropDate.isEmpty() && Knapsacks.debug) System.out.println("id: " + sackId + ", knapsack: " + knapsack + ", size: " + size + ", Config.Sack#: " +
                                              SackItems.getEnumSackName(String.valueOf(size)) + ", sackName: " + SackData.instance.getSackName(ownerUUID, size));
              
            // Outcomes are tried in order: not lost, too early, expired, then stashed, already
            // held or recoverable.
            if (dropDate.isEmpty())
              {
                msg = "&f" + knapsack + " &cisn't lost! Try &f/ks list &cand/or &f/ks port";
              }
            else if ((!isExempt || isUnlimitedAge) && minAge > 0L && !SackMethods.instance.minAgeAcquired(daysRemain))
              {
                doMsg("&cCan't recover &f" + knapsack + "&c yet. Need to wait atleast&f: " + (minAge / 24 / 60 / 60) + " day" +
                      ((minAge / 24 / 60 / 60) > 1 ? "s" : ""));
                return;
              }
            else if (daysLeft < 0L && !isExempt && !isUnlimitedAge)
              {
                if (daysLeft <= 0L && !isExempt && !isUnlimitedAge)
                 {
                   msg = "&cCan't recover &f" + knapsack + "&c. Was dropped over &f"  +
                          (int) (maxAge / 24 / 60 / 60) + " &cdays ago!\n";
                   msg += "&6Recovery time expired! Removing " + knapsack + " from you!";
                   if (isHolding != null)
                     if (isSame) actPlayer.getInventory().remove(isHolding);
                     else     otherPlayer.getInventory().remove(isHolding);
                   SackData.instance.deleteKnapsack(ownerUUID, knapsack);

                   // updating auto-fill to remove any missing player fills
                   String playerFills = SackData.instance.getPlayerAutoFills(ownerUUID);
                   String newFills = "";
                   int index = 1;

                   if (Arrays.asList(playerFills.split(",")).contains(String.valueOf(sackId)))
                     {
                       for (String fill : playerFills.split(","))
                          {
                            if (!fill.equals(String.valueOf(sackId))) newFills += fill;
                            if (!newFills.isEmpty() && index < playerFills.split(",").length) newFills += ",";
                            index++;
                          }
                       SackData.instance.setPlayerAutoFills(ownerUUID, newFills);
                     }
                   if (Knapsacks.debug) System.out.println("playerFills: " + playerFills + ", removing: " + sackId + ", newPlayerFills: " + newFills);
                 }
              }
           else if (stashId.isEmpty())
              if (isHolding == null)
                {
                  msg = "&f" + knapsack + " &ahas been recovered!";

                  String fills = SackData.instance.getPlayerAutoFills(ownerUUID);
                  String sackName = SackData.instance.getSackName(ownerUUID, sackId);

                  // When no custom name is stored, the display name falls back to the configured
                  // name for this size's sack type, truncated to 22 characters.
                  if (sackName == null || sackName.isEmpty())
                    sackName = truncate(this.plugin.getConfig().getString("Knapsacks." +
                               SackItems.getEnumSackName(String.valueOf(size)) + ".Name"), 22);

                  ArrayList<String> lore = new ArrayList<String>();
                  ItemStack item = SackItems.buildItem(SackItems.getEnumSackName(String.valueOf(size)));
                  ItemMeta meta = item.getItemMeta();
                  meta.setDisplayName(sackName);

                  // Lore order: the knapsack key first, then the owner name in yellow, then the
                  // SHARED tag when the knapsack has shares and the AUTO-FILL tag when its id is
                  // in the owner's auto-fill list.
                  lore.clear();
                  lore.add(knapsack);
                  lore.add(ChatColor.YELLOW + sackOwner);
                  if (SackData.instance.getKnapsackHasShares(ownerUUID, sackId))
                    lore.add(ChatColor.DARK_PURPLE + "            -SHARED-");
                  if (Arrays.asList(fills.split(",")).contains(String.valueOf(sackId)))
                    lore.add(ChatColor.DARK_PURPLE + "         -AUTO-FILL-");
                  meta.setLore(lore);
                    
                  item.setItemMeta(meta);

                  item.setAmount(1);

                  // For another player the item goes to the recipient and the wording is adapted
                  // for them; the runner gets no reply on this path.
                  if (!isSame)
                    {
                      otherPlayer.getInventory().addItem(item);
                      sendMsg(otherPlayer, (msg.replace("has","was").replace("recovered!", "recovered for you!")));
                    }
                  else
                  {
                    if (!console)
                    {
                      actPlayer.getInventory().addItem(item);
                      sendMsg(actPlayer, msg);
                    }
                  }
                  // Clearing the drop date and stash id records the knapsack as back in hand. msg
                  // is then emptied so the final doMsg sends nothing more.
                  SackData.instance.setKnapsackDropDate(ownerUUID, knapsack, null);
                  SackData.instance.setKnapsackStashId(SackData.instance.getSackOwnerUUID(sackOwner), sackId, null);
                  msg = "";
               }
            else
                msg = "&f" + knapsack + " &cis on your back! Check your inventory!";
           else msg = "&f" + knapsack + " &cis stashed! Can't recover a stashed Knapsack!";

         doMsg(msg);

     }


    @Override
      protected Boolean isInvalid(CommandSender sender, String node)
       {
           // Only players are permission-checked; the denial sound plays to the player field that
           // OnCommand set.
           if (!console)
           {
             if (!plugin.hasPermission(((Player)sender), node))
             {
                 sendMsg("&cYou don't have permission for that!");
                 if (SoundEvents.areSoundsEnabled())
                    Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(),
                                              Sounds.instance.getVolume(), Sounds.instance.getPitch());
                return true;
             }
         }
        return false;
    }
}
