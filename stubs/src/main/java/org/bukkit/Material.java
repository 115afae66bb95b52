package org.bukkit;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Bukkit API: the materials of the 1.8 era with their numeric ids, a subset large
 * enough for the plugin's config, recipes and lookups. Blocks are the ids below 256.
 */
public enum Material {
	AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), SAPLING(6), BEDROCK(7), WATER(8),
	STATIONARY_WATER(9), LAVA(10), STATIONARY_LAVA(11), SAND(12), GRAVEL(13), GOLD_ORE(14), IRON_ORE(15),
	COAL_ORE(16), LOG(17), LEAVES(18), SPONGE(19), GLASS(20), LAPIS_BLOCK(22), DISPENSER(23), SANDSTONE(24),
	NOTE_BLOCK(25), BED_BLOCK(26), WOOL(35), YELLOW_FLOWER(37), RED_ROSE(38), GOLD_BLOCK(41), IRON_BLOCK(42),
	TNT(46), BOOKSHELF(47), MOSSY_COBBLESTONE(48), OBSIDIAN(49), TORCH(50), FIRE(51), MOB_SPAWNER(52),
	WOOD_STAIRS(53), CHEST(54), DIAMOND_ORE(56), DIAMOND_BLOCK(57), WORKBENCH(58), CROPS(59), SOIL(60),
	FURNACE(61), BURNING_FURNACE(62), SIGN_POST(63), WOODEN_DOOR(64), LADDER(65), RAILS(66), LEVER(69),
	STONE_BUTTON(77), SNOW(78), ICE(79), CACTUS(81), CLAY(82), JUKEBOX(84), FENCE(85), PUMPKIN(86),
	NETHERRACK(87), GLOWSTONE(89), CAKE_BLOCK(92), TRAP_DOOR(96), SMOOTH_BRICK(98), MELON_BLOCK(103),
	ENCHANTMENT_TABLE(116), BREWING_STAND(117), CAULDRON(118), ENDER_STONE(121), ENDER_CHEST(130), STAINED_GLASS(95), STAINED_CLAY(159), STAINED_GLASS_PANE(160),
	EMERALD_BLOCK(133), BEACON(138), ANVIL(145), TRAPPED_CHEST(146), REDSTONE_BLOCK(152), HOPPER(154),
	QUARTZ_BLOCK(155), DROPPER(158), HAY_BLOCK(170), CARPET(171), COAL_BLOCK(173),
	IRON_SPADE(256), IRON_PICKAXE(257), IRON_AXE(258), FLINT_AND_STEEL(259), APPLE(260), BOW(261),
	ARROW(262), COAL(263), DIAMOND(264), IRON_INGOT(265), GOLD_INGOT(266), IRON_SWORD(267), WOOD_SWORD(268),
	WOOD_SPADE(269), WOOD_PICKAXE(270), WOOD_AXE(271), STONE_SWORD(272), STONE_PICKAXE(274), DIAMOND_SWORD(276),
	DIAMOND_PICKAXE(278), STICK(280), BOWL(281), MUSHROOM_SOUP(282), STRING(287), FEATHER(288),
	SULPHUR(289), SEEDS(295), WHEAT(296), BREAD(297), LEATHER_HELMET(298), LEATHER_CHESTPLATE(299),
	FLINT(318), PORK(319), GRILLED_PORK(320), PAINTING(321), GOLDEN_APPLE(322), SIGN(323), WOOD_DOOR(324),
	BUCKET(325), WATER_BUCKET(326), LAVA_BUCKET(327), MINECART(328), SADDLE(329), IRON_DOOR(330),
	REDSTONE(331), SNOW_BALL(332), BOAT(333), LEATHER(334), MILK_BUCKET(335), CLAY_BRICK(336), CLAY_BALL(337),
	SUGAR_CANE(338), PAPER(339), BOOK(340), SLIME_BALL(341), STORAGE_MINECART(342), EGG(344), COMPASS(345),
	FISHING_ROD(346), WATCH(347), GLOWSTONE_DUST(348), RAW_FISH(349), COOKED_FISH(350), INK_SACK(351),
	BONE(352), SUGAR(353), CAKE(354), BED(355), COOKIE(357), MAP(358), SHEARS(359), MELON(360),
	RAW_BEEF(363), COOKED_BEEF(364), RAW_CHICKEN(365), COOKED_CHICKEN(366), ROTTEN_FLESH(367),
	ENDER_PEARL(368), BLAZE_ROD(369), GHAST_TEAR(370), GOLD_NUGGET(371), POTION(373), GLASS_BOTTLE(374),
	SPIDER_EYE(375), BLAZE_POWDER(377), EYE_OF_ENDER(381), MONSTER_EGG(383), EXP_BOTTLE(384), FIREBALL(385),
	BOOK_AND_QUILL(386), EMERALD(388), ITEM_FRAME(389), FLOWER_POT_ITEM(390), CARROT_ITEM(391),
	POTATO_ITEM(392), BAKED_POTATO(393), EMPTY_MAP(395), SKULL_ITEM(397), CARROT_STICK(398), NETHER_STAR(399),
	PUMPKIN_PIE(400), ENCHANTED_BOOK(403), QUARTZ(406), NAME_TAG(421), LEAD(420), RABBIT_HIDE(415),
	GOLD_RECORD(2256), GREEN_RECORD(2257);

	private static final Map<Integer, Material> BY_ID = new HashMap<Integer, Material>();
	static {
		for (Material m : values()) BY_ID.put(m.id, m);
	}

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getMaxStackSize() {
		switch (this) {
		case BUCKET: case SNOW_BALL: case EGG: case ENDER_PEARL: case SIGN:
			return 16;
		default:
			return (id >= 256 && (name().contains("SWORD") || name().contains("PICKAXE") || name().contains("SPADE")
					|| name().contains("_AXE") || name().contains("HELMET") || name().contains("CHESTPLATE")
					|| name().endsWith("_BUCKET") || name().contains("RECORD") || name().equals("BOW")
					|| name().equals("SADDLE") || name().equals("CAKE") || name().equals("BED")
					|| name().contains("MINECART") || name().equals("BOAT") || name().equals("POTION")
					|| name().equals("MUSHROOM_SOUP") || name().equals("BOOK_AND_QUILL")
					|| name().equals("ENCHANTED_BOOK") || name().equals("FISHING_ROD")
					|| name().equals("SHEARS") || name().equals("FLINT_AND_STEEL") || name().equals("CARROT_STICK")))
					? 1 : 64;
		}
	}

	public static Material getMaterial(String name) {
		if (name == null) return null;
		try {
			// Upper-cases the name first, so "stone" finds STONE; Bukkit's getMaterial(String)
			// matches the exact constant name only.
			return valueOf(name.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static Material getMaterial(int id) {
		return BY_ID.get(id);
	}

	public static Material matchMaterial(String name) {
		// A null name gives null here, whereas Bukkit's matchMaterial rejects it with an
		// exception.
		if (name == null) return null;
		String n = name.trim();
		if (n.matches("\\d+")) return getMaterial(Integer.parseInt(n));
		return getMaterial(n.replace(' ', '_').replace("minecraft:", ""));
	}
}
