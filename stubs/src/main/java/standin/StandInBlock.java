package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/** Stand-in server: one block; a chest keeps its inventory, which is its state. */
public class StandInBlock implements Block, Chest {
	private final StandInWorld world;
	private final int x, y, z;
	private Material type = Material.AIR;
	private StandInInventory inventory;

	StandInBlock(StandInWorld world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Material getType() { return type; }
	public int getTypeId() { return type.getId(); }
	public World getWorld() { return world; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }
	public Location getLocation() { return new Location(world, x, y, z); }
	public Block getBlock() { return this; }

	public void setType(Material type) {
		this.type = type;
		inventory = null;
		if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
			inventory = new StandInInventory(this, InventoryType.CHEST, 27, "container.chest");
		}
	}

	public Block getRelative(BlockFace face) {
		return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
	}

	/** Chests are their own state (a Chest with the inventory); other blocks have a plain state. */
	public BlockState getState() {
		// A chest's state is the live block itself, so its type is read now rather than fixed when
		// getState ran, as in Bukkit's snapshot states.
		if (inventory != null) return this;
		final Material state = type;
		return new BlockState() {
			public Material getType() { return state; }
			public Location getLocation() { return StandInBlock.this.getLocation(); }
			public Block getBlock() { return StandInBlock.this; }
		};
	}

	public Inventory getInventory() {
		return inventory;
	}

	@Override
	public String toString() {
		return type + "@" + world.getName() + "(" + x + "," + y + "," + z + ")";
	}
}
