package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for the Bukkit API: something that stands in a world. */
public interface Entity {
	Location getLocation();

	/** Copies this entity's place into the given location and returns it. */
	Location getLocation(Location into);

	World getWorld();

	UUID getUniqueId();

	int getEntityId();

	EntityType getType();

	List<Entity> getNearbyEntities(double x, double y, double z);

	boolean teleport(Location location);

	boolean teleport(Location location, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause);

	boolean isDead();

	void remove();

	Entity getVehicle();

}
