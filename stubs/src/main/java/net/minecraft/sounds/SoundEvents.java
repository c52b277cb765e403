// Stand-in for Minecraft (net.minecraft), written for this project; nothing is drawn or played here.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BEACON_POWER_SELECT = event("block.beacon.power_select");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = new Holder.Reference<>(
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.SOUND_EVENT, ResourceLocation.withDefaultNamespace("entity.generic.explode")),
            event("entity.generic.explode"));
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = event("entity.lightning_bolt.impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = event("entity.lightning_bolt.thunder");
    public static final SoundEvent SKELETON_STEP = event("entity.skeleton.step");
    public static final SoundEvent WARDEN_SONIC_BOOM = event("entity.warden.sonic_boom");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = event("entity.player.levelup");
    public static final SoundEvent ENDERMAN_TELEPORT = event("entity.enderman.teleport");
    public static final SoundEvent NOTE_BLOCK_BELL = event("block.note_block.bell");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block.chime");
    public static final SoundEvent TOTEM_USE = event("item.totem.use");

    private SoundEvents() {
    }

    /**
     * Creates the event without adding it to any registry, unlike Minecraft, which registers each
     * vanilla sound event in its sound event registry.
     */
    private static SoundEvent event(String id) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id));
    }
}
