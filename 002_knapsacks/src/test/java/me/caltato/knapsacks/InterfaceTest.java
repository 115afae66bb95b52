/*
 * Tests for the linked-block interface. With a stick held and link mode on, a left-clicked chest
 * becomes a SACK-LINKS row. Right-clicking that block swaps the held sack into the player
 * inventory and records a SACK-SWAP row. /ks sackmode, a punch on the link or the reset on the
 * next join swaps it back, and the whole inventory is compared before and after to prove the swap
 * is undone. Link removal by the owner and by an admin override, /ks sconvert relabelling stashed
 * sacks, and the node each command needs are covered too.
 */
package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.block.Chest;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.Test;

/** /ks int, the SackMode command and /ks sconvert, with the listeners they work through. */
public class InterfaceTest extends StandInTestCase {

	/** Alex with a 9-slot sack (slot 0), the interface tool (slot 1), dirt, and the player nodes. */
	private void alexWithLinkNodes() {
		// Slot 0 holds the sack and slot 1 the stick, and the chest at 5 64 5 becomes the link.
		// Alex is not op, so only the listed nodes apply.
		run("join Alex", "ks give Alex 9", "give Alex STICK 1", "give Alex DIRT 5", "place CHEST 5 64 5",
				"perm Alex knapsacks.touch", "perm Alex knapsacks.size.9", "perm Alex knapsacks.int.player.use",
				"perm Alex knapsacks.int.player.link", "perm Alex knapsacks.int.player.mode");
	}

	@Test
	public void linkModeMakesALinkByLeftClickAndListsIt() throws Exception {
		alexWithLinkNodes();
		// Link mode is refused until the stick in slot 1 is the held item.
		assertHas(run("Alex: /ks int link"), "You need a Stick in your hand to use the Knapsack interface!");
		run("hold Alex 1");
		assertHas(run("Alex: /ks int link"), "Link mode is now ON");
		assertHas(run("use Alex left 5 64 5"), "SackMode Link (1) added at this location");
		// Each query row is its columns joined by "|", so this is link 1 at world,5,64,5 owned by
		// Alex.
		assertEquals("[1|world,5,64,5|Alex]", query("SELECT id, Location, OwnerName FROM `SACK-LINKS`").toString());
		assertHas(run("Alex: /ks int"), "001 : hidden  world, 5, 64, 5");
		assertHas(run("Alex: /ks int link"), "Link mode is now OFF");
		// The console form of the listing is read from System.out. System.out is swapped for a
		// buffer during the call and put back in finally, so a failure cannot leave it redirected.
		// The console text has no spaces after the commas and shows NONE where the player's list
		// shows hidden.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			run("ks int Alex");
		} finally {
			System.setOut(out);
		}
		assertHas(console.toString(), "001 : NONE     world,5,64,5");
	}

	@Test
	public void aLinkSwapsTheSackIntoTheInventoryAndTheSackModeCommandSwapsBack() throws Exception {
		alexWithLinkNodes();
		run("hold Alex 1", "Alex: /ks int link", "use Alex left 5 64 5", "hold Alex 0");
		ItemStack[] before = player("Alex").getInventory().getContents();
		// Chain 12,13 names ids Alex does not have. The swap must still report no fill-chain sack
		// and leave no AFFlags value containing -toff.
		setFillChain("Alex", "12,13");
		String on = run("use Alex right 5 64 5");
		assertHas(on, "SackMode is ON with Knapsack~1");
		assertLacks(on, "Fill-Chain Knapsack detected");
		assertEquals("[]", query("SELECT AFFlags FROM " + table("Alex") + " WHERE AFFlags LIKE ?", "%-toff%").toString());
		assertEquals(1, query("SELECT id FROM `SACK-SWAP`").size());
		assertEquals("[1]", query("SELECT SackLinkId FROM `SACK-SWAP`").toString());
		// During the swap, slot 8 becomes LEATHER and slot 9 WOOL. The later comparison with the
		// saved contents proves both are put back.
		assertEquals("LEATHER", player("Alex").getInventory().getItem(8).getType().name());
		assertEquals("WOOL", player("Alex").getInventory().getItem(9).getType().name());
		assertHas(run("Alex: /ks sackmode"), "SackMode is OFF for Knapsack~1");
		// Arrays.toString compares every slot of both arrays, empty ones included.
		assertEquals(Arrays.toString(before), Arrays.toString(player("Alex").getInventory().getContents()));
		assertTrue(query("SELECT id FROM `SACK-SWAP`").isEmpty());
	}

	@Test
	public void aSackModeLeftOpenAtLogOutEndsByAPunchOnTheLinkOrTheResetOnTheNextJoin() throws Exception {
		alexWithLinkNodes();
		run("hold Alex 1", "Alex: /ks int link", "use Alex left 5 64 5", "Alex: /ks int link", "hold Alex 0");
		ItemStack[] before = player("Alex").getInventory().getContents();
		// The quit leaves SackMode open, so its SACK-SWAP row outlives the session.
		run("use Alex right 5 64 5", "quit Alex");
		assertEquals(1, query("SELECT id FROM `SACK-SWAP`").size());
		assertHas(run("join Alex"), "Wait(10 secs) for reset or punch the linked block");
		// A left punch on the linked block ends the leftover swap at once, restores the inventory
		// and clears SACK-SWAP.
		assertHas(run("use Alex left 5 64 5"), "Alex> SackMode is OFF for Knapsack~1");
		assertEquals(Arrays.toString(before), Arrays.toString(player("Alex").getInventory().getContents()));
		assertTrue(query("SELECT id FROM `SACK-SWAP`").isEmpty());

		// Second round: this time nothing is punched after the rejoin, so the following wait
		// brings the forced reset instead.
		run("wait 100", "use Alex right 5 64 5", "quit Alex");
		assertHas(run("join Alex"), "Prior SackMode Session Still Active.");
		assertHas(run("wait 100"), "Forcing SackMode reset!");
		assertEquals(Arrays.toString(before), Arrays.toString(player("Alex").getInventory().getContents()));
		assertTrue(query("SELECT id FROM `SACK-SWAP`").isEmpty());
	}

	@Test
	public void aLinkBlockIsBrokenOnlyByItsOwnerAndNotInLinkMode() throws Exception {
		alexWithLinkNodes();
		run("join Bob", "hold Alex 1", "Alex: /ks int link", "use Alex left 5 64 5");
		// In link mode a break leaves the chest standing. Only after link mode is off can the
		// owner remove it, while Bob is refused and the row stays.
		run("break Alex 5 64 5");
		assertEquals("CHEST", server.getWorld("world").getBlockAt(5, 64, 5).getType().name());
		run("Alex: /ks int link");
		assertHas(run("break Bob 5 64 5"), "You don't have permission to detroy Alex's Knapsack Link");
		assertEquals(1, query("SELECT id FROM `SACK-LINKS`").size());
		assertHas(run("break Alex 5 64 5"), "SackMode Link (1) removed at this location");
		assertTrue(query("SELECT id FROM `SACK-LINKS`").isEmpty());
		assertEquals("AIR", server.getWorld("world").getBlockAt(5, 64, 5).getType().name());

		// an interface admin removes Alex's links, by override click and by breaking the block
		run("place CHEST 5 64 5", "place CHEST 9 64 9", "Alex: /ks int link", "use Alex left 5 64 5", "use Alex left 9 64 9",
				"Alex: /ks int link", "perm Bob knapsacks.int.*", "give Bob STICK 1", "Bob: /ks int override");
		// With knapsacks.int.* and override on, Bob's left click removes link 1 and his break
		// removes link 2. Each message names Alex as the owner, and SACK-LINKS ends empty.
		assertHas(run("use Bob left 5 64 5"), "Bob> SackMode Link (1) removed at this location owned by Alex");
		assertHas(run("break Bob 9 64 9"), "Bob> Alex's SackMode Link (2) removed at this location");
		assertTrue(query("SELECT id FROM `SACK-LINKS`").isEmpty());
	}

	@Test
	public void sconvertRelabelsAKnapsackStashedUnderTheOldName() throws Exception {
		// The right-click opens the chest and the two clicks put the sack into chest slot 0, so
		// the sack row's StashId records Alex and the chest's location.
		run("join Alex", "op Alex", "ks give Alex 9", "place CHEST 5 64 5", "use Alex right 5 64 5", "click Alex 54",
				"click Alex 0", "close Alex");
		assertEquals("[Alex,world,5,64,5]", query("SELECT StashId FROM " + table("Alex")).toString());
		ItemStack stashed = ((Chest) server.getWorld("world").getBlockAt(5, 64, 5).getState()).getInventory().getItem(0);
		ItemMeta meta = stashed.getItemMeta();
		// The stashed item's lore and the owners' OldPName are both set to the old name, giving
		// sconvert a stashed sack under OldAlex to relabel.
		meta.setLore(Arrays.asList("Knapsack~1", "OldAlex"));
		stashed.setItemMeta(meta);
		update("UPDATE `KNAPSACK-OWNERS` SET OldPName = ?", "OldAlex");
		run("Alex: /ks sconvert");
		// The lore line is compared after stripColor, so colour codes on the relabelled line do
		// not matter.
		assertEquals("Alex", ChatColor.stripColor(stashed.getItemMeta().getLore().get(1)));
		assertHas(run("inv Alex"), "Alex views \"container.chest\"");

		// a second chest at another place is converted too
		run("close Alex", "ks give Alex 9", "place CHEST 7 64 8", "use Alex right 7 64 8", "click Alex 54", "click Alex 0", "close Alex");
		ItemStack second = ((Chest) server.getWorld("world").getBlockAt(7, 64, 8).getState()).getInventory().getItem(0);
		meta = second.getItemMeta();
		meta.setLore(Arrays.asList("Knapsack~2", "OldAlex"));
		second.setItemMeta(meta);
		// The same meta, now with Knapsack~1, is set back on the first stack, which sconvert had
		// relabelled. Both stacks are then under OldAlex, so the total counts 2.
		meta.setLore(Arrays.asList("Knapsack~1", "OldAlex"));
		stashed.setItemMeta(meta);
		assertHas(run("Alex: /ks sconvert"), "2 Total Stashed Knapsacks Converted");
		assertEquals("Alex", ChatColor.stripColor(second.getItemMeta().getLore().get(1)));
	}

	@Test
	public void eachInterfaceCommandNeedsItsNode() {
		run("join Bob", "ks give Bob 9");
		// Bob holds none of the interface nodes, so each command gets the same refusal.
		for (String cmd : new String[] { "/ks int", "/ks int link", "/ks int override", "/ks sackmode", "/ks sconvert" }) {
			assertHas(run("Bob: " + cmd), "You don't have permission for that!");
		}
		// The player link node alone unlocks neither override nor listing another player's links.
		run("perm Bob knapsacks.int.player.link");
		assertHas(run("Bob: /ks int override"), "You don't have permission for that!");
		assertHas(run("Bob: /ks int Nobody"), "You don't have permission for that!");
	}

}
