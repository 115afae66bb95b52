package net.milkbowl.vault.item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Vault's item record: a material with its sub-type, name and search words. */
public class ItemInfo {
	public final Material material;
	public final short subTypeId;
	public final String name;
	public final String[][] search;

	public ItemInfo(String name, String[][] search, Material material, short subTypeId) {
		this.name = name;
		this.search = search;
		this.material = material;
		this.subTypeId = subTypeId;
	}

	public ItemInfo(String name, String[][] search, Material material) {
		this(name, search, material, (short) 0);
	}

	public Material getType() { return material; }
	public int getId() { return material.getId(); }
	public short getSubTypeId() { return subTypeId; }
	public String getName() { return name; }

	public ItemStack toStack() {
		return new ItemStack(material, 1, subTypeId);
	}

	@Override
	public String toString() {
		return String.format("%s[%d:%d]", name, getId(), subTypeId);
	}
}
