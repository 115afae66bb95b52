package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Stand-in server: an inventory of numbered slots; an empty slot holds null. */
public class StandInInventory implements Inventory {
	protected final ItemStack[] slots;
	private final String title;
	private final InventoryType type;
	private final InventoryHolder holder;
	final List<HumanEntity> viewers = new ArrayList<HumanEntity>();

	public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
		this.holder = holder;
		this.type = type;
		this.slots = new ItemStack[size];
		this.title = title;
	}

	public int getSize() { return slots.length; }
	public String getName() { return title; }
	public String getTitle() { return title; }
	public InventoryType getType() { return type; }
	public InventoryHolder getHolder() { return holder; }
	public List<HumanEntity> getViewers() { return new ArrayList<HumanEntity>(viewers); }

	public ItemStack getItem(int index) {
		return slots[index];
	}

	/** As in the game, a stack of amount 0 stays in its slot (the plug-in uses such fillers). */
	public void setItem(int index, ItemStack item) {
		slots[index] = (item == null || item.getType() == null || item.getType() == Material.AIR) ? null : item;
	}

	public ItemStack[] getContents() {
		return Arrays.copyOf(slots, slots.length);
	}

	public void setContents(ItemStack[] items) {
		if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
		for (int i = 0; i < slots.length; i++) setItem(i, (i < items.length) ? items[i] : null);
	}

	/** Tops up similar stacks first, then fills empty slots; returns what did not fit. */
	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> leftover = new HashMap<Integer, ItemStack>();
		for (int i = 0; i < items.length; i++) {
			ItemStack item = items[i];
			// A null element is skipped here, while CraftBukkit rejects an array holding null with
			// an IllegalArgumentException.
			if (isEmpty(item)) continue;
			int left = item.getAmount();
			int max = item.getMaxStackSize();
			for (int s = 0; s < slots.length && left > 0; s++) {
				if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
					int move = Math.min(left, max - slots[s].getAmount());
					slots[s].setAmount(slots[s].getAmount() + move);
					left -= move;
				}
			}
			for (int s = 0; s < slots.length && left > 0; s++) {
				if (slots[s] == null) {
					ItemStack put = item.clone();
					put.setAmount(Math.min(left, max));
					slots[s] = put;
					left -= put.getAmount();
				}
			}
			if (left > 0) {
				ItemStack rest = item.clone();
				rest.setAmount(left);
				leftover.put(i, rest);
			}
		}
		return leftover;
	}

	public int firstEmpty() {
		for (int s = 0; s < slots.length; s++) if (slots[s] == null) return s;
		return -1;
	}

	public boolean contains(Material material) {
		// A null material just gives false here; CraftBukkit rejects null with an
		// IllegalArgumentException.
		for (ItemStack s : slots) if (s != null && s.getType() == material) return true;
		return false;
	}

	public boolean contains(ItemStack item) {
		for (ItemStack s : slots) if (s != null && s.equals(item)) return true;
		return false;
	}

	public void remove(ItemStack item) {
		for (int s = 0; s < slots.length; s++) if (slots[s] != null && slots[s].equals(item)) slots[s] = null;
	}

	public void clear() {
		Arrays.fill(slots, null);
	}

	public void clear(int index) {
		slots[index] = null;
	}

	public ListIterator<ItemStack> iterator() {
		return iterator(0);
	}

	/** Walks the slots themselves: set() puts an item into the slot last returned. */
	public ListIterator<ItemStack> iterator(int index) {
		// A negative index throws here, while Bukkit's Inventory starts such an iterator at
		// getSize() + index, counting back from the end.
		return Arrays.asList(slots).listIterator(index);
	}

	static boolean isEmpty(ItemStack item) {
		return item == null || item.getType() == null || item.getType() == Material.AIR || item.getAmount() <= 0;
	}
}
