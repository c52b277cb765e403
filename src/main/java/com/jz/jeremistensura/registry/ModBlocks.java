/*
 * Declares the mod's blocks through one DeferredRegister bound to the jeremis_tensura namespace,
 * so a registry name such as dokkaebi_barrier becomes jeremis_tensura:dokkaebi_barrier. Every
 * field is a DeferredHolder whose supplier runs only when the block registry event fires, which is
 * why init must hand the register to the mod event bus before then. The custom block classes take
 * no arguments. The RestlessDomainBlock entries pass hardness, blast resistance and a domain
 * selector. The two decorative stones are plain Block instances configured inline, and other code
 * reaches any block through its holder rather than building one.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.block.DokkaebiBarrierBlock;
import com.jz.jeremistensura.block.NebulaExitBlock;
import com.jz.jeremistensura.block.NebulaPortalBlock;
import com.jz.jeremistensura.block.RestlessDomainBlock;
import com.jz.jeremistensura.block.StoryFragmentBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link Block} registrations for Jeremis Tensura.
 */
public final class ModBlocks {

    /**
     * Private constructor, since the class only holds static holders and init and is never
     * instantiated.
     */
    private ModBlocks() {}

    // ── Deferred Registers ────────────────────────────────────────────────────

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "jeremis_tensura");

    // ── Dokkaebi Kingdom ─────────────────────────────────────────────────────

    public static final DeferredHolder<Block, DokkaebiBarrierBlock> DOKKAEBI_BARRIER =
            BLOCKS.register("dokkaebi_barrier", DokkaebiBarrierBlock::new);

    // ── Story Fragment ────────────────────────────────────────────────────────

    public static final DeferredHolder<Block, StoryFragmentBlock> STORY_FRAGMENT =
            BLOCKS.register("story_fragment", StoryFragmentBlock::new);

    // ── Nebula Dimension ──────────────────────────────────────────────────────

    public static final DeferredHolder<Block, NebulaExitBlock> NEBULA_EXIT =
            BLOCKS.register("nebula_exit", NebulaExitBlock::new);

    /**
     * A method reference like this one serves as the supplier, so no block object exists until
     * registration runs, and a holder read earlier has no bound value yet.
     */
    public static final DeferredHolder<Block, NebulaPortalBlock> NEBULA_PORTAL =
            BLOCKS.register("nebula_portal", NebulaPortalBlock::new);

    // ── Domain Barriers ───────────────────────────────────────────────────────

    /**
     * Outer domain barrier: hardness {@code 50f} / blast resistance {@code 1200f}.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> DOMAIN_BARRIER_OUTER =
            BLOCKS.register("domain_barrier_outer",
                    () -> new RestlessDomainBlock(50f, 1_200f, 0));

    /**
     * Idle Death Gamble outer barrier, same strength as the regular outer barrier.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> IDLE_DEATH_GAMBLE_OUTER =
            BLOCKS.register("idle_death_gamble_outer",
                    () -> new RestlessDomainBlock(50f, 1_200f, 0));

    // ── Domain Inner Spheres ──────────────────────────────────────────────────
    //
    // hardness 5f / blast resistance 18f; the third argument selects the domain type.

    public static final DeferredHolder<Block, RestlessDomainBlock> EMPTY_DOMAIN_INNER =
            BLOCKS.register("empty_domain_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 5));

    /**
     * Inner spheres share hardness 5 and blast resistance 18. That hardness is a tenth of the
     * outer barrier's 50, so an inner shell takes far less mining than an outer wall, and only the
     * third argument changes between these entries.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> CINDER_CATHEDRAL_INNER =
            BLOCKS.register("cinder_cathedral_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 10));

    public static final DeferredHolder<Block, RestlessDomainBlock> COURT_ENDLESS_SHADOWS_INNER =
            BLOCKS.register("court_endless_shadows_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 2));

    public static final DeferredHolder<Block, RestlessDomainBlock> THRONE_TEMPEST_INNER =
            BLOCKS.register("throne_tempest_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 9));

    /**
     * The third argument 7 used here is also passed by IDLE_DEATH_GAMBLE_INNER.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> BLOOD_MOON_CRUCIBLE_INNER =
            BLOCKS.register("blood_moon_crucible_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 7));

    public static final DeferredHolder<Block, RestlessDomainBlock> PALACE_BROKEN_MIRRORS_INNER =
            BLOCKS.register("palace_broken_mirrors_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 11));

    public static final DeferredHolder<Block, RestlessDomainBlock> GRAVE_FALLING_STARS_INNER =
            BLOCKS.register("grave_falling_stars_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 4));

    public static final DeferredHolder<Block, RestlessDomainBlock> MAUSOLEUM_SILENT_SOULS_INNER =
            BLOCKS.register("mausoleum_silent_souls_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 6));

    /**
     * Built with exactly the same arguments as BLOOD_MOON_CRUCIBLE_INNER (5, 18, 7), so the
     * constructor alone cannot tell the two blocks apart; only their registry names differ.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> IDLE_DEATH_GAMBLE_INNER =
            BLOCKS.register("idle_death_gamble_inner",
                    () -> new RestlessDomainBlock(5f, 18f, 7));

    // ── Strong inner spheres ──────────────────────────────────────────────────
    // hardness 7f / blast resistance 24f.

    public static final DeferredHolder<Block, RestlessDomainBlock> MALEVOLENT_SHRINE_INNER =
            BLOCKS.register("malevolent_shrine_inner",
                    () -> new RestlessDomainBlock(7f, 24f, 8));

    /**
     * Strong spheres raise hardness from 5 to 7 and blast resistance from 18 to 24, and each keeps
     * its own third argument: 3 here and 8 for MALEVOLENT_SHRINE_INNER.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> MARIANA_DESCENT_INNER =
            BLOCKS.register("mariana_descent_inner",
                    () -> new RestlessDomainBlock(7f, 24f, 3));

    // ── Decorative Blocks ─────────────────────────────────────────────────────

    /**
     * Dark stone block.
     */
    public static final DeferredHolder<Block, Block> DEMON_STONE =
            BLOCKS.register("demon_stone",
                    () -> new Block(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(4f, 12f)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.DEEPSLATE)));

    /**
     * Purple soul rock block.
     */
    public static final DeferredHolder<Block, Block> CHARRED_SOUL_ROCK =
            BLOCKS.register("charred_soul_rock",
                    () -> new Block(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PURPLE)
                            .strength(2.5f, 8f)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.SOUL_SOIL)));

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Attaching the register to the mod event bus is what lets it add every entry above when
        // block registration fires. It must be called once, during mod construction, or the
        // holders never resolve.
        BLOCKS.register(modEventBus);
    }
}
