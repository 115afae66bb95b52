/*
 * Maps the chest GUI state names to lower-cased string keys, such as gui_id and
 * chest_gui_open_location.
 */
package me.caltato.knapsacks.system;

public enum GUInodes {
    
    OPEN_ID("gui_id"),
    OPEN_OWNER("gui_owner"),
    OPEN_SIZE("gui_size"),
    INV_OPEN_LOC("chest_gui_open_location"),;
    
    private String node;
    
    GUInodes(String node) {
        this.node = node;
    }
    
    public String getNode() {
        return this.node.toLowerCase();
    }
}
