package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the Bukkit API: an item's display name and lore. */
public interface ItemMeta extends Cloneable, Serializable {
	/**
	 * Bukkit's ItemMeta also carries enchantments, which this stub leaves out.
	 */
	boolean hasDisplayName();

	String getDisplayName();

	void setDisplayName(String name);

	boolean hasLore();

	List<String> getLore();

	void setLore(List<String> lore);

	boolean isEmpty();

	ItemMeta clone();

	/** The stand-in's one kind of meta. */
	class Plain implements ItemMeta {
		private static final long serialVersionUID = 1L;
		private String displayName;
		private List<String> lore;

		public boolean hasDisplayName() { return displayName != null; }
		public String getDisplayName() { return displayName; }
		public void setDisplayName(String name) { displayName = name; }
		public boolean hasLore() { return lore != null && !lore.isEmpty(); }
		public List<String> getLore() { return (lore == null) ? null : new ArrayList<String>(lore); }
		public void setLore(List<String> lore) { this.lore = (lore == null) ? null : new ArrayList<String>(lore); }
		public boolean isEmpty() { return displayName == null && !hasLore(); }

		public Plain clone() {
			Plain copy = new Plain();
			copy.displayName = displayName;
			copy.setLore(lore);
			return copy;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Plain)) return false;
			Plain o = (Plain) obj;
			return Objects.equals(displayName, o.displayName) && Objects.equals(hasLore() ? lore : null, o.hasLore() ? o.lore : null);
		}

		@Override
		public int hashCode() {
			return Objects.hash(displayName, lore);
		}

		@Override
		public String toString() {
			return "meta{name=" + displayName + ", lore=" + lore + "}";
		}
	}
}
