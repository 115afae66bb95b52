package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Bukkit API: a named command with its aliases and usage text. */
public abstract class Command {
	private final String name;
	private List<String> aliases = new ArrayList<String>();
	private String usage = "";
	private String description = "";

	protected Command(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public String getLabel() { return name; }
	public List<String> getAliases() { return aliases; }
	public Command setAliases(List<String> aliases) { this.aliases = aliases; return this; }
	public String getUsage() { return usage; }
	public Command setUsage(String usage) { this.usage = usage; return this; }
	public String getDescription() { return description; }
	public Command setDescription(String description) { this.description = description; return this; }

	public abstract boolean execute(CommandSender sender, String label, String[] args);
}
