package me.caltato.knapsacks;

/**
 * StandInTestCase with the set-up the listener tests share: config values changed as an admin
 * would (config.yml, then /ks reload).
 */
public abstract class ListenerTestCase extends StandInTestCase {

	/** Sets path/value pairs in plugins/Knapsacks/config.yml and runs "ks reload". */
	protected void config(Object... pathsAndValues) {
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			server.getPlugin().getConfig().set((String) pathsAndValues[i], pathsAndValues[i + 1]);
		}
		server.getPlugin().saveConfig();
		run("ks reload");
	}

	/** The quoted name of a player's sack table. */
	protected String table(String player) {
		return "\"" + player(player).getUniqueId() + "\"";
	}
}
