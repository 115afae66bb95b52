package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.items.Vehicles;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.utilities.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Starts a sack auto-fill from player movement when the inventory has no free slot and the
 * player's fill chain still has room.
 */
public class KSPlayerMoveEvent extends Utils implements Listener {

  /**
   * The players whose chain is full. It stops fillChainFull from repeating on each move while a
   * player's chain stays full, and a player leaves it when a fill has room again.
   */
  private static final Set<UUID> chainFullPlayers = new HashSet<>();

  public KSPlayerMoveEvent(Knapsacks instance) {
    super(instance);
  }

  /**
   * HIGH priority. The event may be cancelled during the kick-off, but every path that reaches the
   * end restores the cancelled state it arrived with.
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onPlayerMove(PlayerMoveEvent e) {

    final boolean wasCancelled = e.isCancelled();

    Player player = e.getPlayer();
    Entity vehicle = e.getPlayer().getVehicle();
    final boolean canFill = SystemMethods.instance.hasFillPerms(player);

    // check if feeding is on & doable, auto-fill is enabled server-wide
    if (!plugin.autoFillEnabled() || !canFill) {

      if (Knapsacks.debug)
        System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName()) + "--- " + "NOT Processing MovePickupEvents - " + ((canFill) ? "AUTO-FILL IS DISABLED..." : "PLAYER CANT FILL"));

      // When filling is not allowed, both in-progress nodes are cleared so that no kick-off
      // appears pending.
      FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
      FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);

    }
    // auto-filling OK, check free inv. slots
    else {

      // firstEmpty() returns -1 only when every slot is taken. Otherwise normal pickup handles
      // items.
      if (player.getInventory().firstEmpty() == -1) { // has no free slots

        if (FillMethods.instance.getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode())) {

          if (FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())) {

            if (Knapsacks.debug)
              System.out.println("-------------" + "(MO) J U S T - I N " + "(MO) " + "----------------");

            // check for riding a vehicle if required
            if (vehicle != null && !Vehicles.isRidingVehcile(player, vehicle)) {

              if (Knapsacks.debug)
                System.out.println("Move: " + "No Filling while riding: " + vehicle.getType().name());

              FillMethods.instance.setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), false);
              FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
              FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);

              return;

              // is flying and realism is restricting this...
            } else if (!plugin.REALISM_FLYING && player.isFlying()) {

              return;

              // is sprinting and realism is restricting this...
            } else if (!plugin.REALISM_SPRINTING && player.isSprinting()) {

              return;

              // if plugin.reload
            } else if (plugin.wasReloaded && FillMethods.instance.getFillPlayerNode(player, FillNodes.PLUGIN_RELOADED.getNode())) {

              FillMethods.instance.setFillPlayerNode(player, FillNodes.PLUGIN_RELOADED.getNode(), false);
              // these propbably aren't needed, but just in case
              FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
              FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);

              return;
            }

            String[] fills = null;
            String flags = "";

            int x = 0;
            int y = 0;

            if (FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())) {

              // The chain is a comma list of sack ids. For example, "1,3" checks "Knapsack~1" and
              // "Knapsack~3".
              fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString()).split(",");

              if (fills != null) {

                for (String fill : fills) {

                  flags = SackData.instance.getPlayerSackAutoFillFlags(player.getUniqueId().toString(), "Knapsack~" + fill);

                  if (Knapsacks.debug)
                    System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName()) + ", " + "fill: " + fill + ", flags: " + flags);

                  // add to full count
                  if (FillMethods.instance.getFillSacksInvFull(player, String.valueOf(fill)))
                    x++;

                  // A fill whose flags contain "-off" or "-toff" counts as off. With 3 fills, 1
                  // full and 1 off, 2 < 3, so processing continues.
                  if ((flags.contains("-off") || flags.contains("-toff")))
                    y++;
                }

              }

              if (Knapsacks.debug)
                System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName()) + ", " + "totFills: " + fills.length + ", " + "totFull: " + x + ", " + "totOff: " + y + ", flags: " + flags + " " + "--- " + "Determining MovePickupEvents...");

              /*
               * process only while some fills are neither full nor off
               */
              if ((x + y) < fills.length) {

                chainFullPlayers.remove(player.getUniqueId());

                // A new kick-off starts only when neither STORING nor VIA_MOVE_EVENT is set, so
                // only one runs at a time per player.
                if (!FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode()) && !FillMethods.instance.getFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode())) {

                  if (Knapsacks.debug)
                    System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName() + ", " + "filling-on: " + FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())));

                  // The move is held while the kick-off runs. It is uncancelled again if the
                  // kick-off does not fire.
                  e.setCancelled(true);

                  if (Knapsacks.debug)
                    System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName() + " doing kickOff... "));

                  // do auto-fill via pickup event, returns Boolean if
                  // fires off OK
                  final boolean isOkfire = FillMethods.instance.kickOffAutoFillSacks(player, vehicle);

                  if (!isOkfire) { // fire off call failed...

                    if (Knapsacks.debug)
                      System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName() + " kickOff not executed... "));

                    // restore the event ok condition
                    e.setCancelled(wasCancelled);

                  } else { // fired OK...

                    if (Knapsacks.debug)
                      System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName() + " kickOff fired and succeded... "));

                    // VIA_MOVE_EVENT is cleared after a successful fire, so a later move can start
                    // the next kick-off.
                    FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
                  }

                } else { // was not true, safety net

                  FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
                  FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
                }

              } else { // all fills are full or off

                if (Knapsacks.debug)
                  System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName()) + "--- " + "NOT Processing MovePickupEvents - FILLS ARE FULL-or-SACKMODE ACTIVE...");

                // return all items back to player inv
                if (chainFullPlayers.add(player.getUniqueId())) {
                  // Items go back to the player's inventory once per full streak. chainFullPlayers
                  // blocks repeats until a fill has room.
                  FillMethods.instance.fillChainFull(player, false, null, true);
                }

              }

            } else {

              if (Knapsacks.debug)
                System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName()) + "--- " + "NOT Processing MovePickupEvents... PLAYERS FILLING IS OFF");
            }

          } else {

            if (Knapsacks.debug)
              System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName()) + "--- " + "NOT Processing MovePickupEvents - PLAYER DOES NOT HAVE FILLS...");
          }

        }

      } else {

        if (Knapsacks.debug)
          System.out.println("MOVE: " + "player: " + ChatColor.stripColor(player.getName()) + "--- " + "NOT Processing MovePickupEvents - PLAYER INV. HAS FREE SLOTS -> PICKUPEVENT...");

        FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
        FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
      }

    }

    if (Knapsacks.debug)
      System.out.println("--------------" + " (MO) B O T T O M " + "(MO) " + "----------------");

    // restore the event ok condition
    e.setCancelled(wasCancelled);

  }

}
