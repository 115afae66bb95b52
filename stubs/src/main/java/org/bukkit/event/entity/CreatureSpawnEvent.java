package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.CancellableEvent;

/** Stand-in for the Bukkit API: a creature is about to spawn. */
public class CreatureSpawnEvent extends CancellableEvent {
	/**
	 * Only seven reasons here; Bukkit's SpawnReason has many more.
	 */
	public enum SpawnReason {
		NATURAL, SPAWNER, SPAWNER_EGG, EGG, BREEDING, CUSTOM, DEFAULT
	}

	private final Entity entity;
	private final SpawnReason reason;

	public CreatureSpawnEvent(Entity entity, SpawnReason reason) {
		this.entity = entity;
		this.reason = reason;
	}

	public Entity getEntity() { return entity; }
	public EntityType getEntityType() { return entity.getType(); }
	public Location getLocation() { return entity.getLocation(); }
	public SpawnReason getSpawnReason() { return reason; }
}
