/*
 * Stores and reads knapsack data in an SQL database through the prepare and getConnection methods
 * inherited from SQLUtils. One shared table, KNAPSACK-OWNERS, holds a row per owner with name,
 * UUID, death-sack bytes and auto-fill strings. Each owner also gets a table whose name is that
 * owner's UUID string, with one row per knapsack keyed by a numeric id and a Knapsack name. Name
 * lookups go through the owners table to a UUID, and that UUID then names the table for knapsack
 * reads and updates, so createOwnerTable and createKnapsackTable must run before their tables are
 * queried. SQL errors are caught and printed, and callers get a default instead: null, false, 0,
 * -1, an empty string or a map holding whatever was gathered.
 */
package me.caltato.knapsacks.sql;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class SQLMethods extends SQLUtils
{

	/**
	 * Monitor taken by many of the write methods so that those writes run one at a time within
	 * this instance. No read method takes it, and the deletes and the auto-fill flag,
	 * preferred-item and preference setters run without it.
	 */
	private Object lock = new Object();

	/**
	 * Create tables
	 */

	public void createOwnerTable()
	{
		synchronized (lock)
		{

			try
			{
				// The column names here are the labels the other methods read back by name, such
				// as "UUID", "PlayerName", "DeathSacks", "AutoFills" and "AFPrefs". The statement
				// has no IF NOT EXISTS, so a second call fails and only prints the error;
				// doesTableExist can test for the table first.
				PreparedStatement statement = prepare("CREATE TABLE `KNAPSACK-OWNERS` ( id INTEGER PRIMARY KEY, PlayerName TEXT, Feeds TEXT, DeathSacks BLOB, UUID TEXT, Date TEXT, AutoFills TEXT, AFPrefs TEXT)");

				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Owner Database (createOwnerTable)");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Counts the rows in the owners table. The count comes from the first column of the single
	 * result row, and 0 is returned when the query throws.
	 */
	public int getTotalKnapsackOwners()
	{

		int owners = 0;
		try
		{

			PreparedStatement statement = prepare("SELECT COUNT (*) AS OWNERS FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();

			owners = rs.getInt(1);

		}

		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return owners;

	}
	
	/**
	 * Numbers the owner rows 0, 1, 2 and so on in the order the query returns them and maps each
	 * number to that row's UUID. For example, three owners give keys 0, 1 and 2. The keys are
	 * positions in this result only, not the table's id column. If reading fails partway, the
	 * entries gathered so far are returned.
	 */
	public HashMap<Integer, String> getHashTotalKnapsackOwners()
	{

		HashMap<Integer, String> owners = new HashMap<Integer, String>();
		try
		{

			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			
			ResultSet rs = statement.executeQuery();
			int i=0;
			while (rs.next())
			{
				owners.put(i, rs.getString("UUID"));
				i=i+1;
			}
			return owners;
		}

		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return owners;

	}
	
	/**
	 * Asks the connection's DatabaseMetaData for tables matching tableName and reports whether at
	 * least one row came back. getTables treats its name argument as a pattern, so "%" and "_" in
	 * tableName match any characters. Any SQLException is swallowed and yields false.
	 */
	public boolean doesTableExist(String tableName) {
	    boolean b = false;
	    try {
	        Statement statement = getConnection().createStatement();
			DatabaseMetaData md = statement.getConnection().getMetaData();
			ResultSet rs = md.getTables(null, null, tableName, null);
	        
	        if (rs.next()) {
	         b = true;
	        }
	        rs.close();
	        statement.close();
	    } catch (SQLException e) {}
	    return b;
	}
	
	/**
	 * Reads column labels from the metadata of a SELECT * result, so the table needs no rows. The
	 * comparison ignores case. A missing table raises an SQLException, which is swallowed, so the
	 * method then reports false.
	 */
	public boolean doesColumnExist(String table, String column) {
	    boolean exists = false;
	    try {
	    	PreparedStatement statement = prepare("SELECT * FROM `" + table + "`");

	        ResultSet rs = statement.executeQuery();
	        ResultSetMetaData meta = rs.getMetaData();
	        
	        for (int i = 1; i <= meta.getColumnCount(); i++) {
	            if (meta.getColumnLabel(i).equalsIgnoreCase(column)) {
	                exists = true;
	            }
	        }
	    } catch (SQLException e) { }

	    return exists;
	}
	
	public boolean addColumnToTable(String table, String column, String colType,
			String colDefault)
	{
		synchronized (lock)
		{
			try
			{
				// colType and colDefault are placed into the SQL text as given, so colDefault must
				// be a valid SQL expression. For example, ("KNAPSACK-OWNERS", "AFPrefs", "TEXT",
				// "''") produces ALTER TABLE `KNAPSACK-OWNERS` ADD COLUMN `AFPrefs` TEXT
				// DEFAULT(''). The method returns true only when execute completed without an
				// exception.
				PreparedStatement statement = prepare("ALTER TABLE `" + table + "` ADD COLUMN `" + 
						column + "` "  + colType + " DEFAULT(" + colDefault + ")");

				statement.execute();
				return true;
			}
			
			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (addColumnToTable)");
				System.out.println(e.getMessage());
			}
		}
		
		return false;
	}

	/**
	 * Create Methods
	 */

	public void createSackOwner(String playerName, String uuid, String feeds,
			byte[] inv, String date, String autoFills, String autoFillPreferences)
	{
		synchronized (lock)
		{
			try
			{
				// id is left out of the column list, so the database assigns it as the INTEGER
				// PRIMARY KEY. The parameter indexes follow this column list, not the method's
				// argument order: uuid is bound second and feeds third.
				PreparedStatement statement = prepare("INSERT INTO `KNAPSACK-OWNERS` (PlayerName, UUID, Feeds, DeathSacks, Date, AutoFills, AFPrefs) VALUES (?, ?, ?, ?, ?, ?, ?)");
				statement.setString(1, playerName);
				statement.setString(2, uuid);
				statement.setString(3, feeds);
				statement.setBytes(4, inv);
				statement.setString(5, date);
				statement.setString(6, autoFills);
				statement.setString(7,  autoFillPreferences);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (createSackOwner)");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Get Methods
	 */

	public String getSackOwnerUUID(String ownerName)
	{
		String uuid = null;

		try
		{
			// Scans every owner row and compares PlayerName in Java with equalsIgnoreCase, so
			// "Steve" matches a stored "steve". The first matching row wins, and null is returned
			// when no row matches.
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knapOwnerName = rs.getString("PlayerName");
				if (knapOwnerName.equalsIgnoreCase(ownerName))
				{
					// JDBC column labels are not case-sensitive, so "uuid" reads the UUID column.
					uuid = rs.getString("uuid");
					break;
				}
			}
			return uuid;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getSackOwnerUUID)");
			System.out.println(ex.getMessage());
		}

		return uuid;
	}
	
	public String getSackOwnerName(String uuid)
	{
		String name = null;

		try
		{
			// Performs the reverse of getSackOwnerUUID. It scans all owners, matches the UUID
			// column ignoring case and returns that row's PlayerName, or null when no row matches.
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knapOwnerName = rs.getString("UUID");
				if (knapOwnerName.equalsIgnoreCase(uuid))
				{
					name = rs.getString("PlayerName");
					break;
				}
			}
			return name;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getSackOwnerUUID)");
			System.out.println(ex.getMessage());
		}

		return name;
	}

	public boolean sackOwnerExist(String owner)
	{
		boolean b = false;

		try
		{
			// Checks for an owner by player name with the same case-insensitive full scan,
			// stopping at the first match.
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knapOwnerName = rs.getString("PlayerName");
				if (knapOwnerName.equalsIgnoreCase(owner))
				{
					b = true;
					break;
				}
			}
			return b;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (sackOwnerExist)");
			System.out.println(ex.getMessage());
		}
		return b;
	}
	
	public boolean sackOwnerUUIDExist(String uuid)
	{
		boolean b = false;

		try
		{
			// Checks for an owner by UUID in the same way, comparing each row's UUID while
			// ignoring case.
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knapOwnerName = rs.getString("UUID");
				if (knapOwnerName.equalsIgnoreCase(uuid))
				{
					b = true;
					break;
				}
			}
			return b;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (sackOwnerUUIDExist)");
			System.out.println(ex.getMessage());
		}
		return b;
	}

	/**
	 * Delete Methods
	 */

	public void deleteKSackOwner(String uuid)
	{
		try
		{
			// COLLATE NOCASE makes the UUID comparison ignore ASCII case, matching the
			// equalsIgnoreCase lookups. Only the owner row is removed. The knapsack table named by
			// this UUID is not dropped here.
			PreparedStatement statement = prepare("DELETE FROM `KNAPSACK-OWNERS` WHERE uuid = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			statement.executeUpdate();
		}
		
		catch (SQLException e)
		{
			System.out.println("Unable to connect to Database (deleteSackOwner)");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * 
	 * Player Death Inventory 
	 */

	public byte[] getPlayerDeathInv(String uuid)
	{
		byte[] inv = null;

		try
		{
			// Only the first matching row is read. inv stays null when no owner matches, when
			// DeathSacks is NULL or when the query fails.
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS` WHERE uuid = ? COLLATE NOCASE");

			statement.setString(1, uuid);
			ResultSet rs = statement.executeQuery();
			if (rs.next())
			{
				inv = rs.getBytes("DeathSacks");
			}
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getLastPlayerDeathInv)");
			System.out.println(ex.getMessage());
		}

		return inv;
	}

	public void setPlayerDeathInv(String uuid, byte[] inv)
	{
		synchronized (lock)
		{
			try
			{
				// This WHERE has no COLLATE NOCASE, so the uuid must match the stored text
				// exactly, unlike getPlayerDeathInv and deleteKSackOwner.
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET DeathSacks = ? WHERE uuid = ?");
				statement.setBytes(1, inv);
				statement.setString(2, uuid);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (setLastPlayerDeathInv)");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Create Tables
	 * 
	 */

	public void createKnapsackTable(String uuid)
	{
		synchronized (lock)
		{
			try
			{
				// The table is named by the uuid string itself. The backticks let the hyphens in a
				// UUID form part of the name. Every per-owner method builds its SQL against this
				// same name.
				PreparedStatement statement = prepare("CREATE TABLE `" + uuid + "` ( id INTEGER PRIMARY KEY, Knapsack TEXT, SackName TEXT, Size INTEGER, Weight INTEGER, ThiefGuard TEXT, Shares TEXT, Inventory BLOB, Date TEXT, AFPItems TEXT, AFFlags TEXT)");

				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Knapsack Database (createKnapsackTable)");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Does the specified Knapsack Exist in the owner's table
	 */

	public boolean knapsackExist(String uuid, String knapsack)
	{
		boolean b = false;
		try
		{
			// Scans the owner's knapsack rows and matches the Knapsack column ignoring case. A
			// missing table throws, and the method then returns false.
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knap = rs.getString("Knapsack");
				if (knap.equalsIgnoreCase(knapsack))
				{
					b = true;
					break;
				}
			}
			return b;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (knapsackExist)");
			System.out.println(ex.getMessage());
		}

		return b;
	}

	/**
	 * Create Knapsack Methods
	 */

	public void createKnapsack(String uuid, String knapsack, String sackName,
			int size, int wght, int tg, String shares,
			byte[] inv, String date, String afpItems, String afFlags)
	{
		synchronized (lock)
		{
			try
			{
				// id is left out so that the database numbers each new knapsack. Later methods use
				// that number as sackId. Indexes 1 to 10 follow the column list. tg is bound as an
				// int into the ThiefGuard column.
				PreparedStatement statement = prepare("INSERT into `" + uuid
						+ "` (Knapsack, SackName, Size, Weight, ThiefGuard, Shares, Inventory, Date, AFPItems, AFFlags) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				statement.setString(1, knapsack);
				statement.setString(2, sackName);
				statement.setInt(3, size);
				statement.setInt(4, wght);
				statement.setInt(5, tg);
				statement.setString(6, shares);
				statement.setBytes(7, inv);
				statement.setString(8, date);
				statement.setString(9, afpItems);
				statement.setString(10, afFlags);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (createKnapsack)");
				System.out.println(e.getMessage());
			}
		}
	}

	
	/**
	 * Get Methods
	 */

	public int getPlayerKnapsacksTotalCount(String uuid)
	{

		int knapsacks = 0;
		try
		{

			// The count of every knapsack row in the owner's table is read from the first column.
			// 0 is returned on error.
			PreparedStatement statement = prepare("SELECT COUNT (*) AS KNAPSACKS FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();

			knapsacks = rs.getInt(1);

		}

		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return knapsacks;

	}
	
	public int getPlayerKnapsackSizeCount(String uuid, int size)
	{

		int knapsacks = 0;
		try
		{

			// Counts only the knapsacks whose Size equals the given value. For example, sizes 9, 9
			// and 18 with size 9 give 2.
			PreparedStatement statement = prepare("SELECT COUNT (*) AS MAXSACKS FROM `" + uuid + 
					"` WHERE Size = ?");
			
			statement.setInt(1, size);
			
			ResultSet rs = statement.executeQuery();

			knapsacks = rs.getInt(1);

		}

		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return knapsacks;

	}
	

	/**
	 * Set Knapsack Size
	 */

	public void setKnapsackSize(String uuid, String knapsack, int size)
	{
		synchronized (lock)
		{
			try
			{
				// Unlike the lookups in this class, which ignore case, this WHERE compares
				// Knapsack with plain equality, and it updates every row whose name matches.
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Size = ? " + "WHERE Knapsack = ?");

				statement.setInt(1, size);
				statement.setString(2, knapsack);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (setKnapsackSize)");
				System.out.println(e.getMessage());
			}

		}
	}

	/**
	 * Set Knapsacks Inventory
	 */

	public void setKnapsackInv(String uuid, String knapsack, byte[] inv)
	{
		synchronized (lock)
		{
			try
			{
				// Replaces the stored inventory bytes for every row whose Knapsack equals the name
				// exactly.
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Inventory = ? " + "WHERE Knapsack = ?");

				statement.setBytes(1, inv);
				statement.setString(2, knapsack);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (setKnapsackInv)");
				System.out.println(e.getMessage());
			}

		}
	}

	/**
	 * Set Knapsacks Date
	 */

	public void setKnapsackDate(String uuid, String knapsack, String date)
	{
		synchronized (lock)
		{
			try
			{
				// Date is stored as whatever text the caller passes. This method does not parse
				// it.
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Date = ? " + "WHERE Knapsack = ?");

				statement.setString(1, date);
				statement.setString(2, knapsack);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (setKnapsackDate)");
				System.out.println(e.getMessage());
			}

		}
	}

	/**
	 * Set Knapsacks Name
	 */

	public void setKnapsackName(String uuid, String knapsack, int id)
	{
		synchronized (lock)
		{
			try
			{
				// Renames the Knapsack key of the row with this id. Afterwards, the name-based
				// lookups find the row only under the new name.
				PreparedStatement statement = prepare("UPDATE `" + uuid
						+ "` SET Knapsack = ? WHERE id = ?");

				statement.setString(1, knapsack);
				statement.setInt(2, id);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (setKnapsackName)");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Set Knapsacks Shares
	 */

	public void setKnapsackShares(String uuid, int id, String shares)
	{
		synchronized (lock)
		{
			try
			{
				// Shares is a single text value for the row with this id. getKnapsackShares and
				// getKnapsackHasShares read it back.
				PreparedStatement statement = prepare("UPDATE `" + uuid
						+ "` SET Shares = ? WHERE id = ?");

				statement.setString(1, shares);
				statement.setInt(2, id);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (setKnapsackShares)");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Set AutoFills
	 */

	public void setPlayerAutoFills(String uuid, String fills)
	{
		synchronized (lock)
		{
			try
			{
				// Writes the owner-level AutoFills text. Like setPlayerDeathInv, it matches the
				// uuid exactly.
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET AutoFills = ? WHERE uuid = ?");
				statement.setString(1, fills);
				statement.setString(2, uuid);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (setPlayerAutoFills)");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * AutoFill Flags Methods
	 */

	public void setPlayerSackAutoFillFlags(String uuid, String knapsack, String flags, int id)
	{
		try
		{
			// The update applies only when both the name and the id match, so a stale name paired
			// with a valid id changes nothing.
			PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET AFFlags = ? "
					+ "WHERE Knapsack = ? AND id = ?");

			statement.setString(1, flags);
			statement.setString(2, knapsack);
			statement.setInt(3, id);
			statement.executeUpdate();
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (setPlayerAutoFillFlags)");
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * AutoFill Preferred Items Methods
	 */

	public void setPlayerAutoFillPreferredItems(String uuid, String knapsack, String afpItems, int id)
	{
		try
		{
			// Uses the same name-and-id match as setPlayerSackAutoFillFlags, but writes the
			// AFPItems column.
			PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET AFPItems = ? "
					+ "WHERE Knapsack = ? AND id = ?");

			statement.setString(1, afpItems);
			statement.setString(2, knapsack);
			statement.setInt(3, id);
			statement.executeUpdate();
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (setPlayerAutoFillPreferredItems)");
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * AutoFill Preferences Methods
	 */

	public void setPlayerAutoFillPreferences(String uuid, String flags)
	{
		try
		{
			// AFPrefs lives in the owners table, so it is one value per player, not per knapsack.
			PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET AFPrefs = ? WHERE uuid = ?");
			statement.setString(1, flags);
			statement.setString(2, uuid);
			statement.executeUpdate();
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (setPlayerAutoFillPreferences)");
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Get Knapsack Id
	 */

	public int getKnapsackId(String uuid, String knapsack)
	{
		// -1 means that no knapsack name matched, ignoring case, or that the query failed.
		// renameSackName treats it as "not found".
		int id = -1;
		try
		{
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knap = rs.getString("Knapsack");
				if (knap.equalsIgnoreCase(knapsack))
				{
					id = rs.getInt("id");
					break;
				}
			}
			return id;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getKnapsackId)");
			System.out.println(ex.getMessage());
		}

		return id;
	}
	
	/**
	 * Get Knapsack by Id
	 */

	public String getKnapsack(String uuid, int sackId)
	{
		// Finds the row whose id equals sackId by scanning in Java. It returns that row's Knapsack
		// name, or null when absent.
		String knapsack = null;
		try
		{
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				int id = rs.getInt("id");
				if (id == sackId)
				{
					knapsack = rs.getString("Knapsack");
					break;
				}
			}
			return knapsack;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getKnapsack)");
			System.out.println(ex.getMessage());
		}
		
		return knapsack;
	}
	
	/**
	 * Set Knapsacks SackName
	 */

	public boolean renameSackName(String knapsack, String newName, String sackOwner)
	{
		// Resolves the player name to a UUID and then the knapsack name to an id, and returns
		// false if either step fails. For example, ("Mine", "Gold", "steve") finds steve's UUID,
		// then the id of "Mine" in that table, and sets SackName to "Gold" on that id. Both
		// lookups run before the lock is taken, and true is returned only when the update did not
		// throw.
		String ownerUUID = getSackOwnerUUID(sackOwner);
		if (ownerUUID == null) return false;
		// Calling toString on a String returns the same string.
		int id = getKnapsackId(ownerUUID.toString(), knapsack);
		if (id == -1) return false;
		synchronized (lock)
		{
			try
			{
				PreparedStatement statement = prepare("UPDATE `" + ownerUUID + 
						"` SET SackName = ? WHERE id = ?");

				statement.setString(1, newName);
				statement.setInt(2, id);
				statement.executeUpdate();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (renameSackName)");
				System.out.println(e.getMessage());
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Get Knapsack owner SackName
	 */

	public String getSackName(String uuid, int sackId)
	{
		String name = null;
		try
		{
			// Looks the row up by id rather than by name. SackName is a separate display label
			// from the Knapsack key.
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				int id = rs.getInt("id");
				if (id == sackId)
				{
					name = rs.getString("SackName");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getSackName)");
			System.out.println(ex.getMessage());
		}
		
		// A missing row, a NULL column and a failed query all come back as "" rather than null.
		// The other string getters below follow the same rule.
		if (name == null)
		{
			name = "";
		}
		
		return name;
	}

	/**
	 * Get Knapsack Shares
	 */

	public String getKnapsackShares(String uuid, int sackId)
	{
		String names = null;
		try
		{
			// Returns the row's Shares text for this id, or "" when it is absent.
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				int id = rs.getInt("id");
				if (id == sackId)
				{
					names = rs.getString("Shares");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getKnapsackShares)");
			System.out.println(ex.getMessage());
		}
		
		if (names == null)
		{
			names = "";
		}
		
		return names;
	}
	
	/**
	 * Get AutoFills
	 */

	public String getPlayerAutoFills(String uuid)
	{
		String fills = null;
		try
		{
			// Scans the owners table for the UUID, ignoring case, and returns its AutoFills text,
			// or "".
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String pFills = rs.getString("UUID");
				if (pFills.equalsIgnoreCase(uuid))
				{
					fills = rs.getString("AutoFills");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getPlayerAutoFills)");
			System.out.println(ex.getMessage());
		}
		
		if (fills == null)
		{
			fills = "";
		}
		
		return fills;
	}
	
	/**
	 * AutoFill Preferred Items Methods
	 */

	public String getPlayerAutoFillPreferredItems(String uuid, String knapsack)
	{
		String items = null;
		try
		{
			// Matches the knapsack by name, ignoring case, and returns its AFPItems text. The
			// setter matches by name and id together.
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knap = rs.getString("Knapsack");
				if (knap.equalsIgnoreCase(knapsack))
				{
					items = rs.getString("AFPItems");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getPlayerAutoFillPreferredItems)");
			System.out.println(ex.getMessage());
		}
		
		if (items == null)
		{
			items = "";
		}
		
		return items;
	}
	
	/**
	 * AutoFill Flags Methods
	 */

	public String getPlayerSackAutoFillFlags(String uuid, String knapsack)
	{
		String flags = null;
		try
		{
			// Returns the AFFlags text of the first knapsack whose name matches, ignoring case, or
			// "".
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String knap = rs.getString("Knapsack");
				if (knap.equalsIgnoreCase(knapsack))
				{
					flags = rs.getString("AFFlags");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getPlayerAutoFillFlags)");
			System.out.println(ex.getMessage());
		}
		
		if (flags == null)
		{
			flags = "";
		}
		
		return flags;
	}
	
	/**
	 * AutoFill Preferences Methods
	 */

	public String getPlayerAutoFillPreferences(String uuid)
	{
		String prefs = null;
		try
		{
			// Reads the owner-level AFPrefs for the UUID, matched without regard to case.
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String afprefs = rs.getString("UUID");
				if (afprefs.equalsIgnoreCase(uuid))
				{
					prefs = rs.getString("AFPrefs");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getPlayerAutoFillPreferences)");
			System.out.println(ex.getMessage());
		}
		
		if (prefs == null)
		{
			prefs = "";
		}
		
		return prefs;
	}

	
	/**
	 * Does the Knapsack have Shares
	 */

	public boolean getKnapsackHasShares(String uuid, int sackId)
	{
		// Repeats the getKnapsackShares lookup but reduces it to a test. The result is true only
		// for a non-null, non-empty Shares value. A blank string such as " " still counts as
		// having shares.
		String names = null;
		try
		{
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				int id = rs.getInt("id");
				if (id == sackId)
				{
					names = rs.getString("Shares");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getKnapsackHasShares)");
			System.out.println(ex.getMessage());
		}
		
		if (names != null && names.length() > 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does the player have AutoFills
	 */

	public boolean getPlayerHasAutoFills(String uuid)
	{
		// Returns true only when the owner's AutoFills text is non-null and non-empty. Its error
		// message reuses the getPlayerAutoFills name.
		String fills = null;
		try
		{
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String pFills = rs.getString("UUID");
				if (pFills.equalsIgnoreCase(uuid))
				{
					fills = rs.getString("AutoFills");
					break;
				}
			}
			
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getPlayerAutoFills)");
			System.out.println(ex.getMessage());
		}
		
		if (fills != null && fills.length() > 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get Knapsack Inventory
	 */

	public byte[] getKnapsackInv(String uuid, String knapsack)
	{
		byte[] inv = null;
		try
		{
			// Returns the Inventory bytes of the first knapsack whose name matches, ignoring case.
			// The result is null when there is no match, when the column is NULL or when the query
			// fails.
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String s = rs.getString("Knapsack");
				if (s.equalsIgnoreCase(knapsack))
				{
					inv = rs.getBytes("Inventory");
					break;
				}
			}
			return inv;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getKnapsackInv)");
			System.out.println(ex.getMessage());
		}
		return inv;
	}

	/**
	 * Get Knapsack Date
	 */

	public String getKnapsackDate(String uuid, String knapsack)
	{
		String date = null;

		try
		{
			// Returns the stored Date text of the first matching knapsack, or null.
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String s = rs.getString("Knapsack");
				if (s.equalsIgnoreCase(knapsack))
				{
					date = rs.getString("Date");
					break;
				}
			}
			return date;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getKnapsackDate)");
			System.out.println(ex.getMessage());
		}
		return date;
	}

	/**
	 * Retrieves the Knapsack Size
	 */

	public int getKnapsackSize(String uuid, String knapsack)
	{
		// 0 is returned both when no knapsack matches and when the stored Size is 0 or NULL,
		// because getInt reads NULL as 0.
		int size = 0;
		try
		{
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

			ResultSet rs = statement.executeQuery();
			while (rs.next())
			{
				String s = rs.getString("Knapsack");
				if (s.equalsIgnoreCase(knapsack))
				{
					size = rs.getInt("Size");
					break;
				}
			}
			return size;
		}

		catch (SQLException ex)
		{
			System.out.println("Unable to connect to Database (getKnapsackSize)");
			System.out.println(ex.getMessage());
		}
		return size;
	}

	/**
	 * Delete Methods
	 */

	public void deleteKnapsack(String uuid, String knapsack)
	{
		try
		{
			// COLLATE NOCASE lets the delete match names without regard to ASCII case, consistent
			// with the lookups, and every row with that name is removed.
			PreparedStatement statement = prepare("DELETE from `" + uuid
					+ "` WHERE Knapsack = ? COLLATE NOCASE");
			statement.setString(1, knapsack);

			statement.executeUpdate();
		}
		
		catch (SQLException e)
		{
			System.out.println("Unable to connect to Database (deleteKnapsack)");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Get active knapsack list
	 */
	public HashMap<String, String> getAllKnapsacksList()
	{
		// Collects every table name except the owners table, then reads the knapsack rows from
		// each one. The map is keyed by table name, so each row replaces the one before it. Each
		// owner table therefore leaves one entry, holding the last knapsack name the query
		// returned. An SQLException while reading the rows stops the loop, and the map is returned
		// as far as it got.
		List<String> tables = new ArrayList<String>();
		HashMap<String, String> knapsacks = new HashMap<String, String>();
		
			 
			try
			{
				Statement statement = getConnection().createStatement();
				DatabaseMetaData md = statement.getConnection().getMetaData();
				// "%" matches every table. Column 3 of the getTables result is TABLE_NAME.
				ResultSet rs = md.getTables(null, null, "%", null);
					
				while (rs.next())
				{
					// The comparison ignores case, so any spelling of KNAPSACK-OWNERS is skipped.
					String tbl = rs.getString(3);
					if (!tbl.equalsIgnoreCase("KNAPSACK-OWNERS"))
					{
						tables.add(rs.getString(3));
					}
				}
				rs.close();
				statement.close();
			}

			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (getKnapsackSystemList-Tables)");
				System.out.println(e.getMessage());
			}
			
			try
			{
				for (String uuid : tables)
				{

				PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");

				ResultSet rs = statement.executeQuery();
					while (rs.next())
					{
						knapsacks.put(uuid, rs.getString("Knapsack"));
					}
				}
				
				return knapsacks;
			}
			
			catch (SQLException e)
			{
				System.out.println("Unable to connect to Database (getKnapsackSystemList-sacks)");
				System.out.println(e.getMessage());
			}
			
			return knapsacks;
	}
	
	/**
	 * Get owner knapsacks
	 */
	public Map<Integer, String> getKnapsackList(String playerUUID, int size)
	{
		// A TreeMap keyed by id iterates in ascending id, so the SQL ORDER BY Size, id does not
		// survive into the result. For example, rows (id 5, size 9) and (id 2, size 18) arrive as
		// 5 then 2 but iterate as 2 then 5.
		Map<Integer, String> knapsacks = new TreeMap<Integer, String>();
		try
		{
			PreparedStatement statement;

			// A size of 0 or less means no filter, and every knapsack in the owner's table is
			// listed.
			if (size > 0)
			{
				statement = prepare("SELECT * FROM `" + playerUUID + "` WHERE Size = ? ORDER BY `Size`, `id`");
				statement.setInt(1, size);
			}

			else
			{
				statement = prepare("SELECT * FROM `" + playerUUID + "` ORDER BY `Size`, `id`");
			}
			
			ResultSet rs = statement.executeQuery();
				
			while (rs.next())
			{
				knapsacks.put(rs.getInt("id"), rs.getString("Knapsack"));
			}
			
			return knapsacks;
		}
		
		catch (SQLException e)
		{
			System.out.println("Unable to connect to Database (getKnapsackList)!");
			System.out.println(e.getMessage());
		}
		
		return knapsacks;
	}

}
