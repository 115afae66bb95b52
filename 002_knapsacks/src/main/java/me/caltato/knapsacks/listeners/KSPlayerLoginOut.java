/*
 * Keeps per-player plugin state in step with players joining and leaving, with both handlers at
 * MONITOR priority. On join it records the player's name, runs kill tasks, makes sure the player's
 * sack table exists and migrates it, and schedules delayed main-thread tasks for owner conversion,
 * cleanup, sack restore and a forced sack-mode exit. On quit it handles kept-on-death sacks, runs
 * either logout cleanup or kill tasks, drops stale swap links and removes the player's entries
 * from the plugin and Interface maps. The players and guiKnapsackPlayers entries added on join are
 * the ones removed on quit.
 */
package me.caltato.knapsacks.listeners;

import java.util.UUID;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.tasks.ForceSackModeReset;
import me.caltato.knapsacks.tasks.KnapsackPlayerConversion;
import me.caltato.knapsacks.tasks.PlayerLogIn;
import me.caltato.knapsacks.tasks.RestoreSacks;
import me.caltato.knapsacks.upgrades.Migrations;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The plugin field used throughout comes from Utils, whose constructor receives the Knapsacks
 * instance.
 */
public class KSPlayerLoginOut extends Utils implements Listener {

  public KSPlayerLoginOut(Knapsacks plugin) {
    super(plugin);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerLoginEvent(PlayerJoinEvent event) {

    Player player = event.getPlayer();
    // The string form keys the sack tables and most per-player maps, while players and
    // serverPlayers are keyed by the UUID object.
    String uuid = event.getPlayer().getUniqueId().toString();
    String worldName = ChatColor.stripColor(event.getPlayer().getWorld().getName());

    plugin.players.put(player.getUniqueId(), ChatColor.stripColor(event.getPlayer().getName()));
    plugin.serverPlayers.put(player.getUniqueId(), ChatColor.stripColor(event.getPlayer().getName()));

    /**
     * Run the player's kill tasks on join.
     */
    SystemMethods.instance.doPlayerKillTasks(uuid, player.getName());

    /**
     * Start owner conversion task...
     */
    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin,
        new KnapsackPlayerConversion(plugin, player), 4L);

    /**
     * Create the knapsack table
     */
    if (!SackData.instance.doesTableExist(uuid)) {
      // Only reached when the table is missing, so this line is logged on a player's first indexed
      // join.
      Knapsacks.logger.info(String.format("%s Indexing %ss player tables...", "[Knapsacks]:", player.getName()));
      // Creating the table before the migrations below means they always have a table to work on.
      SackData.instance.createKnapsackTable(uuid);
    }

    /**
     * Do migrations to bring older playertables current
     */
    if (plugin.startupConsole) {
      // Runs only when startupConsole is set; each call passes one column name, its SQL type with
      // case-insensitive collation, and a version string.
      Migrations.instance.doPlayerMigrations(ChatColor.stripColor(player.getName()), uuid, "AFPItems", "TEXT COLLATE NOCASE", "1.0.12");
      Migrations.instance.doPlayerMigrations(ChatColor.stripColor(player.getName()), uuid, "AFFlags", "TEXT COLLATE NOCASE", "1.0.12");
      Migrations.instance.doPlayerMigrations(ChatColor.stripColor(player.getName()), uuid, "StashId", "TEXT COLLATE NOCASE", "1.0.16d");
      Migrations.instance.doPlayerMigrations(ChatColor.stripColor(player.getName()), uuid, "DropDate", "TEXT COLLATE NOCASE", "1.0.21");
    }

    /**
     * Schedule Cleanup At Login
     */
    if (!plugin.hasPermission(player, Perms.CLEANUP_OVERRIDE.getNode())) {
      // A clean-days value of zero or less disables the login cleanup task entirely.
      if (plugin.playerCleanDays > 0) {
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new PlayerLogIn(plugin, player), 4L);
      }
    }

    /**
     * Check entering player sack status & restore their sacks if we have them...
     */
    if (SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName()))) {

      if (Knapsacks.debug)
        System.out.println("LOGIN" + "-----" + "PLAYER: " + ChatColor.stripColor(player.getName()) + ", WORLD: " + worldName);

      // Players keeping sacks on death get a restore after 60 ticks, about three seconds at the
      // normal 20 ticks per second. Others get one after 40 ticks, but only if they have stored
      // knapsacks.
      if (plugin.getDeathSacksEnabled() && plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode())) {
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new RestoreSacks(plugin, player), 60L);
      } else {
        if (SackData.instance.getPlayersKnapsacks(uuid) != null) {
          plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new RestoreSacks(plugin, player), 40L);
        }
      }
    }

    /**
     * Check & HandShake for sackSwap & sackMode setting... will
     * exit current knapsack and enforce NO sackMode persistence
     */
    final int sackId = SackData.instance.getSackSwapSackIdByPlayer(player.getUniqueId().toString());
    // For example, a swap id of 7 gives the sack name Knapsack~7.
    String knapsack = "Knapsack~" + String.valueOf(sackId);

    if (Knapsacks.debug)
      System.out.println("LOG_IN_PL: " + ChatColor.stripColor(player.getName()) + ", " + "FORCE_sackMode_EXIT: " + "detected knapsack: " + knapsack);

    // Only a positive id starts the forced exit. The swap link survives logout only for players
    // who left while in sack mode.
    if ((sackId) > 0) {
      // flag sack mode so the reset task can exit it
      Interface.setPlayerIntMode(player, Interface.Node.SACK.getNode(), true);
      // Sack mode and the swap sack are set before ForceSackModeReset runs five ticks later, so
      // the task finds the state it has to undo.
      Interface.setPlayerSackSwap(player, knapsack);
      // start task
      plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ForceSackModeReset(plugin, player, knapsack), 5L);
    }

    /**
     * Load player default GUI setting
     */
    plugin.guiKnapsackPlayers.put(uuid, plugin.setPlayerGui(player, null, null, "0"));

    /**
     * Load the player Fill Nodes (auto-fill chain system) onLogin
     */
    FillMethods.instance.setPlayerSystemFillNodes(player);

    // Used only by the debug line below, where an empty chain prints as NONE.
    final String fills = SackData.instance.getPlayerAutoFills(uuid);

    if (Knapsacks.debug) {
      System.out.println("LOGIN: " + "player: " + ChatColor.stripColor(player.getName()) + " - " + "Can Fill: " + ((!plugin.hasPermission(player, Perms.AUTO_FILL.getNode())) ? "NO" : "YES") + " - " + "Is Filling? " + ((!FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())) ? "NO" : "YES") + " - " + "Fill Chain: " + ((!fills.isEmpty()) ? fills : "NONE"));
    }

  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerLogoutEvent(PlayerQuitEvent event) {

    Player player = event.getPlayer();
    UUID uuid = event.getPlayer().getUniqueId();

    String playerUUID = uuid.toString();

    // Kept-on-death sacks are checked only for existing sack owners, with death sacks enabled and
    // the keep permission.
    if (SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName()))) {

      if (plugin.getDeathSacksEnabled()) {
        if (plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode())) {
          SackMethods.instance.CheckPlayerOnDeath(player, playerUUID);
        }
      }

    }

    /**
     * Cleanup At Logout
     */
    if (!plugin.hasPermission(player, Perms.CLEANUP_OVERRIDE.getNode())) {
      // Logout cleanup needs positive clean days and the logout auto-clean setting.
      if (plugin.playerCleanDays > 0) {
        if (NotificationServices.getEventExpiryAutoCleanAtLogout()) {
          SackMethods.instance.doSackCleanup(player, "LOGOUT");
        }
      }

      // force destruction of any possible left over entities
      if (!NotificationServices.getEventExpiryAutoCleanAtLogout()) {
        // Runs whenever logout auto-clean is off, whatever the clean-days value. For players
        // without the override, cleanup and kill tasks therefore never both run on one logout.
        SystemMethods.instance.doPlayerKillTasks(playerUUID, ChatColor.stripColor(player.getName()));
      }

    }

    /*
     * SWAP SACKS -> cleanup
     * 
     * Removes sackid from possible swap data if
     * user is not in sack mode at logout
     */
    if (!Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode())) {
      // A player still in sack mode keeps the link, so the next join can detect it and force the
      // exit.
      final int sackId = SackData.instance.getSackSwapSackIdByPlayer(playerUUID);

      if (sackId > 0) {
        if (NotificationServices.getNsGeneralConsoleEnabled())
          Knapsacks.logger.log(Level.INFO, String.format("%s %s logging out, has swapsack data & not in SackMode! Cleaning...", "[Knapsacks]:", ChatColor.stripColor(player.getName())));

        SackData.instance.deleteSackSwapLink(playerUUID, sackId);
      }
    }

    /*
     * Fill Queue De-Alloc., Interface
     * Player Links & Modes De-Alloc.
     */
    plugin.fillSacksPreferred.remove(playerUUID);
    // Clearing these string-keyed fill maps keeps a returning player from inheriting a stale fill
    // queue or full-sack state.
    plugin.fillSackItems.remove(playerUUID);
    plugin.fillSacksInvFull.remove(playerUUID);
    plugin.fillSackFlags.remove(playerUUID);
    plugin.fillPlayerInfo.remove(playerUUID);

    plugin.guiKnapsackPlayers.remove(playerUUID);
    // The players map is keyed by the UUID object, unlike the string-keyed maps around it.
    plugin.players.remove(uuid);

    // Interface holds these modes in static maps, so they would outlive the session unless removed
    // here. On the next join, sack mode is set again only from stored swap data.
    Interface.playerLinkMode.remove(playerUUID);
    Interface.playerLinkOverrideMode.remove(playerUUID);
    Interface.playerSpyMode.remove(playerUUID);
    Interface.playerSackMode.remove(playerUUID);
    Interface.playerSackSwap.remove(playerUUID);

  }

}
