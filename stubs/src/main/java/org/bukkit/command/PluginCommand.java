package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API: a command a plugin declares in plugin.yml; runs its executor. */
public class PluginCommand extends Command {
	private final Plugin owner;
	private CommandExecutor executor;

	public PluginCommand(String name, Plugin owner) {
		super(name);
		this.owner = owner;
	}

	public Plugin getPlugin() { return owner; }
	public void setExecutor(CommandExecutor executor) { this.executor = executor; }

	@Override
	public boolean execute(CommandSender sender, String label, String[] args) {
		// Bukkit throws for a disabled plugin and checks permission; here neither happens.
		if (!owner.isEnabled() || executor == null) return false;
		boolean ok = executor.onCommand(sender, this, label, args);
		if (!ok && !getUsage().isEmpty()) {
			for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
		}
		return ok;
	}
}
