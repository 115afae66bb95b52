/*
 * Defines the per-player auto-fill flag names as enum constants, each mapped to the string key
 * used to read and write that flag.
 */
package me.caltato.knapsacks.system;

public enum FillNodes {
    
    HAS_PERM("HAS_auto_fill_perms"),
    FILLING_ON("auto_filling_on"),
    HAS_FILLS("has_fills"),
    STORING("is_storing"),
    VIA_MOVE_EVENT("pickup_via_move_event"),
    FILL_FIRST("filling_first"),
    PLUGIN_RELOADED("plugin_was_reloaded"),;
    
    private String node;
    
    FillNodes(String node) {
        this.node = node;
    }
    
    public String getNode() {
        // The key is lower-cased on every read, so HAS_PERM yields has_auto_fill_perms rather than
        // the stored HAS_auto_fill_perms.
        return this.node.toLowerCase();
    }

}
