/*
 * Reloads the plugin in place from a player or the console when called with exactly one argument.
 * It stops scheduled player tasks, closes open knapsack GUIs, reloads the config and disables then
 * re-enables the plugin. It then restarts tasks and rebuilds each online player's GUI and
 * auto-fill map entries. The rebuild runs only after a successful re-enable; otherwise it reports
 * failure and returns false. Any other argument count does nothing and returns true.
 */
package me.caltato.knapsacks.commands;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class Reload extends CommandHandler
{

  private boolean console;
  /**
   * Static so it holds the debug flag read before the disable and enable cycle, which the rebuild
   * logging checks afterwards; it is set back to false at the end.
   */
  private static boolean wasInDebug;


    public Reload(Knapsacks plugin)
      {
         super(plugin);
      }

    @Override
      protected Boolean OnCommand(CommandSender sender, String[] args) throws InterruptedException
      {

        this.sender = sender;

        console = false;

        // Only a ConsoleCommandSender counts as console; every other sender is cast to Player.
        if (sender instanceof ConsoleCommandSender)   console = true;
        else
            player = (Player) sender;

        // isInvalid is called only for players because it casts the sender to Player first.
        if (!console) if (isInvalid(sender, Perms.RELOAD.getNode())) return true;

        if (args.length == 1)
        {
                 Knapsacks.logger.log(Level.INFO, String.format("%s Reloading Knapsacks v%s ",
                                       "[Knapsacks]:", "1.0.23"));

            wasInDebug = Knapsacks.debug;

            // Task shutdown needs playerCleanDays above 0 and at least one entry in players. A
            // player sender stops only their own tasks, while the console stops all of them.
            if (plugin.playerCleanDays > 0 && plugin.players.size() > 0)
              if (!console)
                   SystemMethods.instance.doPlayerKillTasks(player.getUniqueId().toString(), ChatColor.stripColor(player.getName()) );
            else SystemMethods.instance.doKillAllTasks();

            plugin.getServer().broadcastMessage(Utils.parseColor(NotificationServices.nsTag) + ":" + ChatColor.RED +
                                                " Knapsacks is reloading.. Autofilling may pause briefly!");

            // plugin.players maps UUID to name, and each player is looked up again by the stored
            // name. Only players with an open knapsack GUI node are warned and have their
            // inventory closed, and all of this happens before the plugin is disabled.
            for (Map.Entry<UUID, String > entry : plugin.players.entrySet())
              {
                Player p = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(entry.getValue())));

                if (plugin.getGuiNode(p, GUInodes.OPEN_ID.getNode()) != null)
                {
                  if (SoundEvents.areSoundsEnabled())
                     Sounds.instance.playSound(p, SoundEvents.EventName.NOANVIL.getNodeName(),
                                               Sounds.instance.getVolume(), Sounds.instance.getPitch());
                  sendMsg(p, NotificationServices.nsTag + ChatColor.WHITE + ":" + ChatColor.YELLOW + " Knapsacks is reloading and needs to close all your inventories... Please wait 45 secs. before re-opening!");

                  try {
                         p.getOpenInventory().close();
                         Knapsacks.logger.log(Level.WARNING, String.format("%s %s Inventory GUI Closed Successfully!",
                                              "[Knapsacks]:", ChatColor.stripColor(p.getName())));
                      }
                  catch (NullPointerException ex)
                      {
                         ex.getStackTrace();
                         ex.getMessage();
                      }
                }
            }
            // The config is reloaded before the disable and enable so the re-enabled plugin reads
            // the new values; the enable follows the disable after an 18 ms pause on the calling
            // thread.
            plugin.reloadConfig();
            
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            Thread.sleep(18L);
            plugin.getServer().getPluginManager().enablePlugin(plugin);
            
            // If the enable failed the plugin stays disabled, the rebuild below is skipped and
            // false is returned.
            if (!plugin.isEnabled())
            {
                if (!console)
                    sender.sendMessage(ChatColor.DARK_GREEN + "Knapsacks reload failed... see logs");
              Knapsacks.logger.log(Level.WARNING, String.format("%s %s Failing during reload & re-enable... see logs",
                                                   "[Knapsacks]:", plugin.getDescription().getName()));
                  return false;
            }
            plugin.wasReloaded = true;

            // Built after the re-enable, from nsTag as it stands at that point.
            String tag = Utils.parseColor(NotificationServices.nsTag) + ":";

            // Task regeneration mirrors the shutdown: the console regenerates all tasks and a
            // player only their own. Unlike the shutdown, it does not depend on the players map
            // being non-empty.
            if (plugin.playerCleanDays > 0)
              if (console) SystemMethods.instance.doAllTaskRegen();
              else         SystemMethods.instance.doPlayerTasksRegen(player, player.getUniqueId().toString());

            if (plugin.players.size() > 0)
              {
                // For each online player, the GUI entry is recomputed and, when auto-fill is
                // enabled, so are the four fill maps. Each is stored under the player's UUID
                // string, replacing any earlier entry.
                for (Map.Entry<UUID, String > pl : plugin.players.entrySet())
                 {
                     Player onlinePlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(pl.getValue())));
                     // Read once per player and passed into setFillPlayerNodes.
                     boolean hasFillsPerm = plugin.hasPermission(onlinePlayer, Perms.AUTO_FILL.getNode());

                     if (Knapsacks.debug) System.out.println("RELOAD: gui-player: " + ChatColor.stripColor(onlinePlayer.getName()));
                     plugin.guiKnapsackPlayers.put(pl.getKey().toString(), plugin.setPlayerGui(onlinePlayer, null, null, "0"));

                     System.out.println("RELOAD: rebuilding player auto-fill systems... " + plugin.players.size() + " total online-rebuilds...");
                     if (plugin.autoFillEnabled())
                      {
                         if (wasInDebug) System.out.println("..building: pl: " + ChatColor.stripColor(onlinePlayer.getName()) + " - Can Fill: " +
                                                   (plugin.hasPermission(onlinePlayer, Perms.AUTO_FILL.getNode()) ? "YES" : "NO") +
                                                   " - Is Filling? " + 
                                                   (SackData.instance.getPlayerAutoFillPreferences(onlinePlayer.getUniqueId().toString()).contains("-on") ? "YES" : "NO"));
                         
                         plugin.fillPlayerInfo.put(pl.getKey().toString(), FillMethods.instance.setFillPlayerNodes(onlinePlayer, hasFillsPerm, false, false, false, true));
                         plugin.fillSackItems.put(pl.getKey().toString(), FillMethods.instance.setFillSackItems(onlinePlayer));
                         plugin.fillSacksInvFull.put(pl.getKey().toString(), FillMethods.instance.setFillSacksInvFull(onlinePlayer));
                         plugin.fillSackFlags.put(pl.getKey().toString(), FillMethods.instance.setFillSackFlags(onlinePlayer));

                         System.out.println("pl: " + ChatColor.stripColor(onlinePlayer.getName()) + ", uuid: " + onlinePlayer.getUniqueId());
                      }
                 }

                // These counts print only when debug was on before the reload, because wasInDebug
                // holds the pre-reload flag.
                if (wasInDebug) System.out.println("-rebuild: fillPlayerInfo Nodes\t     : " + plugin.fillPlayerInfo.size());
                if (wasInDebug) System.out.println("-rebuild: fillSackItem Nodes\t     : " + plugin.fillSackItems.size());
                if (wasInDebug) System.out.println("-rebuild: fillSacksPreferred Nodes  : " + plugin.fillSacksPreferred.size());
                if (wasInDebug) System.out.println("-rebuild: fillSacksInvFull\tNodes    : " + plugin.fillSacksInvFull.size());
                if (wasInDebug) System.out.println("-rebuild: fillSackFlag Nodes       : " + plugin.fillSackFlags.size());
                                
              }

          if (!console) sender.sendMessage(ChatColor.DARK_GREEN + "Knapsacks has been reloaded!");
          Knapsacks.logger.log(Level.INFO, String.format("%s %s Successfully Reloaded...",
                               "[Knapsacks]:", plugin.getDescription().getName()));
          wasInDebug = false;
 
          plugin.getServer().broadcastMessage(tag + ChatColor.YELLOW + " Knapsacks and Auto-Fills are back online");
        }
      return true;
    }

    @Override
      protected Boolean isInvalid(CommandSender sender, String node)
      {
        // The cast happens before the console test, so this must only run for Player senders,
        // which OnCommand ensures.
        if (!plugin.hasPermission((Player) sender, node) && !console)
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
