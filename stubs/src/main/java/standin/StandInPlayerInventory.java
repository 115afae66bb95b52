package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in server: a player's 36 slots (0-8 the hotbar, 9-35 storage) and four armour slots. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
	private final HumanEntity owner;
	private int heldSlot;

	public StandInPlayerInventory(HumanEntity owner) {
		super(owner, InventoryType.PLAYER, 36, "container.inventory");
		this.owner = owner;
	}

	@Override
	public HumanEntity getHolder() { return owner; }
	public ItemStack getItemInHand() {
		ItemStack held = getItem(heldSlot);
		return (held == null) ? new ItemStack(org.bukkit.Material.AIR, 0) : held;
	}
	public void setItemInHand(ItemStack item) { setItem(heldSlot, item); }
	public int getHeldItemSlot() { return heldSlot; }
	/**
	 * Any slot number is accepted here, while CraftBukkit throws unless the slot is 0 to 8.
	 */
	public void setHeldItemSlot(int slot) { heldSlot = slot; }
}
