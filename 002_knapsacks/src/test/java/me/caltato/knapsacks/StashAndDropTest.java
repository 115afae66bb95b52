/*
 * Drives players through console commands, then reads the owner's sack table. StashId holds a
 * location text while a sack sits in a chest, and the holder's name once a player takes it.
 * DropDate is set when a sack is dropped and cleared on pickup.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sacks put into chests, taken by other players, dropped and picked up. */
public class StashAndDropTest extends CommandTestCase {

	@Test
	public void aSackMovedIntoAChestIsStashedAndItsOwnerToldWhenAnotherMovesIt() throws Exception {
		run("op Bob", "ks give Alex 9");
		stash("Alex", 0, 0);
		assertEquals("[Alex,world,2,64,0]", query("SELECT StashId FROM " + table("Alex")).toString());
		assertHas(run("Alex: /ks port"), "Alex> Tiny Knapsack(~1) - in a Chest 2 meters away");
		// Bob is op, so he may take Alex's sack; the owner is told, and StashId becomes Bob.
		assertHas(takeFromChest("Bob", 0, 0), "Alex> Bob moved your Tiny Knapsack(~1)");
		assertEquals("[Bob]", query("SELECT StashId FROM " + table("Alex")).toString());

		// Bob's own Knapsack~2 is not Alex's Knapsack~2 lying in the chest
		run("ks give Alex 9", "ks give Bob 9", "ks give Bob 9");
		stash("Alex", 0, 0);
		// Opening and closing the chest without taking anything must not report a move.
		assertLacks(run("use Bob right " + CHEST, "close Bob"), "moved your");
		// Ordered by id: Knapsack~1 is still with Bob, and Knapsack~2 is still in the chest.
		assertEquals("[Bob, Alex,world,2,64,0]", query("SELECT StashId FROM " + table("Alex") + " ORDER BY id").toString());
	}

	@Test
	public void onlyAnotherPlayersSackCanBeDroppedAndItIsThenRecoverable() throws Exception {
		run("op Bob", "join Carl", "ks give Alex 9", "drop Alex");
		// Alex's drop of his own sack is refused, so it stays in slot 0.
		assertHas(run("inv Alex"), "slot 0: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
		stash("Alex", 0, 0);
		takeFromChest("Bob", 0, 0);
		assertHas(run("drop Bob"), "Bob> You Dropped Alex's Knapsack~1 !!");
		assertHas(run("wait 40", "pickup Carl"), "Alex> Carl just picked up your Knapsack~1");
		assertEquals("[Carl|null]", query("SELECT StashId, DropDate FROM " + table("Alex")).toString());
		run("drop Carl");
		// A sack dropped again by Carl has a DropDate, which lets its owner recover it by number.
		assertEquals("[1]", query("SELECT DropDate IS NOT NULL FROM " + table("Alex")).toString());
		assertHas(run("Alex: /ks recover 1"), "Alex> Knapsack~1 has been recovered!");
		assertHas(run("inv Alex"), "lore [Knapsack~1, Alex]");
	}

	@Test
	public void sacksGoOnlyIntoAllowedContainersAndStayProtectedInChests() {
		run("perm Bob knapsacks.touch", "perm Bob knapsacks.stash",
				"perm Bob knapsacks.stash.other", "ks give Alex 9", "place FURNACE 3 64 0", "hold Alex 3", "use Alex right 3 64 0");
		assertHas(run("click Alex 30"), "Alex> Restricted Knapsack Stashing Container!");
		run("close Alex");
		stash("Alex", 0, 0);
		run("use Bob right " + CHEST);
		// Bob can open the chest but cannot take another player's sack until touch.other is
		// granted on the next line.
		assertHas(run("click Bob 0"), "Bob> No permission to steal that Knapsack");
		run("perm Bob knapsacks.touch.other", "click Bob 0");
		assertHas(run("inv Bob"), "cursor: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
		run("close Bob", "ks give Alex 18", "place ENDER_CHEST 4 64 0", "use Alex right 4 64 0", "click Alex 54", "click Alex 0");
		assertHas(run("close Alex"), "Alex> You stashed a Knapsack in an Ender Chest. It could be a community Chest!!");
	}
}
