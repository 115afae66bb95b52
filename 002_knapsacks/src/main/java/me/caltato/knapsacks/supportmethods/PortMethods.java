/*
 * Finds a spot near a target location where a player can stand, and turns distances into words for
 * teleport messages. A spot is usable when isInBlock reports its block as unoccupied and the block
 * above it is air. isVectorBlocked applies this test to one coordinate, and scanForImmeadiateArea
 * checks a small cross of such points. scanForNonObstructedArea searches growing boxes of offsets
 * and sends status messages to the player or to the ported player.
 */
package me.caltato.knapsacks.supportmethods;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PortMethods
{
    private static Knapsacks plugin;

    public PortMethods(Knapsacks plugin)
    {
        PortMethods.plugin = plugin;
    }
    public static PortMethods instance = new PortMethods(plugin);

    /**
     * Later checks overwrite earlier ones, so 2000 first matches the over-200 band and then takes
     * the over-1500 text; zero and negative values give the closest text.
     */
    public String getDistance(int mtr)
    {
        String m0 = " very closeby... ";
        String m1 = " nearby ";
        String m2 = " closeby ";
        String m3 = " somewhere nearby...";
        String m4 = " far away... ";
        String m5 = " far, far away... ";
        String dist = "";

        if(mtr <= 1) dist = m0;
        if(mtr > 1 && mtr <= 10) dist = m1;
        if(mtr > 10 && mtr <= 99) dist = m2;
        if(mtr > 99 && mtr <= 200) dist = m3;
        if(mtr > 200) dist = m4;
        if(mtr > 1500) dist = m5;

        return dist;
    }

    /**
     * Picks a unit name by digit count: 5 gives meter, 50 decameter, 500 hectometer and 5000
     * kilometer; negative values give meter.
     */
    public String getUom(int mtr)
    {
        String uom = "";

        if(mtr <= 9) uom = "meter";
        if(mtr > 9 && mtr <= 99) uom = "decameter";
        if(mtr > 99 && mtr <= 999) uom = "hectometer";
        if(mtr > 999) uom = "kilometer";

        return uom;
    }

    public Location scanForImmeadiateArea(Location location)
    {
        Location areaLoc = null;
        boolean canPort = false;
        // The int cast truncates toward zero, so a coordinate of -3.7 becomes -3 rather than the
        // block index -4.
        int x = (int) location.getX();
        int y = (int) location.getY();
        int z = (int) location.getZ();

        if(Knapsacks.debug) System.out.println("----- ImmeadiateAreaScanPort ----");

        // First tries x offsets -1 to 1 at the same y and z, and stops at the first usable point.
        for(int xp = -1; xp <= 1; xp++)
        {
            if(Knapsacks.debug) System.out.println("xp: " + xp + "(" + (x + xp) + ") , x: " + x + ", y: " + y + ", z: " + z);
            areaLoc = isVectorBlocked(location, x + xp, y, z);
            if(areaLoc != null)
            {
                canPort = true;
                break;
            }
        }

        if(!canPort)
        {
            if(Knapsacks.debug) System.out.println("-----------------------------------------------------");

            // Only if that row fails, tries z offsets -2 to 2 along the original x, so offset 0 is
            // checked a second time.
            for(int zp = -2; zp <= 2; zp++)
            {
                if(Knapsacks.debug) System.out.println("zp: " + zp + "(" + (z + zp) + ") , x: " + x + ", y: " + y + ", z: " + z);
                areaLoc = isVectorBlocked(location, x, y, z + zp);
                if(areaLoc != null)
                {
                    canPort = true;
                    break;
                }

            }
        }

        if(Knapsacks.debug) System.out.println("----- ImmeadiateAreaScanPortExit ----");

        return (canPort ? areaLoc : null);
    }

    public boolean isInBlock(Location location)
    {
        // Any non-air block, lava included, counts as occupied; only air returns false.
        if(location.getBlock() == null) return false;
        if(location.getBlock().getType() == Material.AIR) return false;
        if(location.getBlock().getType() == Material.LAVA ||
           location.getBlock().getType() == Material.STATIONARY_LAVA) return true;

        return true;
    }

    public Location isVectorBlocked(Location loc, int x, int y, int z)
    {
        // Works on a clone so the caller's location stays unchanged; world, yaw and pitch carry
        // over, and the whole-number coordinates put the point on the block corner.
        Location ploc = loc.clone();
        ploc.setX(x);
        ploc.setY(y);
        ploc.setZ(z);
        if(!isInBlock(ploc) && ploc.getBlock().getRelative(BlockFace.UP).getType() == Material.AIR)
            return ploc;
        return null;
    }

    public Location scanForNonObstructedArea(Player player, Player otherPlayer,
                        boolean portOther, Location location, String consolePortMsg, boolean safeMsg, boolean isConsole)
    {
        Location portLoc = null;
        boolean canPort = false;
        // Each pass scans a box from the start offsets up to +4 on every axis; the upper bound
        // never grows, so widening only reaches further in the negative directions.
        int pass = 0, startX = -4, startY = -4, startZ = -3;

        if(safeMsg && !isConsole)
            Utils.sendMsg(player, "&2Port was obstructed. Searching for safe area...");

        while(!canPort || (pass > 1))
        {
            // Y is the outer loop, so the first usable point found has the lowest y, then the
            // lowest x, then the lowest z.
            for(int y = startY; y <= 4; y++)
            {
                for(int x = startX; x <= 4; x++)
                {
                    for(int z = startZ; z <= 4; z++)
                    {
                        portLoc = location.clone();
                        portLoc = portLoc.add(x, y, z);
                        if(!isInBlock(portLoc) && portLoc.getBlock().getRelative(BlockFace.UP).getType() == Material.AIR)
                        {
                            if(safeMsg)
                            {
                                if(!isConsole)
                                {
                                    Utils.sendMsg(player, "&aYou have been ported to a safe area nearby...");
                                }
                                else
                                {
                                    // Console ports report to the ported player only when
                                    // portOther is set and that player is online.
                                    if(portOther && otherPlayer.isOnline())
                                        Utils.sendMsg(otherPlayer, consolePortMsg);
                                }
                            }

                            canPort = true;
                            return portLoc;
                        }
                    }
                }
            }

            // widen the search area on each following pass
            if(pass == 0)
            {
                // The wider box also contains every point checked on the earlier pass, so those
                // are scanned again.
                startX = -6;
                startY = -6;
                startZ = -5;
            }
            else
            {
                // Three passes run in all, starting at -4, -6 and -8; after the third, pass is 2
                // and this break ends the search with a null result.
                if(pass != 1) break;
                if(safeMsg && !isConsole) Utils.sendMsg(player, "&2Alternate area was obstructed! Searching for safer area nearby...");

                startX = -8;
                startY = -8;
                startZ = -6;
            }
            pass++;
        }

        return (canPort ? portLoc : null);
    }
}
