/*
 * Maps each named sound event to its key under Sounds.Events in the plugin config. The plugin and
 * the Sounds.Enabled flag are kept in static fields shared by every caller. Building an instance
 * stores the plugin and then reads the flag. areSoundsEnabled therefore returns the value read at
 * construction or at the last setSoundsEnabled call.
 */
package me.caltato.knapsacks.sounds;

import me.caltato.knapsacks.Knapsacks;

public class SoundEvents {

	private static Knapsacks plugin;
	private static boolean soundsEnabled;

	public enum EventName {
		BADRENAME("BadRename"), BADSACKSIZE("BadSackSize"), BLACKLISTED("BlackListed"),

		CANTCLAIM("CantClaim"), CANTGIVE("CantGive"), CANTOPEN("CantOpenKnapsack"), CANTMODIFY("CantModifyKnapsack"), CANTOPENOTHER("CantOpenOther"),

		CANTSHARE("CantShare"), CANTSTACK("CantStackKnapsacks"), CANTSTASH("CantStashKnapsacks"), CANTTAKEFROMCHESTS("CantTakeFromChests"), CLEANDROP("CleanSackItemDrops"),

		CLEARSACK("ClearSack"), CLEARSACKDROPS("ClearSackDrops"), INVALIDCMD("InvalidCmd"), ITEMPICKUP("ItemPickup"), NOANVIL("CantUseAnvil"),

		NOCLAIMSELF("NoClaimSelf"), NOCLAIMINV("NoClaimInv"), NOMOVE("CantMoveGeneral"), NOPERMS("NoPermissions"),

		NOSEEKNAPSACK("NoSeeSackIsInInv"), NOWORKBENCH("CantUseWorkbench"), NOWORLDUSE("NoWorldUse"), OPENOTHER("OpenOther"), ONRESPAWN("OnReSpawn"),

		SACKCLOSE("KnapsackClose"), SACKOPEN("KnapsackOpen");

		private String soundNode;

		EventName(final String node) {
			this.soundNode = node;
		}

		/**
		 * Builds the full config path, e.g. SACKOPEN gives "Sounds.Events.KnapsackOpen", which
		 * Sounds.getSoundName then looks up in the config.
		 */
		public String getNodeName() {
			String sndEvent = "Sounds.Events." + this.soundNode;
			if (!sndEvent.equalsIgnoreCase("NONE"))
				return sndEvent;

			return null;
		}

	}

	public SoundEvents(Knapsacks plugin) {
		// The plugin must be set first, because setSoundsEnabled reads the config through it.
		setPlugin(plugin);
		setSoundsEnabled();
	}

	public static Knapsacks getPlugin() {
		return plugin;
	}

	public static void setPlugin(Knapsacks plugin) {
		SoundEvents.plugin = plugin;
	}

	public static void setSoundsEnabled() {
		SoundEvents.soundsEnabled = plugin.getConfig().getBoolean("Sounds.Enabled");
	}

	public static Boolean areSoundsEnabled() {
		return SoundEvents.soundsEnabled;
	}

}
