/*
 * Adds missing columns to the owners table and to each player's table, which is named by the
 * player's UUID, for a given plugin version. Both methods split the comma list of column names.
 * For each name, only version "1.0.12" does work: it checks the column through SackData, adds it
 * with the given properties and a default of '' if absent, and logs whether it was migrated or
 * already up to date. "1.0.13" and any other version leave the tables unchanged.
 */
package me.caltato.knapsacks.handlers;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sql.SQLMethods;

public class Migrations extends SQLMethods {

	private static Knapsacks plugin;
	public Migrations(Knapsacks plugin) {
		Migrations.plugin = plugin;
	}
	public static Migrations instance = new Migrations(Migrations.plugin);

	public void doOwnersMigrations(String upgradeCols, String colProps, String ver) {   
		String[] cols = upgradeCols.split(",");
		boolean upToDate = false;
		boolean colAdded = false;

		// Both flags are reset for each column, so each log line covers only that column. For
		// "a,b" with a present and b missing, the output is one up-to-date line for a and, if the
		// add succeeds, one migrated line for b.
		for (String col: cols) {
			upToDate = false;
			colAdded = false;
			switch (ver) {
			case "1.0.12":
				if (!SackData.instance.doesColumnExist("KNAPSACK-OWNERS",col)) {
					Knapsacks.logger.log(Level.INFO, 
							String.format("%s Migrating Owners(%s) (%s owners) for ' %s '", 
									"[Knapsacks]:", ver,
									SackData.instance.getTotalKnapsackOwners(), col));
					colAdded = SackData.instance.addColumnToTable("KNAPSACK-OWNERS",col,colProps,"''");
				} else { upToDate = true; }
				break;
			case "1.0.13":
				break;
			}
			if (colAdded)
				Knapsacks.logger.log(Level.INFO, String.format("%s Owners Table Migrated(%s) for ' %s ' ", 
						"[Knapsacks]:", ver, col));
			if (upToDate)
				Knapsacks.logger.log(Level.INFO,String.format("%s Owners Table Up-to-date (%s-%s)", 
						"[Knapsacks]:", ver ,col));
		}
	}

	public void doPlayerMigrations(String playerName, String playerUUID,
			String upgradeCols, String colProps, String ver) {   
		String[] cols = upgradeCols.split(",");
		boolean upToDate = false;
		boolean colAdded = false;

		for (String col: cols) {
			upToDate = false;
			colAdded = false;
			switch (ver) {
			case "1.0.12":
				if (!SackData.instance.doesColumnExist(playerUUID,col)) {
					Knapsacks.logger.log(Level.INFO, 
					String.format("%s Migrating %s's Player(%s) Table for ' %s '",
							"[Knapsacks]:", playerName, ver, col));
					// colAdded takes addColumnToTable's result, so a failed add logs neither
					// message.
					colAdded = SackData.instance.addColumnToTable(playerUUID,col,colProps,"''");
				} else { upToDate = true; }
				break;
			case "1.0.13":
				break;
			}
			if (colAdded)
				Knapsacks.logger.log(Level.INFO, String.format("%s %s Table Migrated(%s) for ' %s ' ", 
						"[Knapsacks]:", playerName, ver, col));
			if (upToDate)
				Knapsacks.logger.log(Level.INFO,String.format("%s %s Table Up-to-date (%s-%s)", 
						"[Knapsacks]:", playerName, ver ,col));
		}
	}

}
