package org.bukkit.command;

/** Stand-in for the Bukkit API: a named command with its usage text. */
public abstract class Command {
	private final String name;
	private String usage = "";

	protected Command(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public String getUsage() { return usage; }
	public Command setUsage(String usage) { this.usage = usage; return this; }

	public abstract boolean execute(CommandSender sender, String label, String[] args);
}
