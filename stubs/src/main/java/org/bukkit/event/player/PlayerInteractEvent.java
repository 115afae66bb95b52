package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API: a player clicks in the air or on a block. */
public class PlayerInteractEvent extends PlayerEvent {
	private static final HandlerList HANDLERS = new HandlerList(PlayerInteractEvent.class);

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	/**
	 * Cancelling only sets a flag here; Bukkit ties it to useInteractedBlock and useItemInHand,
	 * which this stub lacks.
	 */
	private final Action action;
	private final ItemStack item;
	private final Block clicked;

	public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
		super(player);
		this.action = action;
		this.item = item;
		this.clicked = clicked;
	}

	public Action getAction() { return action; }
	public ItemStack getItem() { return item; }
	public Material getMaterial() { return (item == null) ? Material.AIR : item.getType(); }
	public boolean hasItem() { return item != null; }
	public Block getClickedBlock() { return clicked; }
}
