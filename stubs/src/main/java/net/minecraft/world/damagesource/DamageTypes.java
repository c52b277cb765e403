// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.damagesource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla damage types, with the tags the mod reads. */
public final class DamageTypes {
    private static final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> HOLDERS = new HashMap<>();
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", "witch_resistant_to", "bypasses_armor");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic", "witch_resistant_to", "bypasses_armor");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow", "is_projectile");
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", "is_fall", "bypasses_armor");
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", "is_fire");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", "is_fire", "bypasses_armor");
    public static final ResourceKey<DamageType> LAVA = register("lava", "lava", "is_fire");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt", "is_lightning");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", "is_explosion");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld", "bypasses_invulnerability", "bypasses_armor");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", "bypasses_invulnerability", "bypasses_armor");
    public static final ResourceKey<DamageType> WITHER = register("wither", "wither", "bypasses_armor");
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown", "bypasses_armor");
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve", "bypasses_armor");

    private DamageTypes() {
    }

    /**
     * Only these types and tags exist, set in code; in Minecraft damage types and their tags come
     * from data packs, and vanilla holds many more of both, so a tag not listed here is simply
     * absent from a type.
     */
    private static ResourceKey<DamageType> register(String id, String msgId, String... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        Set<ResourceLocation> tagIds = Arrays.stream(tags).map(ResourceLocation::withDefaultNamespace).collect(Collectors.toSet());
        HOLDERS.put(key, new Holder.Reference<>(key, new DamageType(msgId, tagIds)));
        return key;
    }

    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return HOLDERS.get(key);
    }
}
