/*
 * Maps each sound event to a config path under Sounds.Events and keeps the global Sounds.Enabled
 * flag in static state. Building an instance stores the plugin and reads the flag, so
 * areSoundsEnabled reports the config as it was at that point or at the last setSoundsEnabled
 * call.
 */
package me.caltato.knapsacks.sounds;

import me.caltato.knapsacks.Knapsacks;

public class SoundEvents
{
    private static Knapsacks plugin;
    private static boolean soundsEnabled;

    /**
     * Each constant holds the key segment that getNode appends to the Sounds.Events path; for
     * example, CANTOPENOTHER resolves to Sounds.Events.CantOpenOther.
     */
    public enum EventName
    {
        BADRENAME("BadRename"),
        BADSACKSIZE("BadSackSize"),
        BLACKLISTED("BlackListed"),

        CANTCLAIM("CantClaim"),
        CANTGIVE("CantGive"),
        CANTOPEN("CantOpenKnapsack"),
        CANTMODIFY("CantModifyKnapsack"),
        CANTOPENOTHER("CantOpenOther"),
        CANTSHARE("CantShare"),
        CANTSTACK("CantStackKnapsacks"),
        CANTSTASH("CantStashKnapsacks"),
        CANTTAKEFROMCHESTS("CantTakeFromChests"),

        CLEANDROP("CleanSackItemDrops"),
        CLEARSACK("ClearSack"),
        CLEARSACKDROPS("ClearSackDrops"),

        INVALIDCMD("InvalidCmd"),
        ITEMPICKUP("ItemPickup"),

        NOANVIL("CantUseAnvil"),
        NOCLAIMSELF("NoClaimSelf"),
        NOCLAIMINV("NoClaimInv"),
        NOMOVE("CantMoveGeneral"),
        NOPERMS("NoPermissions"),
        NOSEEKNAPSACK("NoSeeSackIsInInv"),
        NOWORKBENCH("CantUseWorkbench"),
        NOWORLDUSE("NoWorldUse"),
        OPENOTHER("OpenOther"),

        ONRESPAWN("OnReSpawn"),
        PORT_2PLAYER("Port2Player"),

        SACKCLOSE("KnapsackClose"),
        SACKOPEN("KnapsackOpen");

        private String soundNode;
        private EventName(String node)
        {
            soundNode = node;
        }

        public String getNode()
        {
            String sndEvent = "Sounds.Events." + soundNode;
            if(!sndEvent.equalsIgnoreCase("NONE"))
            {
                return sndEvent;
            }
            else return null;
        }

        /**
         * Returns the same full path as getNode, not just the key segment.
         */
        public String getNodeName()
        {
            return getNode();
        }
    }

    public SoundEvents(Knapsacks plugin)
    {
        // The plugin must be set first, because setSoundsEnabled reads its config and would throw
        // a NullPointerException on a null plugin.
        this.setPlugin(plugin);
        this.setSoundsEnabled();
    }

    public static Knapsacks getPlugin()
    {
        return plugin;
    }

    public static void setPlugin(Knapsacks plugin)
    {
        SoundEvents.plugin = plugin;
    }

    /**
     * Reads the config once; a config reload has no effect here until this is called again.
     */
    public static void setSoundsEnabled() { soundsEnabled = plugin.getConfig().getBoolean("Sounds.Enabled"); }

    public static Boolean areSoundsEnabled()
    {
        return soundsEnabled;
    }
}
