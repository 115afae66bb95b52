package net.milkbowl.vault.item;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for Vault's item database, built over the stand-in's materials. An item is found by its
 * name ("Iron Ingot"), its material name (IRON_INGOT), a short name without spaces or underscores
 * (ironingot), or its id, each optionally followed by ":data".
 */
public final class Items {
	private static final List<ItemInfo> ITEMS = new ArrayList<ItemInfo>();
	static {
		for (Material m : Material.values()) {
			if (m == Material.AIR) continue;
			String name = prettyName(m);
			ITEMS.add(new ItemInfo(name, new String[][] { { shortName(m.name()) } }, m));
		}
	}

	private Items() {
	}

	public static List<ItemInfo> getItemList() {
		return ITEMS;
	}

	public static ItemInfo itemById(int id) {
		return itemById(id, (short) 0);
	}

	public static ItemInfo itemById(int id, short data) {
		Material m = Material.getMaterial(id);
		return (m == null) ? null : withData(byType(m), data);
	}

	public static ItemInfo itemByType(Material type) {
		return itemByType(type, (short) 0);
	}

	public static ItemInfo itemByType(Material type, short data) {
		return withData(byType(type), data);
	}

	public static ItemInfo itemByStack(ItemStack stack) {
		return (stack == null) ? null : itemByType(stack.getType(), stack.getDurability());
	}

	public static ItemInfo itemByName(String name) {
		if (name == null) return null;
		String wanted = shortName(name);
		for (ItemInfo info : ITEMS) {
			// Only the spaced name or the single short name matches, and it must match whole;
			// Vault's own item list carries several search words per item.
			if (shortName(info.getName()).equals(wanted) || info.search[0][0].equals(wanted)) return info;
		}
		return null;
	}

	/** A name, short name or id, with an optional ":data". */
	public static ItemInfo itemByString(String string) {
		if (string == null) return null;
		String[] parts = string.trim().split(":");
		short data = 0;
		if (parts.length > 1 && parts[1].matches("\\d+")) data = Short.parseShort(parts[1]);
		if (parts[0].matches("\\d+")) return itemById(Integer.parseInt(parts[0]), data);
		return withData(itemByName(parts[0]), data);
	}

	private static ItemInfo byType(Material type) {
		for (ItemInfo info : ITEMS) if (info.getType() == type) return info;
		return null;
	}

	private static ItemInfo withData(ItemInfo info, short data) {
		// Any non-zero data yields an item of that sub-type, whereas Vault finds nothing for a
		// sub-type it does not list.
		if (info == null || data == 0) return info;
		return new ItemInfo(info.getName(), info.search, info.getType(), data);
	}

	private static String shortName(String name) {
		return name.toLowerCase().replace("_", "").replace(" ", "");
	}

	private static String prettyName(Material m) {
		StringBuilder out = new StringBuilder();
		for (String word : m.name().toLowerCase().split("_")) {
			if (out.length() > 0) out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.toString();
	}
}
