package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the game server (Bukkit/Spigot 1.8), which can't be had here. It loads one plug-in
 * from its jar (or from the class path, for tests), enables it with the data folder
 * plugins/&lt;name&gt; under the working folder, and then takes console lines: commands run as
 * the console, and the player actions of {@link ConsoleVerbs} fire the game's events. Every line
 * is followed by 20 ticks of the scheduler.
 */
public class StandInServer implements Server {
	private final PrintStream out;
	private final List<String> output = new ArrayList<String>();
	private final StandInScheduler scheduler = new StandInScheduler();
	private final StandInPluginManager pluginManager = new StandInPluginManager(this);
	private final ServicesManager servicesManager = new ServicesManager();
	private final StandInConsole console = new StandInConsole(this);
	private final Map<String, StandInWorld> worlds = new LinkedHashMap<String, StandInWorld>();
	private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
	private final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();
	private final List<Recipe> recipes = new ArrayList<Recipe>();
	private final ConsoleVerbs verbs = new ConsoleVerbs(this);
	private JavaPlugin plugin;
	private int nextEntityId = 1;
	private boolean stopped;

	public StandInServer(PrintStream out) {
		this.out = out;
		worlds.put("world", new StandInWorld(this, "world"));
		worlds.put("world_nether", new StandInWorld(this, "world_nether"));
		servicesManager.register(Permission.class, new StandInPermission());
		Bukkit.setServer(this);
		Logger root = Logger.getLogger("");
		for (Handler h : root.getHandlers()) root.removeHandler(h);
		root.addHandler(new Handler() {
			public void publish(LogRecord record) {
				log((record.getLevel() == Level.INFO ? "" : "[" + record.getLevel() + "] ") + record.getMessage());
			}

			public void flush() { }

			public void close() { }
		});
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Usage: java -jar standin-server.jar <plugin.jar>");
			System.exit(2);
		}
		StandInServer server = new StandInServer(System.out);
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, StandInServer.class.getClassLoader());
		server.loadPlugin(loader);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!server.isStopped() && (line = in.readLine()) != null) server.runLine(line);
		if (!server.isStopped()) server.runLine("stop");
	}

	/** Reads plugin.yml from the loader, makes the main class, declares its commands and enables it. */
	public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
		PluginDescriptionFile description;
		try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
			if (yml == null) throw new IllegalArgumentException("No plugin.yml in the plugin");
			description = new PluginDescriptionFile(yml);
		}
		JavaPlugin loaded = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
		loaded.init(this, description, new File("plugins", description.getName()));
		for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
			PluginCommand command = new PluginCommand(e.getKey(), loaded);
			Map<String, Object> props = (e.getValue() == null) ? new LinkedHashMap<String, Object>() : e.getValue();
			if (props.get("usage") != null) command.setUsage(String.valueOf(props.get("usage")));
			List<String> aliases = new ArrayList<String>();
			if (props.get("aliases") instanceof List) for (Object a : (List<?>) props.get("aliases")) aliases.add(String.valueOf(a));
			else if (props.get("aliases") != null) aliases.add(String.valueOf(props.get("aliases")));
			// Only the label and its aliases are registered; Bukkit also registers each command
			// under "pluginname:label".
			commands.put(e.getKey().toLowerCase(), command);
			for (String alias : aliases) commands.put(alias.toLowerCase(), command);
		}
		plugin = loaded;
		pluginManager.addPlugin(loaded);
		loaded.onLoad();
		pluginManager.enablePlugin(loaded);
		return loaded;
	}

	/** One console line, then 20 ticks. */
	public void runLine(String line) {
		String trimmed = line.trim();
		if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
		out("> " + trimmed);
		try {
			verbs.run(trimmed);
		} catch (RuntimeException e) {
			out("Error: " + e);
			e.printStackTrace(out);
		}
		if (!stopped) tick(20);
	}

	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			scheduler.tick();
			for (StandInWorld w : worlds.values()) for (StandInItem item : new ArrayList<StandInItem>(w.items)) item.tick();
		}
	}

	public void stop() {
		if (plugin != null) pluginManager.disablePlugin(plugin);
		stopped = true;
	}

	public boolean isStopped() { return stopped; }
	public JavaPlugin getPlugin() { return plugin; }

	/** Everything printed so far, for tests. */
	public List<String> getOutput() { return output; }

	void out(String line) {
		output.add(line);
		out.println(line);
	}

	void log(String message) {
		out(ChatColor.stripColor(message));
	}

	int nextEntityId() {
		return nextEntityId++;
	}

	// ---- players

	/** The player of that name, made on first use; the same name keeps the same UUID. */
	public StandInPlayer player(String name) {
		StandInPlayer p = players.get(name.toLowerCase());
		if (p == null) {
			p = new StandInPlayer(this, name);
			players.put(name.toLowerCase(), p);
		}
		return p;
	}

	public void join(String name) {
		StandInPlayer p = player(name);
		if (p.isOnline()) return;
		p.setOnline(true);
		pluginManager.callEvent(new PlayerJoinEvent(p));
	}

	public void quit(String name) {
		StandInPlayer p = player(name);
		if (!p.isOnline()) return;
		p.closeInventory();
		pluginManager.callEvent(new PlayerQuitEvent(p));
		p.setOnline(false);
	}

	/** Fires InventoryOpenEvent; the view opens unless a listener cancels it. */
	boolean openView(StandInPlayer player, InventoryView view) {
		InventoryOpenEvent event = new InventoryOpenEvent(view);
		pluginManager.callEvent(event);
		return !event.isCancelled();
	}

	/** A player's chat line: a command when it starts with "/". */
	void playerChat(StandInPlayer player, String message) {
		// A plain chat line is only printed here, and no chat event reaches listeners; the game
		// fires AsyncPlayerChatEvent first.
		if (message.startsWith("/")) verbs.playerCommand(player, message);
		else out("<" + player.getName() + "> " + message);
	}

	List<Entity> nearby(Entity from, double dx, double dy, double dz) {
		List<Entity> found = new ArrayList<Entity>();
		Location at = from.getLocation();
		for (Entity e : ((StandInWorld) from.getWorld()).getEntities()) {
			Location l = e.getLocation();
			if (e != from && Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
					&& Math.abs(l.getZ() - at.getZ()) <= dz) found.add(e);
		}
		return found;
	}

	// ---- Server

	public String getName() { return "StandIn"; }
	public String getVersion() { return "1.8-standin"; }
	/**
	 * This reports online mode, yet players get the name-based "OfflinePlayer:" UUIDs that an
	 * offline-mode server uses.
	 */
	public boolean getOnlineMode() { return true; }
	public StandInScheduler getScheduler() { return scheduler; }
	public StandInPluginManager getPluginManager() { return pluginManager; }
	public ServicesManager getServicesManager() { return servicesManager; }
	public StandInConsole getConsole() { return console; }
	/**
	 * The lookup is case-sensitive here, so "World" gives null; CraftBukkit lowercases the name
	 * first.
	 */
	public World getWorld(String name) { return worlds.get(name); }
	public List<Recipe> getRecipes() { return recipes; }

	/**
	 * Bukkit 1.8 returns a Collection here, not an array.
	 */
	public Player[] getOnlinePlayers() {
		List<Player> online = new ArrayList<Player>();
		for (StandInPlayer p : players.values()) if (p.isOnline()) online.add(p);
		return online.toArray(new Player[0]);
	}

	public OfflinePlayer[] getOfflinePlayers() {
		return players.values().toArray(new OfflinePlayer[0]);
	}

	/** The online player whose name is this one or starts with it, as the game matches. */
	public Player getPlayer(String name) {
		Player exact = getPlayerExact(name);
		if (exact != null) return exact;
		// This takes the first online player whose name starts with the text, in join order.
		// CraftBukkit picks the match whose name length is closest to the text.
		for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
		return null;
	}

	public Player getPlayerExact(String name) {
		StandInPlayer p = players.get(name.toLowerCase());
		return (p != null && p.isOnline()) ? p : null;
	}

	public Player getPlayer(UUID uuid) {
		for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(uuid)) return p;
		return null;
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		return player(name);
	}

	/** A player the server has seen, or one of that UUID it has never seen (with no name). */
	public OfflinePlayer getOfflinePlayer(UUID uuid) {
		for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(uuid)) return p;
		return new StandInPlayer(this, null, uuid);
	}

	public int broadcastMessage(String message) {
		Player[] online = getOnlinePlayers();
		for (Player p : online) p.sendMessage(message);
		console.sendMessage(message);
		return online.length;
	}

	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		if (size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 (got " + size + ")");
		return new StandInInventory(owner, InventoryType.CHEST, size, title);
	}

	public boolean addRecipe(Recipe recipe) {
		recipes.add(recipe);
		return true;
	}

	/** Runs "label args..." as the sender: the plug-in command of that name or alias. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] parts = commandLine.trim().split("\\s+");
		Command command = commands.get(parts[0].toLowerCase());
		if (command == null) return false;
		command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		return true;
	}

	public PluginCommand getPluginCommand(String name, Plugin owner) {
		PluginCommand command = commands.get(name.toLowerCase());
		return (command != null && command.getPlugin() == owner) ? command : null;
	}
}
