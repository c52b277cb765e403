/*
 * Registers the mod's items under jeremis_tensura: a single-stack guidebook, a plain model item,
 * the story fragment item, three judicial weapons, and a block item for each listed block. Static
 * fields initialise in textual order, so the ITEMS register must stay above every field that calls
 * register on it. Each item is built by a supplier that runs only when the register fires on the
 * mod bus, which is why block holders are read inside the suppliers.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.item.NebulaPortalBlockItem;
import com.jz.jeremistensura.item.StoryFragmentItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link Item} registrations for Jeremis Tensura.
 */
public final class ModItems {

    private ModItems() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "jeremis_tensura");

    // ── Items ─────────────────────────────────────────────────────────────────

    /**
     * The guidebook.
     */
    public static final DeferredHolder<Item, GuidebookItem> GUIDEBOOK =
            ITEMS.register("guidebook", () -> new GuidebookItem(new Item.Properties().stacksTo(1)));

    /**
     * Gaster Blaster head model, worn by the armor stands of Judgement's blasters.
     */
    public static final DeferredHolder<Item, Item> GASTER_BLASTER_FOCUS =
            ITEMS.register("gaster_blaster_focus", () -> new Item(new Item.Properties()));

    /**
     * What a mined Story Fragment block yields: one fragment of a Story, consumed into the user's Stories.
     */
    public static final DeferredHolder<Item, StoryFragmentItem> STORY_FRAGMENT_ITEM =
            ITEMS.register("story_fragment_item", () -> new StoryFragmentItem(new Item.Properties()));

    // ── Judicial weapons (Deadly Sentencing) ──────────────────────────────────

    public static final DeferredHolder<Item, JudicialWeaponItem> GAVEL =
            judicialWeapon(JudicialWeaponItem.Kind.GAVEL);

    /**
     * The registry name comes from kind.asset(), not from the field name, and this field holds the
     * LONG_GAVEL kind.
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> LARGE_GAVEL =
            judicialWeapon(JudicialWeaponItem.Kind.LONG_GAVEL);

    /**
     * Like the other judicial weapons, this is built by judicialWeapon with the netherite tier and
     * a stack size of one.
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> EXECUTIONERS_SWORD =
            judicialWeapon(JudicialWeaponItem.Kind.EXECUTIONERS_SWORD);

    // ── Block items ───────────────────────────────────────────────────────────

    /**
     * The paired Nebula gateway: the block item of {@link ModBlocks#NEBULA_PORTAL}.
     */
    public static final DeferredHolder<Item, NebulaPortalBlockItem> NEBULA_PORTAL =
            ITEMS.register("nebula_portal", () -> new NebulaPortalBlockItem(ModBlocks.NEBULA_PORTAL.get(), new Item.Properties()));

    /**
     * From here on, the plain block items share one helper and are registered under the string
     * given, which mirrors the block field's name.
     */
    public static final DeferredHolder<Item, BlockItem> DOKKAEBI_BARRIER =
            blockItem("dokkaebi_barrier", ModBlocks.DOKKAEBI_BARRIER);

    /**
     * The placeable story fragment block's item, a separate registration from STORY_FRAGMENT_ITEM,
     * which has its own id.
     */
    public static final DeferredHolder<Item, BlockItem> STORY_FRAGMENT =
            blockItem("story_fragment", ModBlocks.STORY_FRAGMENT);

    public static final DeferredHolder<Item, BlockItem> NEBULA_EXIT =
            blockItem("nebula_exit", ModBlocks.NEBULA_EXIT);

    /**
     * Outer barrier blocks come first; the inner domain blocks follow as their own group.
     */
    public static final DeferredHolder<Item, BlockItem> DOMAIN_BARRIER_OUTER =
            blockItem("domain_barrier_outer", ModBlocks.DOMAIN_BARRIER_OUTER);

    public static final DeferredHolder<Item, BlockItem> IDLE_DEATH_GAMBLE_OUTER =
            blockItem("idle_death_gamble_outer", ModBlocks.IDLE_DEATH_GAMBLE_OUTER);

    public static final DeferredHolder<Item, BlockItem> EMPTY_DOMAIN_INNER =
            blockItem("empty_domain_inner", ModBlocks.EMPTY_DOMAIN_INNER);

    public static final DeferredHolder<Item, BlockItem> CINDER_CATHEDRAL_INNER =
            blockItem("cinder_cathedral_inner", ModBlocks.CINDER_CATHEDRAL_INNER);

    public static final DeferredHolder<Item, BlockItem> COURT_ENDLESS_SHADOWS_INNER =
            blockItem("court_endless_shadows_inner", ModBlocks.COURT_ENDLESS_SHADOWS_INNER);

    public static final DeferredHolder<Item, BlockItem> THRONE_TEMPEST_INNER =
            blockItem("throne_tempest_inner", ModBlocks.THRONE_TEMPEST_INNER);

    public static final DeferredHolder<Item, BlockItem> BLOOD_MOON_CRUCIBLE_INNER =
            blockItem("blood_moon_crucible_inner", ModBlocks.BLOOD_MOON_CRUCIBLE_INNER);

    public static final DeferredHolder<Item, BlockItem> PALACE_BROKEN_MIRRORS_INNER =
            blockItem("palace_broken_mirrors_inner", ModBlocks.PALACE_BROKEN_MIRRORS_INNER);

    public static final DeferredHolder<Item, BlockItem> GRAVE_FALLING_STARS_INNER =
            blockItem("grave_falling_stars_inner", ModBlocks.GRAVE_FALLING_STARS_INNER);

    public static final DeferredHolder<Item, BlockItem> MAUSOLEUM_SILENT_SOULS_INNER =
            blockItem("mausoleum_silent_souls_inner", ModBlocks.MAUSOLEUM_SILENT_SOULS_INNER);

    /**
     * IDLE_DEATH_GAMBLE has both an outer and an inner block, and each one gets its own item.
     */
    public static final DeferredHolder<Item, BlockItem> IDLE_DEATH_GAMBLE_INNER =
            blockItem("idle_death_gamble_inner", ModBlocks.IDLE_DEATH_GAMBLE_INNER);

    public static final DeferredHolder<Item, BlockItem> MALEVOLENT_SHRINE_INNER =
            blockItem("malevolent_shrine_inner", ModBlocks.MALEVOLENT_SHRINE_INNER);

    public static final DeferredHolder<Item, BlockItem> MARIANA_DESCENT_INNER =
            blockItem("mariana_descent_inner", ModBlocks.MARIANA_DESCENT_INNER);

    /**
     * The last two block items belong to neither the outer nor the inner group.
     */
    public static final DeferredHolder<Item, BlockItem> DEMON_STONE =
            blockItem("demon_stone", ModBlocks.DEMON_STONE);

    public static final DeferredHolder<Item, BlockItem> CHARRED_SOUL_ROCK =
            blockItem("charred_soul_rock", ModBlocks.CHARRED_SOUL_ROCK);

    /**
     * Registers under kind.asset(). The lambda captures kind, so each supplier builds its own
     * weapon. Two kinds with the same asset string would clash in the register.
     */
    private static DeferredHolder<Item, JudicialWeaponItem> judicialWeapon(JudicialWeaponItem.Kind kind) {
        return ITEMS.register(kind.asset(),
                () -> new JudicialWeaponItem(kind, Tiers.NETHERITE, new Item.Properties().stacksTo(1)));
    }

    /**
     * Takes the block's holder rather than the block, and calls get() inside the supplier, because
     * blocks are not yet registered when these field initialisers run.
     */
    private static DeferredHolder<Item, BlockItem> blockItem(String id, DeferredHolder<Block, ? extends Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Call once with the mod event bus; no item above is created before then.
        ITEMS.register(modEventBus);
    }
}
