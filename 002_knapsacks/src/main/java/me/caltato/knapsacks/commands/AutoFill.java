/*
 * Runs the knapsack auto-fill subcommand for a player: it manages the ordered chain of knapsacks
 * that items fill into, each sack's filling flags and preferred items, and the player's global
 * fill preferences. OnCommand resolves whose data to act on into uuid, loads the stored chain from
 * SackData into the static fills list, and collects the ids named in the command into the static
 * sacks list. mergeSacksIntoFills then adds or removes those ids, and processFinalFills rewrites
 * held sacks' lore, saves the chain and refreshes the player's FillMethods nodes. Per-sack helpers
 * read and write through the uuid, knapsack and sackId fields, so those must be set before any
 * flag or item getter or setter is called.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.Arrays;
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
import me.caltato.knapsacks.supportmethods.SackSizes;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The instance fields are scratch state for one command run. Each call overwrites them, and
 * doClears(true) resets the identity fields between runs.
 */
public class AutoFill extends CommandHandler {
   private String playerName;
   private String sackowner;
   private String sackname;
   /**
    * Comma-separated chain as stored in SackData when the command started. It tells whether the
    * chain is new and supplies the ids for REMOVEALL.
    */
   private String existingFills;
   private String uuid;
   /**
    * SackData key of the current sack, built by setKnapsack as "Knapsack~" plus the id.
    */
   private String knapsack;
   /**
    * Comma-separated per-sack flags such as -on, -off, -first, -nomsg and -allmsg. The getters
    * reload it from SackData on every read.
    */
   private String sackFlags;
   /**
    * Comma-separated global flags for the player, kept in the same format as the sack flags.
    */
   private String playerPrefs;
   /**
    * Comma-separated preferred items for the current sack. The sentinel CLEAR_ITEMS is turned into
    * an empty string when saved.
    */
   private String sackAfpItems;

   private int sackId;
   private int sackSize;
   /**
    * Cap on chain length; a value of 0 skips every cap check and cap message.
    */
   private int maxFills;

   /**
    * Set by REMOVE and REMOVEALL, since both contain "REMOVE". It changes id filtering, the result
    * wording and the console log.
    */
   private boolean remove;
   private boolean console;
   /**
    * Set when ADD names an id already in the chain, which makes the command rebuild the chain in
    * the typed order.
    */
   private boolean reorder;
   private boolean hasFillsPerm;
   /**
    * True only when a list command resolved another name to a uuid. Messages then speak of
    * "Player" instead of "You".
    */
   private boolean isOtherPlayer;

   private Player actPlayer;

   public AutoFill(Knapsacks plugin) {
      super(plugin);
   }

   /**
    * Both lists are static, so every AutoFill instance shares them. fills holds the working chain
    * in order and sacks holds the ids named by the current command. doClears empties both.
    */
   private static ArrayList<String> fills = new ArrayList<>();
   private static ArrayList<String> sacks = new ArrayList<>();

   /**
    * Dispatch order: base permission, config switch, help pages, target resolution for "list
    * <name>", uuid and creative-mode checks, then one of three forms. The forms are a global flag
    * (args[1] contains "-"), a word subcommand, or a numeric sack id followed by an action. Every
    * path returns true.
    */
   @Override
   protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
      this.sender = sender;
      player = (Player) sender;
      actPlayer = (Player) sender;
      // Decides whether messages carry colour codes and whether processFinalFills logs a summary
      // line.
      console = NotificationServices.getNsAutoFillsConsoleEnabled();
      // These flags live on the instance, so they are reset here or a previous run's values would
      // carry over.
      remove = false;
      reorder = false;

      if (isInvalid(sender, Perms.AUTO_FILL.getNode())) {
         return true;
      } else if (!plugin.getConfig().getBoolean("Config.AutoFill.Enabled")) {
         sendMsg(ChatColor.RED + "Auto-Filling Knapsacks is disabled on the Server!!");
         if (SoundEvents.areSoundsEnabled()) {
            Sounds.instance.playSound(actPlayer
                    , SoundEvents.EventName.CANTSHARE.getNodeName()
                    , Sounds.instance.getVolume(), Sounds.instance.getPitch());
         }
         doClears(true);
         return true;
      } else if (args.length == 1) {
         showFillsExtendedHelp(1);
         return true;
      } else if (args.length == 2 && args[1].equalsIgnoreCase("HELP")) {
         showFillsExtendedHelp(1);
         return true;
      } else if (args.length > 2 && args.length <= 3 && args[1].equalsIgnoreCase("HELP")) {
         if (Utils.isNumeric(args[2])) {
            if (Integer.valueOf(args[2]) >= 1 && Integer.valueOf(args[2]) <= 4) {
               showFillsExtendedHelp(Integer.valueOf(args[2]));
               return true;
            }
         }
         showFillsExtendedHelp(1);
         return true;
      }

      // "list <name>" looks up the owner uuid from the colour-stripped name. A
      // NullPointerException from that lookup is reported as an unknown player and ends the
      // command.
      if (args.length == 3 && (args[1].equalsIgnoreCase("LIST")
              || args[1].equalsIgnoreCase("L")) && args[2] != null) {
         try {
            setStrUUID(SackData.instance.getSackOwnerUUID(ChatColor.stripColor(args[2])));
            if (uuid != null) {
               setOtherPlayer(true);
            }
         } catch (NullPointerException np) {
            sendMsg((!console ? ChatColor.DARK_RED : "") + args[2]
                    + " is not a valid Player or Knapsack owner?? Check your spelling?");

            if (SoundEvents.areSoundsEnabled()) {
               Sounds.instance.playSound(actPlayer
                       , SoundEvents.EventName.INVALIDCMD.getNodeName()
                       , Sounds.instance.getVolume(), Sounds.instance.getPitch());
            }
            return true;
         }
      } else {
         // Every form other than listing another player acts on the sender's own data.
         setStrUUID(actPlayer.getUniqueId().toString());
         setOtherPlayer(false);
      }

      // uuid can only be null after the list lookup, where args[2] exists, so the message can name
      // it.
      if (uuid == null) {
         String msg = args[2] + " not a valid argument or player!";

         if (!console) {
            sendMsg(actPlayer, ChatColor.RED + msg);
         } else {
            sendMsg(msg);
         }
         return true;
      } else if (actPlayer.getGameMode() == GameMode.CREATIVE) {
         sendMsg(actPlayer, "&cAuto-Fills Forbidden while in Creative Mode!");
         return true;
      } else if (noSacksToFill()) {
         return true;
      }

      // The owner name is lower-cased and kept only for the "<name> is Auto-Filling" header when
      // listing another player.
      setPlayerName(SackData.instance.getSackOwnerName(getStrUUID()).toLowerCase());
      setHasPermission(plugin.hasPermission(actPlayer, Perms.AUTO_FILL.getNode()));
      setMaxFills(SackMethods.instance.maxAutoFills());
      // The static lists are emptied before the stored chain is rebuilt. Without this, ids from an
      // earlier run would remain in fills.
      doClears(false);
      // existingFills must be loaded before buildExistingFills splits it into fills.
      setExistingFills();
      buildExistingFills();
      String cmd = null;

      // The global form takes exactly one argument after the subcommand, for example "-t" or
      // "-flags".
      if (args.length > 1 && args.length <= 2 && args[1].contains("-")) {
         // This check runs after the shared lists were filled, so denial clears everything.
         if (isInvalid(sender, Perms.AUTO_FILL_PLAYER_FLAGS.getNode())) {
            doClears(true);
            return true;
         }

         boolean toggle = true;
         String oldFlags = getPlayerPreferences();
         String flags = "";
         cmd = args[1].toLowerCase();

         switch (cmd) {
            case "-o":
            case "-t":
            case "-nomsg":
            case "-allmsg":
               // If the FILLING_ON node is off, the toggle is applied only when the player holds a
               // sack from the fill chain. Otherwise toggle stays true.
               if (!FillMethods.instance.getFillPlayerNode(actPlayer,FillNodes.FILLING_ON.getNode())) {
                  //  check if the player is holding a fill-chain sack
                  toggle = FillMethods.instance.isPlayerHoldingFillChain(actPlayer);
               }

               if (toggle) {
                  // With stored "-on,-nomsg", the option -t gives "-off,-nomsg", which is saved
                  // and then listed back.
                  flags = parseOption(cmd, oldFlags, null, null);
                  sendMsg(actPlayer, "&aGlobal Auto-Fill Preferences Updated...");
                  setPlayerPreferences(flags);
                  sendMsg(actPlayer, listPlayerPreferences());
               }
               break;
            case "-f":
            case "-flags":
               sendMsg(actPlayer, listPlayerPreferences());
               break;
            default:
               showFillsExtendedHelp(4);
               break;
         }
      } else if (args.length > 1 && args.length <= 3 && Utils.isChar(args[1]) && !args[1].matches("[+-]")) {

         cmd = args[1].toUpperCase();

         if (cmd.contains("FLAGSCLEAR")) {
            // setPlayerPreferences turns an empty string into "-on", which is why the message says
            // filling defaults to ON.
            setPlayerPreferences("");
            sendMsg(actPlayer, "&aGlobal Auto-Fill Preferences Cleared! Defaulting to ON!");
            doClears(true);
            return true;
         }

         // contains matches both REMOVE and REMOVEALL. Either one stops here when no chain is
         // stored.
         if (cmd.contains("REMOVE")) {
            if (!hasExistingFills()) {
               return true;
            }

            remove = true;
         } else if (cmd.contains("LIST")
                 || cmd.equalsIgnoreCase("L")) {
            if (Knapsacks.debug) {
               System.out.println("actPlayer: " + ChatColor.stripColor(actPlayer.getName())
                       + ", fills.size = " + fills.size());
            }

            // Listing someone else's chain also needs LIST_OTHER. Listing your own only needs the
            // base permission checked earlier.
            if (args.length == 3 && args[2] != null
                    && getOtherPlayer()
                    && !plugin.hasPermission(actPlayer, Perms.LIST_OTHER.getNode())) {
               sendMsg(ChatColor.DARK_RED + "No permission to list other players Fills!");

               if (SoundEvents.areSoundsEnabled()) {
                  Sounds.instance.playSound(actPlayer
                          , SoundEvents.EventName.NOPERMS.getNodeName()
                          , Sounds.instance.getVolume(), Sounds.instance.getPitch());
               }

               doClears(true);
               return true;
            }

            // fills already holds the target's chain from buildExistingFills, whichever player was
            // resolved.
            sendMsg(actPlayer, getFillsList());
            doClears(true);
            return true;
         } else if (cmd.contains("DEF")
                 || cmd.equalsIgnoreCase("D")) {
            // Returns without doClears. The next run's doClears(false) still empties the lists
            // before they are rebuilt.
            sendMsg(actPlayer, listDefaultFillMethods());
            return true;
         } else if (!cmd.equalsIgnoreCase("ADD")) {
            // From here on, cmd is ADD or contains REMOVE.
            showFillsExtendedHelp(1);
            return true;
         }

         if (!remove && args.length == 3) {

            // isValidSackEntries returns true when any id is invalid, so one bad id rejects the
            // whole ADD.
            if (isValidSackEntries(args[2])) {
               doClears(false);
               return true;
            } else if (args[2].contains(" ") && !args[2].contains(",")) {
               showFillsExtendedHelp(1);
               return true;
            }
         }

         // only REMOVEALL works without a list of ids
         if (args.length < 3 && !cmd.equalsIgnoreCase("REMOVEALL")) {
            showFillsExtendedHelp(1);
            return true;
         }

         String[] tmp = null;

         // REMOVEALL takes its ids from the stored chain. ADD and REMOVE take them from the comma
         // list in args[2].
         if (!cmd.equalsIgnoreCase("REMOVEALL")) {
            if (args.length > 2) {
               // Only the first argument after the subcommand is split, so the ids must be one
               // comma-joined word.
               tmp = args[2].split(",");
            }
         } else {
            tmp = getExistingFills().split(",");
         }

         // REMOVE skips ids that are not in the chain. ADD keeps only sacks currently held, since
         // isHolding returned non-null. Removal does not require holding the sack, so every
         // surviving REMOVE id reaches sacks.
         for (String id : tmp) {
            if (remove && !doesFillExist(id)) {
               sendMsg(actPlayer
                       , ChatColor.GOLD + "&9[&7Knapsack~" + id + "&9]"
                               + " is not an Auto-Fill. Ignoring!");
               continue;
            }

            knapsack = "Knapsack~" + id;
            ItemStack isHolding = SackItems.isHolding(knapsack, actPlayer, ChatColor.stripColor(actPlayer.getName()));
            if (isHolding == null && !remove) {
               sendMsg(actPlayer, ChatColor.GOLD + "&aCan't!  [&7Knapsack~" + id + "&a] is not on your back! "
                       + (sacks.size() > 1 ? " Skipping..." : ""));
            } else {
               // Naming an existing id switches ADD into reorder. For chain 3,5,7, "add 7,3"
               // reorders, and the chain becomes 7,3; 5 is dropped.
               if (doesFillExist(id) && !remove && !reorder) {
                  reorder = true;
               }

               sacks.add(id);
            }
         }

         if (cmd.contains("ADD") && reorder) {
            // During reorder, fills is emptied so mergeSacksIntoFills rebuilds it purely from
            // sacks in the typed order.
            fills.clear();
            sendMsg(actPlayer, "&cAttempting to Re-Order your Fill-Chain...");
         }

         if (getMaxFills() != 0) {
            // A reorder is refused when it names more ids than the cap. fills was just cleared, so
            // the message reports the full cap.
            if (reorder && sacks.size() > getMaxFills()) {
               sendMsg(actPlayer, ChatColor.GOLD + "Too many fills while trying to re-order...");
               sendMsg(ChatColor.GOLD + "You can have&5 " + (getMaxFills() - fills.size()) + "&6 auto-fill"
                       + (getMaxFills() - fills.size() > 1 ? "s" : ""));

               if (SoundEvents.areSoundsEnabled()) {
                  Sounds.instance.playSound(actPlayer
                          , SoundEvents.EventName.CANTSHARE.getNodeName()
                          , Sounds.instance.getVolume(), Sounds.instance.getPitch());
               }

               return true;
            } else if (!cmd.contains("REMOVE") && fills.size() + sacks.size() > getMaxFills() && !reorder) {
               sendMsg(ChatColor.GOLD + "You have &5" + fills.size() + "&6 Auto-Fill" + (fills.size() > 1 ? "s" : "") + " set-up");
               sendMsg(ChatColor.GOLD + "You can add&5 " + (getMaxFills() - fills.size()) + "&6 more fill"
                       + (getMaxFills() - fills.size() > 1 ? "s" : ""));

               if (SoundEvents.areSoundsEnabled()) {
                  Sounds.instance.playSound(actPlayer
                          , SoundEvents.EventName.CANTSHARE.getNodeName()
                          , Sounds.instance.getVolume(), Sounds.instance.getPitch());
               }

               if (cmd.equalsIgnoreCase("ADD")) {
                  // Applies "-on" to the sack currently in knapsack, which is the last id examined
                  // in the loop above.
                  checkSetFillSackState();
               }

               return true;
            }
         }

         if (!cmd.contains("LIST") || !cmd.contains("DEF") || !cmd.equalsIgnoreCase("D")) {
            // After this call fills holds the updated chain, which processFinalFills saves.
            mergeSacksIntoFills(cmd);

            // ADD stops when no held sack passed or the merge left fills empty. REMOVE continues
            // even when empty, so an empty chain can be saved.
            if (!cmd.contains("REMOVE")) {
               if (sacks.size() <= 0) {
                  doClears(true);
                  return true;
               } else if (fills.size() <= 0) {
                  doClears(true);
                  return true;
               }
            }

            processFinalFills(cmd);
         }
      } else if (args.length > 2 && args.length <= 4 && Utils.isNumeric(args[1])) {
         setSackId(Integer.valueOf(args[1]));

         // The id must be a sack owned by the sender. A true result means it was rejected.
         if (isValidSackEntries(String.valueOf(sackId))) {
            doClears(true);
            return true;
         }

         // Flags and preferred items can only be changed for sacks already in the chain.
         if (!doesFillExist(String.valueOf(sackId))) {
            sendMsg(actPlayer, "&aKnapsack~" + sackId + " is not in your Fill-Chain!");
            doClears(true);
            return true;
         }

         // knapsack and sackId must be set before the owner, name and size lookups and before the
         // flag and item getters below, which all key on them.
         setKnapsack(getSackId());

         setSackowner();
         setSackname();
         setSackSize(uuid, knapsack);

         String oldFlags = getSackFlags();
         String existing = getSackAfpItems();
         String newEntry = "";
         String flags = "";
         String items = "";

         boolean multi = false;

         if (args.length == 4) {
            // The optional fourth argument holds the item entries for add or rem, lower-cased.
            newEntry = args[3].toLowerCase();
         }

         cmd = args[2].toLowerCase();

         switch (cmd) {
            case "-o":
            case "-t":
            case "-first":
            case "-nomsg":
            case "-allmsg":
               if (isInvalid(sender, Perms.AUTO_FILL_SACK_FLAGS.getNode())) {
                  doClears(true);
                  return true;
               }

               // Toggling -first on "-on,-first" removes it to "-on,", and parseOption strips the
               // trailing comma to leave "-on".
               flags = parseOption(cmd, oldFlags, null, null);

               // Only a non-empty result is saved and echoed.
               if (flags != null && !flags.isEmpty()) {
                  setSackFlags(flags);
                  sendMsg(actPlayer, "&aKnapsack~" + sackId + "'s filling flags updated...");
                  sendMsg(actPlayer, listSackFlags());

                  // reset the player's fill-first node
                  FillMethods.instance.setFillPlayerNode(actPlayer
                          , FillNodes.FILL_FIRST.getNode(), false);
               }
               break;
            case "-f":
            case "-flags":
               if (isInvalid(sender, Perms.AUTO_FILL_SACK_FLAGS.getNode())) {
                  doClears(true);
                  return true;
               }

               sendMsg(actPlayer, listSackFlags());
               break;
            case "l":
            case "list":
               sendMsg(actPlayer, listSackPreferredItems());
               sendMsg(actPlayer, listSackFlags());
               break;
            case "clear":
               if (isInvalid(sender, Perms.AUTO_FILL_PREFERRED.getNode())) {
                  doClears(true);
                  return true;
               }

               // The sentinel is replaced by an empty string inside saveSackAfpItems before
               // storing.
               setSackAfpItems("CLEAR_ITEMS");
               sendMsg(actPlayer, "&aKnapsack~" + sackId + "'s preferred items have been cleared!");
               break;
            case "flagsclear":
               if (isInvalid(sender, Perms.AUTO_FILL_SACK_FLAGS.getNode())) {
                  doClears(true);
                  return true;
               }

               setSackFlags("");
               sendMsg(actPlayer, "&aKnapsack~" + sackId + "'s filling flags cleared!");
               break;
            case "add":
            case "rem":
               if (isInvalid(sender, Perms.AUTO_FILL_PREFERRED.getNode())) {
                  doClears(true);
                  return true;
               }

               // multi only changes the wording of the failure message.
               multi = newEntry.split(",").length > 1;

               //  validate entries {add = true || rem = false}
               items = parseOption(cmd, null, existing, newEntry);

               // items matched, or all items removed
               if ((items != null && !items.isEmpty())
                       || (items.equalsIgnoreCase("--NONE--"))) {


                  // "--NONE--" after rem means every item was removed, so the list is stored as
                  // empty through the sentinel.
                  if ((cmd.equals("rem") && items.equalsIgnoreCase("--NONE--"))) {
                     setSackAfpItems("CLEAR_ITEMS");
                     sendMsg(actPlayer, "&aAll Knapsack~" + sackId + "'s preferred items were removed!");
                  } else {
                     setSackAfpItems(items);
                     sendMsg(actPlayer, "&aKnapsack~" + sackId + "'s preferred items updated...");
                  }

                  sendMsg(actPlayer, listSackPreferredItems());

                  if (cmd.contains("add")) {
                     // Adding preferred items also forces the sack on, while keeping its -first
                     // and message flags.
                     checkSetFillSackState();
                  }
               } else if (!items.equalsIgnoreCase("--NONE--")) {
                  sendMsg(actPlayer, "&cCould not match entr"
                          + (multi ? "ies" : "y") + " (&a" + newEntry + "&c) to an item...");
                  if (multi) {
                     sendMsg(actPlayer, "&aTry entering each item seperately to find the mis-match!");
                  }
               }
               break;
            default:
               showFillsExtendedHelp(2);
               break;
         }
      } else {
         // arguments did not match any fill command
         if (args.length > 1) {
            sendMsg(actPlayer, ChatColor.RED + "\n  Not valid for the [FILL] command!\n");
         }
         showFillsExtendedHelp(2);
      }

      // Keeps uuid and the other identity fields but empties the shared lists.
      doClears(false);
      return true;
   }

   /**
    * Returns true when the input is invalid. It stops at the first entry that is not numeric or
    * not a sack of the sender, messages it and plays BADSACKSIZE. Ownership is checked against the
    * sender's uuid, not the resolved target. Integer.valueOf normalises "07" to the key
    * "Knapsack~7".
    */
   private boolean isValidSackEntries(String input) {
      boolean invalid = false;
      String[] entries = input.split(",");

      for (String sackEntry : entries) {
         if (!Utils.isNumeric(sackEntry)) {
            invalid = true;
            sendMsg("\n&aKnapsack~" + sackEntry + " is not a valid Knapsack!\n&cNothing was added to the Fill Chain!");
            break;
         } else {
            if (!SackData.instance.knapsackExist(actPlayer.getUniqueId().toString(), "Knapsack~" + Integer.valueOf(sackEntry))) {
               invalid = true;
               sendMsg("\n&aKnapsack~" + sackEntry + " is not a valid Knapsack!\n&cNothing was added to the Fill Chain!");
               break;
            }
         }
      }

      if (invalid && SoundEvents.areSoundsEnabled()) {
         Sounds.instance.playSound(actPlayer
                 , SoundEvents.EventName.BADSACKSIZE.getNodeName()
                 , Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }

      return invalid;
   }

   /**
    * Page 1 is always shown. Pages 2 to 4 appear only with their permission; without it, only the
    * footer lines print. Page 2 adds a divider if either later permission is held, and page 3 adds
    * one if the player-flags permission is held. The INVALIDCMD sound plays on every call,
    * including an explicit help request.
    */
   private void showFillsExtendedHelp(int page) {
      boolean hasSackFlagsPerm = false;
      boolean hasPreferredPerm = false;
      boolean hasPlayerFlagsPerm = false;

      if (plugin.hasPermission(actPlayer, Perms.AUTO_FILL_SACK_FLAGS.getNode())) {
         hasSackFlagsPerm = true;
      }

      if (plugin.hasPermission(actPlayer, Perms.AUTO_FILL_PREFERRED.getNode())) {
         hasPreferredPerm = true;
      }

      if (plugin.hasPermission(actPlayer, Perms.AUTO_FILL_PLAYER_FLAGS.getNode())) {
         hasPlayerFlagsPerm = true;
      }

      if (page == 1) {
         sendMsg(ChatColor.DARK_GREEN + "--------------- G E N E R A L -----------------------");
         sendMsg(ChatColor.GOLD + "/ks fill add [&7id&6,&7id&6,&7id&6] - Add fill [id] to fills");
         sendMsg(ChatColor.GOLD + "/ks fill remove [&7id&6,&7id&6,&7id&6] - Remove [id] from fills");
         sendMsg(ChatColor.GOLD + "/ks fill removeall - Remove all fills in chain");
         sendMsg(ChatColor.GOLD + "/ks fill l &7or&6 list (&7player&6) - List all Auto-Fills");
         sendMsg(ChatColor.GOLD + "/ks fill d &7or&6 def - Default Fill-First Methods");
      }

      if (hasSackFlagsPerm && page == 2) {
         extendedHelpPageTwo();
         if (hasPreferredPerm || hasPlayerFlagsPerm) {
            showMenuDivider();
         }
      }

      if (hasPreferredPerm && page == 3) {
         extendedHelpPageThree();
         if (hasPlayerFlagsPerm) {
            showMenuDivider();
         }
      }

      if (hasPlayerFlagsPerm && page == 4) {
         extendedHelpPageFour();
      }

      if (page == 1) {
         showMenuDivider();
         sendMsg(ChatColor.GRAY + "Enter Knapsack Id's seperated by commas & no spaces");
         sendMsg(ChatColor.GRAY + "Re-order your Fill-Chain with /ks fill add [&7id&e,&7id&e,&7id&e]");
      } else {
         // Pages 2 and 3 describe item and flag entry. Page 4 covers global settings, so those
         // hints are left out.
         if (page != 4) {
            sendMsg(ChatColor.YELLOW + "Enter Item Names or Item Ids & Flags seperated by commas");
            sendMsg(ChatColor.YELLOW + "Sacks removed from a chain keep all flags prev. set!");
         }
      }

      if (page == 3) {
         sendMsg(ChatColor.RED + "/ks item [name, id or short name] - Item Lookup Utility");
      }

      showMenuDivider();
      sendMsg(ChatColor.GRAY + "/ks fill help # - Show Fills Help Page (1-4)");
      showMenuDivider();

      if (SoundEvents.areSoundsEnabled()) {
         Sounds.instance.playSound(actPlayer
                 , SoundEvents.EventName.INVALIDCMD.getNodeName()
                 , Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
   }

   private void showMenuDivider() {
      sendMsg(ChatColor.GREEN + "-----------------------------------------------------");
   }

   /**
    * Sack-level flag commands; the numeric-id branch of OnCommand handles each of these options.
    */
   private void extendedHelpPageTwo() {
      sendMsg(ChatColor.DARK_GREEN + "\n-------- S A C K  L E V E L  C O N T R O L ------------");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] -o &7or&6 -t - Toggle Knapsack [&7id&6] on/off");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] -first - Fill Knapsack [&7id&6] first");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] -nomsg - Toggle Knapsack [&7id&6] Transfer Msgs");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] -allmsg - Toggle All Knapsack [&7id&6] Fill Msgs");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] l &7or&6 list - List Knapsack [&7id&6] Preferred Items");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] -f &7or&6 -flags - Show Knapsack [&7id&6] flags");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] flagsclear - Clear Knapsack [&&id&6]'s Flags");
   }

   /**
    * Preferred-item commands, handled by the add, rem and clear cases of the numeric-id branch.
    */
   private void extendedHelpPageThree() {
      sendMsg(ChatColor.DARK_GREEN + "\n---------- P R E F E R R E D  I T E M S -------------");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] add [&7item&6,&7..&6] - Add Items to Fill [&7id&6]");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] rem [&7item&6,&7..&6] - Remove Items from Fill [&7id&6]");
      sendMsg(ChatColor.GOLD + "/ks fill [&7id&6] clear - Clear Knapsack [&7id&6]'s Preferred Items");
   }

   /**
    * The toggle label names the state a toggle would produce. getPlayerAutoFillState counts empty
    * preferences as on, so a new player sees "Off".
    */
   private void extendedHelpPageFour() {
      sendMsg(ChatColor.DARK_GREEN + "\n------- G L O B A L  F I L L  S E T T I N G S -------");
      sendMsg(ChatColor.GOLD + "/ks fill -o &7or&6 -t - Toggle Auto-Fills "
              + (!getPlayerAutoFillState() ? "&fOn" : "&aOff"));
      sendMsg(ChatColor.GOLD + "/ks fill -nomsg  - Toggle Transfer Global Filling Msgs");
      sendMsg(ChatColor.GOLD + "/ks fill -allmsg - Toggle All Global Filling Msgs");
      sendMsg(ChatColor.GOLD + "/ks fill -f &7or&6 -flags - Show Your Global Filling Flags");
      sendMsg(ChatColor.GOLD + "/ks fill flagsclear - Clear Your Global Filling Flags");
   }

   /**
    * Flag options toggle by string replacement on a comma-separated list; add and rem are passed
    * to FillMethods validation. Examples: "" with -t gives "-on"; "-on,-nomsg" with -t gives
    * "-off,-nomsg"; "-first" with -nomsg gives "-first,-nomsg". An unknown cmd gives "". oldFlags
    * must be non-null for the flag cases.
    */
   private String parseOption(String cmd, String oldFlags, String oldItems, String newItems) {
      String setting = "";

      switch (cmd) {
         case "-o":
         case "-t":
            // An empty flag set toggles to on, because filling defaults to on when nothing is
            // stored.
            if (oldFlags.isEmpty()) {
               setting = "-on";
            } else {
               if (oldFlags.contains("-on")) {
                  setting = oldFlags.replace("-on","-off");
               } else if (oldFlags.contains("-off")) {
                  setting = oldFlags.replace("-off","-on");
               } else if (!oldFlags.contains("-on")) {
                  setting = oldFlags + ","+"-on";
               }
            }

            break;
         case "-first":
            if (oldFlags.isEmpty()) {
               setting = "-first";
            } else {
               if (oldFlags.contains("-first")) {
                  setting = oldFlags.replace("-first", "");
               } else if (!oldFlags.contains("-first")) {
                  setting = oldFlags + "," + "-first";
               }
            }

            break;
         case "-nomsg":
            if (oldFlags.isEmpty()) {
               setting = "-nomsg";
            } else {
               // -nomsg and -allmsg exclude each other. Choosing one replaces the other in place,
               // and choosing the one already set removes it.
               if (oldFlags.contains("-allmsg")) {
                  setting = oldFlags.replace("-allmsg", "-nomsg");
               } else if (oldFlags.contains("-nomsg")) {
                  setting = oldFlags.replace("-nomsg", "");
               } else if (!oldFlags.contains("-nomsg")) {
                  setting =  oldFlags + "," + "-nomsg";
               }
            }

            break;
         case "-allmsg":
            if (oldFlags.isEmpty()) {
               setting = "-allmsg";
            } else {
               if (oldFlags.contains("-nomsg")) {
                  setting = oldFlags.replace("-nomsg", "-allmsg");
               } else if (oldFlags.contains("-allmsg")) {
                  setting = oldFlags.replace("-allmsg", "");
               } else if (!oldFlags.contains("-allmsg")) {
                  setting = oldFlags + "," + "-allmsg";
               }
            }

            break;
         case "add":
         case "rem":
            setting = FillMethods.instance.validateSackAfpItems(actPlayer, newItems, oldItems, cmd.equals("add"));
            break;
         default:
            break;
      }

      // strip spaces and stray leading/trailing commas
      setting = setting.replaceAll(" ","");
      // Only one leading and one trailing comma are removed, which covers the single comma left by
      // a removal at either end.
      if (setting.startsWith(",")) setting = setting.substring(1,setting.length());
      if (setting.endsWith(",")) setting = setting.substring(0,setting.length() - 1);

      return setting;
   }

   /**
    * Reads the items directly from SackData using uuid and knapsack, so setKnapsack must have run.
    * Empty or "--NONE--" is shown as "-- ANY --", and commas are recoloured as separators.
    */
   private String listSackPreferredItems() {
      StringBuilder msg = new StringBuilder();
      msg.append("&2Items auto-filling into &aKnapsack~" + sackId + "\n");
      String afp = SackData.instance.getPlayerAutoFillPreferredItems(uuid, knapsack);

      msg.append("&2\u2550\u00bb&6 "
              + (!afp.isEmpty() && !afp.equalsIgnoreCase("--NONE--") ? afp : "&3-- ANY --").replace(",", "&9, &6"));

      return msg.toString();
   }

   /**
    * Reads the global flags fresh from SackData on each call, so it shows the value just saved.
    */
   private String listPlayerPreferences() {
      StringBuilder msg = new StringBuilder();
      msg.append("&2Auto-Fill Global Preferences" + "\n");
      msg.append("&2\u2550\u00bb&6 "
              + getPlayerPreferences().replace(",", "&9, &6"));

      return msg.toString();
   }

   private String listSackFlags() {
      StringBuilder msg = new StringBuilder();
      msg.append("&2Auto-filling flags for &aKnapsack~" + sackId + "\n");
      msg.append("&2\u2550\u00bb&6 "
              + getSackFlags().replace(",", "&9, &6"));

      return msg.toString();
   }

   /**
    * True, with a message, when SackData has no record for the resolved uuid. That check is what
    * lets later lookups assume the owner exists.
    */
   private boolean noSacksToFill() {
      if (!SackData.instance.sackOwnerUUIDExist(getStrUUID())) {
         String msg = (getOtherPlayer() ? "Player does not have Knapsacks to fill items into!!"
                 : "You do not have any Knapsacks to fill items into!");

         sendMsg(ChatColor.RED + msg);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Appends the non-empty ids of existingFills to fills in stored order. Splitting an empty
    * string gives one empty entry, which is skipped, so an empty chain adds nothing. It does not
    * clear fills first, so doClears must run before it.
    */
   public void buildExistingFills() {
      String[] existing = getExistingFills().split(",");

      if (existing.length >= 1) {
         for (String e : existing) {
            if (!e.isEmpty()) {
               fills.add(e);
            }
         }
      }
   }

   /**
    * Returns false, with a message and sound, when no chain is stored.
    */
   private boolean hasExistingFills() {
      if (!getExistingFills().isEmpty() && getExistingFills() != null) {
         return true;
      } else {
         String msg = (getOtherPlayer() ? "Player does not have any Auto-Fills!"
                 : "No Auto-Fills are configured!");

         sendMsg(ChatColor.RED + msg);
         if (SoundEvents.areSoundsEnabled()) {
            Sounds.instance.playSound(actPlayer
                    , SoundEvents.EventName.CANTSHARE.getNodeName()
                    , Sounds.instance.getVolume(), Sounds.instance.getPitch());
         }
         return false;
      }
   }

   /**
    * For REMOVE each id is taken out of fills. For ADD an id is added after confirming the sack
    * exists for uuid, either when reordering or when it is not in the stored chain. For chain 3,5,
    * "add 8" gives 3,5,8. Any other cmd, which here means REMOVEALL, clears fills.
    */
   private void mergeSacksIntoFills(String cmd) {
      for (String id : sacks) {
         if (cmd.equalsIgnoreCase("REMOVE")) {
            // Removes by value through remove(Object), matching the first equal id string.
            fills.remove(id);
         } else {
            if (cmd.equalsIgnoreCase("ADD")) {
               if (reorder || !reorder && !(Arrays.asList(getExistingFills().split(",")).contains(id) || reorder)) {
                  if (!SackData.instance.knapsackExist(uuid, "Knapsack~" + id)) {
                     sendMsg(ChatColor.RED + "Knapsack~" + id + " is not a valid Knapsack!");

                     if (SoundEvents.areSoundsEnabled()) {
                        Sounds.instance.playSound(actPlayer
                                , SoundEvents.EventName.INVALIDCMD.getNodeName()
                                , Sounds.instance.getVolume(), Sounds.instance.getPitch());
                     }
                  } else {
                     fills.add(id);
                  }
               }
            } else {
               fills.clear();
            }
         }
      }
   }

   /**
    * Goes through fills for ADD or sacks for REMOVE and REMOVEALL. For each sack it loads the
    * details and rewrites the lore of the held sack. REMOVE then clears that sack's FillMethods
    * data, and ADD forces the sack on. REMOVEALL only rewrites lore. Afterwards it saves the
    * chain, syncs the player nodes, reports the result and may log to the console.
    */
   private void processFinalFills(String cmd) throws Exception {
      ArrayList<String> tmp = new ArrayList<>(cmd.equalsIgnoreCase("ADD") ? fills : sacks);

      for (String id : tmp) {
         // Loading order matters: sackId and knapsack first, because the size, name and owner
         // setters read them.
         setSackId(Integer.valueOf(id));
         setKnapsack(getSackId());
         setSackSize(uuid,knapsack);
         setSackname();
         setSackowner();

         if (loreSackUpdater(cmd,id)) {
            // Only sacks whose lore was rewritten, meaning held and owned, have their per-sack
            // fill data removed.
            if (cmd.equalsIgnoreCase("REMOVE")) {
               FillMethods.instance.removeFillSackFlags(actPlayer, id);
               FillMethods.instance.removeFillSackItems(actPlayer, id);
               FillMethods.instance.removeFillSacksPreferred(actPlayer, id);
               FillMethods.instance.removeFillSacksInvFull(actPlayer, id);

               continue;
            }

            // turn the sack's filling on, keeping its other flags
            if (!cmd.equalsIgnoreCase("REMOVEALL")) {
               checkSetFillSackState();
            }
         }
      }

      // a new fill-chain turns global filling on
      if (fills.size() > 0 && existingFills.isEmpty()) {
         // parseOption("-t", "") returns "-on", so the first chain stores global prefs of "-on"
         // unless they already contain it.
         if (!getPlayerPreferences().contains("-on")) {
            String prefs = parseOption("-t", "", null, null);
            setPlayerPreferences(prefs);
         }
      }

      // REMOVEALL or an empty result saves an empty chain. Otherwise the comma-joined fills are
      // saved, for example "7,3".
      SackData.instance.setPlayerAutoFills(uuid, cmd.equalsIgnoreCase("REMOVEALL")
              ? "" : fills.size() > 0
              ? getCompiledFills(fills) : "");

      // HAS_FILLS follows whether any chain remains after the change.
      FillMethods.instance.setFillPlayerNode(actPlayer
              , FillNodes.HAS_FILLS.getNode(), fills.size() > 0);

      // check if system fill nodes need removing or setting
      if (cmd.equalsIgnoreCase("REMOVEALL")) {
         // Clearing the whole chain turns off every per-player fill node and removes the system
         // nodes. Other commands let FillMethods decide which nodes to set.
         FillMethods.instance.setFillPlayerNodes(actPlayer
                 , getHasPermission(), false, false, false, false);

         FillMethods.instance.removePlayerSystemFillNodes(actPlayer, uuid);
      } else {
         FillMethods.instance.checkSetPlayerSystemFillNodes(actPlayer);
      }

      sendMsg(actPlayer, resultMsg(cmd));
      sendMsg(actPlayer, "\n" + getFillsList());

      if (SoundEvents.areSoundsEnabled()) {
         Sounds.instance.playSound(actPlayer
                 , SoundEvents.EventName.OPENOTHER.getNodeName()
                 , Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }

      // The console summary compares the chain at command start, the ids named in the command, and
      // the resulting chain.
      if (console) {
         StringBuilder msg = new StringBuilder();
         String existing = getExistingFills();
         String entries = getCompiledFills(sacks);
         String cur = getCompiledFills(fills);

         msg.append("[Knapsacks]:" + " ")
                 .append(ChatColor.stripColor(actPlayer.getName()) + " ");

         if (remove && !cmd.contains("REMOVEALL")) {
            msg.append("removed (Knapsack: " + entries + ")");
         }

         if (reorder) {
            msg.append("re-ordered fill-chain (from:" + existing + ") ");
         }

         if (cmd.equalsIgnoreCase("ADD") && !reorder) {
            msg.append("added (Knapsack: " + entries + ") to Fill-Chain");
         }

         if (cmd.equalsIgnoreCase("REMOVEALL")) {
            msg.append("removed (.all.)");
         }

         msg.append(" -- New Fill-Chain: (Knapsacks: ");
         if (cmd.equalsIgnoreCase("REMOVEALL")) {
            msg.append(" - EMPTY - ");
         } else {
            msg.append(cur + ")");
         }

         Knapsacks.logger.log(Level.INFO, String.format("%s", msg.toString()));
      }
   }

   /**
    * The shared lists are always emptied. With all set, the identity fields also reset, leaving
    * uuid as "" rather than null.
    */
   private void doClears(boolean all) {
      fills.clear();
      sacks.clear();

      if (all) {
         sackId = 0;
         uuid = "";
         knapsack = "";
         sackFlags = "";
         playerPrefs = "";
         existingFills = "";
         isOtherPlayer = false;
      }
   }

   /**
    * Tests the id against the current fills list.
    */
   private boolean doesFillExist(String id) {
      // Matching is exact string equality, so a typed "07" does not match a stored "7".
      if (fills.contains(id)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true only when the sack is held and its second lore line, colour-stripped, equals the
    * owner name ignoring case. The name is reset, and the lore is rebuilt with the key and owner,
    * a SHARED tag if the sack has shares, and an AUTO-FILL tag on non-remove commands while fills
    * is non-empty. A sack that is not held gets a skip message.
    */
   private boolean loreSackUpdater(String cmd, String id) {
      // rewrite the held sack's name and lore
      ItemStack isHolding = SackItems.isHolding(knapsack,actPlayer, ChatColor.stripColor(actPlayer.getName()));
      int size = getSackSize();

      if (isHolding != null) {
         // The held item must carry at least two lore lines, because index 1 is read for the
         // owner.
         if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(getSackowner())) {

            ItemMeta meta = isHolding.getItemMeta();
            ArrayList<String> lore = new ArrayList<>();

            meta.setDisplayName(getSackname());

            // lore: sack name, then owner in yellow
            lore.clear();
            lore.add(getKnapsack());
            lore.add(ChatColor.YELLOW + getSackowner());

            if (SackData.instance.getKnapsackHasShares(getStrUUID(),getSackId())) {
               lore.add(ChatColor.DARK_PURPLE + "            -SHARED-");
            }

            if ((!cmd.contains("REMOVE")) && fills.size() > 0) {
               lore.add(ChatColor.DARK_PURPLE + "         -AUTO-FILL-");
            }

            meta.setLore(lore);
            isHolding.setItemMeta(meta);
            return true;
         }
      } else {
         sendMsg(actPlayer,
                 ChatColor.RED + "Skipping Knapsack(" + id + " of size: " + size + ") not on your back!");
      }

      return false;
   }

   private String resultMsg(String cmd) {
      StringBuilder msg = new StringBuilder();

      // The count shown is the stored chain length for REMOVEALL, the named ids for REMOVE, and
      // the resulting chain for ADD.
      msg.append("&2(&f" + (cmd.equalsIgnoreCase("REMOVEALL")
              ? getExistingFills().split(",").length
              : cmd.equalsIgnoreCase("REMOVE")
              ? sacks.size() : fills.size()) + "&2)" + " Fill");

      // The plural "s" is dropped only when both sacks and fills have exactly one entry. Adding
      // one sack to an empty chain therefore reads "(1) Fill added".
      msg.append((cmd.equalsIgnoreCase("REMOVEALL")
              ? "s "
              : sacks.size() <= 1 && sacks.size() != 0
              ? (fills.size() <= 1 && fills.size() != 0) ? "" : "s "
              : "s ")
      + (remove ? "removed" : (reorder ? " reordered" : " added")));

      // Remaining room is the cap minus the chain length, or the full cap after REMOVEALL. With a
      // cap of 5 and 3 fills this reads "2 more Knapsacks".
      if (getMaxFills() != 0) {
         msg.append(ChatColor.GOLD + "\nYou can add&5 "
                 + (cmd.equalsIgnoreCase("REMOVEALL") ? getMaxFills()
                 : getMaxFills() - fills.size()) + "&6 more Knapsack");
         msg.append((cmd.equalsIgnoreCase("REMOVEALL")
                 ? "s" : ((getMaxFills() - fills.size() > 1)) ? "s" : " ") + " to your Fill-Chain.");
      }

      return msg.toString();
   }

   /**
    * Joins the trimmed non-empty entries with commas, so ["3","5","8"] gives "3,5,8". Whether a
    * comma follows depends on the entry's position in the full list, not on the entries kept.
    */
   private String getCompiledFills(ArrayList<String> sackIds) {
      String ids = "";
      int i = 1;

      for (Object entry : sackIds.toArray()) {
         if (!((String) entry).isEmpty()) {
            ids += ((String) entry).trim();

            if (i < sackIds.size()) {
               ids += ",";
            }
         }
         i++;
      }

      return ids;
   }

   /**
    * A header with "(count/max)", marked NOT when global prefs contain -off, followed by one
    * detail line per chained sack. With an empty chain it returns a single line saying there are
    * no fills.
    */
   private String getFillsList() {
      if (Knapsacks.debug) {
         System.out.println("af_getFillsList:  pl: " + actPlayer.getUniqueId().toString()
                 + ", plN: " + getPlayerName()
                 + ", other: " + getOtherPlayer());
      }

      StringBuilder list = new StringBuilder();

      if (Knapsacks.debug) {
         System.out.println("actPlayer: " + ChatColor.stripColor(actPlayer.getName())
                 + ", fills.size = " + fills.size());
      }

      if (fills.size() > 0) {
         String off = (getPlayerPreferences().contains("-off") ? "&cNOT " : "");

         list.append((getOtherPlayer() ? "&e" + getPlayerName() + "&2 is " : "&2You are ")
                 + off + "&2Auto-Filling items into &7(" + fills.size() + "/" + getMaxFills() + ")&2 Knapsack"
                 + (fills.size() > 0 ? "s" : "") + ": " + "\n" + "&2\u2550\u00bb&6 ");
         getSackInfoForFill(list);
         list.append("&7" + "-----------------------------------------------------" + "\n"
                 + "&2Use: '&7/ks fill help #&2' - Get Help with Auto-Fills" + "\n"
                 + "&7" + "-----------------------------------------------------" + "\n");
      } else {
         list.append((getOtherPlayer() ? "&5Player does not have any Auto-Fills!"
                 : "&5You don't have any Auto-Fills set-up!"));
      }

      return list.toString();
   }

   /**
    * For every id in fills it reloads sackId, knapsack, owner, name and size. Afterwards those
    * fields describe the last sack in the chain. Each line shows whether the sack fills first,
    * when flags contain -first or are empty or the config forces first for its size, or only when
    * full. It also shows whether the sack is on and its preferred-item filter.
    */
   private void getSackInfoForFill(StringBuilder list) {
      int i = 0;

      for (String sack : fills) {
         setSackId(Integer.valueOf(sack));
         setKnapsack(getSackId());
         setSackowner();
         setSackname();
         setSackSize(uuid,knapsack);

         String on = " &aOn&6, filling";
         String off = " &cNot&6 filling";
         String filtered = " &afiltered ";
         String full = " &awhen full";
         String forceFF = "&cis forced first";
         String afpItems = getSackAfpItems();
         // afp is true when the sack has any preferred items, which changes "when full" to
         // "filtered".
         boolean afp = !(afpItems.isEmpty() || afpItems == null);
         // The config lookup is keyed by the sack size as a string, so every sack of one size
         // shares this default.
         boolean sackGlobalFillFirst = plugin.sackAutoFillFirst(String.valueOf(getSackSize()));

         list.append(ChatColor.GOLD + "(")
                 .append(ChatColor.GRAY + "" + getSackId()).append(ChatColor.GOLD + ")&7-&6")
                 .append(getSackname());

         list.append(" &7-&6 Fill is:" + ChatColor.GOLD);

         // With flags "-on,-first" and no items the line reads "On, filling first". With flags
         // "-on", no config force and items set, it reads "On, filling filtered".
         if (getSackAutoFillFirstState() || sackGlobalFillFirst) {
            if (getSackAutoFillState()) {
               list.append(on).append((afp ? filtered : " ")).append((sackGlobalFillFirst ? forceFF : "&afirst"));
            } else {
               list.append(off);
            }
         } else {
            if (getSackAutoFillState()) {
               list.append(on).append((afp ? filtered : full));
            } else {
               list.append(off);
            }
         }

         list.append("\n");

         list.append("&7-Filter&8:-&6\u00BB&7 ");

         int x = 1;

         for (String item : afpItems.split(",")) {
            ItemInfo itm;
            // Vault's Items.itemByName resolves a name, alias or id string; entries it returns
            // null for are left out of the line.
            itm = Items.itemByName(item);

            if (itm != null) {
               // Numeric entries such as "35" or "35:4" are shown by item name. Typed names are
               // shown with their resolved "id:subtype".
               if (item.matches("\\d+:\\d+") || item.matches("\\d+")) {
                  list.append(itm.name + "(&8" + item + "&7)");
               } else {
                  list.append(item + "(&3" + itm.getId() + ":" + itm.subTypeId + "&7)");
               }

               // The separator depends on the entry's position among all entries, including any
               // that failed to resolve.
               if (x < afpItems.split(",").length) {
                  list.append("&9, &7");
               }
               x++;
            }
         }
         list.append("\n");
         i++;
         if (i < fills.size()) {
            list.append("&2\u2550\u00bb&6 ");
         }
      }
   }

   /**
    * Walks sack sizes from MIN_SIZE to MAX_SIZE in steps of ROW_SLOTS. For each size it reads the
    * display name from config at "Knapsacks.<enum name>.Name" and states whether that size fills
    * the knapsack or the player first.
    */
   private String listDefaultFillMethods() {
      StringBuilder msg = new StringBuilder();

      int min = SackSizes.Sizes.MIN_SIZE.getENumSize();
      int max = SackSizes.Sizes.MAX_SIZE.getENumSize();

      msg.append(ChatColor.RED + "-----------------------------------------------------\n");
      msg.append("&2Default Knapsack Filling Methods\n");
      for (int size = min; size <= max; size += SackSizes.Sizes.ROW_SLOTS.getENumSize()) {
         String sackName = plugin.getConfig().getString("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Name");
         boolean defFF = plugin.sackAutoFillFirst(String.valueOf(size));

         msg.append("&2&2\u2550\u00bb&6 ")
                 .append(sackName + " (&7size: &9" + size + "&6) fills to &9")
                 .append((defFF ? "Knapsack" : "Player") + "&6 first").append("\n");
      }

      msg.append(ChatColor.WHITE + "-----------------------------------------------------\n");
      msg.append("&aIf default is '&9player&a',  override with /ks fill [&7id&a] &7-first\n");
      msg.append(ChatColor.RED + "-----------------------------------------------------");

      return msg.toString();
   }

   private void setStrUUID(String playerUUID) {
      this.uuid = playerUUID;
   }

   private void setHasPermission(boolean onOff) {
      this.hasFillsPerm = plugin.hasPermission(actPlayer, Perms.AUTO_FILL.getNode());
   }

   private void setExistingFills() {
      this.existingFills = SackData.instance.getPlayerAutoFills(getStrUUID());
   }

   private void setKnapsack(int id) {
      knapsack = "Knapsack~" + id;
   }

   private void setSackId(int id) {
      this.sackId = id;
   }

   private void setSackSize(String uuid, String knapsack) {
      this.sackSize = SackData.instance.getKnapsackSize(uuid,knapsack);
   }

   private void setSackowner() {
      this.sackowner = SackData.instance.getSackOwnerName(getStrUUID());
   }

   private void setSackname() {
      this.sackname = SackData.instance.getSackName(getStrUUID(),getSackId());
   }

   /**
    * Stores and persists the flags to both SackData and the FillMethods store, keyed by the
    * current uuid, knapsack and sackId.
    */
   private void setSackFlags(String flags) {
      sackFlags = flags;
      saveSackFlags();
   }

   /**
    * Stores and persists preferred items to both stores. Passing "CLEAR_ITEMS" saves an empty
    * list.
    */
   private void setSackAfpItems(String items) {
      sackAfpItems = items;
      saveSackAfpItems();
   }

   private void setMaxFills(int maxAutoFills) {
      this.maxFills = maxAutoFills;
   }

   private void setPlayerName(String name) {
      this.playerName = name;
   }

   private void setOtherPlayer(boolean samePlayer) {
      this.isOtherPlayer = samePlayer;
   }

   private void setPlayerPreferences(String prefs) {
      // An empty preference string is stored as "-on", the default state.
      playerPrefs = prefs.isEmpty() ? "-on" : prefs;
      savePlayerPreferences();
   }

   private void saveSackFlags() {
      SackData.instance.setPlayerSackAutoFillFlags(uuid,knapsack,sackFlags,sackId);

      // save to knapsack system
      FillMethods.instance.setFillSackFlags(actPlayer,String.valueOf(sackId),sackFlags);
   }

   private void saveSackAfpItems() {
      if (sackAfpItems.contains("CLEAR_ITEMS")) {
         sackAfpItems = "";
      }

      SackData.instance.setPlayerAutoFillPreferredItems(uuid,knapsack,sackAfpItems,sackId);

      // save to knapsack system
      FillMethods.instance.setFillSackItems(actPlayer,String.valueOf(sackId),sackAfpItems);
   }

   /**
    * Saves the global flags, then resyncs the nodes. FILLING_ON follows whether the stored flags
    * contain -on, and STORING is always cleared. An -off turns every fill node off and removes the
    * system nodes.
    */
   private void savePlayerPreferences() {
      SackData.instance.setPlayerAutoFillPreferences(getStrUUID(),playerPrefs);

      // check if system fill nodes need removing or setting
      if (playerPrefs.isEmpty() || playerPrefs.contains("-on")) {
         FillMethods.instance.checkSetPlayerSystemFillNodes(actPlayer);
      }

      // checkPlayerPref reloads the preferences from SackData, so this reads the value saved two
      // statements above.
      FillMethods.instance.setFillPlayerNode(actPlayer, FillNodes.FILLING_ON.getNode(), checkPlayerPref("GLOBAL"));

      // remove player storing fills node
      FillMethods.instance.setFillPlayerNode(actPlayer, FillNodes.STORING.getNode(), false);

      // check if player turned off autofills & remove all nodes
      if (playerPrefs.contains("-off")) {
         FillMethods.instance.setFillPlayerNodes(actPlayer, getHasPermission(), false, false, false, false);
         FillMethods.instance.removePlayerSystemFillNodes(actPlayer, uuid);
      }
   }

   private boolean getPlayerAutoFillState() {
      String state = SackData.instance.getPlayerAutoFillPreferences(getStrUUID());
      // A missing or empty preference counts as on.
      return (state != null && !state.isEmpty() ? state.contains("-on") : true);
   }

   /**
    * Empty or missing sack flags count as fill-first. getSackAutoFillState below likewise counts
    * them as on.
    */
   private boolean getSackAutoFillFirstState() {
      String state = SackData.instance.getPlayerSackAutoFillFlags(getStrUUID(),getKnapsack());
      return (state != null && !state.isEmpty() ? state.contains("-first") : true);
   }

   private boolean getSackAutoFillState() {
      String state = SackData.instance.getPlayerSackAutoFillFlags(getStrUUID(),getKnapsack());
      return (state != null && !state.isEmpty() ? state.contains("-on") : true);
   }

   /**
    * Rebuilds the sack flags as "-on" followed by -first, -nomsg and -allmsg if present, in that
    * fixed order. Anything else, -off included, is dropped. For example, "-off,-nomsg" becomes
    * "-on,-nomsg". The current uuid, knapsack and sackId decide which sack is written.
    */
   public void checkSetFillSackState() {
      String flagsText = getSackFlags();
      boolean hasFirst = flagsText.contains("-first");
      boolean hasNoMsg = flagsText.contains("-nomsg");
      boolean hasAllMsg = flagsText.contains("-allmsg");

      flagsText = "-on";

      flagsText = hasFirst ? (flagsText + ",-first"): flagsText;
      flagsText = hasNoMsg ? (flagsText + ",-nomsg") : flagsText;
      flagsText = hasAllMsg ? (flagsText + ",-allmsg") : flagsText;

      setSackFlags(flagsText);
   }

   public String getSackFlags() {
      // Reloads the field from SackData on each call and returns "" in place of null, so callers
      // can use contains without a null check.
      sackFlags = SackData.instance.getPlayerSackAutoFillFlags(getStrUUID(), getKnapsack());

      if (Knapsacks.debug) {
         System.out.println("getSackFillFlags: uuid: " + uuid
                 + ", knapsack: " + knapsack
                 + ", flags: " + sackFlags);
      }

      return (sackFlags != null && !sackFlags.isEmpty() ? sackFlags : "");
   }

   public String getSackAfpItems() {
      // Reloads the field on each call, and null becomes "" for callers.
      sackAfpItems = SackData.instance.getPlayerAutoFillPreferredItems(getStrUUID(), getKnapsack());

      if (Knapsacks.debug) {
         System.out.println("getSackAfpItems: uuid: " + uuid
                 + ", knapsack: " + knapsack
                 + ", afpItems: " + sackAfpItems);
      }

      return (sackAfpItems != null && !sackAfpItems.isEmpty() ? sackAfpItems : "");
   }

   private String getPlayerPreferences() {
      // Reloads the global flags on each call and returns "" for null or empty.
      playerPrefs = SackData.instance.getPlayerAutoFillPreferences(getStrUUID());

      if (Knapsacks.debug) {
         System.out.println("getPlayerFillPrefs: uuid: " + uuid + ", prefs: " + playerPrefs);
      }

      return (playerPrefs != null && !playerPrefs.isEmpty() ? playerPrefs : "");
   }

   private String getStrUUID() {
      return uuid;
   }

   private boolean getHasPermission() {
      return hasFillsPerm;
   }

   private Integer getSackId() {
      return this.sackId;
   }

   private Integer getSackSize() {
      return this.sackSize;
   }

   private String getKnapsack() {
      return this.knapsack;
   }

   private String getSackowner() {
      return this.sackowner;
   }

   private String getSackname() {
      return this.sackname;
   }

   private String getExistingFills() {
      return this.existingFills;
   }

   private int getMaxFills() {
      return this.maxFills;
   }

   private String getPlayerName() {
      return this.playerName;
   }

   private boolean getOtherPlayer() {
      return this.isOtherPlayer;
   }

   /**
    * "GLOBAL" tests the player's preferences and "SACK" tests the current sack's flags, both for
    * -on and ignoring case. Any other type returns false.
    */
   public boolean checkPlayerPref(String prefType) {
      if (prefType.equalsIgnoreCase("GLOBAL")) {
         return getPlayerPreferences().contains("-on");
      } else if (prefType.equalsIgnoreCase("SACK")) {
         return getSackFlags().contains("-on");
      } else {
         return false;
      }
   }

   /**
    * Returns true when the sender lacks the node, after sending a denial message and playing the
    * NOPERMS sound to actPlayer. A false result means the caller may continue.
    */
   @Override
   protected Boolean isInvalid(CommandSender sender, String node) {
      Player player = (Player) sender;
      if (!plugin.hasPermission(player, node)) {
         sendMsg("&cYou don't have permission to use &7that &cAuto-Fill feature!");

         if (SoundEvents.areSoundsEnabled()) {
            Sounds.instance.playSound(actPlayer
                    , SoundEvents.EventName.NOPERMS.getNodeName()
                    , Sounds.instance.getVolume(), Sounds.instance.getPitch());
         }

         return true;
      }
      return false;
   }
}
