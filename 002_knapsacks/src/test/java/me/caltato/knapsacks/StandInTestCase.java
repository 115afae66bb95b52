package me.caltato.knapsacks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import me.caltato.knapsacks.supportmethods.SackData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the plug-in on the stand-in server in a clean working folder (surefire runs the tests in
 * target/test-run), as the server's console would, and stops it after each test.
 */
public abstract class StandInTestCase {
	protected StandInServer server;
	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		deleteTree(new File("plugins").toPath());
		server = new StandInServer(new PrintStream(printed, true, "UTF-8"));
		server.loadPlugin(getClass().getClassLoader());
	}

	/** What the server printed is shown for a failed test only. */
	@Rule
	public final TestWatcher showOutput = new TestWatcher() {
		@Override
		protected void failed(Throwable e, Description description) {
			System.out.print(printed.toString());
		}
	};

	@After
	public void stopServer() {
		if (!server.isStopped()) server.runLine("stop");
	}

	/** Runs console lines and returns what they printed. */
	protected String run(String... lines) {
		int from = server.getOutput().size();
		for (String line : lines) server.runLine(line);
		return String.join("\n", server.getOutput().subList(from, server.getOutput().size()));
	}

	protected StandInPlayer player(String name) {
		return server.player(name);
	}

	protected static void assertHas(String text, String expected) {
		assertTrue("expected [" + expected + "] in:\n" + text, text.contains(expected));
	}

	protected static void assertLacks(String text, String unexpected) {
		assertFalse("did not expect [" + unexpected + "] in:\n" + text, text.contains(unexpected));
	}

	/** The quoted name of a player's knapsack table (the player's UUID). */
	protected String table(String name) {
		return "`" + player(name).getUniqueId() + "`";
	}

	/** Sets a player's fill chain (the comma-joined AutoFills ids) straight in the data. */
	protected void setFillChain(String name, String chain) throws SQLException {
		update("UPDATE `KNAPSACK-OWNERS` SET AutoFills = ? WHERE PlayerName = ?", chain, name);
	}

	/** A player's stored fill chain, as its query rows. */
	protected String fillChain(String name) throws SQLException {
		return query("SELECT AutoFills FROM `KNAPSACK-OWNERS` WHERE PlayerName = ?", name).toString();
	}

	/** Sets path/value pairs in plugins/Knapsacks/config.yml, as an admin would, and runs "ks reload". */
	protected void config(Object... pathsAndValues) {
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			server.getPlugin().getConfig().set((String) pathsAndValues[i], pathsAndValues[i + 1]);
		}
		server.getPlugin().saveConfig();
		run("ks reload");
	}

	/** The rows of a query (values as parameters) on the plug-in's SQLite file, each row its columns joined by "|". */
	protected List<String> query(String sql, Object... values) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(Knapsacks.pluginPlayerDB); PreparedStatement s = prepare(c, sql, values);
				ResultSet rs = s.executeQuery()) {
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= cols; i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Test set-up straight in the plug-in's data (values as parameters), through the plug-in's own connection. */
	protected void update(String sql, Object... values) throws SQLException {
		try (PreparedStatement s = prepare(SackData.instance.getConnection(), sql, values)) {
			s.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement s = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
		return s;
	}

	private static void deleteTree(Path root) throws IOException {
		if (!Files.exists(root)) return;
		try (Stream<Path> walk = Files.walk(root)) {
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

}
