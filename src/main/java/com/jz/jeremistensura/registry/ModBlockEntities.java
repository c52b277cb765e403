/*
 * Registers the story fragment block entity type under jeremis_tensura and binds it to the story
 * fragment block. The supplier runs only during registration, so the block holder is resolved then
 * and not when this class loads.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.block.StoryFragmentBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link BlockEntityType} registrations for Jeremis Tensura.
 */
public final class ModBlockEntities {

    private ModBlockEntities() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "jeremis_tensura");

    // ── Story Fragment ────────────────────────────────────────────────────────

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StoryFragmentBlockEntity>> STORY_FRAGMENT =
            BLOCK_ENTITIES.register("story_fragment",
                    () -> BlockEntityType.Builder.of(StoryFragmentBlockEntity::new, ModBlocks.STORY_FRAGMENT.get()).build(null));

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Call once with the mod event bus; until then the register creates no entry and
        // STORY_FRAGMENT has nothing to resolve.
        BLOCK_ENTITIES.register(modEventBus);
    }
}
