package me.caltato.knapsacks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The plug-in starts on the stand-in server, keeps its data in SQLite and answers the console. */
public class StartupTest extends StandInTestCase {

	@Test
	public void startsCreatesTablesAndAnswersTheConsole() throws Exception {
		assertHas(String.join("\n", server.getOutput()), "Successfully initialized!");
		assertEquals("[KNAPSACK-OWNERS, SACK-LINKS, SACK-SWAP]",
				query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name").toString());
		assertHas(run("ks ver"), "version: 1.0.23-(001)");
		assertHas(run("ks give Nobody 9"), "Nobody is Offline or Not a valid Player!!");
		assertHas(run("stop"), "has been disabled");
	}
}
