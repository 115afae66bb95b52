/*
 * Maps each permission constant to its dotted node string, which callers read through getNode
 * instead of the enum name. The constant names do not always mirror the node: CONSOLE_DEBUG maps
 * to "knapsacks.debug" and CLAIM_OWNERSHIP to "knapsacks.claim".
 */
package me.caltato.knapsacks.permissions;

/**
 * Permissions tree listing
 *
 */
public enum Perms {
    ANVIL_RENAME("knapsacks.anvil.rename"),
    AUTO_FILL("knapsacks.autofill"),
    AUTO_FILL_PREFERRED("knapsacks.autofill.preferred"),
    AUTO_FILL_SACK_FLAGS("knapsacks.autofill.flags.sacks"),
    AUTO_FILL_PLAYER_FLAGS("knapsacks.autofill.flags.player"),
    CRAFT("knapsacks.craft"),
    CLAIM_OWNERSHIP("knapsacks.claim"),
    CLEANUP_OVERRIDE("knapsacks.clean.override"),
    CLEANUP_DROPS("knapsacks.clean.drops"),
    CLEAR_SACK("knapsacks.clearsack"),
    CLEAR_SACK_DROP("knapsacks.clearsack.drops"),
    CONSOLE_DEBUG("knapsacks.debug"),
    GIVE("knapsacks.give"),
    GIVE_OTHER("knapsacks.give.other"),
    KEEP_ON_DEATH("knapsacks.keepondeath"),
    LIST("knapsacks.list"),
    LIST_OTHER("knapsacks.list.other"),
    MAX_OVERRIDE("knapsacks.max.override"),
    MODIFY_OTHER("knapsacks.modify.other"),
    OPEN_OTHER("knapsacks.open.other"),
    /**
     * These six nodes, like the SIZE and WORLD_OVERRIDE groups, carry a numeric suffix stepping by
     * 9 from 9 to 54. Each of these groups is closed by a node ending in "*".
     */
    OPEN_INV_RC_9("knapsacks.open.rc.9"),
    OPEN_INV_RC_18("knapsacks.open.rc.18"),
    OPEN_INV_RC_27("knapsacks.open.rc.27"),
    OPEN_INV_RC_36("knapsacks.open.rc.36"),
    OPEN_INV_RC_45("knapsacks.open.rc.45"),
    OPEN_INV_RC_54("knapsacks.open.rc.54"),
    OPEN_INV_RC_ALL("knapsacks.open.rc.*"),
    RECIPE("knapsacks.recipe"),
    RELOAD("knapsacks.reload"),
    REMOVE("knapsacks.remove"),
    REMOVE_FORCE("knapsacks.remove.force"),
    REMOVE_OTHER("knapsacks.remove.other"),
    RENAME("knapsacks.rename"),
    RENAME_OTHER("knapsacks.rename.other"),
    SEE_SELF("knapsacks.see.self"),
    SEE_SELF_ANYWHERE("knapsacks.see.self.anywhere"),
    SEE_OTHER("knapsacks.see.other"),
    SEE_OTHER_ANYWHERE("knapsacks.see.other.anywhere"),
    SHARE("knapsacks.share"),
    STASH_SACKS("knapsacks.stash"),
    STASH_SACKS_OTHER("knapsacks.stash.other"),
    SIZE9("knapsacks.size.9"),
    SIZE18("knapsacks.size.18"),
    SIZE27("knapsacks.size.27"),
    SIZE36("knapsacks.size.36"),
    SIZE45("knapsacks.size.45"),
    SIZE54("knapsacks.size.54"),
    SIZE_ALL("knapsacks.size.*"),
    TOUCH("knapsacks.touch"),
    TOUCH_OTHER("knapsacks.touch.other"),
    WORLDS_OVERRIDE("knapsacks.worlds.override"),
    WORLD_OVERRIDE_9("knapsacks.world.override.9"),
    WORLD_OVERRIDE_18("knapsacks.world.override.18"),
    WORLD_OVERRIDE_27("knapsacks.world.override.27"),
    WORLD_OVERRIDE_36("knapsacks.world.override.36"),
    WORLD_OVERRIDE_45("knapsacks.world.override.45"),
    WORLD_OVERRIDE_54("knapsacks.world.override.54"),
    WORLD_OVERRIDE_ALL("knapsacks.world.override.*");

    /**
     * Assigned once by the constructor from the literal given with each constant, and never
     * reassigned anywhere in this enum.
     */
    private String node;

    Perms(String node) { this.node = node; }

    /**
     * Lowercases the node on every call. Every node literal above is already lowercase, so the
     * result equals the stored string; for example, SIZE_ALL gives "knapsacks.size.*".
     */
    public String getNode() {
        return node.toLowerCase();
    }
}
