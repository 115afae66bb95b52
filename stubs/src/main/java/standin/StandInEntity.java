package standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/** Stand-in server: what every entity has, its id, UUID and place in a world. */
abstract class StandInEntity implements Entity {
	protected final StandInServer server;
	private final UUID uuid;
	private final int id;
	private Location location;

	StandInEntity(StandInServer server, UUID uuid, Location location) {
		this.server = server;
		this.uuid = uuid;
		this.id = server.nextEntityId();
		this.location = location;
	}

	public UUID getUniqueId() { return uuid; }
	public int getEntityId() { return id; }
	public Location getLocation() { return location.clone(); }
	public World getWorld() { return location.getWorld(); }
	public Entity getVehicle() { return null; }

	/**
	 * Yaw and pitch are not copied into the given location, where Bukkit entities fill in the
	 * direction as well.
	 */
	public Location getLocation(Location into) {
		if (into == null) return null;
		into.setWorld(location.getWorld());
		into.setX(location.getX());
		into.setY(location.getY());
		into.setZ(location.getZ());
		return into;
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
}
