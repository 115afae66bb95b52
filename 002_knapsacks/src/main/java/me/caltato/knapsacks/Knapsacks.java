/*
 * Acts as the Bukkit plugin entry point and shared state holder for player sacks. onEnable creates
 * the folder tree, builds the helper objects with a reference to this plugin, registers the event
 * listeners and the command, and merges the default config. It then runs doLoadReloadTasks, and
 * the plugin is disabled if that returns false or anything throws. doLoadReloadTasks copies config
 * values into fields, hooks the Vault economy and permission services, connects the data layer,
 * creates missing tables, applies column migrations and fills the player, reserved-name,
 * world-exclusion and stash-container lookups. Other code reads the public fields and the accessor
 * methods, which mostly read config paths built by joining the key constants below. onDisable
 * releases the data layer, cancels this plugin's pending scheduler tasks and clears the fill
 * caches.
 */
package me.caltato.knapsacks;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.NotificationServices.PlayerFeeds;
import me.caltato.knapsacks.handlers.KSCommand;
import me.caltato.knapsacks.items.ActionBlocks;
import me.caltato.knapsacks.items.Anvils;
import me.caltato.knapsacks.items.Chests;
import me.caltato.knapsacks.items.Vehicles;
import me.caltato.knapsacks.items.Workbenches;
import me.caltato.knapsacks.listeners.KSCreatureSpawnEvent;
import me.caltato.knapsacks.listeners.KSNonCommands;
import me.caltato.knapsacks.listeners.KSPlayerBlockBreak;
import me.caltato.knapsacks.listeners.KSPlayerClick;
import me.caltato.knapsacks.listeners.KSPlayerDeathReSpawn;
import me.caltato.knapsacks.listeners.KSPlayerDropItem;
import me.caltato.knapsacks.listeners.KSPlayerGameModes;
import me.caltato.knapsacks.listeners.KSPlayerInteract;
import me.caltato.knapsacks.listeners.KSPlayerInventoryClose;
import me.caltato.knapsacks.listeners.KSPlayerInventoryOpen;
import me.caltato.knapsacks.listeners.KSPlayerListenerGeneral;
import me.caltato.knapsacks.listeners.KSPlayerLoginOut;
import me.caltato.knapsacks.listeners.KSPlayerMoveEvent;
import me.caltato.knapsacks.listeners.KSPlayerPickupItem;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.managers.WorldManager;
import me.caltato.knapsacks.metrics.Metrics;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.PortMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.supportmethods.SackSizes;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.upgrades.Migrations;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Knapsacks extends JavaPlugin

{

	/**
	 * One static logger shared by the whole plugin. Each message adds logPrefix itself through
	 * String.format, because the logger does not add it.
	 */
	public static final Logger logger = Logger.getLogger("Minecraft");

	/**
	 * The listeners are built during field initialisation, before onEnable runs, and each gets
	 * this plugin. onEnable registers every one of these fourteen fields with the plugin manager,
	 * and they receive no events until then.
	 */
	public final KSPlayerLoginOut playerLoginOutListener = new KSPlayerLoginOut(this);

	public final KSPlayerPickupItem playerPickupItemListener = new KSPlayerPickupItem(this);

	public final KSPlayerClick playerClickListener = new KSPlayerClick(this);

	public final KSPlayerMoveEvent playerMoveListener = new KSPlayerMoveEvent(this);

	public final KSPlayerInteract playerInteractListener = new KSPlayerInteract(this);

	public final KSPlayerBlockBreak playerBlockBreakListener = new KSPlayerBlockBreak(this);

	public final KSCreatureSpawnEvent creatureSpawnEventListener = new KSCreatureSpawnEvent(this);

	public final KSPlayerInventoryOpen playerInventoryOpenListener = new KSPlayerInventoryOpen(this);

	public final KSPlayerInventoryClose playerInvenotoryCloseListener = new KSPlayerInventoryClose(this);

	public final KSPlayerDeathReSpawn playerDeathReSpawnListener = new KSPlayerDeathReSpawn(this);

	public final KSNonCommands playerNonCommandsListener = new KSNonCommands(this);

	public final KSPlayerGameModes playerGameModes = new KSPlayerGameModes(this);

	public final KSPlayerDropItem playerDropItemListener = new KSPlayerDropItem(this);

	public final KSPlayerListenerGeneral playerListenerGeneral = new KSPlayerListenerGeneral(this);

	/**
	 * Vault permission provider. It stays null until setupPermissions finds a registered one. Both
	 * public hasPermission overloads call straight into it.
	 */
	public Permission permission = null;

	/**
	 * Vault economy provider. It stays null when no economy service is registered.
	 */
	public Economy economy = null;

	public final String verRevRel = "1.0.23";

	public final String verBuild = "001";

	public final String verRevRelAd = " -Spigot/Bukkit(1.8.x)";

	public final String verLink = "http://dev.bukkit.org/bukkit-plugins/knapsacks_backpacks/";

	public final String verIssues = "https://github.com/knapsacks/knapsacks/issues/";

	public static final String logPrefix = "[Knapsacks]:";

	/**
	 * A fixed relative path, so it resolves against the server process's working directory. With
	 * '/' separators it reads plugins/Knapsack.
	 */
	public static final String PluginDir = "plugins" + File.separator
			+ "Knapsack";

	/**
	 * Table names that InitOwnerDB, InitSackLinkageDB and InitSackSwapDB check for, and create
	 * when they are missing.
	 */
	public static final String OWNERS_TABLE = "KNAPSACK-OWNERS";

	public static final String SACK_LINKS_TABLE = "SACK-LINKS";

	public static final String SACK_SWAP_TABLE = "SACK-SWAP";

	public static final String PluginPlayerDir = PluginDir + File.separator
			+ "userdata";

	/**
	 * Built from PluginPlayerDir. With '/' separators it is
	 * jdbc:sqlite:plugins/Knapsack/userdata/sackdata.db, so the userdata folder must exist before
	 * the database is opened.
	 */
	public static final String pluginPlayerDB = "jdbc:sqlite:" + PluginPlayerDir
			+ File.separator + "sackdata.db";

	/**
	 * Keys under this section are joined by plain string concatenation. Section names carry no dot
	 * and their sub-keys start with one. For example, CONFIG + CONFIG_SACK_STASHING +
	 * CONFIG_SACK_STASHING_ENABLED gives Config.KnapsackStashing.Enabled.
	 */
	public static final String CONFIG = "Config.";

	public static final String CONFIG_PLAYER_CLEAN_UP_DAYS = "Player-Clean-Up-Days";

	public static final String CONFIG_SYSTEM_CLEAN_UP_DAYS = "System-Clean-Up-Days";

	public static final String CONFIG_RESERVED_NAME_TAGS = "ReservedNameTags";

	public static final String CONFIG_RESERVED_PATTERN = "ReservedNameTagsPattern";

	public static final String CONFIG_MAX_PLAYER_SACKS = "MaxAllowablePlayerKnapsacks";

	public static final String CONFIG_MAX_PER_SACK = "MaxEnabledPerSack";

	public static final String CONFIG_ALLOW_NON_OWNER_RENAME = "AllowNonOwnerRenaming";

	public static final String CONFIG_ALLOW_PLAYERS_TO_DROP_KNAPSACKS = "AllowPlayersToDropSacks";

	/**
	 * Several sections reuse the same sub-key text, such as .Enabled. What a sub-key means depends
	 * only on the section it is appended to.
	 */
	public static final String CONFIG_ALLOW_PLAYERS_TO_DROP_KNAPSACKS_ENABLED = ".Enabled";

	public static final String CONFIG_ALLOW_PLAYERS_TO_DROP_KNAPSACKS_EMPTY = ".RequireEmpty";

	public static final String CONFIG_ALLOW_NON_OWNER_TAKE_OWNERSHIP = "AllowNonOwnerTakeOwnershipWhenEmpty";

	public static final String CONFIG_CHEST_PROTECTION = "ProtectSacksInChests";

	public static final String CONFIG_CREATIVE_GAMEMODE = "CreativeGameMode";

	public static final String CONFIG_CREATIVE_GAMEMODE_AUTO_SAVE = ".AutomaticSave";

	public static final String CONFIG_CREATIVE_GAMEMODE_AUTO_RESTORE = ".AutomaticRestore";

	public static final String CONFIG_SACK_STASHING = "KnapsackStashing";

	public static final String CONFIG_SACK_STASHING_ENABLED = ".Enabled";

	public static final String CONFIG_SACK_STASHING_CRAFTED = ".AllowCrafted";

	public static final String CONFIG_SACK_STASHING_DISALLOW = ".Disallow";

	public static final String CONFIG_SACK_STASHING_UOM = ".Uom";

	public static final String CONFIG_SACK_STASHING_SAFE = ".PortSafeMessages";

	public static final String CONFIG_SACK_STASHING_2PLAYER = ".PortToPlayerMessage";

	public static final String CONFIG_RIGHT_CLICK_ACTIONS = "RightClickActions";

	public static final String CONFIG_RIGHT_CLICK_ACTIONS_ON = ".Enabled";

	public static final String CONFIG_RIGHT_CLICK_ACTIONS_GUI_DELAY = ".RightClickGUIDelay";

	public static final String CONFIG_RIGHT_CLICK_ACTIONS_BLOCK = ".Block";

	public static final String CONFIG_RIGHT_CLICK_ACTIONS_CUSTOM_BLOCKS = ".CustomBlocks";

	public static final String CONFIG_AUTO_FILL = "AutoFill";

	public static final String CONFIG_AUTO_FILL_ON = ".Enabled";

	public static final String CONFIG_AUTO_FILL_MAX_SACKS = ".MaxSacks";

	public static final String CONFIG_AUTO_FILL_PREF_SACKS = ".PreferredSacks";

	public static final String CONFIG_AUTO_FILL_PREF_SACKS_NON_PREF_PICKUP = ".NonPreferredPickups";

	public static final String CONFIG_AUTO_FILL_PREF_SACKS_NON_PREF_PICKUP_ALLOWED = ".Allow";

	/**
	 * Combined with CONFIG and CONFIG_AUTO_FILL this gives Config.AutoFill.GameModeChange, and
	 * CONFIG_AUTO_FILL_GAMEMODECHANGE_EXT_MSG can extend it one level deeper.
	 */
	public static final String CONFIG_AUTO_FILL_GAMEMODECHANGE = ".GameModeChange";

	public static final String CONFIG_AUTO_FILL_GAMEMODECHANGE_EXT_MSG = ".ExtendedMsg";

	/**
	 * The realism flags nest one level deeper than other auto-fill keys. CONFIG + CONFIG_AUTO_FILL
	 * + CONFIG_AUTO_FILL_REALISM + CONFIG_AUTO_FILL_REALISM_FLYING is
	 * Config.AutoFill.Realism.Flying.
	 */
	public static final String CONFIG_AUTO_FILL_REALISM = ".Realism";

	public static final String CONFIG_AUTO_FILL_REALISM_FLYING = ".Flying";

	public static final String CONFIG_AUTO_FILL_REALISM_SPRINTING = ".Sprinting";

	public static final String CONFIG_AUTO_FILL_REALISM_ANIMALS = ".RidingAnimals";

	public static final String CONFIG_AUTO_FILL_REALISM_MINECARTS = ".RidingMinecarts";

	public static final String CONFIG_AUTO_FILL_REALISM_BOATS = ".Boats";

	public static final String CONFIG_KEEP_ON_DEATH = "KeepOnDeath";

	public static final String CONFIG_KEEP_ON_DEATH_ENABLED = ".Enabled";

	public static final String CONFIG_KEEP_ON_DEATH_NO_RESPAWN_IN = ".NoRespawnIn";

	public static final String CONFIG_KNAPSACK_RECOVERY = "KnapsackRecovery";

	public static final String CONFIG_KNAPSACK_RECOVERY_ENABLED = ".Enabled";

	public static final String CONFIG_KNAPSACK_REOCVERY_NOT_IN_WORLDS = ".NotInWorlds";

	public static final String CONFIG_KNAPSACK_RECOVERY_UNLIMITED_AGE = ".UnlimitedAge";

	public static final String CONFIG_KNAPSACK_RECOVERY_MIN_AGE = ".MinAge";

	public static final String CONFIG_KNAPSACK_RECOVERY_MAX_AGE = ".MaxAge";

	public static final String CONFIG_ALLOW_OPEN_ON_RIGHT_CLICK = "AllowOpenOnRightClick";

	public static final String CONFIG_ALLOW_SHARING = "AllowSharing";

	public static final String CONFIG_ALLOW_THIEVING = "AllowThieving";

	public static final String CONFIG_WORLD_EXCLUSIONS = "WorldExclusions";

	public static final String CONFIG_KNAPSACK_INT = "KnapsackInterface";

	public static final String CONFIG_HELD_CHANGES = "HeldKnapsackChanges";

	public static final String CONFIG_HELD_CHANGES_ENABLED = ".Enabled";

	public static final String CONFIG_HELD_CHANGES_TAGLINE = ".Tagline";

	public static final String CONFIG_HELD_CHANGES_TOOL_SHOW_MODE = ".InterfaceToolShowMode";

	public static final String CONFIG_HELD_CHANGES_TOOL_TAGLINE = ".InterfaceToolModeTagline";

	public static final String CONFIG_HELD_CHANGES_TOOL_MODES = ".InterfaceToolModes";

	public static final String CONFIG_KNAPSACK_INT_ENABLED = ".Enabled";

	public static final String CONFIG_KNAPSACK_INT_LOG_ADMIN = ".LogAdminOverrides";

	public static final String CONFIG_KNAPSACK_INT_PAGE_LIMIT = ".ListPageLimit";

	public static final String CONFIG_KNAPSACK_INT_TOOL = ".Tool";

	public static final String CONFIG_KNAPSACK_INT_TOOL_NOT_IN_HAND = ".ToolNotInHand";

	public static final String CONFIG_KNAPSACK_INT_TOOL_NOT_HOLDING = ".ToolNotHolding";

	public static final String CONFIG_KNAPSACK_INT_COMMAND = ".Command";

	/**
	 * The filler lore lists nest three levels below the interface section. For example,
	 * getInterfaceFillerLorePlayer reads Config.KnapsackInterface.UnavailableFiller.Lore.Player.
	 */
	public static final String CONFIG_KNAPSACK_INT_FILLER = ".UnavailableFiller";

	public static final String CONFIG_KNAPSACK_INT_FILLER_ITEM = ".ItemId";

	public static final String CONFIG_KNAPSACK_INT_FILLER_SUBID = ".SubId";

	public static final String CONFIG_KNAPSACK_INT_FILLER_DISPLAY = ".DisplayName";

	public static final String CONFIG_KNAPSACK_INT_FILLER_LORE = ".Lore";

	public static final String CONFIG_KNAPSACK_INT_FILLER_LORE_PLAYER = ".Player";

	public static final String CONFIG_KNAPSACK_INT_FILLER_LORE_SACK = ".Knapsack";

	public static final String CONFIG_KNAPSACK_INT_FILLER_LORE_STASHED = ".StashedSack";

	/**
	 * The messaging texts sit one level below the interface section. For example,
	 * getInterfaceMsgModeOn reads Config.KnapsackInterface.Messaging.ModeOnMsg.
	 */
	public static final String CONFIG_KNAPSACK_INT_MESSAGING = ".Messaging";

	public static final String CONFIG_KNAPSACK_INT_MSG_ENABLED = ".Enabled";

	public static final String CONFIG_KNAPSACK_INT_MSG_MODE_ON = ".ModeOnMsg";

	public static final String CONFIG_KNAPSACK_INT_MSG_MODE_OFF = ".ModeOffMsg";

	public static final String CONFIG_KNAPSACK_INT_MSG_SACKMODE_ON = ".SackModeOn";

	public static final String CONFIG_KNAPSACK_INT_MSG_SACKMODE_TRANS = ".SackModeTransact";

	public static final String CONFIG_KNAPSACK_INT_MSG_SACKMODE_OFF = ".SackModeOff";

	public static final String CONFIG_KNAPSACK_INT_PLUGINS = ".Plugins";

	/**
	 * This group follows the opposite convention from CONFIG: the section prefixes end with a dot
	 * and the keys have none. CONFIG_NOTIFY + CONFIG_NOTIFY_DELAY gives
	 * NotificationServices.Time-to-Delay.
	 */
	public static final String CONFIG_NOTIFY = "NotificationServices.";

	public static final String CONFIG_NOTIFY_STARTUP_CONSOLE = "StartupConsoleOn";

	public static final String CONFIG_NOTIFY_GENERAL_CONSOLE = "GeneralConsoleOn";

	public static final String CONFIG_NOTIFY_TASKS_CONSOLE = "TasksConsoleOn";

	public static final String CONFIG_NOTIFY_SHARES_CONSOLE = "SharesConsoleOn";

	public static final String CONFIG_NOTIFY_AUTOFILLS_CONSOLE = "AutoFillsConsoleOn";

	public static final String CONFIG_NOTIFY_TAG = "NotificationTag";

	public static final String CONFIG_NOTIFY_DELAY = "Time-to-Delay";

	public static final String CONFIG_NOTIFY_REPEAT = "Time-to-Repeat";

	public static final String CONFIG_NOTIFY_EVENTS = "Events.";

	public static final String CONFIG_NOTIFY_EVENTS_DEATH = "SackOpenDeathMsg";

	public static final String CONFIG_EVENTS_EXPIRY = "KnapsackExpire.";

	public static final String CONFIG_EVENTS_EXPIRY_ENABLED = "ExpiryEnabled";

	public static final String CONFIG_EVENTS_EXPIRY_MSG = "ExpiryMsg";

	public static final String CONFIG_EVENTS_EXPIRY_CFM = "ExpiryConfirm";

	public static final String CONFIG_EVENTS_EXPIRY_CLEAN_CMD = "ExpiryCleanCmd";

	public static final String CONFIG_EVENTS_EXPIRY_CLEAN_ON_CONFIRM = "ExpiryCleanOnConfirm";

	public static final String CONFIG_EVENTS_EXPIRY_CLEAN_ITEM_PICKUP_DELAY = "ExpiryCleanItemPickupDelay";

	public static final String CONFIG_EVENTS_EXPIRY_AUTO_CLEAN_AT_LOGOUT = "ExpiryAutoCleanAtLogout";

	public static final String CONFIG_EVENTS_EXPIRY_LIST_HEADER_TAG = "ExpiryListHeaderTag";

	public static final String CONFIG_EVENTS_EXPIRY_LIST_POSITION = "ExpiryListAboveBelow";

	public static final String CONFIG_EVENTS_EXPIRY_LIST_ON = "ExpiryListOn";

	public static final String CONFIG_EVENTS_EXPIRY_LIST_ONCE = "ExpiryListOnce";

	public static final String CONFIG_EVENTS_EXPIRY_LIST_CMD = "ExpiryListCmd";

	public static final String CONFIG_SOUNDS = "Sounds.";

	public static final String CONFIG_SOUNDS_DEF_VOLUME = "DefaultVolume";

	public static final String CONFIG_SOUNDS_DEF_PITCH = "DefaultPitch";

	public static final String CONFIG_SOUNDS_EVENTS = "Events.";

	public static final String CONFIG_FEEDS = "PlayerFeeds.";

	public static final String CONFIG_FEEDS_ENABLED = "Enabled";

	public static final String CONFIG_FEEDS_NOTIFY_ON_GIVE = "NotifyOnGive";

	public static final String CONFIG_FEEDS_NOTIFY_ON_OPEN = "NotifyOnOpen";

	public static final String CONFIG_FEEDS_NOTIFY_ON_MODIFY = "NotifyOnModify";

	public static final String CONFIG_FEEDS_NOTIFY_ON_TAKEOWNERSHIP = "NotifyOnTakeOwnership";

	public static final String CONFIG_FEEDS_NOTIFY_ON_REMOVAL = "NotifyOnRemoval";

	/**
	 * This is a root section, not under Config. The sack's enum name goes in the middle.
	 * sackEnabled, for instance, reads Knapsacks.<enum name>.Enabled.
	 */
	public static final String CONFIG_KNAPSACKS = "Knapsacks.";

	public static final String CONFIG_KNAPSACKS_ENABLED = ".Enabled";

	public static final String CONFIG_KNAPSACKS_NAME = ".Name";

	public static final String CONFIG_KNAPSACKS_SIZE = ".Size";

	public static final String CONFIG_KNAPSACKS_MAX = ".Max";

	public static final String CONFIG_KNAPSACKS_MATERIAL = ".Material";

	public static final String CONFIG_KNAPSACKS_DURABILITY = ".Durability";

	public static final String CONFIG_KNAPSACKS_MAX_WEIGHT = ".Max-Weight";

	public static final String CONFIG_KNAPSACKS_MAX_SHARES = ".Max-Shares";

	public static final String CONFIG_KNAPSACKS_ALLOW_THEFT = ".Allow-Theft";

	public static final String CONFIG_KNAPSACKS_NOT_IN_WORLDS = ".NotInWorlds";

	public static final String CONFIG_KNAPSACKS_ALLOW_RIGHT_CLICK = ".AllowRightClick";

	public static final String CONFIG_KNAPSACKS_BLACK_LISTED = ".BlackListed";

	public static final String CONFIG_KNAPSACKS_AUTO_FILL_SACK_FIRST = ".AutoFillSackFirst";

	public static final String CONFIG_KNAPSACKS_RECIPE = ".Recipe";

	/**
	 * globallyBlackListed reads this as Config.BlackListed.Items.
	 */
	public static final String CONFIG_BLACK_LISTED = "BlackListed";

	public static final String CONFIG_BLACK_LISTED_ITEMS = ".Items";

	public final String BLACK_LIST_GLOBAL = "GLOBAL";

	public final String BLACK_LIST_SACKS = "KNAPSACKS";

	/**
	 * isReservedName trims these two words and compares them with the first word of a proposed
	 * name, ignoring case.
	 */
	public static final String KNAPSACK_NEW = "New ";

	public static final String KNAPSACK_CRAFTED = "Crafted ";

	public static final String KNAPSACK_NODEFAULT = "-=Knapsack=-";

	public static final String KNAPSACK_IDER = "Knapsack~";

	public static final String KNAPSACK_GUI = "Knapsack";

	public static final String KNAPSACK_SHARED = "            -SHARED-";

	public static final String KNAPSACK_AUTO_FILL = "         -AUTO-FILL-";

	/**
	 * isNamePlusGuiTooLong checks names against this limit. SACKNAME_GUI_MAX is the longest name
	 * that fits: 8 characters of KNAPSACK_GUI, plus 2, plus 22 makes 32.
	 */
	public final int GUI_MAX = 32;

	public final int SACKNAME_GUI_MAX = 22;

	public final int PLAYER_INV_SIZE = 36;

	public final String msgHdr = "-----------------------------------------------------";

	public final String LIST_HEADING_1 = "LAST USED";

	public final String LIST_HEADING_2 = " ID";

	public final String LIST_HEADING_3 = " SIZE";

	/**
	 * The letters H, S, P and X in these headings are the same ones explained in
	 * LIST_LEGEND_FOOTER. The '&' colour codes are left untranslated in this class.
	 */
	public final String LIST_HEADING_4 = "&4H&8";

	public final String LIST_HEADING_5 = "&5S&8";

	public final String LIST_HEADING_6 = "&5P&8";

	public final String LIST_HEADING_7 = "&4X&8";

	public final String LIST_HEADING_8 = "SACK  NAME";

	/**
	 * Both format strings take eight arguments, in the order of LIST_HEADING_1 to LIST_HEADING_8.
	 * For example, %9s right-aligns LAST USED in nine characters, and %n ends the row.
	 */
	public final String LIST_HEADING_FMT = "&8%9s: %3s %4s %2s %2s %2s %2s %10s%n";

	public final String LIST_CONTENT_FMT = "&6%9s : %3s  %4s  %1s %1s %1s %1s  %s%n";

	public final String LIST_HEADING_SEP = "&8-----------------------------------------------------&6\n";

	public final String LIST_LEGEND_FOOTER = "&4H&7=&dhas inv. &7|&5 S&7=&dshared &7|&5 P&7=&dcarrying. &7|&4 X&7=&dstashed &7|&c expired";

	/**
	 * These keys sit in a root Plugin section, not under Config.
	 */
	public final String PLUGIN_DEBUG = "Plugin.debug";

	public final String PLUGIN_DB_VER = "Plugin.databaseVersion";

	public final String PLUGIN_CONFIG_VER = "Plugin.configVersion";

	public final String PLUGIN_MOVE_PICK = "Plugin.movePick";

	/**
	 * Static, and set from Plugin.movePick in doLoadReloadTasks. A missing key reads as 0.
	 */
	public static int movePick = 0;

	/**
	 * Static, and set from Plugin.debug by setPluginDebugMode. When it is true, doLoadReloadTasks
	 * prints the reserved names and getGuiNode prints its lookups.
	 */
	public static Boolean debug = false;

	/**
	 * Copied from NotificationServices in onEnable. It decides whether the detailed start-up lines
	 * in doLoadReloadTasks are logged.
	 */
	public Boolean startupConsole = false;

	/**
	 * The five realism flags are read from Config.AutoFill.Realism.* in doLoadReloadTasks, and
	 * they are logged there when startupConsole is on.
	 */
	public boolean REALISM_FLYING;

	public boolean REALISM_SPRINTING;

	public boolean REALISM_ANIMALS;

	public boolean REALISM_MINECARTS;

	public boolean REALISM_BOATS;

	/**
	 * Filled by buildReservedNames during doLoadReloadTasks and null before that.
	 * showReservedNames checks for null, but isReservedName expects the array to be built.
	 */
	public String[] ReservedNames;

	/**
	 * Lower-cased world names with spaces removed, built by buildWorldExclusions.
	 */
	public String[] WorldExclusions;

	/**
	 * Static. doLoadReloadTasks resets it to 45 on every load, and a config value can only lower
	 * it.
	 */
	public static int MAX_PLAYER_SACKS;

	public static Boolean MAX_ENABLED_PER_SACK;

	public static Boolean CHEST_PROTECTION;

	public static Boolean RIGHT_CLICK_ACTIONS;

	public static Boolean ALLOW_OPEN_ON_RIGHT_CLICK;

	/**
	 * doLoadReloadTasks keeps it between 2 and 10 inclusive, and any value outside that range
	 * falls back to 2.
	 */
	public long KNAPSACK_GUI_DELAY;

	/**
	 * The outer key is a player's UUID string, which getGuiNode and setGuiNode compare ignoring
	 * case. The inner map links GUInodes node names to values, in the shape setPlayerGui builds.
	 */
	public Map<String, Map<String, String>> guiKnapsackPlayers = new HashMap<String, Map<String, String>>();

	/**
	 * Online players collected by grabOnlinePlayers at start-up. getUUID searches it by name, and
	 * so does getUUID2 in offline mode.
	 */
	public HashMap<UUID, String> players = new HashMap<UUID, String>();

	/**
	 * Every player the server knows, filled by grabServerPlayers at start-up and by the join
	 * listener for each player who joins, and searched by
	 * getPlayerName(String) and getUUID2.
	 */
	public HashMap<UUID, String> serverPlayers = new HashMap<UUID, String>();

	public String STASH_SACK = "STASH-SACK";

	public String STASH_CHEST = "STASH-CHEST";

	public String STASH_PLAYER = "STACH-PLAYER";

	public boolean KNAPSACK_RECOVERY;

	public boolean KNAPSACK_RECOVERY_UNLIMITED_AGE;

	public int KNAPSACK_RECOVERY_MIN;

	public int KNAPSACK_RECOVERY_MAX;

	public boolean ALLOW_PLAYERS_TO_DROP_SACKS;

	public boolean ALLOW_PLAYERS_TO_DROP_SACKS_EMPTY;

	public HashMap<String, Boolean> customActionBlocks = new HashMap<String, Boolean>();

	/**
	 * Container names, upper-cased, mapped to a flag. setNoStashingContainers fills it and
	 * getNoStashContainerStatus reads it.
	 */
	public HashMap<String, Boolean> nonStashingContainers = new HashMap<String, Boolean>();

	/**
	 * Maps a player UUID string to a scheduler task id. getPlayerHouseKeepingTask and
	 * getPlayerSackListingTask return 0 when a player has no entry.
	 */
	public HashMap<String, Integer> houseKeepingTask = new HashMap<String, Integer>();

	public HashMap<String, Integer> sackListingTask = new HashMap<String, Integer>();

	public int playerCleanDays;

	public int systemCleanDays;

	public HashMap<String, Material> SackMaterial = new HashMap<String, Material>();

	public boolean wasReloaded;

	/**
	 * onDisable clears these auto-fill caches, together with customActionBlocks. stashingMatrix
	 * and the player maps are not cleared there.
	 */
	public Map<String, Map<String, Boolean>> fillPlayerInfo = new HashMap<String, Map<String, Boolean>>();

	public Map<String, Map<Integer, String>> fillSackItems = new HashMap<String, Map<Integer, String>>();

	public Map<String, List<Integer>> fillSacksPreferred = new HashMap<String, List<Integer>>();

	public Map<String, Map<Integer, Boolean>> fillSacksInvFull = new HashMap<String, Map<Integer, Boolean>>();

	public Map<String, Map<Integer, String>> fillSackFlags = new HashMap<String, Map<Integer, String>>();

	public Map<String, Map<String, List<String>>> stashingMatrix = new HashMap<String, Map<String, List<String>>>();

	public void onEnable() {

		logger.log(
				Level.INFO,
				String.format("%s Initializing Knapsacks v%s%s ",
						logPrefix, this.verRevRel, this.verRevRelAd));
		// Runs first because the userdata folder holds the SQLite file that doLoadReloadTasks
		// later connects to.
		this.CheckFolderStructure();
		// Later steps call SackData.instance, Sounds.instance, Migrations.instance and
		// SackMethods.instance, as well as static methods on NotificationServices, SackItems and
		// ActionBlocks. Keep these constructions ahead of doLoadReloadTasks, and ahead of the
		// SackData.instance.cleanup call in onDisable.
		new NotificationServices(this);
		new InventoryManager(this);
		new SystemMethods(this);
		new SackMethods(this);
		new SackData(this);
		new SackItems(this);
		new SackParser(this);
		new SackSizes(this);
		new Anvils(this);
		new Workbenches(this);
		new Chests(this);
		new Vehicles(this);
		new ActionBlocks(this);
		new FillMethods(this, null, true);
		new SackLinkMethods(this);
		new PortMethods(this);
		new Sounds(this);
		new SoundEvents(this);
		new PlayerFeeds(this, true);
		new WorldManager(this);
		new Migrations(this);
		// Each listener field is registered here, and only after this do Bukkit events reach it.
		PluginManager pm = this.getServer().getPluginManager();
		pm.registerEvents(this.playerLoginOutListener, this);
		pm.registerEvents(this.playerPickupItemListener, this);
		pm.registerEvents(this.playerMoveListener, this);
		pm.registerEvents(this.playerInteractListener, this);
		pm.registerEvents(this.playerBlockBreakListener, this);
		pm.registerEvents(this.creatureSpawnEventListener, this);
		pm.registerEvents(this.playerClickListener, this);
		pm.registerEvents(this.playerInventoryOpenListener, this);
		pm.registerEvents(this.playerDropItemListener, this);
		pm.registerEvents(this.playerInvenotoryCloseListener, this);
		pm.registerEvents(this.playerDeathReSpawnListener, this);
		pm.registerEvents(this.playerNonCommandsListener, this);
		pm.registerEvents(this.playerGameModes, this);
		pm.registerEvents(this.playerListenerGeneral, this);
		// This reads whatever NotificationServices holds at this moment, before onLoadConfig below
		// merges the config defaults.
		this.startupConsole = NotificationServices.getNsStartupConsoleEnabled();
		try {
			// getCommand looks up the knapsacks command declared for this plugin. Any exception
			// thrown in this block goes to the catch below, which logs it and disables the plugin,
			// the same result as doLoadReloadTasks returning false.
			this.getCommand("knapsacks").setExecutor(new KSCommand(this));
			this.onLoadConfig();
			if (this.doLoadReloadTasks()) {
				logger.log(Level.INFO,
						String.format("%s Successfully initialized!", logPrefix));
			} else {
				logger.log(Level.INFO, String.format("%s There were issues initializing Knapsacks!", logPrefix));
				this.getServer().getPluginManager().disablePlugin(this);
			}
		} catch (Exception e) {
			logger.severe(String.format(
					"%s%s Disabled! Unable to connect to Knapsack Databases!",
					this.logPrefix, this.getDescription().getName()));
			logger.severe(String.format(
					"[%s] - Initialization Error(s): %s - %s", this.logPrefix,
					this.getDescription().getName(), e.getMessage()));
			this.getServer().getPluginManager().disablePlugin(this);
		}
	}

	/**
	 * SackData cleanup runs before the pending tasks are cancelled. Only pending tasks owned by
	 * this plugin are cancelled.
	 */
	public void onDisable() {

		SackData.instance.cleanup();
		List<BukkitTask> tasks = Bukkit.getScheduler().getPendingTasks();
		for (BukkitTask t : tasks) {
			// Compares by identity, so only tasks whose owner is this plugin instance are
			// cancelled.
			if (t.getOwner() == this) {
				System.out.println("Cancelling Knapsack Tasks-: #" + t.getTaskId() + ", owner: "
						+ t.getOwner().getName() + ", isSync? : " + t.isSync());
				t.cancel();
			}
		}

		System.out.println("Cleaning Player Fill Nodes/System Housekeeping Nodes...");
		// Clears the per-player auto-fill caches and the custom action blocks. The player maps,
		// GUI nodes, task-id maps and stash-container map keep their contents.
		fillPlayerInfo.clear();
		fillSackFlags.clear();
		fillSackItems.clear();
		fillSacksPreferred.clear();
		fillSacksInvFull.clear();
		customActionBlocks.clear();

		logger.log(Level.INFO, String.format("%s has been disabled....",
				logPrefix));
	}

	public void onLoadConfig() {
		logger.log(Level.INFO, String.format("%s Building Configurations...!",
				logPrefix));

		// With copyDefaults on, any key missing from the loaded config takes its value from the
		// defaults packaged with the plugin. saveConfig then writes the merged result, so the
		// getters below find their keys whenever the defaults contain them.
		this.getConfig().options().copyDefaults(true);
		this.getConfig().options().copyHeader(true);
		this.getConfig().options().configuration();
		this.saveConfig();
	}

	public void CheckFolderStructure() {
		// getDataFolder() is created on its own. The userdata folder is built from PluginDir so
		// that it matches the path inside pluginPlayerDB.
		File dir = this.getDataFolder();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File fuserdata = new File(PluginDir + File.separator + "userdata");
		if (!fuserdata.exists()) {
			logger.log(Level.WARNING,
					String.format(
							"%s UserData folder does not exist. Creating 'userdata' Folder",
							logPrefix));
			fuserdata.mkdirs();
		}
	}

	private boolean setupPermissions() {
		// Asks the Bukkit services manager for Vault's Permission service. With none registered,
		// permission keeps its current value, null at start, and false is returned.
		RegisteredServiceProvider<Permission> permissionProvider = this
				.getServer()
				.getServicesManager()
				.getRegistration(
						net.milkbowl.vault.permission.Permission.class);
		if (permissionProvider != null) {
			this.permission = permissionProvider.getProvider();
		}
		if (this.permission != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean setupEconomy() {
		// Works like setupPermissions, but for Vault's Economy service.
		RegisteredServiceProvider<Economy> economyProvider = this.getServer()
				.getServicesManager()
				.getRegistration(net.milkbowl.vault.economy.Economy.class);
		if (economyProvider != null) {
			this.economy = economyProvider.getProvider();
		}
		if (this.economy != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean doLoadReloadTasks() {
		int msacks = 0;

		// Any exception from the steps below lands in the final catch, which logs its message and
		// returns false. A step that throws therefore also skips every step after it.
		try {
			
			// An offline-mode server only causes a warning here, and loading carries on.
			if (!this.getServer().getOnlineMode()) {
				System.out.println(this.msgHdr);
				logger.log(
						Level.WARNING,
						String.format(
								"%s Server is in off-line mode.  UUIDs for player Knapsacks may not be compatabile!",
								logPrefix));
			}
			
			System.out.println(this.msgHdr);
			// The results are ignored. With no Vault provider the field stays null, and any later
			// call through hasPermission relies on permission having been found here.
			this.setupEconomy();
			this.setupPermissions();

			Sounds.instance.setVolume(0); // $ISH > initialize base volume

			Sounds.instance.setPitch(0); // initialize base pitch

			if (this.startupConsole) {
				logger.log(Level.INFO,
						String.format("%s Starting Metric Builds...", logPrefix));
			}

			Metrics metrics = new Metrics(this);
			metrics.start();

		// == config/plugin existance
			
			this.movePick = this.getConfig().getInt(this.PLUGIN_MOVE_PICK);
			// The cap starts at 45 and a config value replaces it only when it lies strictly
			// between 0 and 45. A config value of 20 gives 20, while 0 or a missing key (getInt
			// gives 0) and 60 all leave it at 45.
			this.MAX_PLAYER_SACKS = 45;
			msacks = this.getConfig().getInt(this.CONFIG + this.CONFIG_MAX_PLAYER_SACKS);
			if (msacks > 0 && msacks < this.MAX_PLAYER_SACKS) {
				this.MAX_PLAYER_SACKS = msacks;
				if (this.startupConsole)
					logger.log(
							Level.INFO,
							String.format("%s MAX Player Knapsacks Override: Now %s",
									logPrefix, this.MAX_PLAYER_SACKS));
			} else {
				if (this.startupConsole)
					logger.log(
							Level.INFO,
							String.format("%s MAX Player Knapsacks: %s", logPrefix,
									this.MAX_PLAYER_SACKS));
			}

		
		// == toggles
		
			this.setPluginDebugMode();
			this.MAX_ENABLED_PER_SACK = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_MAX_PER_SACK);
			this.CHEST_PROTECTION = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_CHEST_PROTECTION);

	// ---------
	// ---RIGHT CLICKS

			this.RIGHT_CLICK_ACTIONS = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_RIGHT_CLICK_ACTIONS + this.CONFIG_RIGHT_CLICK_ACTIONS_ON);
			this.KNAPSACK_GUI_DELAY = this.getConfig().getLong(this.CONFIG + this.CONFIG_RIGHT_CLICK_ACTIONS + this.CONFIG_RIGHT_CLICK_ACTIONS_GUI_DELAY);
			// Worked cases: a value of 5 stays 5, while 0 (or a missing key), 1 and 15 all become
			// 2.
			if ((this.KNAPSACK_GUI_DELAY < 2) || (this.KNAPSACK_GUI_DELAY > 10)) {
				this.KNAPSACK_GUI_DELAY = 2;
			}
			this.ALLOW_OPEN_ON_RIGHT_CLICK = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_ALLOW_OPEN_ON_RIGHT_CLICK);

	// ---------
	// ---DROPS
			
			this.ALLOW_PLAYERS_TO_DROP_SACKS = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_ALLOW_PLAYERS_TO_DROP_KNAPSACKS + this.CONFIG_ALLOW_PLAYERS_TO_DROP_KNAPSACKS_ENABLED);
			// This reads Config.AllowPlayersToDropSacks.RequireEmpty. The line above reads the
			// .Enabled key of the same section.
			this.ALLOW_PLAYERS_TO_DROP_SACKS_EMPTY = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_ALLOW_PLAYERS_TO_DROP_KNAPSACKS + this.CONFIG_ALLOW_PLAYERS_TO_DROP_KNAPSACKS_EMPTY);

	// ---------
	// ---REALISM

			this.REALISM_FLYING = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_AUTO_FILL + this.CONFIG_AUTO_FILL_REALISM + this.CONFIG_AUTO_FILL_REALISM_FLYING);
			// The remaining realism flags follow the same pattern, each a boolean under
			// Config.AutoFill.Realism with false for a missing key.
			this.REALISM_SPRINTING = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_AUTO_FILL + this.CONFIG_AUTO_FILL_REALISM + this.CONFIG_AUTO_FILL_REALISM_SPRINTING);
			this.REALISM_ANIMALS = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_AUTO_FILL + this.CONFIG_AUTO_FILL_REALISM + this.CONFIG_AUTO_FILL_REALISM_ANIMALS);
			this.REALISM_MINECARTS = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_AUTO_FILL + this.CONFIG_AUTO_FILL_REALISM + this.CONFIG_AUTO_FILL_REALISM_MINECARTS);
			this.REALISM_BOATS = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_AUTO_FILL + this.CONFIG_AUTO_FILL_REALISM + this.CONFIG_AUTO_FILL_REALISM_BOATS);

	// ---------
	// ---RECOVERY
			
			this.KNAPSACK_RECOVERY = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_KNAPSACK_RECOVERY + this.CONFIG_KNAPSACK_RECOVERY_ENABLED);
			// Ages are read as plain ints. When recovery is on, the unlimited-age flag decides
			// which log lines appear below.
			this.KNAPSACK_RECOVERY_UNLIMITED_AGE = this.getConfig().getBoolean(this.CONFIG + this.CONFIG_KNAPSACK_RECOVERY + this.CONFIG_KNAPSACK_RECOVERY_UNLIMITED_AGE);
			this.KNAPSACK_RECOVERY_MIN = this.getConfig().getInt(this.CONFIG + this.CONFIG_KNAPSACK_RECOVERY + this.CONFIG_KNAPSACK_RECOVERY_MIN_AGE);
			this.KNAPSACK_RECOVERY_MAX = this.getConfig().getInt(this.CONFIG + this.CONFIG_KNAPSACK_RECOVERY + this.CONFIG_KNAPSACK_RECOVERY_MAX_AGE);

	// ---------
	// ---DETAILED LOGGING
			
			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format("%s Sack Maxes are: %s",
								logPrefix,
								this.MAX_ENABLED_PER_SACK ? "Enabled"
										: "Disabled"));
				logger.log(
						Level.INFO,
						String.format("%s Chest Protection is: %s",
								logPrefix,
								this.CHEST_PROTECTION ? "Enabled" : "Disabled"));
				logger.log(
						Level.INFO,
						String.format("%s Allowing Knapsack Right-Clicking: %s",
								logPrefix,
								this.ALLOW_OPEN_ON_RIGHT_CLICK ? "'Yes'"
										: "'No'"));
				logger.log(
						Level.INFO,
						String.format("%s Right-Click Behavior will: %s",
								logPrefix,
								this.RIGHT_CLICK_ACTIONS ? "'Do Normal Action'"
										: "'Open Knapsacks'"));
				logger.log(
						Level.INFO,
						String.format("%s Allowing Players to Drop Sacks: %s",
								logPrefix,
								this.ALLOW_PLAYERS_TO_DROP_SACKS ? "Enabled"
										: "Disabled"));
				logger.log(
						Level.INFO,
						String.format(
								"%s Sack Drops Required to be Empty: %s",
								logPrefix,
								this.ALLOW_PLAYERS_TO_DROP_SACKS_EMPTY ? "'Yes'"
										: "'No'"));
				logger.log(
						Level.INFO,
						String.format("%s AFill Realism: Fill while Flying: %s",
								logPrefix, this.REALISM_FLYING ? "'Yes'"
										: "'No'"));
				logger.log(
						Level.INFO,
						String.format(
								"%s AFill Realism: Fill while Sprinting: %s",
								logPrefix, this.REALISM_SPRINTING ? "'Yes'"
										: "'No'"));
				logger.log(
						Level.INFO,
						String.format(
								"%s AFill Realism: Fill while Riding Animals: %s",
								logPrefix, this.REALISM_ANIMALS ? "'Yes'"
										: "'No'"));
				logger.log(
						Level.INFO,
						String.format(
								"%s AFill Realism: Fill while Riding MineCarts: %s",
								logPrefix, this.REALISM_MINECARTS ? "'Yes'"
										: "'No'"));
				logger.log(
						Level.INFO,
						String.format(
								"%s AFill Realism: Fill while Riding Boats: %s",
								logPrefix, this.REALISM_BOATS ? "'Yes'" : "'No'"));
				logger.log(
						Level.INFO,
						String.format("%s Knapsack Recovery System is: %s",
								logPrefix, this.KNAPSACK_RECOVERY ? "'ON'"
										: "'OFF'"));
				// With unlimited age on, only that line is logged. Otherwise the plural rule for
				// the minimum gives 0 days, 1 day and 2 days. The maximum adds an s only above 1,
				// so 1 gives 1 day.
				if (this.KNAPSACK_RECOVERY && this.KNAPSACK_RECOVERY_UNLIMITED_AGE) {
					logger.log(
							Level.INFO,
							String.format(
									"%s Knapsack Recovery Unlimited Age is: %s",
									logPrefix, "'ON'"));
				} else if (this.KNAPSACK_RECOVERY) {
					logger.log(
							Level.INFO,
							String.format(
									"%s Knapsack Recovery Min Age: %s",
									logPrefix,
									this.KNAPSACK_RECOVERY_MIN
											+ (" day" + (this.KNAPSACK_RECOVERY_MIN <= 1 ? this.KNAPSACK_RECOVERY_MIN == 0 ? "s"
													: "" : "s"))));
					logger.log(
							Level.INFO,
							String.format(
									"%s Knapsack Recovery Max Age: %s",
									logPrefix,
									this.KNAPSACK_RECOVERY_MAX
											+ (" day" + (this.KNAPSACK_RECOVERY_MAX > 1 ? "s"
													: ""))));
				}
			}

	// -----------
	// Database connection
			
			logger.log(Level.INFO,
					String.format("%s Connecting to Knapsacks SQL...", logPrefix));

			// Must come before the table checks and migrations below, which all go through
			// SackData.instance.
			SackData.instance.connect();

			// Each Init method creates its table only when doesTableExist reports it missing, so a
			// repeated start-up leaves existing tables and their rows alone.
			this.InitOwnerDB();
			this.InitSackLinkageDB();
			this.InitSackSwapDB();

			// Runs after InitOwnerDB so the owners table is in place. Each call passes a column
			// name, a case-insensitive TEXT column type and a version string.
			Migrations.instance.doOwnersMigrations("AutoFills", "TEXT COLLATE NOCASE", "1.0.12"); // AutoFills
			Migrations.instance.doOwnersMigrations("AFPrefs", "TEXT COLLATE NOCASE", "1.0.12"); // Prefs
			Migrations.instance.doOwnersMigrations("AgeExempt", "TEXT COLLATE NOCASE", "1.0.22"); // Exempts
			Migrations.instance.doOwnersMigrations("OldPName", "TEXT COLLATE NOCASE", "1.0.22"); // OldName
			Migrations.instance.doOwnersMigrations("OldPNameDate", "TEXT COLLATE NOCASE", "1.0.22"); // OldNameDate
			
			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format("%s Generating Knapsack Recipes...",
								logPrefix));
			}

			SackItems.createRecipes();

			if (this.startupConsole) {
				logger.log(Level.INFO,
						String.format("%s Generating Players Lists...", logPrefix));
			}

			// getUUID searches the online map and getUUID2 searches the full server map by name.
			// Both maps are keyed by UUID, so a second fill overwrites stored names with the
			// current ones.
			this.grabOnlinePlayers();
			
			this.grabServerPlayers();

			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format("%s Generating Reserved Names...",
								logPrefix));
			}

			// Built before the debug print below and before any isReservedName call, both of which
			// read ReservedNames.
			this.buildReservedNames();
			if (this.debug) {
				this.showReservedNames();
				System.out
						.println("---------------------------------------------------------");
			}

			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format(
								"%s Generating Custom Action Blocks...",
								logPrefix));
			}
			
			ActionBlocks.setCustomActonBlocks();

			if (this.startupConsole) {
				logger.log(Level.INFO,
						String.format("%s Generating World Exclusions...", logPrefix));
			}

			this.buildWorldExclusions();

			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format(
								"%s Generating Disallowed Stash Containers...",
								logPrefix));
			}

			// Each row that is kept needs a comma. If a row has none, the exception it throws ends
			// this method with false, and onEnable then disables the plugin.
			this.setNoStashingContainers();

			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format("%s Generating Recipe Materials List...",
								logPrefix));
			}

			SackItems.buildSackMaterials();
			// Both clean-up settings are read as ints, and a missing key gives 0.
			this.playerCleanDays = this.getConfig().getInt(this.CONFIG + this.CONFIG_PLAYER_CLEAN_UP_DAYS);
			this.systemCleanDays = this.getConfig().getInt(this.CONFIG + this.CONFIG_SYSTEM_CLEAN_UP_DAYS);

			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format("%s Player CleanUp Days: %s",
								logPrefix, this.playerCleanDays));
				logger.log(
						Level.INFO,
						String.format("%s System CleanUp Days: %s",
								logPrefix, this.systemCleanDays));
				logger.log(
						Level.INFO,
						String.format("%s General Console: '%s' ",
								logPrefix,
								NotificationServices.getNsGeneralConsoleEnabled() ? "Enabled"
										: "Disabled"));
				logger.log(
						Level.INFO,
						String.format("%s Tasks Console: '%s' ",
								logPrefix,
								NotificationServices.getNsTasksConsoleEnabled() ? "Enabled"
										: "Disabled"));
				logger.log(
						Level.INFO,
						String.format(
								"%s Player Clean On Confirm is: '%s' ",
								logPrefix,
								NotificationServices.getEventExpiryCleanOnConfirm()
										.booleanValue() ? "- ON -"
										: "- OFF -"));

				logger.log(
						Level.INFO,
						String.format(
								"%s Player Auto Clean At Logout is: '%s' ",
								logPrefix,
								NotificationServices
										.getEventExpiryAutoCleanAtLogout()
										.booleanValue() ? "Enabled"
										: "Disabled"));
				logger.log(
						Level.INFO,
						String.format("%s Expired Sack Events: '%s' ",
								logPrefix,
								NotificationServices.getEventExpiryEnabled()
										.booleanValue() ? "Enabled"
										: "Disabled"));
				if (NotificationServices.getEventExpiryEnabled()) {
					logger.log(
							Level.INFO,
							String.format("%s Expired Sack Lists: '%s' ",
									logPrefix,
									NotificationServices.getEventExpiryListOn()
											.booleanValue() ? "Turned On"
											: "Turned Off"));
					logger.log(
							Level.INFO,
							String.format(
									"%s Expired Sack Lists Show '%s' Notification",
									logPrefix,
									NotificationServices.getEventExpiryListPos()));
					logger.log(
							Level.INFO,
							String.format(
									"%s Expired Sack Lists Are: '%s' ",
									logPrefix,
									NotificationServices
											.getEventExpiryListOnce()
											.booleanValue() ? "Shown Once"
											: "Always Shown"));
				}
			}

			if (this.startupConsole) {
				logger.log(
						Level.INFO,
						String.format("%s Performing System Auto Clean...",
								logPrefix));
			}

			// Runs last, after the database, the player maps and the clean-up day settings have
			// been loaded.
			SackMethods.instance.getSystemAgedSacks();

			System.out
					.println("---------------------------------------------------------");

			// Reached only when every step above finished without throwing.
			return true;
		} catch (Exception e) {
			logger.severe(String.format(
					"%s %s - Generation Error(s): %s;- follow debug trial!!!",
					this.logPrefix, this.getDescription().getName(),
					e.getMessage()));

			return false;
		}
	}

	public void showReservedNames() {
		// Prints each entry with its index, for example [0]: ADMIN. When ReservedNames is still
		// null it prints nothing.
		int x = 0;
		if (this.ReservedNames != null) {
				for (String resNames : this.ReservedNames) {
					System.out.println("[" + x + "]: " + resNames);
					x++;
				}
			return;
		}
	}

	public Boolean hasSizePermission(Player player, int size) {

		// Only the six sizes 9, 18, 27, 36, 45 and 54 have permission nodes, so any other size,
		// such as 10, returns true. A Player argument selects the public hasPermission overload,
		// so each check goes through Vault.
		if (size == 9 && !hasPermission(player, Perms.SIZE9.getNode())) {
			return false;
		}
		if (size == 18 && !hasPermission(player, Perms.SIZE18.getNode())) {
			return false;
		}
		if (size == 27 && !hasPermission(player, Perms.SIZE27.getNode())) {
			return false;
		}
		if (size == 36 && !hasPermission(player, Perms.SIZE36.getNode())) {
			return false;
		}
		if (size == 45 && !hasPermission(player, Perms.SIZE45.getNode())) {
			return false;
		}
		if (size == 54 && !hasPermission(player, Perms.SIZE54.getNode())) {
			return false;
		}

		return true;
	}

	public void InitOwnerDB() {
		if (SackData.instance.doesTableExist(this.OWNERS_TABLE)) {
			logger.info(String.format("%s Knapsack Owners SQL Initialized...",
					logPrefix));
		} else {
			logger.info(String
					.format("%s Building Knapsack Owners Table...", logPrefix));
			SackData.instance.createOwnerTable();
		}
	}

	public void InitSackLinkageDB() {
		if (SackData.instance.doesTableExist(this.SACK_LINKS_TABLE)) {
			logger.info(String.format("%s Knapsack Linkage SQL Initialized...",
					logPrefix));
		} else {
			logger.info(String.format("%s Building Sack Linkage Tables...",
					logPrefix));
			SackData.instance.createSackLinkageTable();
		}
	}

	public void InitSackSwapDB() {
		if (SackData.instance.doesTableExist(this.SACK_SWAP_TABLE)) {
			logger.info(String.format("%s Knapsack Swap SQL Initialized...",
					logPrefix));
		} else {
			logger.info(String.format("%s Building Sack Swap Tables...",
					logPrefix));
			SackData.instance.createSackSwapTable();
		}
	}

	public boolean hasSpace(Player player) {
		PlayerInventory inventory = player.getInventory();
		// firstEmpty looks for a completely empty storage slot. A partly filled stack does not
		// count as space.
		if (inventory.firstEmpty() > -1) { // -1 == full/none empty

			return true;
		} else {
			return false;
		}
	}

	

	public boolean sameKnapsackOwners(String sackOwner, Player player) {
		// Colour codes are stripped from both sides before a case-insensitive compare, so a
		// coloured owner name "Steve" matches a player named steve.
		return ChatColor.stripColor(sackOwner).equalsIgnoreCase(
				ChatColor.stripColor(player.getName()));
	}

	public boolean sameKnapsackOwnersUUID(String ownerUUID, Player player) {
		// UUID.toString gives lower-case hex, and equalsIgnoreCase also accepts stored UUID text
		// in upper case.
		return ownerUUID
				.equalsIgnoreCase(player.getUniqueId().toString());
	}

	public void grabOnlinePlayers() {
		// Uses the array form of getOnlinePlayers. Only players online when this runs are added.
		Player[] onlinePlayers = this.getServer().getOnlinePlayers();
		for (Player player : onlinePlayers) {
			this.players.put(player.getUniqueId(), player.getName());
		}
	}
	
	 public void grabServerPlayers() {
	     // Covers every player the server has data for, online or not, keyed by UUID.
	     OfflinePlayer[] allPlayers = this.getServer().getOfflinePlayers();
	     for (OfflinePlayer player : allPlayers) {
	         this.serverPlayers.put(player.getUniqueId(), player.getName());
	     }
	 }
	
	public String getPlayerName(String uuid) {
		String name = null;

		// Scans every entry and compares the UUID text ignoring case. Because the keys are unique,
		// at most one entry matches, and null comes back when none does.
		Set<Entry<UUID, String>> players = this.serverPlayers
				.entrySet();
		for (Entry<UUID, String> entry : players) {
			UUID plUUID = entry.getKey();
			if (plUUID.toString().equalsIgnoreCase(uuid)) {
				name = entry.getValue();
			}
		}

		return name;
	}

	
	public Player getPlayerFromStringUUID(String uuidPlayer) {
		// Maps the stored owner name to a UUID through getUUID, which searches only the
		// online-player map. The server lookup then returns null when that player is not online.
		String name = SackData.instance.getSackOwnerName(uuidPlayer).toString();
		if (name != null ) {
			UUID uuid = this.getUUID(name);
			return this.getServer().getPlayer(uuid);
		} else {
			return null;
		}
	}
	
	public String getPlayerName(UUID uuid) {
		return getPlayerName(uuid, this.getServer());
	}

	public static String getPlayerName(UUID uuid, Server server) {
		// Asks for the online player first and falls back to the offline record. It throws a
		// RuntimeException only when the server returns no player object at all.
		Player playerOnline = server.getPlayer(uuid);
		OfflinePlayer playerOffline = null;

		if (playerOnline != null) {
			return playerOnline.getName();
		} else {
			playerOffline = server.getOfflinePlayer(uuid);
			if (playerOffline != null) {
				return playerOffline.getName();
			}
		}
		throw new RuntimeException("Couldn't get name of player for UUID="
				+ uuid);
	}

	public String getVersion() {
		return this.verRevRel;
	}

	public String getVersionAd() {
		return this.verRevRelAd;
	}

	public String getPluginLink() {
		return this.verLink;
	}

	public String getVersionBuild() {
		return this.verBuild;
	}

	public boolean nonOwnerRenaming() {
		// Reads Config.AllowNonOwnerRenaming, and a missing key gives false.
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_ALLOW_NON_OWNER_RENAME);
	}

	public boolean nonOwnerTakeOwner() {
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_ALLOW_NON_OWNER_TAKE_OWNERSHIP);
	}

	public boolean sackEnabled(String sack) {
		// Reads the value as text and compares it with TRUE ignoring case, so a YAML boolean true
		// also passes, because getString turns it into "true". The path has no Config prefix.
		return this.getConfig()
				.getString(this.CONFIG_KNAPSACKS + SackItems.getEnumSackName(sack) + this.CONFIG_KNAPSACKS_ENABLED)
				.equalsIgnoreCase("TRUE");
	}

	public boolean allowStashing() {
		// Reads Config.KnapsackStashing.Enabled, and the method below reads .AllowCrafted in the
		// same section.
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_SACK_STASHING + this.CONFIG_SACK_STASHING_ENABLED);
	}

	public boolean allowCraftStashing() {
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_SACK_STASHING + this.CONFIG_SACK_STASHING_CRAFTED);
	}

	public boolean autoFillEnabled() {
		// Reads Config.AutoFill.Enabled as text, and only a case-insensitive TRUE returns true.
		return this.getConfig().getString(this.CONFIG + this.CONFIG_AUTO_FILL
				+ this.CONFIG_AUTO_FILL_ON).equalsIgnoreCase("TRUE");
	}

	public String globallyBlackListed() {
		// Returns the raw setting at Config.BlackListed.Items, unparsed.
		return this.getConfig().getString(this.CONFIG + this.CONFIG_BLACK_LISTED
				+ this.CONFIG_BLACK_LISTED_ITEMS);
	}

	public boolean sackAutoFillFirst(String sack) {
		// Reads the per-sack setting Knapsacks.<enum name>.AutoFillSackFirst as text, and only
		// TRUE, ignoring case, returns true.
		return this.getConfig().getString(
				this.CONFIG_KNAPSACKS
						+ SackItems.getEnumSackName(sack) + this.CONFIG_KNAPSACKS_AUTO_FILL_SACK_FIRST).equalsIgnoreCase(
				"TRUE");
	}

	public String sackBlackListed(String sack) {
		// Returns the raw per-sack text at Knapsacks.<enum name>.BlackListed.
		return this.getConfig().getString(
				this.CONFIG_KNAPSACKS
						+ SackItems.getEnumSackName(sack) + this.CONFIG_KNAPSACKS_BLACK_LISTED);
	}

	public boolean isNamePlusGuiTooLong(String name) {
		// Adds 2 to the 8 characters of KNAPSACK_GUI before comparing with GUI_MAX. A 22-character
		// name gives 32 and passes, while a 23-character name gives 33 and is too long.
		if ((this.KNAPSACK_GUI.length() + 2 + name.length()) > this.GUI_MAX) {
			return true;
		}
		return false;
	}

	public void setPluginDebugMode() {
		// Assigns the static debug flag, so the new value is seen through every reference to
		// Knapsacks.debug.
		this.debug = this.getConfig().getBoolean(this.PLUGIN_DEBUG);
	}

	public String getPluginConfigVer() {
		return this.getConfig().getString(this.PLUGIN_CONFIG_VER);
	}

	public String getPluginDataBaseVer() {
		return this.getConfig().getString(this.PLUGIN_DB_VER);
	}

	public void buildReservedNames() {
		// Spaces are removed but case is kept, because isReservedName upper-cases both sides.
		// "Admin, Owner" becomes [Admin, Owner]. An empty setting becomes a single empty entry,
		// which isReservedName treats as the end of the list.
		this.ReservedNames = this.getConfig()
				.getString(this.CONFIG + this.CONFIG_RESERVED_NAME_TAGS)
				.replaceAll(" ", "").split(",");
	}

	public void buildWorldExclusions() {
		// Lower-cased, with spaces removed and split on commas. "World_Nether, End" becomes
		// [world_nether, end].
		this.WorldExclusions = this.getConfig()
				.getString(this.CONFIG + this.CONFIG_WORLD_EXCLUSIONS)
				.toLowerCase().replaceAll(" ", "").split(",");
	}

	public boolean getDeathSacksEnabled() {
		// Reads Config.KeepOnDeath.Enabled.
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_KEEP_ON_DEATH + this.CONFIG_KEEP_ON_DEATH_ENABLED);
	}

	public boolean hasPermission(Player player, String node) {
		// Asks the Vault provider directly, so it needs setupPermissions to have found one.
		return this.permission.has(player, node);
	}

	public boolean hasPermission(String world, OfflinePlayer offPlayer,
			String node) {
		// A world-specific Vault check that works for an OfflinePlayer, so the player need not be
		// online.
		return this.permission.playerHas(world, offPlayer, node);
	}

	public boolean getInterfaceEnabled() {
		// The interface getters all read under Config.KnapsackInterface. This one reads
		// Config.KnapsackInterface.Enabled.
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_ENABLED);
	}

	public boolean getInterfaceLogAdmin() {
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_LOG_ADMIN);
	}

	public int getInterfaceListPageLimit() {
		return this.getConfig().getInt(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_PAGE_LIMIT);
	}

	public int getInterfaceTool() {
		// Returns the tool as an int setting, and a missing key gives 0.
		return this.getConfig().getInt(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_TOOL);
	}

	public String getInterfaceCmd() {
		return this.getConfig()
				.getString(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_COMMAND);
	}

	public String getInterfaceToolNotInHand() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_TOOL_NOT_IN_HAND);
	}

	public String getInterfaceToolNotHolding() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_TOOL_NOT_HOLDING);
	}

	public boolean getInterfaceMsgEnabled() {
		return this.getConfig().getBoolean(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_MESSAGING
						+ this.CONFIG_KNAPSACK_INT_MSG_ENABLED);
	}

	public String getInterfaceMsgModeOn() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_MESSAGING
						+ this.CONFIG_KNAPSACK_INT_MSG_MODE_ON);
	}

	public String getInterfaceMsgModeOff() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_MESSAGING
						+ this.CONFIG_KNAPSACK_INT_MSG_MODE_OFF);
	}

	public String getInterfaceMsgSackModeOn() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_MESSAGING
						+ this.CONFIG_KNAPSACK_INT_MSG_SACKMODE_ON);
	}

	public String getInterfaceMsgSackModeTrans() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_MESSAGING
						+ this.CONFIG_KNAPSACK_INT_MSG_SACKMODE_TRANS);
	}

	public String getInterfaceMsgSackModeOff() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_MESSAGING
						+ this.CONFIG_KNAPSACK_INT_MSG_SACKMODE_OFF);
	}

	public List<String> getInterfacePlugins() {
		// Returns the list at Config.KnapsackInterface.Plugins.
		return this.getConfig()
				.getStringList(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_PLUGINS);
	}

	public String getInterfaceFiller() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_FILLER
						+ this.CONFIG_KNAPSACK_INT_FILLER_ITEM);
	}

	public int getInterfaceFillerSubId() {
		// Returns the filler sub-id as an int, and a missing key gives 0.
		return this.getConfig().getInt(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_FILLER
						+ this.CONFIG_KNAPSACK_INT_FILLER_SUBID);
	}

	public String getInterfaceFillerDisplay() {
		return this.getConfig().getString(
				this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_FILLER
						+ this.CONFIG_KNAPSACK_INT_FILLER_DISPLAY);
	}

	public List<String> getInterfaceFillerLorePlayer() {
		return this.getConfig()
				.getStringList(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_FILLER
						+ this.CONFIG_KNAPSACK_INT_FILLER_LORE + this.CONFIG_KNAPSACK_INT_FILLER_LORE_PLAYER);
	}

	public List<String> getInterfaceFillerLoreKnapsack() {
		return this.getConfig()
				.getStringList(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_FILLER
						+ this.CONFIG_KNAPSACK_INT_FILLER_LORE + this.CONFIG_KNAPSACK_INT_FILLER_LORE_SACK);
	}

	public List<String> getInterfaceFillerLoreStashedSack() {
		return this.getConfig()
				.getStringList(this.CONFIG + this.CONFIG_KNAPSACK_INT + this.CONFIG_KNAPSACK_INT_FILLER
						+ this.CONFIG_KNAPSACK_INT_FILLER_LORE + this.CONFIG_KNAPSACK_INT_FILLER_LORE_STASHED);
	}

	public boolean getHeldKnapsackItemChangeInfo() {
		// The held-change getters all read under Config.HeldKnapsackChanges. This one reads its
		// .Enabled flag.
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_HELD_CHANGES + this.CONFIG_HELD_CHANGES_ENABLED);
	}

	public String getHeldKnapsackItemChangeInfoTagline() {
		return this.getConfig().getString(this.CONFIG + this.CONFIG_HELD_CHANGES + this.CONFIG_HELD_CHANGES_TAGLINE);
	}

	public boolean getHeldInterfaceToolShowMode() {
		return this.getConfig().getBoolean(this.CONFIG + this.CONFIG_HELD_CHANGES + this.CONFIG_HELD_CHANGES_TOOL_SHOW_MODE);
	}

	public String getHeldInterfaceToolModeTagLine() {
		return this.getConfig().getString(this.CONFIG + this.CONFIG_HELD_CHANGES + this.CONFIG_HELD_CHANGES_TOOL_TAGLINE);
	}

	/** Read as 0 = Spy, 1 = Link, 2 = Override. */
	public List<String> getHeldInterfaceToolModesDisplays() {
		return this.getConfig().getStringList(this.CONFIG + this.CONFIG_HELD_CHANGES + this.CONFIG_HELD_CHANGES_TOOL_MODES);
	}

	// ==========================================================
	// $NEWMETHOD > check for reserved names pattern
	// ==========================================================

	public Boolean isReservedName(String name) {

		// The name is upper-cased and split on single spaces, so the first element is the first
		// word. "new bag" gives NEW, which equals the trimmed "New" ignoring case, so it is
		// reserved. "Newbie bag" gives NEWBIE and moves on to the next checks.
		String[] names = name.toUpperCase().split(" ");
		if (names != null) {
			// Two fixed rules come before the configured list: a first word of New or Crafted, and
			// any '<' or '>' anywhere in the name.
			if ((names[0].compareToIgnoreCase(this.KNAPSACK_CRAFTED.trim()) == 0 || (names[0]
					.compareToIgnoreCase(this.KNAPSACK_NEW.trim()) == 0))) {
				return true; // reserved start names
			} else if (name.indexOf("<") >= 0) {
				return true; // reserved HTML glyphs
			} else if (name.indexOf(">") >= 0) {
				return true;
			}
		} else {
			return true;
		}

		// The pattern is read on every call and upper-cased, so the config may use any case. A
		// value other than ANY, BEGINNING or END matches no case of the switch, and the method
		// falls through to false.
		String pattern = this.getConfig()
				.getString(this.CONFIG + this.CONFIG_RESERVED_PATTERN).toUpperCase();
		if (this.ReservedNames.length > 0) {
			for (String resNames : this.ReservedNames) {
				// An empty entry stops the whole scan, so the entries listed after it in
				// ReservedNames are never compared.
				if (resNames.isEmpty() == true) { // empty config array entry
					break;
				}
				switch (pattern) {
				case "ANY": {
					// Under ANY the entry may sit anywhere. The entry ADMIN matches "MyAdminBag",
					// while BEGINNING would need "AdminBag" and END would need "BagAdmin".
					if (name.toUpperCase().contains(resNames.toUpperCase())) {
						return true;
					}
					break;
				}
				case "BEGINNING": {
					if (name.toUpperCase().startsWith(resNames.toUpperCase())) {
						return true;
					}
					break;
				}
				case "END": {
					if (name.toUpperCase().endsWith(resNames.toUpperCase())) {
						return true;
					}
					break;
				}
				}
			}
		}

		return false;
	}

	// ==========================================================
	// $NEWMETHOD > setup for player gui access
	// ==========================================================

	public Map<String, String> setPlayerGui(Player player, String id,
			String owner, String size) {
		// The map is only returned. getGuiNode and setGuiNode see it once it is stored in
		// guiKnapsackPlayers under the player's UUID string.
		Map<String, String> playerGui = new HashMap<String, String>();

		playerGui.put(GUInodes.OPEN_ID.getNode(), id);
		playerGui.put(GUInodes.OPEN_OWNER.getNode(), owner);
		playerGui.put(GUInodes.OPEN_SIZE.getNode(), size);
		// The key is seeded with null because setGuiNode can only update keys that already exist.
		// Without this entry a later inventory-location write would be lost.
		playerGui.put(GUInodes.INV_OPEN_LOC.getNode(), null);

		return playerGui;
	}

	// ==========================================================
	// $NEWMETHOD > read info nodes from gui players
	// ==========================================================

	public String getGuiNode(Player player, String guiNode) {
		String nodeName = null;

		// A linear scan over all GUI players, matching the UUID and then the node name ignoring
		// case. It returns "" when either is missing, but returns null for a node that exists with
		// a null value, such as a freshly seeded INV_OPEN_LOC.
		Set<Entry<String, Map<String, String>>> knapsackPlayers = this.guiKnapsackPlayers
				.entrySet();
		for (Entry<String, Map<String, String>> players : knapsackPlayers) {
			String uuid = players.getKey();
			if (this.debug) {
				System.out.println("getGuiNode:-uuid: " + uuid);
			}
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				Map<String, String> nodes = players.getValue();
				Set<Entry<String, String>> info = nodes.entrySet();
				for (Entry<String, String> node : info) {
					nodeName = node.getKey();
					if (nodeName.equalsIgnoreCase(guiNode)) {
						if (this.debug) {
							System.out.println("getGuiNode:: node:" + nodeName
									+ ", looking: " + guiNode);
						}
						return node.getValue();
					}
				}
			}
		}
		return "";
	}

	// ==========================================================
	// $NEWMETHOD > write info nodes for gui players
	// ==========================================================

	public void setGuiNode(Player player, String guiNode, String nodeValue) {
		String nodeName = null;

		Set<Entry<String, Map<String, String>>> knapsackPlayers = this.guiKnapsackPlayers
				.entrySet();
		// Only replaces the values of nodes that already exist for a matching player. An unknown
		// node name, or a player with no entry, leaves the map unchanged.
		for (Entry<String, Map<String, String>> players : knapsackPlayers) {
			String uuid = players.getKey();
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				Map<String, String> nodes = players.getValue();
				Set<Entry<String, String>> info = nodes.entrySet();
				for (Entry<String, String> node : info) {
					nodeName = node.getKey();
					if (nodeName.equalsIgnoreCase(guiNode)) {
						node.setValue(nodeValue);
					}
				}
			}
		}
		return;
	}
	
	public UUID getUUID2(String playerName) {
		System.out.println("onLineMode: " + this.getServer().getOnlineMode());
		
		// Offline mode searches the online-player map through getUUID and may return null. Online
		// mode searches serverPlayers by name ignoring case and throws when no entry matches.
		if (!this.getServer().getOnlineMode()) {
			return this.getUUID(playerName);
		} else {
			HashMap<UUID, String> pls = this.serverPlayers;
	        Set<Entry<UUID, String>> keys = pls.entrySet();
	        for (Iterator iterator = keys.iterator(); iterator.hasNext();)
	        {
	            java.util.Map.Entry<UUID, String> key = (java.util.Map.Entry<UUID, String>)iterator.next();
	            if(key.getValue().equalsIgnoreCase(playerName))
	                return key.getKey();
	        }
		}
		
		throw new RuntimeException("Couldn't get UUID for player: " + playerName);
	}

	public UUID getUUID(String playerName) {
		UUID uuid = null;
		// Searches only the players map filled at start-up, matching names ignoring case, and
		// returns null when no name matches.
		HashMap<UUID, String> pls = this.players;
        Set<Entry<UUID, String>> keys = pls.entrySet();
        for (Iterator iterator = keys.iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry<UUID, String> key = (java.util.Map.Entry<UUID, String>)iterator.next();
            if(key.getValue().equalsIgnoreCase(playerName))
                return key.getKey();
        }

		return uuid;
	}

	@SuppressWarnings("unused")
	public int getPlayerHouseKeepingTask(String playerUUID) {
		String uuid = null;
		int id = 0;

		// Matches the UUID string ignoring case and stops at the first hit. It returns 0 when the
		// player has no task entry.
		Set<Entry<String, Integer>> tasks = this.houseKeepingTask
				.entrySet();
		for (Entry<String, Integer> entry : tasks) {
			uuid = entry.getKey();
			if (uuid.equalsIgnoreCase(playerUUID)) {
				id = entry.getValue();
				break;
			}
		}
		return id;
	}

	@SuppressWarnings("unused")
	public int getPlayerSackListingTask(String playerUUID) {
		String uuid = null;
		int id = 0;

		// Works like getPlayerHouseKeepingTask, but over the sack-listing task map, with the same
		// result of 0 for no entry.
		Set<Entry<String, Integer>> tasks = this.sackListingTask
				.entrySet();
		for (Entry<String, Integer> entry : tasks) {
			uuid = entry.getKey();
			if (uuid.equalsIgnoreCase(playerUUID)) {
				id = entry.getValue();
				break;
			}
		}
		return id;
	}

	public void setNoStashingContainers() {
		List<String> containers = null;

		containers = this.getConfig()
				.getStringList(this.CONFIG + this.CONFIG_SACK_STASHING + this.CONFIG_SACK_STASHING_DISALLOW);
		// Rows that are exactly PLAYER, CREATIVE or MERCHANT (ignoring case) are skipped. Other
		// rows lose their spaces and are split on a comma: "furnace, true" stores FURNACE as true.
		// Boolean.valueOf gives false for any text other than true, ignoring case.
		for (String row : containers) {
			if (row.equalsIgnoreCase("PLAYER")
					|| row.equalsIgnoreCase("CREATIVE")
					|| row.equalsIgnoreCase("MERCHANT")) {
				continue;
			}
			row = row.replaceAll(" ", "");
			String[] disallow = row.split(",");
			this.nonStashingContainers.put(disallow[0].toUpperCase(),
					Boolean.valueOf(disallow[1]));
		}
	}

	public boolean getNoStashContainerStatus(String container) {

		// The keys are already upper case and equals is case-sensitive, so the caller must pass an
		// upper-case name. "CHEST" can match, but "chest" never does, and an unlisted container
		// returns false.
		for (Entry<String, Boolean> disallow : this.nonStashingContainers
				.entrySet()) {
			String noStashContainer = disallow.getKey().toUpperCase();
			if (noStashContainer.equals(container)) {
				return disallow.getValue();
			}
		}

		return false;
	}

	/**
	 * Checks a permission node, falling back to its parent nodes, their
	 * wildcards, the global wildcard and finally op status.
	 * 
	 * @param player
	 *            bukkit player
	 * @param node
	 *            node name
	 * @return true or false based on perms
	 */

	private boolean hasPermission(Permissible player, String node) {
		if (player.isPermissionSet(node)) {
			return player.hasPermission(node);
		}
		// Trims one segment at a time and checks each parent and its wildcard. For a.b.c, once
		// a.b.c itself is not set, it checks a.b, a.b.*, a and a.*, then *, and finally falls back
		// to op status.
		while (node.contains(".")) {
			node = node.substring(0, node.lastIndexOf("."));
			if (player.isPermissionSet(node)) {
				return player.hasPermission(node);
			}
			if (player.isPermissionSet(node + ".*")) {
				return player.hasPermission(node + ".*");
			}
		}
		if (player.isPermissionSet("*")) {
			return player.hasPermission("*");
		} else {
			return player.isOp();
		}
	}
}
