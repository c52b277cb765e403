/*
 * Registers two creature-category living entity types, each with a 0.6 by 1.8 hitbox, and gives
 * both of them attribute sets. init adds the register and the attribute listener to the mod event
 * bus. The types are built only when the register fires, and their attributes are supplied only
 * when the attribute event arrives.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link EntityType} registrations for Jeremis Tensura.
 */
public final class ModEntities {

    private ModEntities() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "jeremis_tensura");

    // ── Entities ──────────────────────────────────────────────────────────────

    /**
     * NPC Incarnations of scenarios.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcIncarnationEntity>> NPC_INCARNATION =
            ENTITIES.register("npc_incarnation",
                    () -> EntityType.Builder.of(NpcIncarnationEntity::new, MobCategory.CREATURE)
                            .sized(0.6F, 1.8F)
                            .build("npc_incarnation"));

    /**
     * Manifested NPC Constellations.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ConstellationManifestationEntity>> CONSTELLATION_MANIFESTATION =
            ENTITIES.register("constellation_manifestation",
                    () -> EntityType.Builder.of(ConstellationManifestationEntity::new, MobCategory.CREATURE)
                            .sized(0.6F, 1.8F)
                            .build("constellation_manifestation"));

    // ── Attributes ────────────────────────────────────────────────────────────

    /** The host makes no living entity whose type has no attributes. */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each entity class builds its own attribute set, and get() relies on the types being
        // registered by the time this event fires.
        event.put(NPC_INCARNATION.get(), NpcIncarnationEntity.createAttributes().build());
        event.put(CONSTELLATION_MANIFESTATION.get(), ConstellationManifestationEntity.createAttributes().build());
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
        // The listener's event type is taken from the method's parameter, so it receives only
        // EntityAttributeCreationEvent.
        modEventBus.addListener(ModEntities::registerAttributes);
    }
}
