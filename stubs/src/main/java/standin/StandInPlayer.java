package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in server: a player. The same name always has the same UUID. Messages the player receives
 * are printed as "name> text" without colour codes, and kept for tests.
 */
public class StandInPlayer extends StandInEntity implements Player {
	private final String name;
	private final StandInPlayerInventory inventory;
	private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
	private boolean op;
	private boolean online;
	private boolean dead;
	private GameMode gameMode = GameMode.SURVIVAL;
	private ItemStack cursor;
	private InventoryView view;
	private final InventoryView ownView;
	private StandInInventory enderChest;

	StandInPlayer(StandInServer server, String name) {
		this(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	StandInPlayer(StandInServer server, String name, UUID uuid) {
		super(server, uuid, new Location(server.getWorld("world"), 0, 64, 0));
		this.name = name;
		this.inventory = new StandInPlayerInventory(this);
		this.ownView = new InventoryView(new StandInInventory(this, org.bukkit.event.inventory.InventoryType.CRAFTING, 5, "container.crafting"), inventory, this);
	}

	public String getName() { return name; }
	public String getDisplayName() { return name; }
	public EntityType getType() { return EntityType.PLAYER; }
	public boolean isOnline() { return online; }
	void setOnline(boolean online) { this.online = online; }
	public Player getPlayer() { return online ? this : null; }
	public Server getServer() { return server; }
	public boolean isDead() { return dead; }
	void setDead(boolean dead) { this.dead = dead; }
	public boolean isOp() { return op; }
	public void setOp(boolean value) { op = value; }
	public PlayerInventory getInventory() { return inventory; }
	public ItemStack getItemInHand() { return inventory.getItemInHand(); }
	public void setItemInHand(ItemStack item) { inventory.setItemInHand(item); }
	public ItemStack getItemOnCursor() { return (cursor == null) ? new ItemStack(org.bukkit.Material.AIR, 0) : cursor; }
	public void setItemOnCursor(ItemStack item) { cursor = StandInInventory.isEmpty(item) ? null : item; }
	public GameMode getGameMode() { return gameMode; }
	public void setGameMode(GameMode mode) { gameMode = mode; }
	/**
	 * These three always answer false in this stub, whatever the player does, while a real player
	 * reports their actual movement state.
	 */
	public boolean isFlying() { return false; }
	public boolean isSprinting() { return false; }
	public boolean isSneaking() { return false; }
	/**
	 * There is no client here, so this and playSound do nothing; the game sends the inventory or
	 * the sound to the player's client.
	 */
	public void updateInventory() { }
	public void playSound(Location location, Sound sound, float volume, float pitch) { }
	public void remove() { }
	boolean hasCursor() { return cursor != null; }

	public Inventory getEnderChest() {
		if (enderChest == null) enderChest = new StandInInventory(this, org.bukkit.event.inventory.InventoryType.ENDER_CHEST, 27, "container.enderchest");
		return enderChest;
	}

	public void setPermission(String node, boolean value) {
		permissions.put(node.toLowerCase(), value);
	}

	public boolean isPermissionSet(String node) {
		return permissions.containsKey(node.toLowerCase());
	}

	/** A set permission answers; a node ending in ".*" covers the nodes below it; else op decides. */
	public boolean hasPermission(String node) {
		String n = node.toLowerCase();
		if (permissions.containsKey(n)) return permissions.get(n);
		// Bukkit itself gives a ".*" node no meaning unless a plug-in defines it with children;
		// this stub makes it cover every node beneath it.
		for (int dot = n.lastIndexOf('.'); dot > 0; dot = n.lastIndexOf('.', dot - 1)) {
			Boolean wild = permissions.get(n.substring(0, dot) + ".*");
			if (wild != null) return wild;
		}
		return op;
	}

	public void sendMessage(String message) {
		for (String line : message.split("\n")) {
			server.out(name + "> " + ChatColor.stripColor(line));
		}
	}

	public void sendMessage(String[] lines) {
		for (String line : lines) sendMessage(line);
	}

	public void chat(String message) {
		server.playerChat(this, message);
	}

	/** The open window, or the player's own inventory with the crafting grid when none is open. */
	public InventoryView getOpenInventory() {
		return (view != null) ? view : ownView;
	}

	boolean hasOpenView() {
		return view != null;
	}

	public InventoryView openInventory(Inventory top) {
		if (view != null) closeInventory();
		InventoryView opened = new InventoryView(top, inventory, this);
		if (!server.openView(this, opened)) return null;
		view = opened;
		((StandInInventory) top).viewers.add(this);
		return view;
	}

	public void closeInventory() {
		if (view == null) return;
		InventoryView closing = view;
		server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
		((StandInInventory) closing.getTopInventory()).viewers.remove(this);
		if (view == closing) view = null;
		if (cursor != null) {
			// The game drops a cursor stack at the player's feet when a window closes; this stub
			// puts it into the inventory instead, and whatever does not fit is lost.
			inventory.addItem(cursor);
			cursor = null;
		}
	}

	@Override
	public String toString() {
		return "Player(" + name + ")";
	}
}
