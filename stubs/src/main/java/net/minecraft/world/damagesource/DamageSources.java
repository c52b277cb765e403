// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Builds a new DamageSource on every call, where Minecraft hands out one cached source for
     * each fixed type; a key DamageTypes lacks gives a null holder here instead of an exception.
     */
    private static DamageSource of(net.minecraft.resources.ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.holder(key), direct, causing);
    }

    public DamageSource source(net.minecraft.resources.ResourceKey<DamageType> key) { return of(key, null, null); }
    public DamageSource source(net.minecraft.resources.ResourceKey<DamageType> key, Entity entity) { return of(key, entity, entity); }
    public DamageSource generic() { return of(DamageTypes.GENERIC, null, null); }
    public DamageSource magic() { return of(DamageTypes.MAGIC, null, null); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return of(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource mobAttack(LivingEntity mob) { return of(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource playerAttack(Player player) { return of(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource fall() { return of(DamageTypes.FALL, null, null); }
    public DamageSource inFire() { return of(DamageTypes.IN_FIRE, null, null); }
    public DamageSource onFire() { return of(DamageTypes.ON_FIRE, null, null); }
    public DamageSource lava() { return of(DamageTypes.LAVA, null, null); }
    public DamageSource lightningBolt() { return of(DamageTypes.LIGHTNING_BOLT, null, null); }
    public DamageSource explosion(Entity direct, Entity causing) { return of(DamageTypes.EXPLOSION, direct, causing); }
    public DamageSource fellOutOfWorld() { return of(DamageTypes.FELL_OUT_OF_WORLD, null, null); }
    public DamageSource genericKill() { return of(DamageTypes.GENERIC_KILL, null, null); }
    public DamageSource wither() { return of(DamageTypes.WITHER, null, null); }
    public DamageSource drown() { return of(DamageTypes.DROWN, null, null); }
    public DamageSource starve() { return of(DamageTypes.STARVE, null, null); }
}
