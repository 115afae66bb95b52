package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

/** Stand-in server: a creature about to spawn from a spawn egg (it is not kept in the world). */
public class StandInCreature extends StandInEntity {
	private final EntityType type;

	StandInCreature(StandInServer server, Location location, EntityType type) {
		super(server, UUID.randomUUID(), location);
		this.type = type;
	}

	public EntityType getType() { return type; }
	public boolean isDead() { return false; }
	public void remove() { }
}
