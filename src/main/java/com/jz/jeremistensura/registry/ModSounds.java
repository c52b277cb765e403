/*
 * Registers the mod's sound events through one deferred register under the jeremis_tensura
 * namespace. Each public holder is filled in by the private helper as the class initialises, but
 * the sound itself is only built once init has handed the register to the mod event bus and
 * registration runs. Until then the holders stay unbound, so they can be referenced early but not
 * resolved.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link SoundEvent} registrations for Jeremis Tensura.
 */
public final class ModSounds {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private ModSounds() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "jeremis_tensura");

    // ── Sounds ────────────────────────────────────────────────────────────────

    /**
     * Sila's adaptation spin.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ADAPTATION_SPIN = sound("adaptation_spin");

    /**
     * Last Judgement's Final Corridor music; JudgementManager stops it by this id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FINAL_CORRIDOR_SONG = sound("final_corridor_song");

    /**
     * Return by Death's completed Heart Stopper.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEART_STOPPER_SUCCESS = sound("heart_stopper_success");

    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_OVER_HEAVEN_TIME_STOP_START =
            sound("the_world_over_heaven_time_stop_start");

    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_OVER_HEAVEN_TIME_STOP_END =
            sound("the_world_over_heaven_time_stop_end");

    /**
     * The one id serves as both the registry name and the event's sound location, both under
     * jeremis_tensura. The supplier runs during registration, not when this helper is called. A
     * variable-range event derives its hearing range from the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id,
                () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", id)));
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Must be called during mod construction, before registration fires, or none of the
        // holders above ever get bound.
        SOUNDS.register(modEventBus);
    }
}
