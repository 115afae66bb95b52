package standin;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** Stand-in server: the console as a command sender, named CONSOLE; it holds every permission. */
public class StandInConsole implements ConsoleCommandSender {
	private final StandInServer server;

	StandInConsole(StandInServer server) {
		this.server = server;
	}

	public String getName() { return "CONSOLE"; }
	public Server getServer() { return server; }
	public boolean isOp() { return true; }
	/**
	 * Ignored here, where a real server's console throws UnsupportedOperationException.
	 */
	public void setOp(boolean value) { }
	public boolean hasPermission(String name) { return true; }
	public boolean isPermissionSet(String name) { return true; }

	public void sendMessage(String message) {
		for (String line : message.split("\n")) {
			server.out(ChatColor.stripColor(line));
		}
	}

	public void sendMessage(String[] lines) {
		for (String line : lines) sendMessage(line);
	}
}
