package me.caltato.knapsacks.listeners;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.tasks.OpenKnapsack;
import me.caltato.knapsacks.tasks.RecoverLostKnapsack;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * KSCreatureSpawnEvent is called once a CreatureSpawnEvent takes place.
 * 
 * Cancels spawner-egg spawns when the egg used is a knapsack (or a damaged knapsack)
 * held by a player in the world, then opens and recovers that knapsack.
 */
public class KSCreatureSpawnEvent extends Utils implements Listener {

	public KSCreatureSpawnEvent(Knapsacks plugin) {
		super(plugin);
	}

	@EventHandler
	public void onCreatureSpawn(org.bukkit.event.entity.CreatureSpawnEvent event) {

		Player player = null;
		Location loc = event.getEntity().getLocation();
		ItemStack knapsackItem = null, sack = null, usedSack = null;
		String firstName = "";
		String player_uuid = ""; 
		int size = 0;
		double distance, tempDistance;
		String knapsackName = null;
		boolean isKnapsack = false;
		boolean isDamaged = false;

		// Prevent mob spawning while a player is carrying a knapsack
		if(event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG ) {

			// Loop through all the knapsack types to ensure no type is a monster egg spawner
			for(SackItems.Sacks items : SackItems.Sacks.values()) {

				try {
					// Each knapsack type is rebuilt as an item so its material and data value can
					// be compared with the spawned entity. Only a monster egg whose durability
					// equals the entity type id counts.
					sack = SackItems.buildItem(items.toString());

					// Prevent if any knapsack Material type is a form of a mob egg or same EntityTypeByte
					if(sack.getType() == Material.MONSTER_EGG && sack.getDurability() == event.getEntityType().getTypeId()) {

						// Search the current world the event occurred for players who are carrying a knapsack
						distance = Double.POSITIVE_INFINITY;
						// Every player in the spawn's world is checked, not only nearby ones. The
						// nearest player who qualifies is chosen.
						for(Player searchplayer : event.getEntity().getWorld().getPlayers()) {
							if(NotificationServices.getNsGeneralConsoleEnabled()) System.out.println("[KNAPSACKS - (" +event.getEntity().getType()+ ") Used]: " + ChatColor.stripColor(searchplayer.getName()) + " is in the area...");
							tempDistance = loc.distanceSquared(searchplayer.getLocation());
							ItemStack heldSack = searchplayer.getItemInHand();


							boolean heldIsKnapsack = SackMethods.instance.hasKnapsackLore(searchplayer, heldSack);





							// A damaged knapsack is recognized by its display name alone, before
							// and apart from the lore check, and it ends the search at once.
							if(heldSack.hasItemMeta() && heldSack.getItemMeta().hasDisplayName() && heldSack.getItemMeta().getDisplayName().toUpperCase().contains("DAMAGED KNAPSACK")) {

								isDamaged = true;
								player = searchplayer;
								event.setCancelled(true);
								break;
							}


							// If the player is carrying a knapsack
							if((tempDistance < distance) && (searchplayer.getItemInHand() != null) && heldIsKnapsack && isDamaged == false) {
								// Lore line 0 is read as the knapsack name and line 1 as the
								// owner's first name. A lore list shorter than two lines throws,
								// and the catch below still cancels the spawn.
								String heldName = ChatColor.stripColor(heldSack.getItemMeta().getLore().get(0));
								String heldFirstName = ChatColor.stripColor(heldSack.getItemMeta().getLore().get(1));

								knapsackItem = SackItems.isHolding(heldName, searchplayer, heldFirstName); 
								if(knapsackItem != null) {
									player = searchplayer;
									distance = tempDistance;
									usedSack = heldSack;
									isKnapsack = true;
									knapsackName = heldName;
									firstName = heldFirstName;
									event.setCancelled(true);
								}
							}						
						}

						// Cancel event & alert player out the message that the egg was prevented from spawning
						if((isKnapsack && event.isCancelled()) || isDamaged == true) {
							if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BLACKLISTED.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());

							if(isDamaged == false) {
								player_uuid = SackMethods.instance.getSetSackOwnerInfo(player, firstName, Utils.formatDate());
								// Without a stored record for this owner and name the method
								// returns here. The spawn stays cancelled, but nothing is opened
								// or recovered.
								if(SackData.instance.knapsackExist(player_uuid, knapsackName) == true) size = SackData.instance.getKnapsackSize(player_uuid, knapsackName);
								else return;

								// If player has permissions to open the knapsack with the perm size
								if(plugin.hasSizePermission(player, size) ||
										plugin.hasPermission(player, "knapsacks.size.*") ||
										player.isOp()) {
									// The GUI opens after KNAPSACK_GUI_DELAY ticks on the main
									// thread rather than inside the spawn event.
									plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new OpenKnapsack(plugin, player, player_uuid, SackParser.getKnapsackId(knapsackName), knapsackName), plugin.KNAPSACK_GUI_DELAY);
								}
								else {
									sendMsg(player, ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
									if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
								}

								// Schedule recovery of the knapsack used as the egg
								plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new RecoverLostKnapsack(plugin, player, knapsackName, firstName, usedSack), 10);
							}
							if(NotificationServices.getNsGeneralConsoleEnabled()) {
								System.out.println("-----------------------------------------------------");
								System.out.println("SpawnLocBlock    : "+ event.getLocation().getBlock() );
								System.out.println("Entity           : "+ event.getEntity() );
								System.out.println("EntityTypeID     : "+ event.getEntityType().getTypeId() );
								System.out.println("EntityType/Name  : "+ event.getEntityType() );
								System.out.println("Owned by         : "+ (isDamaged == false ? firstName : "damaged" ));
								System.out.println("Knapsack         : "+ (isDamaged == false ? knapsackName + " of size: " + size : "old and withered") );
								System.out.println("Attempted World  : "+ event.getEntity().getWorld().toString());
								System.out.println("Player / Spawner : "+ ChatColor.stripColor(player.getName()));
								System.out.println("MONSTER EGG SPAWN WAS DENIED FROM A KNAPSACK:");
								System.out.println("-----------------------------------------------------");
							}
							// Returning here skips the remaining knapsack types once one match has
							// been handled.
							return;
						}
					}	

				} catch(Exception e) {
					// Any error cancels the spawn, and the loop moves on to the next knapsack
					// type.
					Knapsacks.logger.log(Level.INFO, String.format("%s Knapsack(monster egg). error: %s - Not all Knapsacks are recoverable!", "[Knapsacks]:", e.getMessage()));
					event.setCancelled(true);
				}
			}
		}
	}
}
