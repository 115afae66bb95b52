package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** Stand-in server: an item stack lying on the ground. */
public class StandInItem extends StandInEntity implements Item {
	private ItemStack stack;
	private int pickupDelay;
	private boolean dead;

	StandInItem(StandInServer server, Location location, ItemStack stack) {
		super(server, UUID.randomUUID(), location);
		this.stack = stack.clone();
	}

	/**
	 * Returns the held stack itself, where Bukkit's getItemStack returns a copy.
	 */
	public ItemStack getItemStack() { return stack; }
	public void setItemStack(ItemStack stack) { this.stack = stack; }
	public int getPickupDelay() { return pickupDelay; }
	public void setPickupDelay(int delay) { pickupDelay = delay; }
	public EntityType getType() { return EntityType.DROPPED_ITEM; }
	public boolean isDead() { return dead; }

	public void remove() {
		dead = true;
		((StandInWorld) getWorld()).items.remove(this);
	}

	/** Ticks the pickup delay down, as the game does each tick. */
	void tick() {
		if (pickupDelay > 0) pickupDelay--;
	}

	@Override
	public String toString() {
		return "Item#" + getEntityId() + "(" + stack + ")";
	}
}
