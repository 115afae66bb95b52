package org.bukkit.entity;

/** Stand-in for the Bukkit API: the kinds of entity the plugin meets, with their numeric ids. */
public enum EntityType {
	DROPPED_ITEM(1), PLAYER(-1), MINECART(42), BOAT(41), HORSE(100), PIG(90), SHEEP(91), COW(92), CHICKEN(93),
	ZOMBIE(54), SKELETON(51), CREEPER(50), SPIDER(52), VILLAGER(120), WOLF(95), OCELOT(98);

	private final int typeId;

	EntityType(int typeId) {
		this.typeId = typeId;
	}

	/** The API type of such an entity: Item for a dropped item, Player for a player. */
	public Class<? extends Entity> getEntityClass() {
		return (this == DROPPED_ITEM) ? Item.class : (this == PLAYER) ? Player.class : Entity.class;
	}

	public short getTypeId() {
		return (short) typeId;
	}

	public static EntityType fromId(int id) {
		for (EntityType t : values()) if (t.typeId == id) return t;
		return null;
	}
}
