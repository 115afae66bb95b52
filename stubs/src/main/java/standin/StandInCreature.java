package standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/** Stand-in server: a creature about to spawn from a spawn egg (it is not kept in the world). */
public class StandInCreature implements Entity {
	private final StandInServer server;
	private final UUID uuid = UUID.randomUUID();
	private final int id;
	private final EntityType type;
	private Location location;

	StandInCreature(StandInServer server, Location location, EntityType type) {
		this.server = server;
		this.id = server.nextEntityId();
		this.location = location;
		this.type = type;
	}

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
	public EntityType getType() { return type; }
	public boolean isDead() { return false; }
	public void remove() { }
	public Entity getVehicle() { return null; }
	public boolean isInsideVehicle() { return false; }
	public boolean teleport(Location to) { location = to.clone(); return true; }
	public boolean teleport(Location to, TeleportCause cause) { return teleport(to); }
	public List<Entity> getNearbyEntities(double x, double y, double z) { return server.nearby(this, x, y, z); }
}
