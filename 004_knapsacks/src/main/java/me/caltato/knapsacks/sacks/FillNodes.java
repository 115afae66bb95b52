/*
 * Maps each fill-related option to a fixed string key, which getNode returns lowercased.
 */
package me.caltato.knapsacks.sacks;

public enum FillNodes {
	FILLING_ON("auto_filling_on"),
	HAS_FILLS("has_fills"),	
	STORING("is_storing"),
	VIA_MOVE_EVENT("pickup_via_move_event"),
	FILL_FIRST("filling_first");
	
	private String node;
	
	FillNodes(String node) {
		this.node = node;
	}
	
	public String getNode() {
		return this.node.toLowerCase();
	}
}
