package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in server: the console lines. A line that is not one of the verbs below runs as a command
 * of the console ("ks ver", a leading "/" allowed). The verbs do the game's part of what a player
 * does, firing the event the game fires and, unless a listener cancels it, doing what the game
 * then does.
 */
class ConsoleVerbs {
	private final StandInServer server;

	ConsoleVerbs(StandInServer server) {
		this.server = server;
	}

	void run(String line) {
		int colon = line.indexOf(": ");
		if (colon > 0 && !line.substring(0, colon).contains(" ")) {
			StandInPlayer p = online(line.substring(0, colon));
			p.chat(line.substring(colon + 2));
			return;
		}
		String[] a = line.split("\\s+");
		switch (a[0].toLowerCase()) {
		case "stop": server.stop(); break;
		case "wait": server.tick(Integer.parseInt(a[1])); break;
		case "join": server.join(a[1]); break;
		case "quit": server.quit(a[1]); break;
		case "op": server.player(a[1]).setOp(true); break;
		case "deop": server.player(a[1]).setOp(false); break;
		case "perm": server.player(a[1]).setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3])); break;
		case "give": give(online(a[1]), a); break;
		case "hold": hold(online(a[1]), Integer.parseInt(a[2])); break;
		case "place": place(a); break;
		case "use": use(online(a[1]), a); break;
		case "click": click(online(a[1]), Integer.parseInt(a[2]), (a.length > 3) ? a[3].toLowerCase() : "left"); break;
		case "close": online(a[1]).closeInventory(); break;
		case "drop": drop(online(a[1])); break;
		case "pickup": pickup(online(a[1]), a); break;
		case "move": move(online(a[1]), a); break;
		case "break": breakBlock(online(a[1]), a); break;
		case "gamemode": gamemode(online(a[1]), GameMode.valueOf(a[2].toUpperCase())); break;
		case "die": die(online(a[1])); break;
		case "respawn": respawn(online(a[1])); break;
		case "inv": inv(online(a[1])); break;
		default:
			String cmd = line.startsWith("/") ? line.substring(1) : line;
			if (!server.dispatchCommand(server.getConsole(), cmd)) server.out("Unknown command. Type \"help\" for help.");
		}
	}

	private StandInPlayer online(String name) {
		StandInPlayer p = server.player(name);
		if (!p.isOnline()) throw new IllegalArgumentException(name + " is not online");
		return p;
	}

	/** A command typed by a player: PlayerCommandPreprocessEvent, then the command or the game's own. */
	void playerCommand(StandInPlayer p, String message) {
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled()) return;
		String cmd = event.getMessage().substring(1);
		if (server.dispatchCommand(p, cmd)) return;
		String label = cmd.split("\\s+")[0].toLowerCase();
		if (label.equals("ci") || label.equals("clear") || label.equals("clearinventory")) {
			p.getInventory().clear();
			p.sendMessage("Cleared the inventory of " + p.getName());
		} else if (label.equals("more") && p.getInventory().getItem(p.getInventory().getHeldItemSlot()) != null) {
			ItemStack held = p.getItemInHand();
			held.setAmount(held.getMaxStackSize());
		} else {
			p.sendMessage("Unknown command. Type \"/help\" for help.");
		}
	}

	private void give(StandInPlayer p, String[] a) {
		Material m = Material.matchMaterial(a[2]);
		if (m == null) throw new IllegalArgumentException("Unknown material " + a[2]);
		int amount = (a.length > 3) ? Integer.parseInt(a[3]) : 1;
		short data = (a.length > 4) ? Short.parseShort(a[4]) : 0;
		p.getInventory().addItem(new ItemStack(m, amount, data));
	}

	private void hold(StandInPlayer p, int slot) {
		PlayerItemHeldEvent event = new PlayerItemHeldEvent(p, slot);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) p.getInventory().setHeldItemSlot(slot);
	}

	private Location at(String[] a, int i, World world) {
		return new Location(world, Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
	}

	private World world(String[] a, int i, World otherwise) {
		if (a.length <= i) return otherwise;
		World w = server.getWorld(a[i]);
		if (w == null) throw new IllegalArgumentException("No world " + a[i]);
		return w;
	}

	private void place(String[] a) {
		Material m = Material.matchMaterial(a[1]);
		at(a, 2, world(a, 5, server.getWorld("world"))).getBlock().setType(m);
	}

	/** A click with the held item in the air or on a block; then the game opens containers or spawns eggs. */
	private void use(StandInPlayer p, String[] a) {
		boolean left = a[2].equalsIgnoreCase("left");
		Block block = (a.length > 5) ? at(a, 3, p.getWorld()).getBlock() : null;
		Action action = (block == null) ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
				: (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
		ItemStack held = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
		PlayerInteractEvent event = new PlayerInteractEvent(p, action, held, block);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled() || left) return;
		if (block != null) {
			Inventory container = container(p, block);
			if (container != null) {
				p.openInventory(container);
				return;
			}
		}
		if (held != null && held.getType() == Material.MONSTER_EGG) {
			Location spawnAt = (block != null) ? block.getRelative(BlockFace.UP).getLocation() : p.getLocation();
			EntityType type = EntityType.fromId(held.getDurability());
			CreatureSpawnEvent spawn = new CreatureSpawnEvent(new StandInCreature(server, spawnAt, (type == null) ? EntityType.PIG : type), CreatureSpawnEvent.SpawnReason.SPAWNER_EGG);
			server.getPluginManager().callEvent(spawn);
			if (p.getGameMode() != GameMode.CREATIVE) {
				held.setAmount(held.getAmount() - 1);
				if (held.getAmount() <= 0) p.getInventory().setItem(p.getInventory().getHeldItemSlot(), null);
			}
			server.out(spawn.isCancelled() ? "(the spawn was cancelled)" : "(a " + spawn.getEntityType() + " spawned)");
		}
	}

	private Inventory container(StandInPlayer p, Block block) {
		switch (block.getType()) {
		case CHEST: case TRAPPED_CHEST: return ((StandInBlock) block).getInventory();
		case ENDER_CHEST: return p.getEnderChest();
		case WORKBENCH: return new StandInInventory(null, InventoryType.WORKBENCH, 10, "Crafting");
		// No repair result is ever worked out for this anvil, unlike the game's.
		case ANVIL: return new StandInInventory(null, InventoryType.ANVIL, 3, "Repairing");
		// A furnace gets a new, empty inventory on each use and never smelts, where a furnace in
		// the game keeps its contents.
		case FURNACE: case BURNING_FURNACE: return new StandInInventory(null, InventoryType.FURNACE, 3, "Furnace");
		default: return null;
		}
	}

	private SlotType slotType(InventoryView view, int raw) {
		InventoryType top = view.getTopInventory().getType();
		if (raw < view.getTopInventory().getSize()) {
			if (top == InventoryType.WORKBENCH || top == InventoryType.CRAFTING) return (raw == 0) ? SlotType.RESULT : SlotType.CRAFTING;
			if ((top == InventoryType.ANVIL || top == InventoryType.FURNACE) && raw == 2) return SlotType.RESULT;
			if (top == InventoryType.FURNACE && raw == 1) return SlotType.FUEL;
			return SlotType.CONTAINER;
		}
		if (view.getInventory(raw) == null) return SlotType.ARMOR;
		return (view.convertSlot(raw) < 9) ? SlotType.QUICKBAR : SlotType.CONTAINER;
	}

	/** A click on a raw slot of the open view (or the own inventory); then the items move as in the game. */
	private void click(StandInPlayer p, int raw, String how) {
		InventoryView view = p.getOpenInventory();
		if (raw < 0 || raw >= view.countSlots()) throw new IllegalArgumentException("No slot " + raw);
		SlotType type = slotType(view, raw);
		ItemStack slot = view.getItem(raw);
		ItemStack cursor = p.hasCursor() ? p.getItemOnCursor() : null;
		ClickType click = how.equals("right") ? ClickType.RIGHT : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
		InventoryAction action;
		if (click == ClickType.SHIFT_LEFT) action = (slot == null) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
		else if (type == SlotType.RESULT) action = (slot == null || cursor != null) ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL;
		else if (slot == null && cursor == null) action = InventoryAction.NOTHING;
		else if (cursor == null) action = (click == ClickType.RIGHT) ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
		else if (slot == null || slot.isSimilar(cursor)) action = (click == ClickType.RIGHT) ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
		else action = InventoryAction.SWAP_WITH_CURSOR;
		InventoryClickEvent event = new InventoryClickEvent(view, type, raw, click, action);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled() || p.getOpenInventory() != view) return;
		slot = view.getItem(raw);
		cursor = p.hasCursor() ? p.getItemOnCursor() : null;
		switch (action) {
		case MOVE_TO_OTHER_INVENTORY:
			Inventory other = (raw < view.getTopInventory().getSize()) ? view.getBottomInventory() : view.getTopInventory();
			if (other.getType() == InventoryType.CRAFTING || other.getType() == InventoryType.WORKBENCH) other = view.getBottomInventory();
			view.setItem(raw, null);
			for (ItemStack left : other.addItem(slot).values()) view.setItem(raw, left);
			// Shift-clicking the result crafts once and uses one item from each grid slot, where
			// the game crafts as many times as the grid and the inventory allow.
			if (type == SlotType.RESULT) consumeGrid(view);
			break;
		case PICKUP_ALL:
			p.setItemOnCursor(slot);
			view.setItem(raw, null);
			if (type == SlotType.RESULT) consumeGrid(view);
			break;
		case PICKUP_HALF:
			ItemStack half = slot.clone();
			half.setAmount((slot.getAmount() + 1) / 2);
			slot.setAmount(slot.getAmount() - half.getAmount());
			view.setItem(raw, slot);
			p.setItemOnCursor(half);
			break;
		case PLACE_ALL:
		case PLACE_ONE:
			int room = cursor.getMaxStackSize() - ((slot == null) ? 0 : slot.getAmount());
			int move = Math.min(room, (action == InventoryAction.PLACE_ONE) ? 1 : cursor.getAmount());
			ItemStack placed = cursor.clone();
			placed.setAmount(((slot == null) ? 0 : slot.getAmount()) + move);
			view.setItem(raw, placed);
			cursor.setAmount(cursor.getAmount() - move);
			p.setItemOnCursor(cursor);
			break;
		case SWAP_WITH_CURSOR:
			view.setItem(raw, cursor);
			p.setItemOnCursor(slot);
			break;
		default:
			break;
		}
		updateResult(view);
	}

	/** A crafting grid's result slot shows the output of the registered recipe its grid matches. */
	private void updateResult(InventoryView view) {
		Inventory top = view.getTopInventory();
		if (top.getType() != InventoryType.WORKBENCH) return;
		ItemStack[] grid = new ItemStack[9];
		for (int i = 0; i < 9; i++) grid[i] = top.getItem(i + 1);
		ItemStack result = null;
		for (Recipe r : server.getRecipes()) {
			// Only shaped recipes can match, so a shapeless recipe never shows a result here,
			// unlike in the game.
			if (r instanceof ShapedRecipe && ((ShapedRecipe) r).matches(grid)) {
				result = r.getResult();
				break;
			}
		}
		top.setItem(0, result);
	}

	private void consumeGrid(InventoryView view) {
		Inventory top = view.getTopInventory();
		for (int i = 1; i < top.getSize(); i++) {
			ItemStack s = top.getItem(i);
			if (s == null) continue;
			s.setAmount(s.getAmount() - 1);
			top.setItem(i, (s.getAmount() > 0) ? s : null);
		}
	}

	private void drop(StandInPlayer p) {
		int slot = p.getInventory().getHeldItemSlot();
		ItemStack held = p.getInventory().getItem(slot);
		if (held == null) return;
		p.getInventory().setItem(slot, null);
		// The item always lands one block along +x, where the game throws it the way the player
		// faces.
		Item entity = p.getWorld().dropItem(p.getLocation().add(1, 0, 0), held);
		entity.setPickupDelay(40);
		PlayerDropItemEvent event = new PlayerDropItemEvent(p, entity);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled()) {
			entity.remove();
			p.getInventory().setItem(slot, entity.getItemStack());
		}
	}

	private void pickup(StandInPlayer p, String[] a) {
		Item item;
		if (a.length > 2) {
			Material m = Material.matchMaterial(a[2]);
			item = p.getWorld().dropItem(p.getLocation(), new ItemStack(m, (a.length > 3) ? Integer.parseInt(a[3]) : 1));
		} else {
			item = null;
			double best = Double.MAX_VALUE;
			// With no material given, the item nearest the player is taken from anywhere in the
			// world, at any distance, where the game picks up only items within reach.
			for (StandInItem i : ((StandInWorld) p.getWorld()).items) {
				double d = i.getLocation().distanceSquared(p.getLocation());
				if (d < best) {
					best = d;
					item = i;
				}
			}
			if (item == null) throw new IllegalArgumentException("No item lies in " + p.getWorld().getName());
		}
		if (item.getPickupDelay() > 0 || !canHold(p.getInventory(), item.getItemStack())) return;
		PlayerPickupItemEvent event = new PlayerPickupItemEvent(p, item);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled() || item.isDead()) return;
		item.remove();
		for (ItemStack left : p.getInventory().addItem(item.getItemStack()).values()) {
			p.getWorld().dropItem(item.getLocation(), left);
		}
	}

	/** The game offers an item only to a player who can hold at least part of it. */
	private boolean canHold(Inventory inv, ItemStack item) {
		for (ItemStack s : inv.getContents()) if (s == null || (s.isSimilar(item) && s.getAmount() < s.getMaxStackSize())) return true;
		return false;
	}

	private void move(StandInPlayer p, String[] a) {
		Location to = at(a, 2, world(a, 5, p.getWorld()));
		PlayerMoveEvent event = new PlayerMoveEvent(p, to);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) p.teleport(event.getTo());
	}

	private void breakBlock(StandInPlayer p, String[] a) {
		Block block = at(a, 2, p.getWorld()).getBlock();
		BlockBreakEvent event = new BlockBreakEvent(block, p);
		server.getPluginManager().callEvent(event);
		// The block just turns to air with no drops, where breaking it in survival drops its item
		// in the game.
		if (!event.isCancelled()) block.setType(Material.AIR);
	}

	private void gamemode(StandInPlayer p, GameMode mode) {
		PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(p, mode);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) p.setGameMode(mode);
	}

	/** The inventory becomes the drops; what the listeners leave in them falls where the body lies. */
	private void die(StandInPlayer p) {
		List<ItemStack> drops = new ArrayList<ItemStack>();
		for (ItemStack s : p.getInventory().getContents()) if (s != null) drops.add(s);
		p.getInventory().clear();
		p.setDead(true);
		PlayerDeathEvent event = new PlayerDeathEvent(p, drops);
		server.getPluginManager().callEvent(event);
		p.closeInventory();
		for (ItemStack s : event.getDrops()) p.getWorld().dropItem(p.getLocation(), s);
		server.out(p.getName() + " died (" + event.getDrops().size() + " stacks dropped)");
	}

	private void respawn(StandInPlayer p) {
		// Respawn is always at the spawn of the world the player is in, with no bed spawn, where
		// the game uses the bed or the main world's spawn.
		PlayerRespawnEvent event = new PlayerRespawnEvent(p, p.getWorld().getSpawnLocation());
		p.setDead(false);
		server.getPluginManager().callEvent(event);
		p.teleport(event.getRespawnLocation());
	}

	private void inv(StandInPlayer p) {
		InventoryView view = p.getOpenInventory();
		if (p.hasOpenView()) {
			Inventory top = view.getTopInventory();
			server.out(p.getName() + " views \"" + top.getTitle() + "\" (" + top.getType() + ", " + top.getSize() + " slots)");
			print(top, "  view ");
		}
		server.out(p.getName() + "'s inventory (holding slot " + p.getInventory().getHeldItemSlot() + ", " + p.getGameMode() + ", "
				+ p.getWorld().getName() + " " + p.getLocation().getBlockX() + " " + p.getLocation().getBlockY() + " " + p.getLocation().getBlockZ() + ")");
		print(p.getInventory(), "  slot ");
		if (p.hasCursor()) server.out("  cursor: " + describe(p.getItemOnCursor()));
	}

	private void print(Inventory inv, String prefix) {
		for (int i = 0; i < inv.getSize(); i++) {
			if (inv.getItem(i) != null) server.out(prefix + i + ": " + describe(inv.getItem(i)));
		}
	}

	static String describe(ItemStack s) {
		StringBuilder out = new StringBuilder().append(s.getType()).append(" x").append(s.getAmount());
		if (s.getDurability() != 0) out.append(" data ").append(s.getDurability());
		ItemMeta meta = s.hasItemMeta() ? s.getItemMeta() : null;
		if (meta != null && meta.hasDisplayName()) out.append(" \"").append(org.bukkit.ChatColor.stripColor(meta.getDisplayName())).append('"');
		if (meta != null && meta.hasLore()) {
			List<String> lore = new ArrayList<String>();
			for (String l : meta.getLore()) lore.add(org.bukkit.ChatColor.stripColor(l));
			out.append(" lore ").append(lore);
		}
		return out.toString();
	}
}
