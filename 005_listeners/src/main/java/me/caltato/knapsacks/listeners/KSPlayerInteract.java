/*
 * Handles player clicks for knapsack items and for the link interface. On a right click, a clicked
 * chest or ender chest location is first stored as a GUI node. Then, if the held item carries
 * knapsack lore, the item is matched against each sack type and goes through permission,
 * action-block, limit and size checks. An item whose first lore line is "New <name>" gets a new
 * stored record and is opened. An owned "Knapsack~<id>" item is opened, or the player is told who
 * is using it. Stacked items are refused. Opening is always deferred to a scheduled OpenKnapsack
 * task. On other actions, a left click on a block exits sack mode, runs link or spy with the
 * interface tool, or turns those modes off when the hand is empty.
 */
package me.caltato.knapsacks.listeners;

import java.util.List;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.items.ActionBlocks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.supportmethods.SackSizes;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.tasks.OpenKnapsack;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class KSPlayerInteract extends Utils implements Listener {


    public KSPlayerInteract(Knapsacks plugin) {
        super(plugin);
    }

    /**
     * Shared by both stacked-item branches, for new and owned knapsacks.
     */
    private String stackedMsg = "Knapsacks are stacked.  Unstack at least one!";

    /**
     * LOWEST priority makes this run before other listeners of the event, so the cancel state set
     * here is what later handlers see.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteractEvent(PlayerInteractEvent event) throws Exception {
       
        Player player = event.getPlayer();
        Action act = event.getAction();
        Block blk = event.getClickedBlock();
        
        if (Knapsacks.debug) { System.out.println("KSINTERACT: pl: " + ChatColor.stripColor(player.getName())); }
        
        if (event.getAction().equals(Action.RIGHT_CLICK_AIR) || event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
            if (Knapsacks.debug) { System.out.println("INTERACT: action: " + act + ", clicked block: " + event.getClickedBlock() + ", getAction: " + event.getAction() + ", hasItem: " + event.hasItem() + ", isSneaking: " + player.isSneaking()); }
             //only capture chest locations
            if (blk != null && (blk.getType() == Material.CHEST || blk.getType() == Material.ENDER_CHEST)) {
                String chestWorld = ChatColor.stripColor(player.getWorld().getName());
                // Stored as "world,x,y,z" with each block coordinate cast to int, e.g. a chest at
                // 10.0, 64.0, -5.0 in "world" gives "world,10,64,-5".
                plugin.setGuiNode(player, GUInodes.INV_OPEN_LOC.getNode(), chestWorld + "," + (int)blk.getLocation().getX() + "," + (int)blk.getLocation().getY() + "," + (int)blk.getLocation().getZ());
                if (Knapsacks.debug) { System.out.println(plugin.getGuiNode(player, GUInodes.INV_OPEN_LOC.getNode()));}
            }
            // only continue for a held item carrying knapsack lore
            if (event.hasItem()) {
                if (event.getItem().getAmount() > 0) {
                    if (!SackMethods.instance.hasKnapsackLore(player, event.getItem())) {
                        if (Knapsacks.debug) {System.out.println("exiting... isCancelled = " + event.isCancelled());}
                        return;
                    }
                } else {
                    if (Knapsacks.debug) {System.out.println("exiting... isCancelled = " + event.isCancelled());}
                    return;
                }
            } else {
                if (Knapsacks.debug) {System.out.println("exiting... isCancelled = " + event.isCancelled());}
                return;
            }
            
            // Every sack type is tried in turn. Each path that handles the item breaks out of the
            // loop, so at most one type acts. Types whose material and durability differ from the
            // held item fall through to the next type.
            SackItems.Sacks[] sackss = SackItems.Sacks.values();
            int length = sackss.length;

            for (int i = 0; i < length; i++) {
                SackItems.Sacks sack = sackss[i];
                
               // The built item is used only to compare its material and durability with the held
               // item.
               ItemStack sackItem = SackItems.buildItem(sack.toString());
               String crafted = "Crafted Knapsack<";
               int size = SackSizes.getSackSize(sack.toString());
               // Without the touch permission or op, the very first iteration cancels the event
               // and breaks, so no sack type is considered.
               if (plugin.hasPermission(player, Perms.TOUCH.getNode()) || player.isOp()) {
                    String sackName = plugin.getConfig().getString("Knapsacks." + sack + ".Name");
                    // The name comes from "Knapsacks.<sack>.Name" in the config, capped at 32
                    // characters, with "-=Knapsack=-" as the fallback when it is null.
                    sackName = truncate(sackName, 32);
                    if (sackName == null) {
                        sackName = "-=Knapsack=-";
                    }
                    
                    // The first lore line identifies the item: "New <sackName>" before first use,
                    // or "Knapsack~<id>" once owned. It is also the key used to look up the stored
                    // size.
                    String knapsack = (String)player.getItemInHand().getItemMeta().getLore().get(0);
                    int inHandSize = SackData.instance.getKnapsackSize(player.getUniqueId().toString(), knapsack);
                    // Items whose display name contains "Crafted Knapsack<" skip the action-block
                    // handling and the size match below.
                    boolean cr = player.getItemInHand().getItemMeta().getDisplayName().contains(crafted);
                    
                    if (player.getItemInHand().getType() == sackItem.getType() && player.getItemInHand().getDurability() == sackItem.getDurability()) {
                        boolean doCustomActionBlk = false;
                        boolean doActionBlk = false;
                        // Action-block checks only apply when a block was clicked; a right click
                        // in the air leaves both flags false.
                        if (act != Action.RIGHT_CLICK_AIR && blk != null) {
                            doActionBlk = ActionBlocks.isActionBlock(act, blk);
                            doCustomActionBlk = ActionBlocks.getCustomActionBlockStatus(blk.getType().name());
                        }
                       if (Knapsacks.debug) {
                           System.out.println("doCustomActionBlk: " + doCustomActionBlk + ", doActionBlk: " + doActionBlk + ", blk: " + blk);}
                        if (!cr) {
                            // A custom action block clicked in creative is refused outright, with
                            // a sound and a cancelled event.
                            if (doCustomActionBlk && player.getGameMode() == GameMode.CREATIVE) {
                                if (SoundEvents.areSoundsEnabled()) {
                                    Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                                }
                                event.setCancelled(true);
                                break;
                            }
                            // Outside creative, clicking an action block never opens the sack:
                            // every branch below breaks. The event is uncancelled so the block can
                            // be used, unless sack-mode checks report a link, which cancels it. In
                            // creative, a plain action block falls through to the opening logic.
                            if ((doActionBlk || doCustomActionBlk) && player.getGameMode() != GameMode.CREATIVE) {
                                event.setCancelled(false);
                                boolean isLink = false;
                                if (plugin.getInterfaceEnabled()) {
                                    isLink = SackLinkMethods.instance.doSackModeChecks(player, knapsack, blk, false);
                                }
                                if (isLink && (doActionBlk || doCustomActionBlk)) {
                                    event.setCancelled(true);
                                    break;
                                } else if (!isLink && doActionBlk) {
                                    break;
                                } else if (!isLink && doCustomActionBlk) {
                                    break;
                                }
                            }
                        }
                
                        // The limit check uses the lore identifier for crafted items and the
                        // configured name otherwise; reaching the limit plays a sound and stops
                        // without cancelling.
                        if (SackMethods.instance.atMaxAllowables(player, cr ? knapsack : sackName, size, false, true)) {
                            if (SoundEvents.areSoundsEnabled()) {
                                Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                            }
                            break;
                        }
                
                        // A non-crafted item opens only when this type's configured size equals
                        // the stored size for its lore identifier; crafted items skip this
                        // comparison.
                        if (size == inHandSize || cr) {
                            if (player.getItemInHand().getItemMeta().hasLore()) {
                                List<String> lore = player.getItemInHand().getItemMeta().getLore();
                                
                                // Compared ignoring case, so "new backpack" matches a configured
                                // name of "Backpack".
                                if (knapsack.equalsIgnoreCase("New " + sackName)) {
                                    // Only a single item is turned into a stored knapsack; any
                                    // amount above one goes to the stacked branch.
                                    if (player.getItemInHand().getAmount() == 1) { // dont allow stacks
                                        
                                        String ownerUUID = player.getUniqueId().toString();
                                        // Opening needs the permission for this exact size, the
                                        // "knapsacks.size.*" wildcard, or op.
                                        if (!plugin.hasSizePermission(player, size) && !plugin.hasPermission(player, "knapsacks.size.*") && !player.isOp()) {
                                            event.setCancelled(true);
                                            sendMsg(player, ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
                                            if (SoundEvents.areSoundsEnabled()) {
                                                Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                                            }
                                            break;
                                        }
                                        // create under a temporary name, then rename by its id
                                        SackData.instance.createKnapsack(ownerUUID,
                                                "tmp",
                                                sackName,
                                                size,
                                                0,
                                                -1,
                                                "", 
                                                null,
                                                Utils.formatDate(),
                                                null,
                                                null,
                                                null,
                                                null);
                                        // The id is read back by the same owner and the "tmp"
                                        // name, so this lookup must come before the rename. For
                                        // example, id 17 gives "Knapsack~17", which becomes the
                                        // stored name.
                                        int sackId = SackData.instance.getKnapsackId(ownerUUID, "tmp");
                                        knapsack = "Knapsack~" + sackId;
                                        SackData.instance.setKnapsackName(ownerUUID, knapsack, sackId);//<-- ie: Knapsack~#
                                        ItemMeta meta = player.getItemInHand().getItemMeta();
                                        meta.setDisplayName(sackName);
                                        lore.clear();
                                        lore.add(knapsack);
                                        lore.add(ChatColor.YELLOW + player.getName());
                                        meta.setLore(lore);
                                        player.getItemInHand().setItemMeta(meta);
                                        
                                        // The value returned here replaces ownerUUID and is handed
                                        // to OpenKnapsack as the owner.
                                        ownerUUID = SackMethods.instance.getSetSackOwnerInfo(player,
                                                player.getName(),
                                                Utils.formatDate());
                                        // Cancelling keeps the held item's own right-click use
                                        // from running.
                                        event.setCancelled(true);
                                        // The GUI opens after KNAPSACK_GUI_DELAY ticks, with the
                                        // numeric id parsed from the "Knapsack~<id>" string.
                                        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new OpenKnapsack(plugin, player, ownerUUID, SackParser.getKnapsackId(knapsack), knapsack), plugin.KNAPSACK_GUI_DELAY);
                                        break;
                                    } else {//stack'd player
                                        event.setCancelled(true);
                                        player.sendMessage(ChatColor.RED + stackedMsg);

                                        if (SoundEvents.areSoundsEnabled()) {
                                            Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                                        }
                                        break;
                                    }
                            
                                } else if (knapsack.contains("Knapsack~")) { // user owned Knapsack
                                    // The same single-item and size-permission rules as for a new
                                    // knapsack apply to owned ones.
                                    if (player.getItemInHand().getAmount() == 1) {
                                        if (!plugin.hasSizePermission(player, size) && !plugin.hasPermission(player, "knapsacks.size.*") && !player.isOp()) {
                                            event.setCancelled(true);
                                            sendMsg(player, ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
                                            if (SoundEvents.areSoundsEnabled()) {
                                                Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                                            }
                                            break;
                                        }
                                        // know we have an owned knapsack, now get the info, and pass it..
                                        String whoseKnapsack = ChatColor.stripColor(lore.get(1));

                                        // Owner information is resolved from the colour-stripped
                                        // name on the second lore line; the result is passed to
                                        // OpenKnapsack.
                                        String sackOwner = SackMethods.instance.getSetSackOwnerInfo(player, whoseKnapsack, Utils.formatDate());

                                        // The owner is looked up by the UUID stored for that name
                                        // and is null when the owner is not online.
                                        Player owner = plugin.getServer().getPlayer(SackData.instance.getSackOwnerUUID(whoseKnapsack));
                                        // Holds the name of whoever already has this knapsack
                                        // open, or null when nobody does.
                                        String viewer = SackMethods.instance.isKnapsackOpen(knapsack, whoseKnapsack);
                                        event.setCancelled(true);
                                        // Three outcomes: open it when nobody is viewing, report
                                        // the current viewer when the owner is online, or refuse
                                        // otherwise. The event is cancelled in all three.
                                        if (viewer == null) {
                                            // not open yet, so open it
                                            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new OpenKnapsack(plugin, player, sackOwner, SackParser.getKnapsackId(knapsack), knapsack), plugin.KNAPSACK_GUI_DELAY);
                                            break;

                                        } else if (owner != null) {// already open and owner still online
                                            SackMethods.instance.displayOpenedSackMsg(viewer, player, knapsack, SackParser.getKnapsackId(knapsack), owner);
                                            break;
                                        } else {
                                            sendMsg(player, "&cYou can't use that right now...");
                                            break;
                                        }
                                    } else { // stack'd knapsack...
                                        event.setCancelled(true);
                                        sendMsg(player, ChatColor.RED + stackedMsg);
                                        if (SoundEvents.areSoundsEnabled()) {
                                            Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (Knapsacks.debug) {
                        // Only logged in debug mode; the loop moves on to the next sack type.
                        System.out.println("In-Hand Spawn Egg: " + player.getItemInHand().getType() + ", " + player.getItemInHand().getTypeId() + ":" + player.getItemInHand().getDurability());
                    }
               } else {
                   event.setCancelled(true);
                   sendMsg(player, ChatColor.RED + "No permission to touch Knapsacks!");
                    if (SoundEvents.areSoundsEnabled()) {
                        Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                    }
                    break;
               }
            }
            if (Knapsacks.debug) {System.out.println("broke.... isCancelled = " + event.isCancelled()); }
            // Right-click handling ends here, so the closing debug line below only runs for other
            // actions.
            return;
        } else {
            if (Knapsacks.debug && Action.PHYSICAL !=null) {System.out.println("interacting with ENTITY(BLOCK/MOB/Physical/Placing/Breaking)");}
            if (Knapsacks.debug && event.getClickedBlock() !=null) {System.out.println("interacted with: " + event.getClickedBlock().getType().name());}
            // The interface branch runs when the interface is enabled or the player has interface
            // admin permission.
            boolean hasInterfaceAdmin = plugin.hasPermission(player, Perms.INT_ADMIN.getNode());
            
            if (plugin.getInterfaceEnabled() || hasInterfaceAdmin) {
                // Only a left click on a block reaches the mode handling.
                if (act == Action.LEFT_CLICK_BLOCK) {
                    boolean inLinkOverrideMode = Interface.getPlayerIntMode(player, Interface.Node.OVERRIDE.getNode());
                    boolean inLinkMode = Interface.getPlayerIntMode(player, Interface.Node.LINK.getNode());
                    boolean inSpyMode = Interface.getPlayerIntMode(player, Interface.Node.SPY.getNode());
                    boolean inSackMode = Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode());
                    // Sack mode takes precedence: while it is on, the click only exits it and the
                    // link, override and spy modes are left untouched.
                    if (inSackMode) {   // automatically turn off sackMode
                        SackLinkMethods.instance.preSackLinkSwap(player, blk, "EVENT_sackMode_EXIT");
                    } else if (inLinkMode || inLinkOverrideMode || inSpyMode) {
                        int intTool = plugin.getInterfaceTool();
                        // The tool's item name replaces "%tool%" in the not-holding message.
                        String toolName = Items.itemById(intTool).getName();
                        boolean doLinkMsg = false;

                        // With a non-air item in hand, only the configured interface tool runs the
                        // link or spy action; any other item leaves every mode unchanged.
                        if (event.getItem() != null && event.getItem().getType() != Material.AIR) {
                            if (event.getItem() == null || event.getItem().getTypeId() == intTool) {
                                if (event.getItem().getTypeId() == intTool) {
                                    SackLinkMethods.instance.doSackLinkModes(player, inLinkMode, inSpyMode, event.getClickedBlock());
                                }
                            }
                        } else {
                            // With an empty hand, each active mode is switched off, and a single
                            // message is sent if at least one was cleared.
                            if (inLinkOverrideMode) {
                                Interface.setPlayerIntMode(player, Interface.Node.OVERRIDE.getNode(), false);
                                doLinkMsg = true;
                            }
                            if (inLinkMode) {
                                Interface.setPlayerIntMode(player, Interface.Node.LINK.getNode(), false);
                                doLinkMsg = true;
                            }
                            if (inSpyMode) {
                                Interface.setPlayerIntMode(player, Interface.Node.SPY.getNode(), false);
                                doLinkMsg = true;
                            }
                            if (doLinkMsg) {
                                sendMsg(player, plugin.getInterfaceToolNotHolding().replace("%tool%", toolName));
                            }
                        }
                    }
                }
            }
        }
        if (Knapsacks.debug) {System.out.println("exiting... isCancelled = " + event.isCancelled()); }
    }
}
