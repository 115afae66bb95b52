/*
 * Tests of sacks in use. Items clicked into an open sack are stored in its row's Inventory column
 * and shown again on reopening, and holding a sack prints its tagline. Clicks are refused for
 * shift-clicking owned sacks, stashing without the node, Creative mode, black-listed items and
 * excluded worlds, and each refusal leaves nothing on the cursor.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Using sacks in inventories: keeping items, the held-sack line, and the rules on clicks. */
public class SackUseTest extends StandInTestCase {

	@Test
	public void itemsClickedIntoTheOpenSackAreSavedToItsRowAndComeBack() throws Exception {
		// The clicks move the dirt into the open sack before the close saves it.
		run("join Alex", "op Alex", "ks give Alex 9", "give Alex DIRT 5", "hold Alex 0", "use Alex right",
				"click Alex 37", "click Alex 0", "close Alex");
		// Exactly one of Alex's sack rows has stored contents.
		assertEquals("[1]", query("SELECT count(*) FROM " + table("Alex") + " WHERE Inventory IS NOT NULL").toString());
		assertHas(run("use Alex right", "inv Alex"), "view 0: DIRT x5");
	}

	@Test
	public void holdingASackShowsItsTagline() {
		run("join Alex", "op Alex", "ks give Alex 9");
		assertHas(run("hold Alex 0"), "Alex> Holding Tiny Knapsack (Knapsack~1)");
	}

	@Test
	public void clicksThatWouldMisuseASackAreRefused() {
		run("join Alex", "perm Alex knapsacks.touch", "perm Alex knapsacks.size.*", "ks give Alex 9", "ks give Alex 18");
		assertHas(run("click Alex 36 shift"), "Alex> No Shift-Clicking Owned Knapsacks!");
		run("hold Alex 0", "use Alex right");
		// Alex has no stash node, so this click in the open sack's view is refused with the stash
		// message.
		assertHas(run("click Alex 37"), "Alex> No permission to Stash Knapsacks!");
		run("close Alex", "gamemode Alex CREATIVE", "ks give Alex 27");
		// In Creative, even a click on a sack is refused, and the refused item does not stay on
		// the cursor.
		assertHas(run("click Alex 36"), "Alex> Can't while in Creative Mode");
		assertFalse(run("inv Alex").contains("cursor"));
	}

	@Test
	public void blackListedItemsStayOutOfSacks() {
		// DIRT is black-listed server-wide and STONE only for size sack1, so each click gets its
		// own message.
		config("Config.BlackListed.Items", "DIRT", "Knapsacks.sack1.BlackListed", "STONE");
		run("join Alex", "op Alex", "ks give Alex 9", "give Alex DIRT", "give Alex STONE", "hold Alex 0", "use Alex right");
		assertHas(run("click Alex 37"), "Alex> Server-wide black listed Item.");
		assertHas(run("click Alex 38"), "Alex> Item is black listed from that size Knapsack");
		assertFalse(run("inv Alex").contains("cursor"));
	}

	@Test
	public void sacksAreRefusedInExcludedWorldsUnlessOverridden() {
		// The nether bars every sack, while only size sack2, the 18-slot one, is barred from
		// world.
		config("Config.WorldExclusions", "world_nether", "Knapsacks.sack2.NotInWorlds", "world");
		run("join Alex", "perm Alex knapsacks.touch", "perm Alex knapsacks.size.*", "ks give Alex 9", "ks give Alex 18",
				"give Alex DIRT", "hold Alex 1", "use Alex right");
		assertHas(run("click Alex 47"), "Alex> Not allowed to use Knapsacks of that size [18] in this world!");
		run("move Alex 0 64 0 world_nether", "hold Alex 0", "use Alex right");
		assertHas(run("click Alex 38"), "Alex> Not allowed to use Knapsacks in this world!");
		assertFalse(run("inv Alex").contains("views"));
		// knapsacks.worlds.override lifts the world-wide exclusion, so the dirt now lands on the
		// cursor.
		run("perm Alex knapsacks.worlds.override", "use Alex right", "click Alex 38");
		assertHas(run("inv Alex"), "cursor: DIRT x1");
		// the override also lifts a sack size's own world exclusion
		run("close Alex", "move Alex 0 64 0 world", "hold Alex 1", "use Alex right");
		assertLacks(run("click Alex 47"), "Not allowed");
		assertHas(run("inv Alex"), "cursor: DIRT x1");
	}
}
