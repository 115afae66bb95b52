/*
 * Tests of what joining and quitting set off: the player's table named by UUID, sacks saved when a
 * dead player quits before respawning and given back after the next join, conversion after a name
 * change, and expiry notices. Between the quit and the join, rows are renamed or backdated through
 * update() so that the next join finds them.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.Test;

/** Joining and quitting, and the tasks they schedule: restores, name conversion, expiry reminders. */
public class JoinQuitTest extends StandInTestCase {

	@Test
	public void joinMakesThePlayerTableAndSacksSavedAtQuitAreRestoredOnTheNextJoin() throws Exception {
		run("join Alex");
		// The table exists when sqlite_master has exactly one entry named after Alex's UUID.
		assertEquals("[1]", query("SELECT count(*) FROM sqlite_master WHERE name = ?", player("Alex").getUniqueId().toString()).toString());
		// Quitting while dead, before the respawn, saves the kept sacks. The wait after the rejoin
		// lets the restore run.
		run("op Alex", "ks give Alex 9", "die Alex");
		assertHas(run("quit Alex"), "Alex is quitting before respawning; has DeathSacks! Saving...");
		assertHas(run("join Alex", "wait 100"), "Alex> retrieving them now...");
		assertHas(run("inv Alex"), "slot 0: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
	}

	@Test
	public void aRenamedPlayersSacksAreConvertedOnJoin() throws Exception {
		run("join Alex", "op Alex", "ks give Alex 9", "quit Alex");
		// The owner name, StashId and sack lore are set to Steve, as if Alex had been renamed. The
		// join converts them back to Alex and records Steve in OldPName. The stash check fails
		// because no chest stands at 5 64 5.
		update("UPDATE \"KNAPSACK-OWNERS\" SET PlayerName = ?", "Steve");
		update("UPDATE " + table("Alex") + " SET StashId = ?", "Steve,world,5,64,5");
		ItemStack sack = player("Alex").getInventory().getItem(0);
		ItemMeta meta = sack.getItemMeta();
		meta.setLore(Arrays.asList("Knapsack~1", "Steve"));
		sack.setItemMeta(meta);
		String joined = run("join Alex");
		assertHas(joined, "Alex> Stash location is not reporting a Chest or Stash there");
		assertHas(joined, "Alex> Knapsack Conversion complete!!");
		assertEquals("[Alex|Steve]", query("SELECT PlayerName, OldPName FROM \"KNAPSACK-OWNERS\"").toString());
		assertHas(run("inv Alex"), "lore [Knapsack~1, Alex]");
	}

	@Test
	public void anExpiredSackIsNoticedOnJoinAndRemindedEveryRepeat() throws Exception {
		run("join Alex", "perm Alex knapsacks.give", "ks give Alex 9", "quit Alex");
		// A date 40 days back makes the sack expired on the next join. The first wait brings the
		// reminder and the list, and a much later wait repeats the reminder.
		update("UPDATE " + table("Alex") + " SET Date = ?", LocalDate.now().minusDays(40) + " 12:00:00");
		assertHas(run("join Alex"), "Alex has 1 expired Knapsacks");
		String first = run("wait 500");
		assertHas(first, "Alex> [Knapsacks] You have expired Knapsacks! Open them to keep them.");
		assertHas(first, "Alex> ALEX'S EXPIRED KNAPSACKS:");
		assertHas(run("wait 6000"), "Alex> [Knapsacks] You have expired Knapsacks! Open them to keep them.");
	}
}
