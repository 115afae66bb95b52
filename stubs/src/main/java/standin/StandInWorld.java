package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in server: a flat world; blocks that were placed, the rest air; items lying on the ground. */
public class StandInWorld implements World {
	private final StandInServer server;
	private final String name;
	private final Map<String, StandInBlock> blocks = new HashMap<String, StandInBlock>();
	final List<StandInItem> items = new ArrayList<StandInItem>();

	public StandInWorld(StandInServer server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() { return name; }

	public Block getBlockAt(int x, int y, int z) {
		String key = x + "," + y + "," + z;
		StandInBlock block = blocks.get(key);
		if (block == null) {
			block = new StandInBlock(this, x, y, z);
			blocks.put(key, block);
		}
		return block;
	}

	public Block getBlockAt(Location location) {
		return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
	}

	public Item dropItem(Location location, ItemStack item) {
		StandInItem entity = new StandInItem(server, location.clone(), item);
		items.add(entity);
		return entity;
	}

	public Item dropItemNaturally(Location location, ItemStack item) {
		// Unlike the game, this drops at exactly the given location, with no random offset.
		return dropItem(location, item);
	}

	public List<Entity> getEntities() {
		List<Entity> all = new ArrayList<Entity>(items);
		all.addAll(getPlayers());
		return all;
	}

	public List<Player> getPlayers() {
		List<Player> here = new ArrayList<Player>();
		for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) here.add(p);
		return here;
	}

	public void playSound(Location location, Sound sound, float volume, float pitch) {
	}

	public Location getSpawnLocation() {
		return new Location(this, 0, 64, 0);
	}
}
