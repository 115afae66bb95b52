/*
 * Tests of opening sacks by right-click. A given sack opens its 9-slot view. A sack crafted on a
 * workbench carries only "New Tiny Knapsack" in its lore until its first opening gives it
 * Knapsack~1, Alex as owner, and a row in Alex's table.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A player's right-click on a knapsack, as the stand-in server fires it, opens the sack's view. */
public class OpenSackTest extends StandInTestCase {

	@Test
	public void rightClickOnAKnapsackOpensItsView() {
		run("join Alex", "op Alex", "ks give Alex 9", "hold Alex 0", "use Alex right");
		assertHas(run("inv Alex"), "slot 0: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
		assertEquals(9, player("Alex").getOpenInventory().getTopInventory().getSize());
		assertHas(run("inv Alex"), "Alex views \"Knapsack:Tiny Knapsack\" (CHEST, 9 slots)");
	}

	/** Crafting needs knapsacks.craft; the crafted "New ..." sack gets its id and owner when first opened. */
	@Test
	public void aCraftedSackIsRegisteredWhenFirstOpened() throws Exception {
		// Seven leather and one string go onto the grid one per slot by right-clicks. Taking the
		// result is refused without knapsacks.craft and works once the node is granted.
		run("join Alex", "perm Alex knapsacks.touch", "perm Alex knapsacks.size.*", "give Alex LEATHER 7", "give Alex STRING",
				"place WORKBENCH 1 64 0", "hold Alex 5", "use Alex right 1 64 0", "click Alex 37");
		for (int grid : new int[] { 1, 3, 4, 6, 7, 8, 9 }) run("click Alex " + grid + " right");
		run("click Alex 38", "click Alex 2");
		assertHas(run("click Alex 0"), "Alex> No permission to Craft knapsacks");
		run("perm Alex knapsacks.craft", "click Alex 0", "click Alex 40", "close Alex");
		assertHas(run("inv Alex"), "slot 3: LEATHER x1 \"Crafted Knapsack<9>\" lore [New Tiny Knapsack]");
		run("hold Alex 3", "perm Alex knapsacks.int.player.mode");
		// The crafted sack, still unregistered, is not accepted as the held sack for SackMode.
		assertHas(run("Alex: /ks sackmode"), "Alex> Hold the Knapsack you want to use in SackMode!");
		run("use Alex right");
		// The first right-click gives the sack its id and owner, and its new row stores size 9.
		assertHas(run("inv Alex"), "slot 3: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
		assertEquals("[Knapsack~1|9]", query("SELECT Knapsack, Size FROM " + table("Alex")).toString());
	}
}
