package me.caltato.knapsacks.sounds;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Volume and pitch sit on one shared instance and every playSound call overwrites them, so
 * getVolume and getPitch return what the last call set.
 */
public class Sounds {
	public static Knapsacks plugin;
	public static Location location = null;

	public Sounds(Knapsacks plugin) {
		Sounds.plugin = plugin;
	}

	public static Sounds instance = new Sounds(plugin);

	private int volume;
	private int pitch;

	private static Location getLocation(Player player) {
		return player.getLocation();
	}

	/* Find if volume has been set by user in config.yml */

	public void setVolume(int v) { // Sets volume based on the config or an
									// override param.
		int defVolume = plugin.getConfig().getInt("Sounds.DefaultVolume");

		// The argument wins only when it is positive, differs from the configured default, and the
		// default is positive. For example, default 5 and v 8 gives 8, but default 0 and v 8 gives
		// 0.
		if (defVolume != v && v > 0 && defVolume > 0) {
			volume = v;
		} else {
			volume = defVolume;
		}
	}

	/* Find if pitch has been set by user in config.yml */

	public void setPitch(int p) { // Sets pitch based on the config or an
									// override param.
		int defPitch = plugin.getConfig().getInt("Sounds.DefaultPitch");

		if (defPitch != p && p > 0 && defPitch > 0) {
			pitch = p;
		} else {
			pitch = defPitch;
		}
	}

	public int getVolume() {
		if (Knapsacks.debug)
			System.out.println("Vol: " + this.volume);

		return this.volume;
	}

	public int getPitch() {
		if (Knapsacks.debug)
			System.out.println("Pit: " + this.pitch);

		return this.pitch;
	}

	public void playSound(Player player, String soundEvent, int volume, int pitch) { // volume
																						// override

		if (soundEvent == null) {
			this.volume = 1;
			this.pitch = 1;
		} else {
			// A volume of zero or less becomes 8 and such a pitch becomes 1, before the config
			// comparison.
			setVolume(volume > 0 ? volume : 8); // override default config
												// volume if defined
			setPitch(pitch > 0 ? pitch : 1); // override default config pitch if
												// defined
		}
		player.getWorld().playSound(getLocation(player), getSoundName(soundEvent), getVolume(), getPitch());
	}

	public static org.bukkit.Sound getSoundName(String node) {
		org.bukkit.Sound snd = null;
		String sEvent = null;
		try {
			// A null node or a missing key leaves the lookup null, so trim throws; that case logs a
			// warning and falls back to BURP.
			sEvent = (node == null ? null : plugin.getConfig().getString(node)).trim().toUpperCase();
		} catch (NullPointerException nx) {
			Knapsacks.logger.log(Level.WARNING, String.format("%s Sound Event: %s: EMPTY <-- Check your config!", "[Knapsacks]:", node));
			return org.bukkit.Sound.BURP; // Default sound name on error
		}

		try {
			// "NONE" in any case returns null, meaning no sound; any other name not in the enum
			// logs a warning and returns BURP.
			if (!sEvent.equalsIgnoreCase("NONE"))
				snd = Enum.valueOf(org.bukkit.Sound.class, sEvent);

			return snd;
		} catch (IllegalArgumentException ex) {
			if (!sEvent.equalsIgnoreCase("NONE"))
				Knapsacks.logger.log(Level.WARNING, String.format("%s Sound Event: %s: %s <-- Check your config!", "[Knapsacks]:", node, sEvent));
			return org.bukkit.Sound.BURP; // Default sound name on error
		}
	}

}
