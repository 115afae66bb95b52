package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;

/** Stand-in server: an item stack lying on the ground. */
public class StandInItem implements Item {
	private final StandInServer server;
	private final UUID uuid = UUID.randomUUID();
	private final int id;
	private Location location;
	private ItemStack stack;
	private int pickupDelay;
	private boolean dead;

	StandInItem(StandInServer server, Location location, ItemStack stack) {
		this.server = server;
		this.id = server.nextEntityId();
		this.location = location;
		this.stack = stack.clone();
	}

	public ItemStack getItemStack() { return stack; }
	public void setItemStack(ItemStack stack) { this.stack = stack; }
	public int getPickupDelay() { return pickupDelay; }
	public void setPickupDelay(int delay) { pickupDelay = delay; }
	public Location getLocation(Location into) {
		Location at = getLocation();
		if (into == null) return null;
		into.setWorld(at.getWorld());
		into.setX(at.getX());
		into.setY(at.getY());
		into.setZ(at.getZ());
		return into;
	}

	public Location getLocation() { return location.clone(); }
	public World getWorld() { return location.getWorld(); }
	public UUID getUniqueId() { return uuid; }
	public int getEntityId() { return id; }
	public EntityType getType() { return EntityType.DROPPED_ITEM; }
	public boolean isDead() { return dead; }
	public Entity getVehicle() { return null; }
	public boolean isInsideVehicle() { return false; }

	public void remove() {
		dead = true;
		((StandInWorld) location.getWorld()).items.remove(this);
	}

	public boolean teleport(Location to) {
		location = to.clone();
		return true;
	}

	public boolean teleport(Location to, TeleportCause cause) {
		return teleport(to);
	}

	public List<Entity> getNearbyEntities(double x, double y, double z) {
		return server.nearby(this, x, y, z);
	}

	/** Ticks the pickup delay down, as the game does each tick. */
	void tick() {
		if (pickupDelay > 0) pickupDelay--;
	}

	@Override
	public String toString() {
		return "Item#" + id + "(" + stack + ")";
	}
}
