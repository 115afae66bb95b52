/*
 * Stores and reads the plugin's persistent data through SQL on the connection inherited from
 * SQLUtils, using three fixed tables plus one table per player. SACK-LINKS ties links to a
 * location string. SACK-SWAP holds serialized inventory blobs for a player and sack id.
 * KNAPSACK-OWNERS keeps names, auto-fill settings and a death-inventory blob for each owner. Each
 * owner's knapsacks live in a table named by that owner's UUID, so that table must be created
 * before any knapsack method is called for the player. No method lets an SQLException escape: each
 * catches it, most print it, and the method returns a default such as 0, -1, false, null or an
 * empty string.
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

import me.caltato.knapsacks.supportmethods.SackParser;

import org.bukkit.Material;

/**
 * Groups the queries by table. Every statement is built through the inherited prepare.
 * doesTableExist and getAllKnapsacksList also read table metadata from getConnection. Inventories
 * arrive and leave as byte arrays, and nothing here reads their contents.
 */
public abstract class SQLMethods extends SQLUtils
{
	// sacklink-create
	
	private Object lock = new Object();
	
	/**
	 * Creates SACK-LINKS with id as INTEGER PRIMARY KEY, so inserts that leave id out get a new id
	 * from the database. The statement has no IF NOT EXISTS, so a second call fails with an
	 * SQLException that is only printed; doesTableExist can be checked first. Like most writers
	 * here it holds the per-instance lock, which only orders the methods that synchronize on it.
	 */
	public void createSackLinkageTable()
	{
		synchronized(lock)
		{
			try
			{
				PreparedStatement statement = prepare("CREATE TABLE `SACK-LINKS` ( id INTEGER PRIMARY KEY, UUID TEXT, Date TEXT, LinkCreator TEXT, LinkType TEXT, OwnerName TEXT, Location TEXT, LocType TEXT)");
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Sack Linkage Database (createSackLinkageTable)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Inserts one link row. The id column is omitted so the database assigns it, and getSackLinkId
	 * recovers it later from the location. The Material is stored in LocType as its toString text,
	 * so material must not be null. Nothing here checks for an existing link at the same location;
	 * if two rows share one, the location lookups below return whichever matching row the query
	 * yields last.
	 */
	public void createSackLink(String uuid, String date, String linkCreator, String linkType, String ownerName, String linkLoc, Material material)
	{
		synchronized(lock)
		{
			try
			{
				PreparedStatement statement = prepare("INSERT INTO `SACK-LINKS` (UUID, Date, LinkCreator, LinkType, OwnerName, Location, LocType) VALUES (?, ?, ?, ?, ?, ?, ?)");
				
				statement.setString(1, uuid);
				statement.setString(2, date);
				statement.setString(3, linkCreator);
				statement.setString(4, linkType);
				statement.setString(5, ownerName);
				statement.setString(6, linkLoc);
				statement.setString(7, material.toString());
				
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (createSackLink)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// sacklink-values
	
	public String getSackLinkOwner(String linkLoc) {
		// Location matching ignores case through COLLATE NOCASE. The loop overwrites on each row,
		// so with several links at one location the last row returned wins. With no row, or on an
		// SQLException, the result is an empty string rather than null.
		String linkOwner = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE Location = ? COLLATE NOCASE");
			statement.setString(1, linkLoc);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkOwner = rs.getString("OwnerName");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return linkOwner == null ? "" : linkOwner;
	}
	
	/**
	 * Same pattern keyed by the link id. Since id is the primary key at most one row matches, and
	 * a missing id gives an empty string.
	 */
	public String getSackLinkOwnerByLinkId(int id) {
		String linkOwner = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE id = ? COLLATE NOCASE");
			statement.setInt(1, id);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkOwner = rs.getString("OwnerName");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return linkOwner == null ? "" : linkOwner;
	}
	
	/**
	 * Returns the Location text as stored for a match that ignores case. A caller passing the
	 * location in different case therefore gets back the spelling saved when the link was made, or
	 * an empty string when no link is there.
	 */
	public String getSackLinkLocation(String linkLoc) {
		String loc = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE Location = ? COLLATE NOCASE");
			statement.setString(1, linkLoc);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				loc = rs.getString("Location");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return loc == null ? "" : loc;
	}
	
	/**
	 * Looks up the location by link id. Together with getSackLinkId(String) it turns a location
	 * into an id and back.
	 */
	public String getSackLinkLocation(int linkId) {
		String loc = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE id = ? COLLATE NOCASE");
			statement.setInt(1, linkId);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				loc = rs.getString("Location");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return loc == null ? "" : loc;
	}
	
	/**
	 * Returns 0 when no link matches or the query fails, so 0 is the not-found value. The ids the
	 * database assigns to these inserts start at 1. With several links at one location the id of
	 * the last row read is returned.
	 */
	public int getSackLinkId(String linkLoc) {
		int linkId = 0;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE Location = ? COLLATE NOCASE");
			statement.setString(1, linkLoc);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkId = rs.getInt("id");
			}
			// Both returns hand back linkId; the one after the catch carries the value read before
			// a failure, or 0.
			return linkId;
		} catch (SQLException e) { e.printStackTrace(); }
		return linkId;
	}
	
	/**
	 * Works as an existence check: getSackLinkId(5) gives 5 when row 5 exists and 0 when it does
	 * not or the query fails.
	 */
	public int getSackLinkId(int id) {
		int linkId = 0;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE id = ?");
			statement.setInt(1, id);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkId = rs.getInt("id");
			}
			return linkId;
		} catch (SQLException e) { e.printStackTrace(); }
		return linkId;
	}
	
	/**
	 * Returns the UUID text of the player the link belongs to, or an empty string for an unknown
	 * id.
	 */
	public String getSackLinkUUID(int id) {
		String uuid = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE id = ?");
			statement.setInt(1, id);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				uuid = rs.getString("UUID");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return uuid == null ? "" : uuid;
	}
	
	/**
	 * Reads LinkCreator for a location matched without regard to case; the last matching row wins
	 * and absence gives an empty string.
	 */
	public String getSackLinkCreator(String linkLoc) {
		String linkCreator = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE Location = ? COLLATE NOCASE");
			statement.setString(1, linkLoc);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkCreator = rs.getString("LinkCreator");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return linkCreator == null ? "" : linkCreator;
	}
	
	/**
	 * Reads LinkType by location; setSackLinkType changes this value by id.
	 */
	public String getSackLinkType(String linkLoc) {
		String linkType = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE Location = ? COLLATE NOCASE");
			statement.setString(1, linkLoc);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkType = rs.getString("LinkType");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return linkType == null ? "" : linkType;
	}
	
	/**
	 * Same LinkType read keyed by id; an unknown id gives an empty string.
	 */
	public String getSackLinkType(int linkId) {
		String linkType = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE id = ? COLLATE NOCASE");
			statement.setInt(1, linkId);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkType = rs.getString("LinkType");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return linkType == null ? "" : linkType;
	}
	
	/**
	 * Gives back the Material name that createSackLink stored through toString, or an empty
	 * string.
	 */
	public String getSackLinkLocType(String linkLoc) {
		String locType = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE Location = ? COLLATE NOCASE");
			statement.setString(1, linkLoc);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				locType = rs.getString("LocType");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return locType == null ? "" : locType;
	}
	
	/**
	 * LocType by link id, with the same empty-string default.
	 */
	public String getSackLinkLocType(int linkId) {
		String locType = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE id = ? COLLATE NOCASE");
			statement.setInt(1, linkId);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				locType = rs.getString("LocType");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return locType == null ? "" : locType;
	}
	
	/**
	 * Returns the Date text exactly as passed to createSackLink; no date parsing happens here.
	 */
	public String getSackLinkDate(String linkLoc)
	{
		String linkDate = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-LINKS` WHERE Location = ? COLLATE NOCASE");
			statement.setString(1, linkLoc);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				linkDate = rs.getString("Date");
			}
		} catch (SQLException e) { e.printStackTrace(); }
		return linkDate == null ? "" : linkDate;
	}
	
	// set value or delete
	public void deleteSackLink(String uuid, String linkLoc) {
		// Deletes only rows whose UUID and Location both match, each compared without regard to
		// case. A link at the same location stored under another UUID stays. This runs without
		// taking the lock.
		try {
			PreparedStatement statement = prepare("DELETE FROM `SACK-LINKS` WHERE uuid = ? COLLATE NOCASE AND Location = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			statement.setString(2, linkLoc);
			statement.executeUpdate();
		} catch (SQLException e) {
			System.out.println("Unable to connect to Database (deleteSackLink)");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Updates by primary key. When linkId is absent no row changes and no error is raised, so the
	 * caller gets no sign of it.
	 */
	public void setSackLinkType(int linkId, String newLinkType) {
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `SACK-LINKS` SET LinkType = ? WHERE id = ?");
				statement.setString(1, newLinkType);
				statement.setInt(2, linkId);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setSackLinkType)");
				System.out.println(e.getMessage());
			};
		}
	}
	
	/**
	 * Rewrites UUID and OwnerName of link linkId in one statement so both change together. After
	 * it, getPlayerSackLinkCount drops by one for the old UUID and rises by one for the new.
	 */
	public void setSackLinkTransfer(int linkId, String orgUUID, String newUUID, String orgOwner, String newOwner) {
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `SACK-LINKS` SET uuid = ?, OwnerName = ? COLLATE NOCASE WHERE id = ?");
				statement.setString(1, newUUID);
				statement.setString(2, newOwner);
				statement.setInt(3, linkId);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setSackLinkTransfer)");
				System.out.println(e.getMessage());
			};
		}
	}
	
	// get, etc.
	public int getPlayerSackLinkCount(String uuid) {
		// COUNT(*) yields one row holding the number of links whose UUID matches without regard to
		// case. The value is read from column 1 and stays 0 if the query throws.
		int links = 0;

		try {
			PreparedStatement statement = prepare("SELECT COUNT (*) AS SACKLINKS FROM `SACK-LINKS` WHERE UUID = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			ResultSet rs = statement.executeQuery();
			{ links = rs.getInt(1);	}
		} catch (SQLException e) { e.printStackTrace(); }
		
		return links;
	}
	
	/**
	 * With a non-empty linkType the filter uses LIKE, so % and _ in linkType act as wildcards and
	 * results are ordered by type, then id. An empty linkType lists every link of the player,
	 * ordered by id. linkType must not be null, since isEmpty is called on it. Only ids come back;
	 * the single-field getters above fetch the rest.
	 */
	public List<Integer> getSackLinksList(String playerUUID, String linkType) {
		List<Integer> links = new ArrayList<Integer>();
		
		try {
			PreparedStatement statement;
			if (!(linkType.isEmpty())) {
				// The UUID comparison in this branch carries no NOCASE and so is exact, unlike the
				// else branch.
				statement = prepare("SELECT * FROM `SACK-LINKS` WHERE `UUID` = ? AND `LinkType` LIKE ? COLLATE NOCASE ORDER BY `LinkType`, `id`, `Location`");
				statement.setString(1, playerUUID);
				statement.setString(2, linkType);
			} else {
				statement = prepare("SELECT * FROM `SACK-LINKS` WHERE `UUID` = ? COLLATE NOCASE ORDER BY `id`, `Location`, `LinkType`");
				statement.setString(1, playerUUID);
			}
			
			ResultSet rs = statement.executeQuery();
			// Ids are added in query order; none repeats because id is the primary key.
			while (rs.next()) { links.add(rs.getInt("id")); }
			return links;
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getSackLinksList)!"); System.out.println(ex.getMessage());
		}
		return links;
	}
	
	// ---------[ Swap Methods ]---------
	public void createSackSwapTable()
	{
		// Creates SACK-SWAP, where each row ties a link id and sack id to one player and three
		// blobs named PlayerInv, SackInv and ExcessSackInv. As with the other create methods, a
		// second call fails on the existing table and only prints the error.
		synchronized(lock)
		{
			try {
				PreparedStatement statement = prepare("CREATE TABLE `SACK-SWAP` ( id INTEGER PRIMARY KEY, SackLinkId INTEGER, SackId INTEGER, UUID TEXT, Date TEXT, PlayerName TEXT, PlayerInv BLOB, SackInv BLOB, ExcessSackInv BLOB)");
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Swap Database (createSackSwapTable)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Removes the swap rows for one player and sack id, matching the UUID without regard to case;
	 * no lock is taken.
	 */
	public void deleteSackSwapLink(String uuid, int sackId)
	{
		try {
			PreparedStatement statement = prepare("DELETE FROM `SACK-SWAP` WHERE UUID = ? COLLATE NOCASE AND SackId = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			statement.setInt(2, sackId);
			statement.executeUpdate();
		} catch (SQLException e) {
			System.out.println("Unable to connect to Database (deleteSackSwapLink)");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Inserts a new swap row without looking for an existing one. getPlayerSwapInv and
	 * getExcessSackInv read the first row for a UUID, while getSackSwapSackIdByPlayer keeps the
	 * last, so they report the same row only while a player has one swap row.
	 */
	public void createSackSwapLink(int sackLinkId, int sackId, String uuid, String date, String playerName, byte[] playerInv, byte[] sackInv, byte[] excessSackInv)
	{
		synchronized(lock)
		{
			try {
				PreparedStatement statement = prepare("INSERT INTO `SACK-SWAP` (SackLinkId, SackId, UUID, Date, PlayerName, PlayerInv, SackInv, ExcessSackInv) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
				statement.setInt(1, sackLinkId);
				statement.setInt(2, sackId);
				statement.setString(3, uuid);
				statement.setString(4, date);
				statement.setString(5, playerName);
				statement.setBytes(6, playerInv);
				statement.setBytes(7, sackInv);
				statement.setBytes(8, excessSackInv);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (createSackSwapLink)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Replaces PlayerInv on every swap row with this UUID. The match here is exact, while the
	 * readers use NOCASE, so the UUID must be passed in its stored spelling.
	 */
	public void setPlayerSwapInv(String uuid, byte[] inv)
	{
		synchronized(lock)
		{
			try {
				PreparedStatement statement = prepare("UPDATE `SACK-SWAP` SET PlayerInv = ? WHERE UUID = ?");
				statement.setBytes(1, inv);
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setPlayerSwapInv)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// get
	public byte[] getPlayerSwapInv(String uuid)
	{
		// Reads PlayerInv from the first row for the UUID. null covers no swap row, a stored null
		// and a failed query alike.
		byte[] inv = null;
		
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-SWAP` WHERE UUID = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			ResultSet rs = statement.executeQuery();
			if (rs.next()) {
				{ inv = rs.getBytes("PlayerInv"); }
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getPlayerSwapInv)");
			System.out.println(ex.getMessage());
		}
		
		return inv;
	}
	
	// get
	public byte[] getPlayerSwapSackInventory(String uuid, String knapsack)
	{
		// Turns the knapsack name into a sack id through SackParser.getKnapsackId. It then scans
		// the player's swap rows and returns SackInv of the first row with that SackId, or null.
		byte[] inv = null;
		
		int sackId = SackParser.getKnapsackId(knapsack);
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-SWAP` WHERE UUID = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				// The SackId filter runs in Java rather than in SQL, so the player's swap rows are
				// read one by one until a match.
				if (rs.getInt("SackId") == sackId) {
					{ inv = rs.getBytes("SackInv"); }
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getPlayerSwapSackInventory)");
			System.out.println(ex.getMessage());
		}
		
		return inv;
	}
	
	// set
	public void setExcessSackInv(String uuid, byte[] inv)
	{
		// Overwrites ExcessSackInv on every swap row whose UUID matches exactly, under the lock.
		synchronized(lock)
		{
			try {
				PreparedStatement statement = prepare("UPDATE `SACK-SWAP` SET ExcessSackInv = ? WHERE UUID = ?");
				statement.setBytes(1, inv);
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setExcessSackInv)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// get
	public byte[] getExcessSackInv(String uuid)
	{
		// Reads ExcessSackInv from the first swap row for the UUID, or null when there is none.
		byte[] inv = null;
		
		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-SWAP` WHERE UUID = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			ResultSet rs = statement.executeQuery();
			if (rs.next()) {
				{ inv = rs.getBytes("ExcessSackInv"); }
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getExcessSackInv)");
			System.out.println(ex.getMessage());
		}
		
		return inv;
	}
	
	/**
	 * Keeps the SackId of the last row returned for the UUID, or 0 when there is none. This is
	 * unlike the first-row rule of getPlayerSwapInv.
	 */
	public int getSackSwapSackIdByPlayer(String uuid)
	{
		int sackId = 0;

		try {
			PreparedStatement statement = prepare("SELECT * FROM `SACK-SWAP` WHERE UUID = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) { sackId = rs.getInt("SackId"); }
		} catch (SQLException e) { e.printStackTrace(); }
		
		return sackId;
	}
	
	// ---------[ Owner Methods ]---------
	public void createOwnerTable()
	{
		// Creates KNAPSACK-OWNERS with the current and previous name, the date of the change,
		// auto-fill settings and the DeathSacks blob for each player. Its name, along with
		// SACK-LINKS and SACK-SWAP, is excluded when getAllKnapsacksList collects player tables.
		synchronized(lock)
		{
			try {
				PreparedStatement statement = prepare("CREATE TABLE `KNAPSACK-OWNERS` ( id INTEGER PRIMARY KEY, PlayerName TEXT, Feeds TEXT, DeathSacks BLOB, UUID TEXT, Date TEXT, AutoFills TEXT, AFPrefs TEXT, AgeExempt TEXT, OldPName TEXT, OldPNameDate TEXT)");
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Owner Database (createOwnerTable)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// stats
	public int getTotalKnapsackOwners() {
		// Counts owner rows from the single COUNT(*) row; 0 if the query throws.
		int owners = 0;
		try {
			PreparedStatement statement = prepare("SELECT COUNT (*) AS OWNERS FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			{ owners = rs.getInt(1); }
		} catch (SQLException e) { e.printStackTrace(); }
		return owners;
	}
	
	/**
	 * Keys are positions 0, 1, 2 and so on in query order, not row ids: three owners give keys 0
	 * to 2 whatever their id values. The values are UUIDs, so the map can be walked like a list.
	 */
	public HashMap<Integer, String> getHashTotalKnapsackOwners()
	{
		HashMap<Integer, String> owners = new HashMap<Integer, String>();
		
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			int i = 0;
			while (rs.next())
			{
				owners.put(i, rs.getString("UUID"));
				i++;
			}
		} catch (SQLException e) { e.printStackTrace(); }
		
		return owners;
	}
	
	/**
	 * Asks the connection's metadata for tables matching tableName. getTables treats the name as a
	 * pattern, so % or _ in it act as wildcards. Any SQLException leaves the answer false with
	 * nothing printed, so a failure looks the same as a missing table.
	 */
	public boolean doesTableExist(String tableName) {
		boolean b = false;
		try {
			DatabaseMetaData md = getConnection().getMetaData();
			ResultSet rs = md.getTables(null, null, tableName, null);
			if (rs.next()) {
				b = true;
			}
			rs.close();
		} catch (SQLException e) {}
		return b;
	}
	
	/**
	 * Runs SELECT * on the table only to read the result metadata, then compares each column label
	 * to column without regard to case. A missing table raises an SQLException, which is
	 * swallowed, so the result is false.
	 */
	public boolean doesColumnExist(String table, String column) {
		boolean exists = false;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + table + "`");
			ResultSet rs = statement.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			// ResultSetMetaData numbers columns from 1, hence the bounds 1 to getColumnCount
			// inclusive.
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String str = meta.getColumnLabel(i);
				if (str.equalsIgnoreCase(column))
				{
					exists = true;
				}
			}
		} catch (SQLException e) {}
		return exists;
	}
	
	/**
	 * Builds the ALTER TABLE text by concatenation, and colDefault goes inside DEFAULT( ) as
	 * written, so a text default must carry its own quotes. Table T, column C, type INTEGER and
	 * default 0 give ALTER TABLE `T` ADD COLUMN `C` INTEGER DEFAULT(0), and existing rows then
	 * read 0 in C. Returns true once execute returns and false on any SQLException.
	 */
	public boolean addColumnToTable(String table, String column, String colType, String colDefault) {
		synchronized(lock) {
			try
			{
				PreparedStatement statement = prepare("ALTER TABLE `" + table + "` ADD COLUMN `" + column + "` "+ colType + " DEFAULT(" + colDefault + ")");
				statement.execute();
				return true;
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (addColumnToTable)");
				System.out.println(e.getMessage());
			}
			return false;
		}
	}
	
	/**
	 * Parameter indexes follow the column list of this INSERT, not the table's column order, so
	 * UUID is parameter 2 and DeathSacks parameter 4. No uniqueness is enforced on UUID or
	 * PlayerName here; the lookups below stop at the first matching row.
	 */
	public void createSackOwner(String playerName, String uuid, String feeds, byte[] inv, String date, String autoFills, String autoFillPreferences, String dropAgeExempt, String oldPName, String oldPNameDate) {
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("INSERT INTO `KNAPSACK-OWNERS` (PlayerName, UUID, Feeds, DeathSacks, Date, AutoFills, AFPrefs, AgeExempt, OldPName, OldPNameDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				statement.setString(1, playerName);
				statement.setString(2, uuid);
				statement.setString(3, feeds);
				statement.setBytes(4, inv);
				statement.setString(5, date);
				statement.setString(6, autoFills);
				statement.setString(7, autoFillPreferences);
				statement.setString(8, dropAgeExempt);
				statement.setString(9, oldPName);
				statement.setString(10, oldPNameDate);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (createSackOwner)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// Get
	
	public String getSackOwnerUUID(String ownerName) {
		// Fetches every owner row and compares PlayerName in Java with equalsIgnoreCase, so ABC
		// finds a row stored as abc, and the first match wins. Unlike most getters here it returns
		// null, not an empty string, when no owner matches. renameSackName depends on that null.
		String uuid = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("PlayerName").equalsIgnoreCase(ownerName)) {
					uuid = rs.getString("uuid");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getSackOwnerUUID)");
			System.out.println(ex.getMessage());
		}
		
		return uuid;
	}
	
	/**
	 * Reverse of getSackOwnerUUID: the UUID is compared in Java without regard to case, and an
	 * empty string stands for no match.
	 */
	public String getSackOwnerName(String uuid) {
		String name = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					name = rs.getString("PlayerName");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getSackOwnerName)");
			System.out.println(ex.getMessage());
		}
		
		return name == null ? "" : name;
	}
	
	/**
	 * Returns OldPName for the first row whose UUID matches without regard to case, or an empty
	 * string.
	 */
	public String getSackOwnerOldName(String uuid) {
		String name = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					name = rs.getString("OldPName");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getSackOwnerOldName)");
			System.out.println(ex.getMessage());
		}
		
		return name == null ? "" : name;
	}
	
	/**
	 * Returns the OldPNameDate text as stored, with the same matching and empty-string default.
	 */
	public String getSackOwnerOldNameDate(String uuid) {
		String dte = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					dte = rs.getString("OldPNameDate");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getSackOwnerOldNameDate)");
			System.out.println(ex.getMessage());
		}
		
		return dte == null ? "" : dte;
	}
	
	/**
	 * Returns AgeExempt as stored; setSackOwnerAgeExemption always writes it upper-cased.
	 */
	public String getSackOwnerAgeExemption(String uuid) {
		String exemption = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					exemption = rs.getString("AgeExempt");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getSackOwnerAgeExemption)");
			System.out.println(ex.getMessage());
		}
		
		return exemption == null ? "" : exemption;
	}
	
	// Does/If-Test-Methods
	
	public boolean sackOwnerExist(String owner) {
		// Tests current names only, without regard to case; the query reads the whole table and
		// stops at the first hit.
		boolean b = false;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("PlayerName").equalsIgnoreCase(owner)) {
					b = true;
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (sackOwnerExist)");
			System.out.println(ex.getMessage());
		}
			
		return b;
	}
	
	/**
	 * Same scan over the OldPName column, so a player can be found by a name they no longer use.
	 */
	public boolean sackOwnerOldNameExist(String owner) {
		boolean b = false;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("OldPName").equalsIgnoreCase(owner)) {
					b = true;
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (sackOwnerOldNameExist)");
			System.out.println(ex.getMessage());
		}
			
		return b;
	}
	
	/**
	 * True when any owner row's UUID equals uuid without regard to case; false also on a failed
	 * query.
	 */
	public boolean sackOwnerUUIDExist(String uuid) {
		boolean b = false;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					b = true;
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (sackOwnerUUIDExist)");
			System.out.println(ex.getMessage());
		}
			
		return b;
	}
	
	// Delete
	
	public void deleteKSackOwner(String uuid) {
		// Removes the owner row only. The player's knapsack table named by the UUID, and any link
		// or swap rows, stay in place. No lock is taken.
		try {
			PreparedStatement statement = prepare("DELETE FROM `KNAPSACK-OWNERS` WHERE uuid = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			statement.executeUpdate();
		} catch (SQLException e) {
			System.out.println("Unable to connect to Database (deleteSackOwner)");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Unlike the other owner getters this filters in SQL with NOCASE and reads the first row. null
	 * covers both an absent owner and an empty DeathSacks.
	 */
	public byte[] getPlayerDeathInv(String uuid) {
		byte[] inv = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS` WHERE uuid = ? COLLATE NOCASE");
			statement.setString(1, uuid);
			ResultSet rs = statement.executeQuery();
			{ 
				if (rs.next()) { inv = rs.getBytes("DeathSacks");	}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getLastPlayerDeathInv)");
			System.out.println(ex.getMessage());
		}
		return inv;
	}
	
	// Set players last death inventory.
	public void setPlayerDeathInv(String uuid, byte[] inv) {
		// The WHERE here compares UUID exactly, while getPlayerDeathInv ignores case, so the UUID
		// must be passed in its stored spelling.
		synchronized(lock) {
			try {
				// Have to update the column if it is already there, otherwise we need a INSERT, just set a value in the same generic style for now
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET DeathSacks = ? WHERE uuid = ?");
				statement.setBytes(1, inv);
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setLastPlayerDeathInv)");
				System.out.println(e.getMessage());
			};
		} 
	}
	
	/**
	 * The value is upper-cased before storing, so true is saved as TRUE. exemption must not be
	 * null because toUpperCase is called on it.
	 */
	public void setSackOwnerAgeExemption(String uuid, String exemption) {
		synchronized(lock) {
			try {
				// Have to update the column if it is already there, otherwise we need a INSERT, just set a value in the same generic style for now
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET AgeExempt = ? WHERE uuid = ?");
				statement.setString(1, exemption.toUpperCase());
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setSackOwnerAgeExemption)");
				System.out.println(e.getMessage());
			}
		} 
	}
	
	/**
	 * Overwrites the current name. The previous name is not kept by this call; OldPName and
	 * OldPNameDate are written by their own setters.
	 */
	public void setSackOwnerName(String uuid, String playerName) {
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET PlayerName = ? WHERE uuid = ?");
				statement.setString(1, playerName);
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setSackOwnerName)");
				System.out.println(e.getMessage());
			}
		} 
	}
	
	/**
	 * Writes OldPName for the owner with this exact UUID; sackOwnerOldNameExist and
	 * getSackOwnerOldName read it back.
	 */
	public void setSackOwnerOldName(String uuid, String oldPlayerName) {
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET OldPName = ? WHERE uuid = ?");
				statement.setString(1, oldPlayerName);
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setSackOwnerOldPlayerName)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Stores the date text as given; no format is checked.
	 */
	public void setSackOwnerOldNameDate(String uuid, String oldPNameDate) {
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET OldPNameDate = ? WHERE uuid = ?");
				statement.setString(1, oldPNameDate);
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException ex) {
				System.out.println("Unable to connect to Database (setSackOwnerOldNameDate)");
				System.out.println(ex.getMessage());
			}
		}
	}
	
	// ---------[ Knapsack Methods ]---------
	// Basic table structure, categories selfexplanatory
	public void createKnapsackTable(String uuid)
	{
		// Creates the player's own table, named by the uuid text between backticks, with one row
		// per knapsack. Every knapsack method below uses the same uuid as its table name. If this
		// has not run for the player, their queries fail with an SQLException and they return
		// defaults.
		synchronized(lock)
		{
			try {
				PreparedStatement statement = prepare("CREATE TABLE `" + uuid + "` ( id INTEGER PRIMARY KEY, Knapsack TEXT, SackName TEXT, Size INTEGER, Weight INTEGER, ThiefGuard TEXT, Shares TEXT, Inventory BLOB, Date TEXT, AFPItems TEXT, AFFlags TEXT, StashId TEXT, DropDate TEXT)");
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Knapsack Database (createKnapsackTable)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// Does knapsack exist by name
	public boolean knapsackExist(String uuid, String knapsack)
	{
		// Reads the whole player table and matches the Knapsack column in Java without regard to
		// case. A missing table prints an error and yields false.
		boolean exists = false;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack)) {
					exists = true;
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (knapsackExist)");
			System.out.println(ex.getMessage());
		}
		
		return exists;
	}
	
	// Create Knapsack
	public void createKnapsack(String uuid, String knapsack, String sackName, int size, int wght, int tg, String shares, byte[] inv, String date, String afpItems, String afFlags, String stashId, String dropDate) {
		// The id column is left out, so the database assigns the next id, which getKnapsackId
		// later finds by name. tg is bound as an integer into ThiefGuard, declared TEXT. No
		// knapsackExist check is made here, so names stay unique only if the caller checks.
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("INSERT into `" + uuid + "` (Knapsack, SackName, Size, Weight, ThiefGuard, Shares, Inventory, Date, AFPItems, AFFlags, StashId, DropDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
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
				statement.setString(11, stashId);
				statement.setString(12, dropDate);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (createKnapsack)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// Stats
	public int getPlayerKnapsacksTotalCount(String uuid) {
		// Counts every row in the player table, one per knapsack; 0 if the table is missing.
		int knapsacks = 0;

		try {
			PreparedStatement statement = prepare("SELECT COUNT (*) AS KNAPSACKS FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			{ knapsacks = rs.getInt(1);	}
		} catch (SQLException e) { e.printStackTrace(); }
		
		return knapsacks;
	}
	
	/**
	 * Counts rows whose Size equals size exactly: getPlayerKnapsackSizeCount(uuid, 54) skips
	 * knapsacks of size 27.
	 */
	public int getPlayerKnapsackSizeCount(String uuid, int size) {
		int knapsacks = 0;

		try {
			PreparedStatement statement = prepare("SELECT COUNT (*) AS MAXSACKS FROM `" + uuid + "` WHERE Size = ?");
			statement.setInt(1, size);
			ResultSet rs = statement.executeQuery();
			{ knapsacks = rs.getInt(1);	}
		} catch (SQLException e) { e.printStackTrace(); }
		
		return knapsacks;
	}
	
	/**
	 * A knapsack counts as stashed only when StashId is neither NULL nor empty text, so clearing a
	 * stash with either value removes it from the count.
	 */
	public int getKnapsackStashCount(String uuid) {
		int stashes = 0;
		
		try {
			PreparedStatement statement = prepare("SELECT COUNT (*) AS STASHES FROM `" + uuid + "` WHERE StashId != '' AND StashId IS NOT NULL");
			ResultSet rs = statement.executeQuery();
			{ stashes = rs.getInt(1); }
		} catch (SQLException e) { e.printStackTrace(); }
		
		return stashes;
	}
	
	/**
	 * Matches Knapsack with the default comparison, which respects case, unlike knapsackExist and
	 * getKnapsackId. The name must therefore be given as stored, and every row with that exact
	 * name is updated.
	 */
	public void setKnapsackSize(String uuid, String knapsack, int size)
	{
		synchronized(lock) {
			try
			{
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Size = ? WHERE Knapsack = ?");
				statement.setInt(1, size);
				statement.setString(2, knapsack);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setKnapsackSize)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// set knapsack inventory into SQL
	public void setKnapsackInv(String uuid, String knapsack, byte[] inv)
	{
		// Uses the same exact-name WHERE as setKnapsackSize, so a name differing only in case
		// updates nothing.
		synchronized(lock) {
			try {
				// Have to update because we have space set aside in database column already for the InventorySerialized object.
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Inventory = ? WHERE Knapsack = ?");
				statement.setBytes(1, inv);
				statement.setString(2, knapsack);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setKnapsackInv)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// set or update last updated date into SQL database of Knapsack.
	public void setKnapsackDate(String uuid, String knapsack, String date)
	{
		// Matches by exact name under the lock; the date text is stored as given.
		synchronized(lock) {
			try {
				// Have to update date record because we would have it set already from when we created the Knapsack.
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Date = ? WHERE Knapsack = ?");
				statement.setString(1, date);
				statement.setString(2, knapsack);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setKnapsackDate)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Changes the Knapsack key by row id rather than by name, since the name is what changes.
	 * Lookups by the old name find nothing afterward.
	 */
	public void setKnapsackName(String uuid, String knapsack, int id)
	{
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Knapsack = ? WHERE id = ?");
				statement.setString(1, knapsack);
				statement.setInt(2, id);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setKnapsackName)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Writing NULL or an empty string here removes the knapsack from getKnapsackStashCount.
	 */
	public void setKnapsackStashId(String uuid, int id, String stashId)
	{
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET StashId = ? WHERE id = ?");
				statement.setString(1, stashId);
				statement.setInt(2, id);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setKnapsackStashId)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * getKnapsackHasShares treats any non-empty value as shared, so an empty string clears
	 * sharing.
	 */
	public void setKnapsackShares(String uuid, int id, String shares)
	{
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET Shares = ? WHERE id = ?");
				statement.setString(1, shares);
				statement.setInt(2, id);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setKnapsackShares)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Writes the owner row, not the player's knapsack table. getPlayerHasAutoFills reports true
	 * once this value is non-empty.
	 */
	public void setPlayerAutoFills(String uuid, String fills)
	{
		synchronized(lock) {
			try {
				PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET AutoFills = ? WHERE uuid = ?");
				statement.setString(1, fills);
				statement.setString(2, uuid);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setPlayerAutoFills)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Requires both the knapsack name, compared exactly, and the id to match, so a name that no
	 * longer fits that id changes nothing. This runs without the lock.
	 */
	public void setPlayerSackAutoFillFlags(String uuid, String knapsack, String flags, int id)
	{
		try {
			PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET AFFlags = ? WHERE Knapsack = ? AND id = ?");
			statement.setString(1, flags);
			statement.setString(2, knapsack);
			statement.setInt(3, id);
			statement.executeUpdate();
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (setPlayerSackAutoFillFlags)");
			System.out.println(ex.getMessage());
		};
	}
	
	/**
	 * Same name-and-id match as setPlayerSackAutoFillFlags, writing AFPItems; no lock is taken.
	 */
	public void setPlayerAutoFillPreferredItems(String uuid, String knapsack, String afpItems, int id)
	{
		try {
			PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET AFPItems = ? WHERE Knapsack = ? AND id = ?");
			statement.setString(1, afpItems);
			statement.setString(2, knapsack);
			statement.setInt(3, id);
			statement.executeUpdate();
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (setPlayerAutoFillPreferredItems)");
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Owner-level settings go to AFPrefs on the owner row; per-knapsack settings go to AFFlags and
	 * AFPItems instead.
	 */
	public void setPlayerAutoFillPreferences(String uuid, String flags)
	{
		try {
			PreparedStatement statement = prepare("UPDATE `KNAPSACK-OWNERS` SET AFPrefs = ? WHERE uuid = ?");
			statement.setString(1, flags);
			statement.setString(2, uuid);
			statement.executeUpdate();
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (setPlayerAutoFillPreferences)");
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Exact-name update of DropDate under the lock; getKnapsackDropDate reads it back with a match
	 * that ignores case.
	 */
	public void setKnapsackDropDate(String uuid, String knapsack, String date)
	{
		synchronized(lock) {
			try {
				// Have to update date record because we would have it set already from when we created the Knapsack.
				PreparedStatement statement = prepare("UPDATE `" + uuid + "` SET DropDate = ? WHERE Knapsack = ?");
				statement.setString(1, date);
				statement.setString(2, knapsack);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (setKnapsackDropDate)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	// get
	public int getKnapsackId(String uuid, String knapsack)
	{
		// -1 marks not found, both for an unknown name and a failed query; renameSackName tests
		// for it. The first row whose name matches without regard to case wins.
		int id = -1;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack)) {
					id = rs.getInt("id");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackId)");
			System.out.println(ex.getMessage());
		}
		
		return id;
	}
	
	/**
	 * Inverse of getKnapsackId, from id to name. It returns null rather than an empty string when
	 * the id is absent.
	 */
	public String getKnapsack(String uuid, int sackId)
	{
		String knapsack = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getInt("id") == sackId) {
					knapsack = rs.getString("Knapsack");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsack)");
			System.out.println(ex.getMessage());
		}
		
		return knapsack;
	}
	
	/**
	 * The owner is looked up by name, case-insensitively, to find the table. An unknown owner
	 * gives a null UUID, and the method then returns false. An unknown knapsack gives id -1, and
	 * the method returns false. Otherwise false comes only from an SQLException.
	 */
	public boolean renameSackName(String knapsack, String newName, String sackOwner)
	{
		String ownerUUID = getSackOwnerUUID(sackOwner);
		if (ownerUUID == null) {
			return false;
		}
		
		// The knapsack name is matched without regard to case here, so the id is found even when
		// the caller's case differs from the stored name.
		int id = getKnapsackId(ownerUUID.toString(), knapsack);
		if (id == -1) {
			return false;
		}
		
		synchronized(lock) {
			try {
				// Only SackName changes. The Knapsack column used by the name lookups stays as it
				// was, so later lookups by that name still find the row.
				PreparedStatement statement = prepare("UPDATE `" + ownerUUID + "` SET SackName = ? WHERE id = ?");
				statement.setString(1, newName);
				statement.setInt(2, id);
				statement.executeUpdate();
			} catch (SQLException e) {
				System.out.println("Unable to connect to Database (renameSackName)");
				System.out.println(e.getMessage());
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reads SackName by id; an absent id or failure gives an empty string.
	 */
	public String getSackName(String uuid, int sackId)
	{
		String name = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getInt("id") == sackId) {
					name = rs.getString("SackName");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getSackName)");
			System.out.println(ex.getMessage());
		}
		
		return name == null ? "" : name;
	}
	
	/**
	 * Returns StashId for the given id, or an empty string when none is set or the id is absent.
	 */
	public String getKnapsackStashId(String uuid, int sackId)
	{
		String stashId = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getInt("id") == sackId) {
					stashId = rs.getString("StashId");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackStashId)");
			System.out.println(ex.getMessage());
		}
		
		return stashId == null ? "" : stashId;
	}
	
	/**
	 * Returns the Shares text as stored; getKnapsackHasShares applies the same lookup and only
	 * tests its length.
	 */
	public String getKnapsackShares(String uuid, int sackId)
	{
		String names = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getInt("id") == sackId) {
					names = rs.getString("Shares");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackShares)");
			System.out.println(ex.getMessage());
		}
		
		return names == null ? "" : names;
	}
	
	// Methods for autofill (AF) values.
	
	public String getPlayerAutoFills(String uuid) {
		// Reads AutoFills from the first owner row whose UUID matches without regard to case;
		// absence gives an empty string.
		String fills = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					fills = rs.getString("AutoFills");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getPlayerAutoFills)");
			System.out.println(ex.getMessage());
		}
		
		return fills == null ? "" : fills;
	}
	
	/**
	 * Matched by name without regard to case, first match wins. The setter, by contrast, writes by
	 * exact name and id.
	 */
	public String getPlayerAutoFillPreferredItems(String uuid, String knapsack)
	{
		String items = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack))
				{
					items = rs.getString("AFPItems");
					break;
				}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getPlayerAutoFillPreferredItems)");
			System.out.println(ex.getMessage());
		}
		
		return items == null ? "" : items;
	}
	
	/**
	 * Same name lookup reading AFFlags, with an empty string when the knapsack or value is
	 * missing.
	 */
	public String getPlayerSackAutoFillFlags(String uuid, String knapsack)
	{
		String flags = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack))
				{
					flags = rs.getString("AFFlags");
					break;
				}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getPlayerAutoFillFlags)");
			System.out.println(ex.getMessage());
		}
		
		return flags == null ? "" : flags;
	}
	
	/**
	 * Reads AFPrefs from the owner row, not from the player's knapsack table.
	 */
	public String getPlayerAutoFillPreferences(String uuid)
	{
		String prefs = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					prefs = rs.getString("AFPrefs");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getPlayerAutoFillPreferences)");
			System.out.println(ex.getMessage());
		}
		
		return prefs == null ? "" : prefs;
	}
	
	// Has/If-Methods
	
	public boolean getKnapsackHasShares(String uuid, int sackId)
	{
		// Returns true only for a non-empty Shares value. NULL, empty text, an absent id and a
		// failed query all give false.
		String names = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getInt("id") == sackId) {
					names = rs.getString("Shares");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackHasShares)");
			System.out.println(ex.getMessage());
		}
		
		return names == null ? false : names.length() > 0;
	}
	
	/**
	 * True only when AutoFills holds at least one character; an unknown UUID gives false.
	 */
	public boolean getPlayerHasAutoFills(String uuid) {
		String fills = null;
		
		try {
			PreparedStatement statement = prepare("SELECT * FROM `KNAPSACK-OWNERS`");
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				if (rs.getString("UUID").equalsIgnoreCase(uuid)) {
					fills = rs.getString("AutoFills");
					break;
				}
			}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getPlayerAutoFills)");
			System.out.println(ex.getMessage());
		}
		
		return fills == null ? false : fills.length() > 0;
	}
	
	// Get
	
	// Get InventorySerialized object from Database BLOB field
	public byte[] getKnapsackInv(String uuid, String knapsack)
	{
		// Takes the first match by name without regard to case. null means the knapsack is missing
		// or has no stored inventory, so callers must handle null.
		byte[] inv = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack))
				{
					inv = rs.getBytes("Inventory");
					break;
				}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackInv)");
			System.out.println(ex.getMessage());
		}
		
		return inv;
	}
	
	// Get created date for knapsack.
	public String getKnapsackDate(String uuid, String knapsack)
	{
		// Returns null, not an empty string, when no knapsack matches, unlike getKnapsackDropDate.
		String date = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack))
				{
					date = rs.getString("Date");
					break;
				}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackDate)");
			System.out.println(ex.getMessage());
		}
		
		return date;
	}
	
	/**
	 * Same name lookup reading DropDate; absence gives an empty string.
	 */
	public String getKnapsackDropDate(String uuid, String knapsack)
	{
		String dropDate = null;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack))
				{
					dropDate = rs.getString("DropDate");
					break;
				}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackDropDate)");
			System.out.println(ex.getMessage());
		}
		
		return dropDate == null ? "" : dropDate;
	}
	
	// Get Knapsack Size
	public int getKnapsackSize(String uuid, String knapsack)
	{
		// 0 stands for not found or a failed query; otherwise the stored Size of the first name
		// match is returned.
		int size = 0;
		try {
			PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				if (rs.getString("Knapsack").equalsIgnoreCase(knapsack))
				{
					size = rs.getInt("Size");
					break;
				}
		} catch (SQLException ex) {
			System.out.println("Unable to connect to Database (getKnapsackSize)");
			System.out.println(ex.getMessage());
		}
		
		return size;
	}
	
	// Delete
	
	// Delete the knapsack from the Database.
	public void deleteKnapsack(String uuid, String knapsack)
	{
		// Deletes every row whose name matches without regard to case, so knapsacks whose names
		// differ only in case are all removed. No lock is held.
		try {
			PreparedStatement statement = prepare("DELETE from `" + uuid + "` WHERE Knapsack = ? COLLATE NOCASE");
			statement.setString(1, knapsack);
			statement.executeUpdate();
		} catch (SQLException e) {
			System.out.println("Unable to connect to Database (deleteKnapsack)");
			System.out.println(e.getMessage());
		}
	}
	
	// get list of all knapsacks
	public HashMap<String, String> getAllKnapsacksList() {
		// Works in two passes. First it lists every table from the connection metadata and keeps
		// all but the three fixed tables, treating each remaining name as a player UUID. Then it
		// reads each of those tables. A failure in the first pass leaves the list as far as it
		// got, and the second pass still runs over it.
		List<String> tables = new ArrayList<String>();
		HashMap<String, String> knapsacks = new HashMap<String, String>();
		
		// uuid
		try {
			DatabaseMetaData md = getConnection().getMetaData();
			// getTables with pattern % and type TABLE returns every table; column 3 of each
			// metadata row is the table name.
			ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE" });
			while (rs.next()) {
				String tbl = rs.getString(3);
				// The three fixed names are compared without regard to case. Any other table,
				// whatever its name, is read as a knapsack table and must have a Knapsack column.
				if (!tbl.equalsIgnoreCase("KNAPSACK-OWNERS") && !tbl.equalsIgnoreCase("SACK-LINKS") && !tbl.equalsIgnoreCase("SACK-SWAP"))
				tables.add(rs.getString(3));
			}
			rs.close();
		} catch (SQLException e) {
			System.out.println("Unable to connect to Database (getKnapsackSystemList-Tables)"); System.out.println(e.getMessage());
		}
		
		// knapsacks
		try {
			for (String uuid : tables) {
				PreparedStatement statement = prepare("SELECT * FROM `" + uuid + "`");
				ResultSet rs = statement.executeQuery();
				while(rs.next()) {
					// The map is keyed by table, so each put replaces the one before: a table with
					// rows A then B leaves only B for that UUID. The result holds one knapsack
					// name per player, the last row read.
					knapsacks.put(uuid, rs.getString("Knapsack"));
				}
			}
			// An SQLException in any table ends the loop, and the map built so far is returned by
			// the later return.
			return knapsacks;
			
		} catch (SQLException e) {
			System.out.println("Unable to connect to Database (getKnapsackSystemList-sacks)"); System.out.println(e.getMessage());
		}
		return knapsacks;
	}
		
	/**
	 * A size above 0 keeps only knapsacks of exactly that size; 0 or less lists them all.
	 */
	public Map<Integer, String> getKnapsackList(String playerUUID, int size){
		// A TreeMap sorts by key, so iteration runs in ascending id whatever order the query gave.
		// Rows with id 3 and size 27 and id 1 and size 54 come out as 1 then 3.
		Map<Integer, String> knapsacks = new TreeMap<Integer, String>();
			
		try {
			PreparedStatement statement;
			if (size > 0) {
				statement = prepare("SELECT * FROM `" + playerUUID + "` WHERE Size = ? ORDER BY `Size`, `id`");
				statement.setInt(1, size);
			} else {
				statement = prepare("SELECT * FROM `" + playerUUID + "` ORDER BY `Size`, `id`");
			}
			ResultSet rs = statement.executeQuery();
			while (rs.next()) { knapsacks.put(rs.getInt("id"), rs.getString("Knapsack")); }
			return knapsacks;
			
		} catch (SQLException e) {
			System.out.println("Unable to connect to Database (getKnapsackList)!"); System.out.println(e.getMessage());
		}
		return knapsacks;
	}
}
