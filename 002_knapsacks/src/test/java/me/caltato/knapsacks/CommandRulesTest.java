/*
 * Tests the rules the /ks commands share. Bob starts with no permissions and gets each one through
 * a "perm" line, so every refusal and grant is checked against the Vault permission provider. The
 * caps are checked by counting the rows in a player's sack table, and name checks by reading
 * SackName back with SQL.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The rules the /ks commands share: permissions through Vault, size permissions, sack caps,
 * reserved names, and which commands the console and the players each have.
 */
public class CommandRulesTest extends CommandTestCase {

	private int sacksOf(String name) throws Exception {
		// Each sack given adds one row to the owner's table, so the row count is the number of
		// sacks.
		return query("SELECT id FROM " + table(name)).size();
	}

	@Test
	public void permissionsComeFromTheVaultProvider() {
		// Bob has no permissions yet, so each command is refused until a test grants one.
		assertHas(run("Bob: /ks list"), "Bob> You don't have permission for that!");
		assertHas(run("Bob: /ks give Bob 9"), "Bob> You don't have permission for that!");
		assertHas(run("Bob: /ks remove 1"), "Bob> You don't have permission for that!");
		assertHas(run("Bob: /ks recipe 9"), "Bob> You don't have permission for that!");

		run("perm Bob knapsacks.list");
		// knapsacks.list alone is enough; Bob owns no sacks, hence the empty-list message.
		assertHas(run("Bob: /ks list"), "Bob> No Knapsacks exists...");
	}

	@Test
	public void aSizeNeedsItsSizePermission() throws Exception {
		run("perm Bob knapsacks.give", "perm Bob knapsacks.recipe", "perm Bob knapsacks.rename", "perm Bob knapsacks.see.self",
				"perm Bob knapsacks.touch");
		// The give permission without the size permission is refused, and no row is written.
		assertHas(run("Bob: /ks give Bob 9"), "Bob> No permission to give a 9 slot knapsack");
		assertEquals(0, sacksOf("Bob"));
		assertHas(run("Bob: /ks recipe 9"), "Bob> No permission to view size [9] Knapsack recipe!");

		// A console give does not depend on Bob's permissions.
		run("ks give Bob 18");
		assertHas(run("Bob: /ks 1"), "Bob> No permission to open that size knapsack [18]");
		assertHas(run("Bob: /ks rename 1 Mine"), "Bob> No permission to rename that size knapsack [18]");

		// size.18 covers only size 18: opening, renaming and its recipe work, but size 9 is still
		// refused.
		run("perm Bob knapsacks.size.18");
		run("Bob: /ks 1");
		// An opened sack's window title is "Knapsack~id:owner".
		assertEquals("Knapsack~1:Bob", player("Bob").getOpenInventory().getTopInventory().getTitle());
		run("close Bob");
		assertHas(run("Bob: /ks rename 1 Mine"), "Bob> Knapsack successfully renamed to : Mine");
		assertHas(run("Bob: /ks recipe 18"), "Bob> KNAPSACK SIZE 18 CRAFTING RECIPE");
		assertHas(run("Bob: /ks recipe 9"), "Bob> No permission to view size [9] Knapsack recipe!");
		assertHas(run("Bob: /ks give Bob 9"), "Bob> No permission to give a 9 slot knapsack");

		// The wildcard covers every size, 54 included.
		run("perm Bob knapsacks.size.*");
		assertHas(run("Bob: /ks give Bob 54"), "Bob> You have been given an Giant Knapsack Knapsack!");
		assertEquals(2, sacksOf("Bob"));
	}

	@Test
	public void aSizesCapStopsGivesUnlessTheRecipientOverridesIt() throws Exception {
		// Ten size-9 sacks reach that size's cap, so the eleventh is refused whether the console,
		// Alex or Bob gives it.
		for (int i = 0; i < 10; i++) run("ks give Bob 9");
		assertEquals(10, sacksOf("Bob"));
		assertHas(run("ks give Bob 9"), "[Knapsacks]: Bob will exceen the Knapsack allowed for that size!");
		String fromAlex = run("Alex: /ks give Bob 9");
		assertHas(fromAlex, "Alex> Bob will exceed the Knapsacks allowed for that size!");
		assertHas(fromAlex, "Bob> Alex tried to send u a knapsack but u would exceed your Knapsacks for the size!");
		run("perm Bob knapsacks.give", "perm Bob knapsacks.size.9");
		assertHas(run("Bob: /ks give Bob 9"), "Bob> Nope, you will exceed the allowable Knapsacks for that size!");
		assertEquals(10, sacksOf("Bob"));
		// other sizes have caps of their own
		assertHas(run("ks give Bob 18"), "Bob> You have been given an Small Knapsack Knapsack!");

		// max.override lifts the size cap; 12 is the ten size-9 sacks, the size-18 one and this
		// one.
		run("perm Bob knapsacks.max.override");
		assertHas(run("Bob: /ks give Bob 9"), "Bob> You have been given an Tiny Knapsack Knapsack!");
		assertEquals(12, sacksOf("Bob"));
	}

	@Test
	public void theTotalCapComesFromTheConfig() throws Exception {
		// Rewriting the config and reloading sets the total cap to 2 for this test.
		Path config = Paths.get("plugins", "Knapsacks", "config.yml");
		Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
				.replaceFirst("MaxAllowablePlayerKnapsacks: 45", "MaxAllowablePlayerKnapsacks: 2").getBytes("UTF-8"));
		assertHas(run("ks reload"), "MAX Player Knapsacks Override: Now 2");
		// These two sacks reach the cap, so a third of any size is refused.
		run("ks give Bob 9", "ks give Bob 18");
		String refused = run("Alex: /ks give Bob 27");
		assertHas(refused, "Alex> Bob will exceed the allowed max. sacks! Can't give!!");
		assertHas(refused, "Bob> Alex tried to send u a knapsack. U will excede max allowed sacks!!");
		assertHas(run("ks give Bob 27"), "[Knapsacks]: Bob will exceed allowed max. sacks! Can't give!");
		assertEquals(2, sacksOf("Bob"));
		// the quick open by id only takes ids up to the cap
		assertHas(run("Alex: /ks 3"), "Alex> Unknown command or you don't have permission!");
	}

	@Test
	public void reservedAndOverlongNamesAreRefused() throws Exception {
		run("ks give Alex 9", "ks give Alex 18");
		// A reserved word at the start is refused; on rename '#' becomes a space, so "My#Admin" is
		// stored as "My Admin".
		String[] refused = { "Admin#Bag", "New#Bag", "A<b>" };
		for (String name : refused) {
			assertHas(run("Alex: /ks rename 1 " + name), "Alex> Name has reserved or knapsack specific words. Can't use that name!");
		}
		// 23 characters are refused here and 22 are accepted below, so a name may have at most 22
		// characters.
		assertHas(run("Alex: /ks rename 1 TwentyThreeCharsLong123"), "Alex> Name is too long! Shorten it up!");
		// query returns the rows as a list, so toString shows "[value]".
		assertEquals("[Tiny Knapsack]", query("SELECT SackName FROM " + table("Alex") + " WHERE id = ?", 1).toString());

		// the reserved words only count at the beginning (ReservedNameTagsPattern: BEGINNING)
		assertHas(run("Alex: /ks rename 1 My#Admin"), "Alex> Knapsack successfully renamed to : My Admin");
		assertHas(run("Alex: /ks rename 2 TwentyTwoCharsLong1234"), "Alex> Knapsack successfully renamed to : TwentyTwoCharsLong1234");
		assertEquals("[My Admin, TwentyTwoCharsLong1234]", query("SELECT SackName FROM " + table("Alex") + " ORDER BY id").toString());

		String console = run("ks rename Alex 1 Owner#Bag");
		assertHas(console, "Alex> Name has reserved or knapsack specific words. Can't use that name!");
		assertHas(console, "[Knapsacks]: Alex Knapsack was not renamed!");

		// /ci empties Alex's inventory, and a rename needs the sack to be carried.
		run("Alex: /ci");
		assertHas(run("Alex: /ks rename 1 Bag"), "Alex> Alex, have to be carrying Knapsack to rename it!");
		run("perm Bob knapsacks.rename", "perm Bob knapsacks.size.*", "ks give Bob 9");
		// Renaming another player's sack needs more than the rename and size permissions.
		assertHas(run("Bob: /ks rename Alex 1 Bag"), "Bob> No permission to rename others Knapsacks!");
	}

	@Test
	public void theConsoleAndThePlayersEachHaveTheirOwnCommands() {
		// Each of these needs a player, so the console gets the unsupported message.
		String[] playerOnly = { "claim Bob 1", "clear 1", "fill", "see Bob 1", "share 1 list", "getsacks", "help", "?", "cleanup", "1" };
		for (String cmd : playerOnly) assertHas(run("ks " + cmd), "Unsupported Console command...");
		assertHas(run("ks"), "/ks [command] - /ks for help");
		// debug is a console command, refused even to the op Alex.
		assertHas(run("Alex: /ks debug"), "Alex> Unknown command or you don't have permission!");

		// the console has no knapsacks of its own, so it names the owner
		assertHas(run("ks recover 1"), "Use: ks recover [id] (player)");
		assertHas(run("ks list"), "Check your arguments... Usage: ks list [playername] [-e] [size]");
		assertHas(run("ks dropdays 1"), "Use: ks dropdays [id] [player] [-days or +days from today]");
		assertHas(run("ks port"), "There was a problem with the arguments, or the player has no Knapsacks!");
		assertHas(run("ks give Alex"), "ks give [player] [size]");

		// and a player runs only what a player may
		assertHas(run("Bob: /ks reload"), "Bob> You don't have permission for that!");
		assertHas(run("Bob: /ks nosuch"), "Bob> Unknown command or you don't have permission!");
	}
}
