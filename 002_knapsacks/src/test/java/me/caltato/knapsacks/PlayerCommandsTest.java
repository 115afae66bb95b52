/*
 * The tests type player-only /ks commands as chat lines and check the prefixed replies, the
 * inventory listing and rows read back with query(). Alex acts with more rights than Bob, which
 * the help listing shows. They cover help, opening sacks by id, claiming, clearing, the fill chain
 * and its flags, saved sacks after /ci, shares, and expired-sack cleanup.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bukkit.inventory.Inventory;
import org.junit.Test;

/** The /ks jobs only a player can run, typed as chat lines ("Alex: /ks ..."). */
public class PlayerCommandsTest extends CommandTestCase {

	@Test
	public void helpListsTheCommandsThePlayerMayUseThenTheStatus() {
		// The command list depends on permissions and ends with status lines for crafting,
		// auto-fill with its sack count, and the link count.
		String help = run("Alex: /ks");
		assertHas(help, "Alex> Your Knapsack Command List ( permission based )");
		assertHas(help, "Alex> /ks claim [player] [id] - Claim Knapsack from another player");
		assertHas(help, "Alex> /ks reload - Reload Knapsacks settings");
		assertHas(help, "Alex> Allowed to Craft Knapsacks: Yes");
		assertHas(help, "Alex> Allowed to Auto-Fill Knapsacks: Yes - Not Filling (0) Sacks");
		assertHas(help, "Alex> Managing 0 Knapsack Links");
		assertHas(help, "Alex> ( ) = optional parameter | [ ] = required parameter");
		// The first call turned auto-filling on, once.
		assertEquals(help.replace("> Alex: /ks", "").replace("Not Filling", "Filling").replaceAll("\nAlex> You have been given[\\s\\S]*", ""),
				run("Alex: /ks help").replace("> Alex: /ks help", ""));
		// "?" gives the same list as help.
		assertHas(run("Alex: /ks ?"), "Alex> Managing 0 Knapsack Links");

		// Bob lacks the give node, so /ks give is missing from his list until the perm line adds
		// it, and crafting shows No.
		String bobs = run("Bob: /ks ?");
		assertHas(bobs, "Bob> /ks ver - Show version/release information");
		assertLacks(bobs, "/ks give");
		assertHas(bobs, "Bob> Allowed to Craft Knapsacks: No");
		run("perm Bob knapsacks.give");
		assertHas(run("Bob: /ks help"), "Bob> /ks give [player] [size] - Give a Knapsack to a player");
	}

	@Test
	public void aSackOpensByItsId() throws Exception {
		// The title is the sack id and the owner joined by a colon.
		run("ks give Alex 9", "Alex: /ks 1");
		assertEquals("Knapsack~1:Alex", player("Alex").getOpenInventory().getTopInventory().getTitle());
		run("close Alex");

		run("ks give Bob 27");
		// see opens another owner's sack by id and tells the owner. Without the id, it prints its
		// usage instead.
		assertHas(run("Alex: /ks see Bob 1"), "Bob> Alex opened one of your Knapsacks");
		assertEquals("Knapsack~1:Bob", player("Alex").getOpenInventory().getTopInventory().getTitle());
		run("close Alex");

		String mistake = run("Alex: /ks see Bob");
		assertHas(mistake, "Alex> Not valid for the [SEE] command!");
		assertHas(mistake, "Alex> /ks see [player] [id]");
		assertHas(run("Alex: /ks 7"), "Alex> Not a valid Knapsack for Alex!");

		// one viewer at a time: the owner is told who is trying
		run("perm Bob knapsacks.see.self", "perm Bob knapsacks.size.27", "Bob: /ks 1");
		String inUse = run("Alex: /ks see Bob 1");
		assertHas(inUse, "Alex> Bob is using that Knapsack. You can't open it right now...");
		assertHas(inUse, "Bob> Alex is trying to open your [Knapsack1]");
	}

	@Test
	public void anEmptySackOfAnotherOwnerThatThePlayerCarriesIsClaimed() throws Exception {
		run("perm Bob knapsacks.touch", "perm Bob knapsacks.stash", "ks give Alex 18", "ks give Bob 9");
		// Bob's sack goes into a chest and Alex takes it, so Alex carries in slot 1 a sack still
		// labelled Bob.
		stash("Bob", 0, 0);
		takeFromChest("Alex", 0, 1);
		assertHas(run("inv Alex"), "slot 1: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Bob]");

		assertHas(run("Alex: /ks claim Bob x"), "Alex> Knapsack ID not valid. Format is numerical only, 1 to 3 digits.");
		// The claimed sack becomes Knapsack~2, the id after Alex's 18-slot sack 1. Its row moves
		// from Bob's table to Alex's, Bob is told, and KNAPSACK-OWNERS lists only Alex.
		String claimed = run("Alex: /ks claim Bob 1");
		assertHas(claimed, "Alex> Knapsack Claimed! All Yours!");
		assertHas(claimed, "Bob> Alex has just claimed one of your Knapsacks(Tiny Knapsack)");
		assertHas(run("inv Alex"), "slot 1: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~2, Alex]");
		assertEquals("[Knapsack~1|18, Knapsack~2|9]", query("SELECT Knapsack, Size FROM " + table("Alex") + " ORDER BY id").toString());
		assertEquals("[]", query("SELECT Knapsack FROM " + table("Bob")).toString());
		assertEquals("[Alex]", query("SELECT PlayerName FROM `KNAPSACK-OWNERS`").toString());
	}

	@Test
	public void aSacksItemsAreTrashedOrDropped() {
		// The clicks move the 5 diamonds into sack slot 0 before the close, so the sack has
		// something to clear.
		run("ks give Alex 9", "give Alex DIAMOND 5", "Alex: /ks 1", "click Alex 37", "click Alex 0", "close Alex");
		assertHas(run("Alex: /ks clear 1"), "Alex> Knapsack (Knapsack~1) items trashed!!");
		run("Alex: /ks 1");
		assertNull(player("Alex").getOpenInventory().getTopInventory().getItem(0));
		run("close Alex");

		run("give Alex DIAMOND 3", "Alex: /ks 1", "click Alex 37", "click Alex 0", "close Alex");
		// With -drop the items are thrown out, and after the wait the pickup puts the 3 diamonds
		// in slot 1.
		assertHas(run("Alex: /ks clear 1 -drop"), "Alex> Knapsack (Knapsack~1) items dropped!!");
		assertHas(run("wait 300", "pickup Alex", "inv Alex"), "slot 1: DIAMOND x3");

		// A missing id prints the usage, and an id Alex lacks is named in the refusal.
		String mistake = run("Alex: /ks clear");
		assertHas(mistake, "Alex> Not valid for the [CLEAR] command!");
		assertHas(mistake, "Alex> Usage: /ks clear [id] -drop");
		assertHas(run("Alex: /ks clear 9"), "Alex> 9 is not a valid Knapsack!");
	}

	@Test
	public void theFillChainFlagsAndPreferredItemsAreStored() throws Exception {
		run("ks give Alex 9", "ks give Alex 18");
		// Adding id 1 turns fill on for it, forced first, and pads the lore with an AUTO-FILL
		// line. The chain row then holds just 1.
		String added = run("Alex: /ks fill add 1");
		assertHas(added, "Alex> (1) Fill added");
		assertHas(added, "Alex> ═» (1)-Tiny Knapsack - Fill is: On, filling is forced first");
		assertHas(run("inv Alex"), "lore [Knapsack~1, Alex, -AUTO-FILL-]".replace(", -", ",          -"));
		assertEquals("[1]", fillChain("Alex"));

		// Preferred items go to the sack's AFPItems and per-sack flags to its AFFlags. Flags given
		// without an id, like -nomsg, go to the owner's AFPrefs, while -o with id 1 stores -off on
		// sack 1.
		assertHas(run("Alex: /ks fill 1 add diamond"), "Alex> Knapsack~1's preferred items updated...");
		assertHas(run("Alex: /ks fill -nomsg"), "Alex> ═» -on, -nomsg");
		assertHas(run("Alex: /ks fill 1 -o"), "Alex> ═» -off");
		assertEquals("[diamond|-off]", query("SELECT AFPItems, AFFlags FROM " + table("Alex") + " WHERE id = ?", 1).toString());
		assertEquals("[-on,-nomsg]", query("SELECT AFPrefs FROM `KNAPSACK-OWNERS`").toString());
		// The list shows the count of chained sacks against the maximum of 5.
		assertHas(run("Alex: /ks fill list"), "Alex> You are Auto-Filling items into (1/5) Knapsacks: ");

		assertHas(run("Alex: /ks fill add 7"), "Alex> Knapsack~7 is not a valid Knapsack!");
		run("Alex: /ks fill remove 1");
		assertEquals("[]", fillChain("Alex"));

		// With sack 2 stashed in a chest, it cannot join the chain, because a sack must be on the
		// back.
		stash("Alex", 1, 0);
		assertHas(run("Alex: /ks fill add 2"), "Alex> Can't!  [Knapsack~2] is not on your back!");

		// ids are whole: chain 10 holds no 1
		for (int i = 0; i < 8; i++) run("ks give Alex 9");
		// Eight more gives bring Alex to ten sacks, so id 10 exists. Removing 1 from chain 10 is
		// ignored, because ids match whole, not digit by digit.
		run("Alex: /ks fill add 10");
		assertHas(run("Alex: /ks fill remove 1"), "Alex> [Knapsack~1] is not an Auto-Fill. Ignoring!");
		run("Alex: /ks fill add 1");
		// A new id is appended, giving 10,1. Once 1 is removed again, stashing sack 1 brings no
		// auto-fill warning and its lore loses the fill line.
		assertEquals("[10,1]", fillChain("Alex"));
		run("Alex: /ks fill remove 1");
		assertLacks(stash("Alex", 0, 1), "Knapsack is part of Auto-Fills");
		assertLacks(run("inv Alex"), "Knapsack~1,");

		// a re-order past the maximum of 5 is refused and leaves the chain as it was
		assertHas(run("Alex: /ks fill add 10,3,4,5,6,7"), "Alex> Too many fills while trying to re-order...");
		assertEquals("[10]", fillChain("Alex"));
	}

	@Test
	public void savedSacksArePutBack() {
		run("ks give Alex 9");
		// Before any save there is nothing to restore.
		assertHas(run("Alex: /ks getsacks"), "Alex> You don't have any saved Knapsacks...");

		// /ci clears the inventory, but the sacks are saved first. getsacks puts them back once,
		// and a second getsacks finds none.
		assertHas(run("Alex: /ci"), "Alex> All Knapsacks saved! Use /ks getsacks to restore!");
		assertLacks(run("inv Alex"), "Knapsack~1");
		String back = run("Alex: /ks getsacks");
		assertHas(back, "Alex> Alex, getting your saved Knapsacks...");
		assertHas(back, "Alex> Placing Knapsacks on your back again...");
		assertHas(run("inv Alex"), "slot 0: LEATHER x1 \"Tiny Knapsack\" lore [Knapsack~1, Alex]");
		assertHas(run("Alex: /ks getsacks"), "Alex> You don't have any saved Knapsacks...");
		// a clear command that names the player saves the sacks too
		assertHas(run("Alex: /ci Alex"), "Alex> All Knapsacks saved! Use /ks getsacks to restore!");
		assertHas(run("Alex: /ks getsacks"), "Alex> Placing Knapsacks on your back again...");

		run("gamemode Alex CREATIVE");
		// In Creative, getsacks is refused.
		assertHas(run("Alex: /ks getsacks"), "Alex> Can't while in Creative Mode");
	}

	@Test
	public void sharesAreAddedListedAndRemovedAndTheShareeMayOpenTheSack() throws Exception {
		run("perm Bob knapsacks.touch", "perm Bob knapsacks.touch.other", "perm Bob knapsacks.stash", "perm Bob knapsacks.stash.other",
				"perm Bob knapsacks.share", "perm Bob knapsacks.size.*", "ks give Alex 9");
		// Chain 12 names no sack that Alex owns.
		setFillChain("Alex", "12");
		// A share with oneself is ignored. A share with Bob is stored in Shares and adds a padded
		// SHARED lore line.
		assertHas(run("Alex: /ks share 1 add Alex"), "Alex> C'mon, can't share with yourself!! Ignoring [Alex]");
		assertHas(run("Alex: /ks share 1 add Bob"), "Alex> (1) Share added to Knapsack~1 (Tiny Knapsack)");
		assertEquals("[Bob]", query("SELECT Shares FROM " + table("Alex")).toString());
		assertHas(run("inv Alex"), "lore [Knapsack~1, Alex,             -SHARED-]");
		String list = run("Alex: /ks share 1 list");
		assertHas(list, "Alex> Sharing (Knapsack~1 - Tiny Knapsack) with (1/5): ");
		assertHas(list, "Alex> ==>Bob");

		// Bob takes the shared sack from a chest and right-clicks it
		stash("Alex", 0, 0);
		takeFromChest("Bob", 0, 0);
		// Bob's right-click on the shared sack opens it under the owner's name and tells Alex.
		assertHas(run("hold Bob 0", "use Bob right"), "Alex> Bob opened one of your Knapsacks");
		assertEquals("Knapsack:Alex", player("Bob").getOpenInventory().getTopInventory().getTitle());
		run("close Bob");

		// Share commands need the sack on the owner's back, so it has to travel back through a
		// chest first.
		assertHas(run("Alex: /ks share 1 remove Bob"), "Alex> Knapsack not on ur back;- MUST be carrying to use share commands!!");
		stash("Bob", 0, 0);
		takeFromChest("Alex", 0, 0);
		assertHas(run("Alex: /ks share 1 remove Bob"), "Alex> (1) Share removed from Knapsack~1 (Tiny Knapsack)");
		assertEquals("[]", query("SELECT Shares FROM " + table("Alex")).toString());
		// a share with a longer name that begins with Bob's gives Bob no access
		run("Alex: /ks share 1 add Bobby");
		stash("Alex", 0, 0);
		takeFromChest("Bob", 0, 0);
		// Shares match whole names, so a share with Bobby gives Bob no access.
		assertHas(run("use Bob right"), "Bob> No Permission to open others Knapsacks!");

		// a refused share leaves nothing behind for the next command
		run("join Carl", "ks give Alex 9", "ks give Alex 9", "Alex: /ks share 2 add Bob", "Alex: /ks share 2 add Alex",
				"Alex: /ks share 3 add Carl");
		// In id order, sack 1 keeps Bobby, sack 2 has Bob, and sack 3 only Carl, with nothing left
		// over from the refused self-share on sack 2.
		assertEquals("[Bobby, Bob, Carl]", query("SELECT Shares FROM " + table("Alex") + " ORDER BY id").toString());
	}

	@Test
	public void expiredSacksAreCleanedOnConfirm() throws Exception {
		// Knapsack~1 is backdated so it counts as expired, and chain 2,12 is set so that its
		// survival can be checked.
		run("perm Bob knapsacks.touch", "ks give Bob 9", "ks give Bob 18");
		update("UPDATE " + table("Bob") + " SET Date = ? WHERE Knapsack = ?", "2020-01-01 00:00:00", "Knapsack~1");
		setFillChain("Bob", "2,12");
		// The rejoin and the wait bring the expiry reminder with the cleanup hint.
		run("quit Bob", "join Bob");
		assertHas(run("wait 400"), "Bob> Use: /ks cleanup to clean Knapsacks!");

		// Cleanup removes only the expired sack's row and item, and leaves the chain as it was.
		assertHas(run("Bob: /ks cleanup"), "Bob has cleaned up all 1 expired plugin.");
		assertEquals("[2,12]", fillChain("Bob"));
		assertEquals("[Knapsack~2]", query("SELECT Knapsack FROM " + table("Bob")).toString());
		assertLacks(run("inv Bob"), "Knapsack~1");

		// Alex has unlimited storage, so cleanup is refused.
		assertHas(run("Alex: /ks cleanup"), "Alex> You have unlimted Knapsack storage. Access them or Use '/ks remove' to do your own cleaning!");
	}
}
