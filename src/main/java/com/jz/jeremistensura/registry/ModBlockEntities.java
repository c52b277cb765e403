package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link BlockEntityType} registrations for Jeremis Tensura (none yet).
 */
public final class ModBlockEntities {

    private ModBlockEntities() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "jeremis_tensura");

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
