/*
 * Names the string keys SackData uses to record the sack id, owner and size a player has open.
 */
package me.caltato.knapsacks.sacks;

public enum GUInodes {
	OPEN_ID("gui_id"),
	OPEN_OWNER("gui_owner"),
	OPEN_SIZE("gui_size");
	
	private String node;
	
	GUInodes(String node) {
		this.node = node;
	}
	
	public String getNode() {
		return node.toLowerCase();
	}
}
