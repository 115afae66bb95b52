/*
 * Guards blocks that hold Knapsack Links against being broken. Any break is cancelled while the
 * player is in spy, link or sack interface mode. Otherwise the block's location string is looked
 * up in the shared SackData store. An admin may remove any owned link, an owner may remove their
 * own, and anyone else is refused.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class KSPlayerBlockBreak extends Utils implements Listener {
    public KSPlayerBlockBreak(Knapsacks plugin) {
        super(plugin);
    }

    /**
     * HIGH priority runs after lower-priority listeners, so the isCancelled check below also
     * respects their cancellations.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerBreakBlock(BlockBreakEvent event)
            throws Exception {
        Player player = event.getPlayer();

        Block blk = event.getBlock();
        boolean isInSpyMode = Interface.getPlayerIntMode(player, Interface.Node.SPY.getNode()), isInLinkMode = Interface.getPlayerIntMode(player, Interface.Node.LINK.getNode()), isInSackMode = Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode());

        // no block breaking while in an interface mode
        if ((isInSpyMode) || (isInLinkMode) || (isInSackMode)) {
            event.setCancelled(true);
        }

        boolean hasEcoAdmin = false, isLink = false, isPlayersLink = false;

        if (!event.isCancelled()) {
            String linkLoc = SackLinkMethods.instance.convertBlockLoc(player, blk);
            String linkOwner = SackData.instance.getSackLinkOwner(linkLoc);
            int linkId = SackData.instance.getSackLinkId(linkLoc);

            // Only ids above zero count as a link here; any other id leaves the event untouched.
            if (linkId > 0) {
                // destroying a valid Knapsack Link, permssion?
                hasEcoAdmin = plugin.hasPermission(player, Perms.INT_ADMIN.getNode());
                // does the link have an owner?
                isLink = !linkOwner.isEmpty();
                // Compared ignoring case against the colour-stripped player name, so an empty
                // owner is never the player's own.
                isPlayersLink = (isLink ? linkOwner.equalsIgnoreCase(ChatColor.stripColor(player.getName())) : false);

                // Checked before ownership so admins always see this path; the owner's UUID is
                // fetched by link id because the link may belong to someone else.
                if ((hasEcoAdmin) && (isLink)) {
                    sendMsg(player, (isPlayersLink ? "" : new StringBuilder().append("&c").append(linkOwner).append("'s ").toString()) + "&2SackMode Link (&f" + linkId + "&2) &cremoved&2 at this location");
                    SackData.instance.deleteSackLink(SackData.instance.getSackLinkUUID(linkId), linkLoc);
                } else if (isPlayersLink) {
                    sendMsg(player, "&2SackMode Link (&f" + linkId + "&2) &cremoved&2 at this location");
                    SackData.instance.deleteSackLink(player.getUniqueId().toString(), linkLoc);
                } else if (isLink) {
                    sendMsg(player, "&cYou don't have permission to detroy &f" + linkOwner + "'s &cKnapsack Link");
                    // Cancelling keeps the block, so the link stays in place.
                    event.setCancelled(true);
                }
            }
        }
    }


}
