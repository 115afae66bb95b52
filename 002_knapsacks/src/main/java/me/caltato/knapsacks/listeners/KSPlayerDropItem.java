/*
 * Decides, at monitor priority, what happens when a player drops a knapsack item. Drops by dead
 * players and items whose display name contains the crafted marker are ignored. A knapsack whose
 * lore names no stored knapsack gets damaged lore. If plugin.sameKnapsackOwners matches the
 * dropping player, the drop is cancelled. Otherwise the sack's fill lore is stripped and SackData
 * clears its stash id and records a drop date. Separately, the interface filler item cannot be
 * dropped while the player's sack interface mode is on.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class KSPlayerDropItem extends Utils implements Listener
{
	public KSPlayerDropItem(Knapsacks plugin)
	{
		super(plugin);
	}
	// Checks if user is allowed to drop Knapsacks.
	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerDropItemEvent(PlayerDropItemEvent ev)
	{
		// Variables
		Player player = ev.getPlayer();
		ItemStack item = ev.getItemDrop().getItemStack();
		
		// Items without meta get an empty name and meta without a display name may yield null;
		// both leave cr false.
		String dispName = (item.hasItemMeta() ? item.getItemMeta().getDisplayName() : "");
		String crafted = "Crafted Knapsack<";
		boolean cr = (dispName != null && !dispName.isEmpty()) ? dispName.contains(crafted) : false;

		if (Knapsacks.debug) System.out.println("ItemOnCursor   : " + ev.getPlayer().getItemOnCursor().getType().name().toString());
		if (Knapsacks.debug) System.out.println("ItemInHand     : " + ev.getPlayer().getItemInHand().getType().name().toString());
		if (Knapsacks.debug) System.out.println("OpenInvCursor  : " + ev.getPlayer().getOpenInventory().getCursor().getType().name().toString());
		
		if (player.isDead()) return; // If player is dead, return
		if ((item == null || cr)) return;
		boolean hasMeta = item.hasItemMeta();
		if (hasMeta && SackItems.isItemOfMaterialKnapsack(item.getType()))
		{
			ItemMeta meta = item.getItemMeta();
			if (SackMethods.instance.hasKnapsackLore(player, item))
			{
				SackData dat = SackData.instance;
				if (player.getGameMode() == GameMode.CREATIVE)
				{
					sendMsg(player, "&cCan't while in Creative Mode");
					ev.setCancelled(true);
					return;
				}
				// The first lore line holds the knapsack name and an optional second line its
				// owner; with only one line, ownerUUID stays empty and samePlayer stays false.
				String knapsack = ChatColor.stripColor(meta.getLore().get(0));
				String sackOwner = "";
				String ownerUUID = "";
				boolean samePlayer = false;
				if (meta.getLore().size() > 1)
				{
					sackOwner = ChatColor.stripColor(meta.getLore().get(1));
					ownerUUID = dat.getSackOwnerUUID(sackOwner);
					samePlayer = plugin.sameKnapsackOwners(sackOwner, player);
				}

				// The lookup uses the owner UUID plus the name, so a sack with no owner line is
				// checked against an empty UUID.
				if (!dat.knapsackExist(ownerUUID, knapsack))
				{
					// if the knapsack doesn't exist, mark it as damaged
					SackMethods.instance.setDamagedKnapsackLore(player, item);
					if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					return; // and return
				}
				else
				{
					if (samePlayer)
					{
						if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BLACKLISTED.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						// Cancelling returns the item to the player; the amount is then forced to
						// one and the inventory resent so the client shows the restored single
						// knapsack.
						ev.setCancelled(true);
						item.setAmount(1);
						player.updateInventory();
					}
					else
					{
						// Remove the fill data from the knapsack.
						FillMethods.instance.doRemoveFillLoreFromKnapsack(player, item, "DROP");

						// Get Owner uuid for knapsack
						String ownerUuid = dat.getSackOwnerUUID(sackOwner);
						// Get the id for the knapsack by name and uuid
						int sackId = dat.getKnapsackId(ownerUuid, knapsack);
						// Clear the knapsack's stash id
						dat.setKnapsackStashId(ownerUUID, sackId, null);

						// Set the knapsack's drop date
						dat.setKnapsackDropDate(ownerUUID, knapsack, formatDate());	
					}
				}
			}
			else
			{
				if (Knapsacks.debug) System.out.println("DROP: " + ev.getItemDrop().getItemStack().getType().name());
			}
		}
		// Any drop that reaches this point is tested here, not only knapsacks; a drop already
		// cancelled above is skipped.
		if (!ev.isCancelled() && Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode()) && hasMeta && item.getItemMeta().hasDisplayName() && ChatColor.stripColor(item.getItemMeta().getDisplayName()).equalsIgnoreCase(plugin.getInterfaceFillerDisplay()))
		{
			ev.setCancelled(true);
		}
	}

}
