package me.caltato.knapsacks;

import org.junit.Before;

/**
 * The /ks command tests: the plug-in started on the stand-in server with two players joined, Alex
 * an op and Bob an ordinary player who gets only the permissions a test gives him ("perm Bob ...").
 */
public abstract class CommandTestCase extends StandInTestCase {

	/** A chest the players stash knapsacks in: 27 slots, so a player's hotbar slot h is raw slot 54 + h. */
	protected static final String CHEST = "2 64 0";

	@Before
	public void twoPlayersJoin() {
		run("join Alex", "join Bob", "op Alex");
	}

	/** The player puts the item of a hotbar slot into a chest slot (the chest is placed on first use). */
	protected String stash(String name, int hotbarSlot, int chestSlot) {
		run("place CHEST " + CHEST);
		return run("use " + name + " right " + CHEST, "click " + name + " " + (54 + hotbarSlot), "click " + name + " " + chestSlot,
				"close " + name);
	}

	/** The player takes the item of a chest slot into a hotbar slot. */
	protected String takeFromChest(String name, int chestSlot, int hotbarSlot) {
		return run("use " + name + " right " + CHEST, "click " + name + " " + chestSlot, "click " + name + " " + (54 + hotbarSlot),
				"close " + name);
	}
}
