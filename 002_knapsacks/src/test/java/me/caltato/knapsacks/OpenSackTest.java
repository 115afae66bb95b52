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
}
