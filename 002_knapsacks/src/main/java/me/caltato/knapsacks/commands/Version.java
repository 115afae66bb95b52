/*
 * Prints a banner with the plugin's version, build, version suffix and link when the first
 * argument is "VER" in any case. For a non-player sender the color prefixes are left out, and
 * player is only assigned when the sender really is a player. The method always returns true.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 *  Command Handler for VERSION command
 */
public class Version extends CommandHandler
{
    /**
     * Reset on every call, then set whenever the sender is not a Player.
     */
    private boolean console;

    public Version(Knapsacks plugin)
    {
        super(plugin);
    }

    @Override
    protected Boolean OnCommand(CommandSender sender, String[] args) throws InterruptedException
    {
        this.sender = sender;
        console = false;

        // Any sender that isn't a player is handled as the console; only players are cast to Player.
        if (!(sender instanceof Player))
        {
            console = true;
        }
        else
        {
            player = (Player) sender;
        }

        // A missing argument or any word other than VER produces no output.
        if (args.length >= 1)
        {
            if (args[0].equalsIgnoreCase("VER"))
            {
                // Inline "&" color codes inside the strings are still sent as they are, whatever
                // the sender.
                this.sendMsg(((console) ? "" : ChatColor.GOLD) + "-----------------------------------------------------");
                this.sendMsg(((console) ? "" : ChatColor.DARK_AQUA) + "knapsacks by sackmaker (c) 2014-15. All Rights Reserved");
                this.sendMsg(((console) ? "" : ChatColor.AQUA) + "version: " + plugin.getVersion() + "-(&8" + plugin.getVersionBuild() + "&3) - " + plugin.getVersionAd());
                this.sendMsg(((console) ? "" : ChatColor.AQUA) + plugin.getPluginLink());
                this.sendMsg(((console) ? "" : ChatColor.GOLD) + "-----------------------------------------------------");
            }
        }
        return true;
    }

    @Override
    protected Boolean isInvalid(CommandSender sender, String node)
    {
        // Casts the sender to Player before the permission lookup, so it needs a player sender.
        if (!plugin.hasPermission((Player) sender, node))
        {
            this.sendMsg("&cYou don't have permission for that!");
            return true;
        }
        return false;
    }
}
