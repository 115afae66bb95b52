/*
 * Adds missing columns to the plugin's database tables during an upgrade. Each migration method
 * splits a comma-separated column list. For a recognised version string, it checks every column
 * through SackData and adds any absent one with the given properties and a default of '', logging
 * progress. Owner migrations target the KNAPSACK-OWNERS table, and player migrations target the
 * table named by the player's UUID.
 */
package me.caltato.knapsacks.upgrades;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sql.SQLMethods;
import me.caltato.knapsacks.supportmethods.SackData;

@SuppressWarnings("all")
public class Migrations extends SQLMethods {
    /**
     * Static, so each constructor call replaces the value seen by all instances; its
     * startupConsole flag gates the up-to-date messages.
     */
    private static Knapsacks plugin;
    public Migrations(Knapsacks plugin) {
        this.plugin = plugin;
    }
    public static Migrations instance = new Migrations(plugin);

    public void doOwnersMigrations(String upgradeCols, String colProps, String ver) {
        // Splitting keeps surrounding spaces, so "a, b" yields "a" and " b" as column names.
        String[] cols = upgradeCols.split(",");
        boolean upToDate = false;
        boolean colAdded = false;
        for ( String col : cols ) {
            // Only the listed version strings run the existence check; any other version skips it
            // and leaves both flags unchanged.
            switch (ver) {
                case "1.0.12":
                case "1.0.16a":
                case "1.0.16b":
                case "1.0.16c":
                case "1.0.16d":
                case "1.0.22":
                    if (!SackData.instance.doesColumnExist("KNAPSACK-OWNERS", col)) {
                        Knapsacks.logger.log(Level.INFO, String.format("%s Migrating Owners(%s) (%s owners) for ' %s '", "[Knapsacks]:", ver, SackData.instance.getTotalKnapsackOwners(), col));
                        // The add call's result records whether the column was created, which
                        // drives the migrated message below.
                        colAdded = SackData.instance.addColumnToTable("KNAPSACK-OWNERS", col, colProps, "''");
                    }else{
                        upToDate = true;
                    }
            }
            if (colAdded) {
                Knapsacks.logger.log(Level.INFO, String.format("%s Owners Table Migrated(%s) for ' %s ' ", "[Knapsacks]:", ver, col));
            }
            if (upToDate && plugin.startupConsole) {
                Knapsacks.logger.log(Level.INFO, String.format("%s Owners Table Up-to-date (%s-%s)", "[Knapsacks]:", ver, col));
            }
        }
    }

    public void doPlayerMigrations(String playerName, String playerUUID, String upgradeCols, String colProps, String ver) {
        // Same split as the owners migration; here the player's UUID string serves as the table
        // name.
        String[] cols = upgradeCols.split(",");
        boolean upToDate = false;
        boolean colAdded = false;
        for ( String col : cols ) {
            switch (ver) {
                case "1.0.12":
                case "1.0.16a":
                case "1.0.16b":
                case "1.0.16c":
                case "1.0.16d":
                // This list ends at 1.0.21 while the owners list ends at 1.0.22, so each method
                // accepts a different last version.
                case "1.0.21":
                    if (!SackData.instance.doesColumnExist(playerUUID, col)) {
                        Knapsacks.logger.log(Level.INFO, String.format("%s Migrating %s's Player(%s) Table for ' %s '", "[Knapsacks]:", playerName, ver, col));
                        colAdded = SackData.instance.addColumnToTable(playerUUID, col, colProps, "''");;
                    }else{
                        upToDate = true;
                    }
            }
            if (colAdded){
                Knapsacks.logger.log(Level.INFO, String.format("%s %s Table Migrated(%s) for ' %s ' ", "[Knapsacks]:", playerName, ver, col));
            }
            if (upToDate && plugin.startupConsole) {
                Knapsacks.logger.log(Level.INFO, String.format("%s %s Table Up-to-date (%s-%s)", "[Knapsacks]:", playerName, ver, col));
            }
        }
    }

    public void doSackLinkMigrations(String table, String upgradeCol, String colProps, String ver) {
    }
}
