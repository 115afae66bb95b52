package me.caltato.knapsacks;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Sacks over death, inventory clears, game modes and spawn-egg sacks. */
public class DeathAndModesTest extends StandInTestCase {

	@Test
	public void sacksAreKeptOverDeathWithKeepOnDeathElseTheyFallWithTheBody() {
		// As op, Alex keeps the sack through the death: no stacks drop, and after the respawn and
		// wait the sack is back in slot 0.
		run("join Alex", "op Alex", "ks give Alex 9");
		assertHas(run("die Alex"), "Alex died (0 stacks dropped)");
		assertHas(run("respawn Alex", "wait 40"), "Alex> Placing Knapsacks on your back again...");
		assertHas(run("inv Alex"), "slot 0: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
		// With the node set to false, the sack falls at the death spot, so it is missing after
		// respawn until Alex picks it up.
		run("perm Alex knapsacks.keepondeath false");
		assertHas(run("die Alex"), "Alex> All Knapsacks fell off your back where your DEAD body lies!");
		assertFalse(run("respawn Alex", "wait 40", "inv Alex").contains("Knapsack~1"));
		assertHas(run("wait 20", "pickup Alex", "inv Alex"), "lore [Knapsack~1, Alex]");
	}

	@Test
	public void sacksKeptOnDeathAreNotGivenBackInANoRespawnWorld() {
		// Dying in a world named in NoRespawnIn brings no restore message and no sack after
		// respawn, even though Alex is op.
		config("Config.KeepOnDeath.NoRespawnIn", Arrays.asList("world_nether"));
		run("join Alex", "op Alex", "ks give Alex 9", "move Alex 0 64 0 world_nether", "die Alex");
		assertFalse(run("respawn Alex", "wait 60").contains("Knapsacks"));
		assertFalse(run("inv Alex").contains("Knapsack~1"));
	}

	@Test
	public void moreIsRefusedOnASack() {
		run("join Alex", "op Alex", "ks give Alex 9");
		assertHas(run("Alex: /more"), "Alex> NO WAY!  YOU CAN NOT STACK KNAPSACKS!");
	}

	@Test
	public void sacksAreSavedOnEnteringCreativeAndRestoredOnLeaving() {
		// The fill add puts sack 1 in the fill chain, which is why entering Creative also turns
		// auto-fills off. The restored lore still has the padded AUTO-FILL line, so the chain
		// survives the round trip.
		run("join Alex", "op Alex", "ks give Alex 9", "Alex: /ks fill add 1");
		String creative = run("gamemode Alex CREATIVE");
		assertHas(creative, "Alex> Knapsacks on your back saved! Restored on Creative Exit!");
		assertHas(creative, "Alex> Turning Auto-Fills Off!");
		assertFalse(run("inv Alex").contains("Knapsack~1"));
		assertHas(run("gamemode Alex SURVIVAL"), "Alex> Placing Knapsacks on your back again...");
		assertHas(run("inv Alex"), "lore [Knapsack~1, Alex,          -AUTO-FILL-]");
	}

	@Test
	public void aSpawnEggSackCancelsTheSpawnOpensAndIsGivenBack() {
		// Size sack1 is made a spawn egg, so the right-click on the lever would spawn something.
		// The plug-in cancels the spawn, opens the 9-slot view and keeps the egg, with its data
		// value, in slot 0.
		config("Knapsacks.sack1.Material", "MONSTER_EGG", "Knapsacks.sack1.Durability", 90);
		run("join Alex", "op Alex", "ks give Alex 9", "place LEVER 3 63 0");
		assertHas(run("use Alex right 3 63 0"), "(the spawn was cancelled)");
		String after = run("wait 40", "inv Alex");
		assertHas(after, "Alex views \"Knapsack:Tiny Knapsack\" (CHEST, 9 slots)");
		assertHas(after, "slot 0: MONSTER_EGG x1 data 90 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
	}
}
