package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API: which button or key a player clicked with. */
public enum ClickType {
	LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, WINDOW_BORDER_LEFT, WINDOW_BORDER_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK,
	DROP, CONTROL_DROP, CREATIVE, UNKNOWN;

	public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
	public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
