/*
 * Checks start-up and reload through console commands and direct SQL. It covers the init log line,
 * the three tables, console replies, the purge of stale sacks, and the re-adding of a dropped
 * owners-table column.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The plug-in starts on the stand-in server, keeps its data in SQLite and answers the console. */
public class StartupTest extends StandInTestCase {

	@Test
	public void startsCreatesTablesAndAnswersTheConsole() throws Exception {
		assertHas(String.join("\n", server.getOutput()), "Successfully initialized!");
		// Ordering by name keeps the expected list independent of the order in which the tables
		// were created.
		assertEquals("[KNAPSACK-OWNERS, SACK-LINKS, SACK-SWAP]",
				query("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", "table").toString());
		assertHas(run("ks ver"), "version: 1.0.23-(001)");
		assertHas(run("ks give Nobody 9"), "Nobody is Offline or Not a valid Player!!");
		assertHas(run("stop"), "has been disabled");
	}

	@Test
	public void startUpCleansSacksUnusedPastTheSystemCleanUpDays() throws Exception {
		run("join Alex", "ks give Alex 9", "ks give Alex 18");
		// Only Knapsack~1 is backdated, so the reload must clean exactly one sack and keep
		// Knapsack~2.
		update("UPDATE " + table("Alex") + " SET Date = ? WHERE Knapsack = ?", "2020-01-01 00:00:00", "Knapsack~1");
		assertHas(run("ks reload"), "System Auto Cleaned: 1 Player (1 Total Knapsack)");
		assertEquals("[Knapsack~2]", query("SELECT Knapsack FROM " + table("Alex")).toString());
	}

	@Test
	public void anOwnersTableMissingAColumnIsMigratedWithTheStartupNoticesOff() throws Exception {
		config("NotificationServices.StartupConsoleOn", false);
		update("ALTER TABLE `KNAPSACK-OWNERS` DROP COLUMN AgeExempt");
		// The migration message is expected in the reload output even though startup console
		// notices are turned off.
		assertHas(run("ks reload"), "Owners Table Migrated(1.0.22) for ' AgeExempt '");
		assertEquals("[]", query("SELECT AgeExempt FROM `KNAPSACK-OWNERS`").toString());
	}
}
