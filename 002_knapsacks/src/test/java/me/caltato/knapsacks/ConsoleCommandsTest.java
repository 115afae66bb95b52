/*
 * Tests the /ks jobs the console can run, checking both the chat output and the SQL rows each one
 * leaves. Bob loses sacks by dying without knapsacks.keepondeath, which gives them drop dates that
 * dropdays moves and recover reads. Stash tests put sacks into the shared chest through the base
 * class helpers before porting to them or removing them.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Location;
import org.junit.Test;

/**
 * The /ks jobs the console can run too: each typed as a console line ("ks ...") and, where a player
 * may run it, as a player's chat line.
 */
public class ConsoleCommandsTest extends CommandTestCase {

	/** Bob, without knapsacks.keepondeath, dies: his sacks fall off and get a drop date. */
	private void bobLosesHisSacks(int... sizes) {
		// Setting keepondeath to false explicitly means Bob's death drops his sacks instead of
		// keeping them.
		run("perm Bob knapsacks.touch", "perm Bob knapsacks.keepondeath false");
		for (int size : sizes) run("ks give Bob " + size);
		// The sacks are given before the death, so each size passed in gets a row with a drop
		// date.
		assertHas(run("die Bob", "respawn Bob"), "Bob> All Knapsacks fell off your back where your DEAD body lies!");
	}

	private static String daysFromToday(int days) {
		// 86400000 ms is one day; the long literal keeps days * 86400000 from overflowing int, as
		// 30 days is 2,592,000,000.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	@Test
	public void aDroppedSacksDropDateIsShownAndMoved() throws Exception {
		bobLosesHisSacks(9);
		// assertHas matches a substring, so only the day part of the stored date is compared.
		assertHas(run("ks dropdays 1 Bob"), "Bob's Knapsack~1 was dropped on: " + daysFromToday(0));
		// the date is kept to the second: one a few seconds ahead shows 30 whole days however the clock ticks
		update("UPDATE " + table("Bob") + " SET DropDate = ?",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 10000L)));
		assertHas(run("ks dropdays 1 Bob"), "30 days remaining until recovery expires");

		// A negative count moves the drop date into the past; the stored value then starts with
		// that day.
		assertHas(run("ks dropdays 1 Bob -5"), "Bob's Knapsack~1 Drop Date has been changed to: " + daysFromToday(-5));
		assertTrue(query("SELECT DropDate FROM " + table("Bob")).get(0).startsWith(daysFromToday(-5)));
		assertHas(run("Alex: /ks dropdays 1 Bob 3"), "Alex> Bob's Knapsack~1 Drop Date has been changed to: " + daysFromToday(3));
		assertTrue(query("SELECT DropDate FROM " + table("Bob")).get(0).startsWith(daysFromToday(3)));

		// Days must lie in -30..30, so 40 and -31 are both refused.
		assertHas(run("ks dropdays 1 Bob 40"), "Days was not good. Valid Days: -30 to 30");
		assertHas(run("Alex: /ks dropdays 1 Bob -31"), "Alex> Days was not good. Valid Days: -30 to 30");
		assertHas(run("ks dropdays 1 Nobody"), "Not a valid Knapsack Owner");
		// Bob needs knapsacks.admin even to read his own sack's drop date.
		assertHas(run("Bob: /ks dropdays 1 Bob"), "Bob> You don't have permission for that!");
		run("perm Bob knapsacks.admin");
		assertHas(run("Bob: /ks dropdays 1 Bob"), "Bob> Bob's Knapsack~1 was dropped on: ");
	}

	@Test
	public void aGivenSackGetsARowAndAnItem() throws Exception {
		run("ks give Bob 27");
		// A given sack is a leather item named by its size, with lore lines for its id and owner.
		assertHas(run("inv Bob"), "slot 0: LEATHER x1 \"Medium Knapsack\" lore [Knapsack~1, Bob]");
		assertEquals("[Knapsack~1|Medium Knapsack|27]", query("SELECT Knapsack, SackName, Size FROM " + table("Bob")).toString());
		// The owners table gets a row once Bob has a sack.
		assertEquals("[Bob]", query("SELECT PlayerName FROM `KNAPSACK-OWNERS`").toString());

		String given = run("Alex: /ks give Bob 18");
		assertHas(given, "Bob> You have been given an Small Knapsack Knapsack!");
		assertHas(given, "Alex> Bob has recieved the Knapsack you sent!");
		assertHas(run("inv Bob"), "slot 1: LEATHER x1 \"Small Knapsack\" lore [Knapsack~2, Bob]");
		assertEquals(2, query("SELECT id FROM " + table("Bob")).size());

		// A size must be a multiple of 9 up to 54; each refusal here leaves the row count at 2.
		assertHas(run("ks give Bob 10"), "Invalid size. [size] must be intervals of 9 not exceeding 54");
		assertHas(run("Alex: /ks give Bob abc"), "Alex> Invalid argument! Expecting a size number!");
		assertHas(run("Alex: /ks give Nobody 9"), "Alex> Nobody is not a valid player or offline!");
		assertEquals(2, query("SELECT id FROM " + table("Bob")).size());
	}

	@Test
	public void itemNamesMatchingATermAreListed() {
		String found = run("ks item diamond");
		// The item search matches part of a name and shows "id:data".
		assertHas(found, "Item: Diamond (264:0)");
		assertHas(found, "Item: Diamond Sword (276:0)");
		assertHas(run("Alex: /ks item pickaxe"), "Alex> Item: Diamond Pickaxe (278:0)");
		assertHas(run("Alex: /ks item dia mond"), "Alex> Not valid for the [ITEM] command!");
		assertHas(run("ks item"), "/ks item [item name, id or short name]");
		assertHas(run("ks item zzzz"), "No matches found");
	}

	@Test
	public void theSackTableIsListed() {
		run("ks give Alex 9", "ks give Alex 18", "perm Bob knapsacks.list");
		String mine = run("Alex: /ks list");
		assertHas(mine, "Alex> ALEX'S KNAPSACKS: (size: ALL)");
		assertHas(mine, "Alex> LAST USED:  ID  SIZE H S P X SACK  NAME");
		// Each row shows the id padded to three digits and the size to two; the P column shows Y
		// for a sack that is being carried.
		assertHas(mine, " : 001  09  N N Y N  Tiny Knapsack");
		assertHas(mine, " : 002  18  N N Y N  Small Knapsack");

		String console = run("ks list Alex");
		assertHas(console, "ALEX'S KNAPSACKS: (size: ALL)");
		// the console cannot see what a player carries
		assertHas(console, " : 002  18  N N ? N  Small Knapsack");

		assertHas(run("Bob: /ks list Alex"), "Bob> You do not have permission to list other players Knapsacks!");
		String mistake = run("ks list Nobody");
		assertHas(mistake, "Nobody not a valid argument or player!");
		assertHas(mistake, "Usage: /ks list [player] [-e] [size]");
		assertHas(run("Alex: /ks list Nobody"), "Alex> Nobody not a valid argument or player!");

		// With a size filter only size-18 rows are listed, whether an owner is named or not.
		String sized = run("Alex: /ks list Alex 18");
		assertHas(sized, "Alex> ALEX'S KNAPSACKS: (size: 18)");
		assertLacks(sized, " : 001  09");
		String ownSized = run("Alex: /ks list 18");
		assertHas(ownSized, "Alex> ALEX'S KNAPSACKS: (size: 18)");
		assertLacks(ownSized, " : 001  09");
	}

	@Test
	public void stashedSacksAreListedAndPortedTo() {
		run("perm Bob knapsacks.touch", "perm Bob knapsacks.stash", "ks give Bob 9", "ks give Bob 18");
		// Moves Bob's hotbar slot 0, which holds sack 1, into chest slot 0.
		stash("Bob", 0, 0);
		assertHas(run("ks port Bob"), "Tiny Knapsack(~1) - in a Chest@(world- x:2,y:64,z:0)stashed by: Bob");
		// The console sees the chest's coordinates, while a player sees the distance to it.
		assertHas(run("Alex: /ks port Bob"), "Alex> Tiny Knapsack(~1) - in a Chest 2 meters away, by Bob");
		assertHas(run("Alex: /ks port Bob 1 -loc"), "Alex> Bob's knapsack(1 @(world) 2, 64, 0)");

		run("move Bob 30 64 30");
		assertHas(run("Bob: /ks port 1"), "Bob> You don't have permission for that!");
		run("perm Bob knapsacks.stash.port", "perm Bob knapsacks.stash.port.self");
		// With both port permissions, Bob is moved to within two blocks of the chest.
		run("Bob: /ks port 1");
		Location at = player("Bob").getLocation();
		assertTrue("Bob is beside the chest: " + at, at.distance(new Location(at.getWorld(), 2, 64, 0)) <= 2);
		// Sack 2 is still carried, so there is nothing to port to.
		assertHas(run("Bob: /ks port 2"), "Bob> Knapsack is not stashed");

		run("move Bob 30 64 30", "ks port Bob 1");
		at = player("Bob").getLocation();
		assertTrue("the console sent Bob beside the chest: " + at, at.distance(new Location(at.getWorld(), 2, 64, 0)) <= 2);
		assertHas(run("ks port Nobody"), "There was a problem with the arguments, or the player has no Knapsacks!");

		// the sack on another player's back: Bob is moved next to that player
		takeFromChest("Alex", 0, 0);
		// Alex now carries Bob's sack 1, so a port moves Bob next to Alex, and Alex is told.
		run("move Alex 10 64 10", "move Bob 30 64 30");
		assertHas(run("ks port Bob 1"), "Alex> Bob is here looking for a Knapsack thats NOT yours!");
		at = player("Bob").getLocation();
		assertTrue("the console sent Bob beside Alex: " + at, at.distance(player("Alex").getLocation()) <= 2);
	}

	@Test
	public void theCraftRowsOfASizeAreShown() {
		// The console's header puts the size in brackets; a player's header does not.
		String console = run("ks recipe 9");
		assertHas(console, "KNAPSACK SIZE [9] CRAFTING RECIPE");
		assertHas(console, "Craft Row 2: [LEATHER] [NONE] [LEATHER]");
		String player = run("Alex: /ks recipe 27");
		assertHas(player, "Alex> KNAPSACK SIZE 27 CRAFTING RECIPE");
		assertHas(player, "Alex> Craft Row 1: [LEATHER] [STRING] [LEATHER]");
		assertHas(player, "Alex> Craft Row 2: [LEATHER] [IRON_INGOT] [LEATHER]");
		assertHas(player, "Alex> Craft Row 3: [LEATHER] [LEATHER] [LEATHER]");
		assertHas(run("ks recipe"), "Not valid for the [RECIPE] command!");
		assertHas(run("Alex: /ks recipe"), "Alex> Usage: /ks recipe [size]");
	}

	@Test
	public void aDroppedUnheldSackComesBackToItsOwner() throws Exception {
		bobLosesHisSacks(9, 18);
		run("perm Bob knapsacks.recover.self");
		// By default recovery needs the drop to be at least one day old, so the dates are moved
		// two days back.
		assertHas(run("Bob: /ks recover 1"), "Bob> Can't recover Knapsack~1 yet. Need to wait atleast: 1 day");
		run("ks dropdays 1 Bob -2", "ks dropdays 2 Bob -2");
		setFillChain("Bob", "12");

		assertHas(run("Bob: /ks recover 1"), "Bob> Knapsack~1 has been recovered!");
		assertHas(run("inv Bob"), "slot 0: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Bob]");
		// Recovery clears both DropDate and StashId, so a second recover says the sack isn't lost.
		assertEquals("[null|null]", query("SELECT DropDate, StashId FROM " + table("Bob") + " WHERE id = ?", 1).toString());
		assertHas(run("Bob: /ks recover 1"), "Bob> Knapsack~1 isn't lost! Try /ks list and/or /ks port");

		assertHas(run("ks recover 2 Bob"), "Bob> Knapsack~2 was been recovered for you!");
		assertHas(run("inv Bob"), "slot 1: LEATHER x1 \"Small Knapsack\" lore [Knapsack~2, Bob]");
		assertHas(run("ks recover 2 Bob"), "Knapsack~2 isn't lost! Try /ks list and/or /ks port");
		assertHas(run("ks recover 2"), "Use: ks recover [id] (player)");

		// With MinAge at 5, a drop two days old is refused and one six days old is recovered.
		config("Config.KnapsackRecovery.MinAge", 5);
		run("die Bob", "respawn Bob", "ks dropdays 1 Bob -2", "ks dropdays 2 Bob -6");
		assertHas(run("Bob: /ks recover 1"), "Bob> Can't recover Knapsack~1 yet. Need to wait atleast: 5 days");
		assertHas(run("Bob: /ks recover 2"), "Bob> Knapsack~2 has been recovered!");

		// an expired drop leaves the fill chain as it is when the sack isn't in it
		update("UPDATE " + table("Bob") + " SET DropDate = ? WHERE id = ?", "2020-01-01 00:00:00", 1);
		setFillChain("Bob", "2");
		// An expired drop removes the sack, and the chain "2" stays as it is because sack 1 is not
		// in it.
		assertHas(run("Bob: /ks recover 1"), "Bob> Recovery time expired! Removing Knapsack~1 from you!");
		assertEquals("[2]", fillChain("Bob"));
	}

	@Test
	public void reloadReadsTheConfigAgainAndRestartsThePlugin() throws Exception {
		Path config = Paths.get("plugins", "Knapsacks", "config.yml");
		// The pattern allows optional quotes around the name, so the size-9 name becomes Pouch,
		// which the give after the reload uses.
		Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replaceFirst("Name: '?Tiny Knapsack'?", "Name: Pouch").getBytes("UTF-8"));

		String reloaded = run("Alex: /ks reload");
		assertHas(reloaded, "Alex> [Knapsacks]: Knapsacks is reloading.. Autofilling may pause briefly!");
		assertHas(reloaded, "Disabling Knapsacks v1.0.23");
		assertHas(reloaded, "Enabling Knapsacks v1.0.23");
		assertHas(reloaded, "Alex> Knapsacks has been reloaded!");
		assertHas(reloaded, "Bob> [Knapsacks]: Knapsacks and Auto-Fills are back online");
		assertTrue(server.getPlugin().isEnabled());
		assertHas(run("ks give Alex 9"), "Alex> You have been given an Pouch Knapsack!");

		assertHas(run("ks reload"), "[Knapsacks]: Knapsacks Successfully Reloaded...");
		// still one command executor and one set of listeners after two reloads
		String ver = run("Alex: /ks ver");
		// split with -1 keeps trailing empty pieces, so pieces minus one counts the version lines;
		// exactly one means one executor is registered.
		assertEquals(ver, 1, ver.split("version: 1.0.23", -1).length - 1);
		assertHas(run("Bob: /ks reload"), "Bob> You don't have permission for that!");
	}

	@Test
	public void aCarriedSackIsRemovedAndAnUncarriedOneOnlyByForce() throws Exception {
		run("perm Bob knapsacks.touch", "perm Bob knapsacks.stash", "ks give Alex 9", "ks give Alex 18", "ks give Bob 27", "ks give Bob 9");
		// An id must be numeric, one to three digits.
		assertHas(run("Alex: /ks remove abc"), "Alex> Knapsack Id not valid. Format is numerical only, 1 to 3 digits.");
		setFillChain("Alex", "12,13");
		assertHas(run("Alex: /ks remove 1"), "Alex> Alex's Tiny Knapsack (Knapsack~1 ) removed...");
		// Removing sack 1 leaves the chain "12,13" as it is.
		assertEquals("[12,13]", fillChain("Alex"));
		assertLacks(run("inv Alex"), "Knapsack~1");
		assertEquals("[Knapsack~2]", query("SELECT Knapsack FROM " + table("Alex")).toString());

		String console = run("ks remove Bob 1");
		assertHas(console, "Bob's Medium Knapsack (Knapsack~1 ) removed...");
		assertHas(console, "Bob> Console has removed Knapsack~1 from you! It's Gone!!!");
		assertEquals("[Knapsack~2]", query("SELECT Knapsack FROM " + table("Bob")).toString());

		stash("Alex", 1, 0);
		// A stashed sack is not removed without force; "/ks remove f" then removes the one just
		// refused, Knapsack~2.
		assertHas(run("Alex: /ks remove 2"), "Alex> Use /ks remove f to force removal");
		assertEquals(1, query("SELECT id FROM " + table("Alex")).size());
		assertHas(run("Alex: /ks remove f"), "Alex> Alex's Small Knapsack (Knapsack~2 ) forcefully removed...");
		assertEquals(0, query("SELECT id FROM " + table("Alex")).size());

		stash("Bob", 1, 1);
		// The console's force applies the same way to the last sack it was refused.
		assertHas(run("ks remove Bob 2"), "Use /ks remove f to force removal");
		assertHas(run("ks remove f"), "Bob's Tiny Knapsack (Knapsack~2 ) forcefully removed...");
		assertEquals(0, query("SELECT id FROM " + table("Bob")).size());
		// An unknown owner is reported before any row is touched.
		assertHas(run("ks remove Nobody 1"), "Nobody is not a valid Knapsack Owner or is spelled wrong!");
	}

	@Test
	public void aCarriedSackIsRenamedOnTheItemAndInTheData() throws Exception {
		run("ks give Alex 9", "ks give Bob 18");
		assertHas(run("Alex: /ks rename 1 My#Bag"), "Alex> Knapsack successfully renamed to : My Bag");
		assertHas(run("inv Alex"), "slot 0: LEATHER x1 \"My Bag\" lore [Knapsack~1, Alex]");
		assertEquals("[My Bag]", query("SELECT SackName FROM " + table("Alex")).toString());

		assertHas(run("ks rename Bob 1 Bobs#Bag"), "[Knapsacks]: Bob's Knapsack successfully renamed to: Bobs Bag");
		assertHas(run("inv Bob"), "slot 0: LEATHER x1 \"Bobs Bag\" lore [Knapsack~1, Bob]");
		assertEquals("[Bobs Bag]", query("SELECT SackName FROM " + table("Bob")).toString());

		assertHas(run("Alex: /ks rename 3"), "Alex> Not valid for the [RENAME] command!");
	}

	@Test
	public void theConsoleTogglesDebugOutput() {
		// Each call flips the static Knapsacks.debug flag.
		assertHas(run("ks debug"), "[Knapsacks]: Debug Mode Toggled ON");
		assertTrue(Knapsacks.debug);
		assertHas(run("ks debug"), "[Knapsacks]: Debug Mode Toggled OFF");
		assertFalse(Knapsacks.debug);
	}
}
