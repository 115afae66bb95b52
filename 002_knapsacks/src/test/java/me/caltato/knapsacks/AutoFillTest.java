/*
 * Tests auto-fill by sending text command lines to a simulated server with run and checking the
 * chat lines that come back with assertHas. Alex marks knapsacks as his fill chain with "/ks fill
 * add", and then picking up or walking past items either stores them in a chain sack or reports
 * the chain full.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Auto-fill: what a player picks up, or walks past with a full inventory, goes into the fill chain. */
public class AutoFillTest extends StandInTestCase {

	/** Alex with Tiny Knapsack~1 in his fill chain and every other slot full of stone. */
	private void fullInventoryWithAFillSack() {
		// 2240 is 35 stacks of 64, enough to fill every inventory slot the sack does not take.
		run("join Alex", "op Alex", "ks give Alex 9", "Alex: /ks fill add 1", "give Alex STONE 2240");
	}

	@Test
	public void aPickupGoesIntoTheChainSack() {
		run("join Alex", "op Alex", "ks give Alex 9", "Alex: /ks fill add 1");
		// The sack is opened by right-clicking it, and its first view slot shows the dirt that was
		// stored.
		assertHas(run("pickup Alex DIRT 3"), "Alex> Stored-> DIRT(x3) --> Tiny Knapsack(~1)");
		assertHas(run("use Alex right", "inv Alex"), "view 0: DIRT x3");
	}

	@Test
	public void anItemLyingNextToAMovingPlayerGoesIntoTheChainSack() {
		fullInventoryWithAFillSack();
		run("join Bob", "give Bob DIRT 4", "drop Bob", "wait 40");
		assertHas(run("move Alex 0.5 64 0"), "Alex> Stored-> DIRT(x4) --> Tiny Knapsack(~1)");
		assertHas(run("use Alex right", "inv Alex"), "view 0: DIRT x4");
	}

	@Test
	public void aFullChainSackPassesItemsOnAndAFullChainStoresNothing() {
		// Sack 1 (size 9) is held and opened so it can be filled by hand, which leaves sack 2 as
		// the only chain sack with room.
		run("join Alex", "op Alex", "ks give Alex 9", "ks give Alex 18", "Alex: /ks fill add 1,2", "give Alex STONE 2752",
				"hold Alex 0", "use Alex right");
		// Each pair of clicks moves a stone stack from Alex's inventory into one of the opened
		// sack's nine slots, filling it.
		for (int i = 0; i < 9; i++) run("click Alex " + (11 + i), "click Alex " + i);
		run("close Alex");
		assertHas(run("pickup Alex DIRT 3"), "Alex> Stored-> DIRT(x3) --> Small Knapsack(~2)");
		// With sack 2 out of the chain, only the full sack 1 is left, so nothing is stored.
		run("Alex: /ks fill remove 2");
		String full = run("pickup Alex DIRT 3");
		assertHas(full, "Alex> Fill(1) - Full...scanning chain...");
		assertFalse(full.contains("Stored->"));
		// 576 is nine stacks of 64 and refills the slots emptied into the sack, so moving past
		// items finds the chain and the inventory full.
		assertHas(run("give Alex STONE 576", "move Alex 0.5 64 0"), "Alex> Fill-Chain Sacks Full or Can't Store, testing your inventory!");
	}
}
