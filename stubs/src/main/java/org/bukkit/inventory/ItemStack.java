package org.bukkit.inventory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;

/** Stand-in for the Bukkit API: a stack of one material, with durability (data) and meta. */
public class ItemStack implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private Material type;
	private int amount;
	private short durability;
	private ItemMeta meta;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this(type, amount, (short) 0);
	}

	public ItemStack(Material type, int amount, short durability) {
		this.type = type;
		this.amount = amount;
		this.durability = durability;
	}

	public ItemStack(int typeId, int amount, short durability) {
		this(Material.getMaterial(typeId), amount, durability);
	}

	public ItemStack(ItemStack stack) {
		this(stack.type, stack.amount, stack.durability);
		if (stack.meta != null) this.meta = stack.meta.clone();
	}

	public Material getType() { return type; }
	public void setType(Material type) { this.type = type; }
	public int getTypeId() { return type.getId(); }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public short getDurability() { return durability; }
	public void setDurability(short durability) { this.durability = durability; }
	public int getMaxStackSize() { return type.getMaxStackSize(); }
	public MaterialData getData() { return new MaterialData(type, (byte) durability); }

	public ItemMeta getItemMeta() {
		if (type == null || type == Material.AIR) return null;
		return (meta == null) ? new ItemMeta.Plain() : meta.clone();
	}

	public boolean hasItemMeta() {
		return meta != null && !meta.isEmpty();
	}

	/**
	 * Always true here; Bukkit returns false when the meta does not suit the material.
	 */
	public boolean setItemMeta(ItemMeta itemMeta) {
		this.meta = (itemMeta == null) ? null : itemMeta.clone();
		return true;
	}

	/**
	 * Always an empty map here; Bukkit returns the stack's enchantments with their levels.
	 */
	public Map<Object, Integer> getEnchantments() {
		return new HashMap<Object, Integer>();
	}

	/** Same material, durability and meta; the amount is not compared. */
	public boolean isSimilar(ItemStack o) {
		if (o == null) return false;
		if (o == this) return true;
		return type == o.type && durability == o.durability && hasItemMeta() == o.hasItemMeta()
				&& (!hasItemMeta() || meta.equals(o.meta));
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ItemStack) && isSimilar((ItemStack) obj) && amount == ((ItemStack) obj).amount;
	}

	@Override
	public int hashCode() {
		// The meta is left out of the hash here, unlike Bukkit.
		return java.util.Objects.hash(type, durability, amount);
	}

	@Override
	public ItemStack clone() {
		return new ItemStack(this);
	}

	@Override
	public String toString() {
		return "ItemStack{" + type + " x " + amount + (durability != 0 ? ":" + durability : "")
				+ (hasItemMeta() ? ", " + meta : "") + "}";
	}
}
