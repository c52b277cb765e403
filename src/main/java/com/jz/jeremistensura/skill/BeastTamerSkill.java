/*
 * Lets a player claim nearby animals and monsters by writing the player's UUID into the beast's
 * persistent data. It can also merge two claimed beasts into one with pooled health, pack claimed
 * beasts into a list kept in the player's own persistent data, and, on ticks, calm attackers and
 * steer claimed beasts. ownedBy is the ownership test that fuse, storage and both tick helpers
 * rely on. store is shared by the storage mode and the timed return of Flood summons. The mode
 * methods are protected so that a subclass can call them.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;

/**
 * Base of the beast-taming skills: modes 0 tame, 1 fuse, 2 storage, and a fourth mode for the subclass
 * (Disaster of Floods' Flood). Stored beasts are kept in the player's persistent ListTag
 * {@code JeremisBeastStorage} of {Type, Entity, Group, General}; owned beasts carry {@code JeremisBeastOwner}.
 */
public class BeastTamerSkill extends Skill {
    /**
     * Key on the beast holding its tamer's UUID. Any beast carrying this key, whoever owns it,
     * resists taming by another player.
     */
    private static final String OWNER = "JeremisBeastOwner";
    private static final String STORAGE = "JeremisBeastStorage";
    /**
     * Set by store only when absent, to the stored count modulo 3, so groups cycle 0, 1, 2. For
     * example, a beast stored when 3 entries already exist gets group 0.
     */
    private static final String GROUP = "JeremisFloodGroup";
    /**
     * Set by fuse on the surviving beast and copied into its storage entry.
     */
    private static final String GENERAL = "JeremisFloodGeneral";
    /** When a Flood summon returns to storage (written by Disaster of Floods). */
    private static final String FLOOD_UNTIL = "JeremisFloodUntil";
    /**
     * One fixed id lets fuse find and replace its own max-health modifier each time instead of
     * stacking new ones.
     */
    private static final ResourceLocation FUSION_HEALTH = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "beast_fusion_health");

    /** How strong a beast may be: up to this many times the tamer's maximum EP. */
    protected final double power;
    /** The most beasts the storage holds. */
    protected final int storageLimit;

    /**
     * power scales the tamer's max EP into a taming ceiling; storageLimit caps the entries in the
     * storage list.
     */
    protected BeastTamerSkill(Skill.SkillType type, double power, int storageLimit) {
        super(type);
        this.power = power;
        this.storageLimit = storageLimit;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Only Animal and Monster instances count, so players and any other living entity are never
     * beasts.
     */
    public static boolean isBeast(LivingEntity entity) {
        return entity instanceof Animal || entity instanceof Monster;
    }

    /**
     * Only these two types are refused outright; any other strong beast is held back by the EP
     * check in tame alone.
     */
    protected boolean isBoss(LivingEntity entity) {
        return entity instanceof WitherBoss || entity instanceof EnderDragon;
    }

    /** True when the entity's {@code JeremisBeastOwner} is the player. */
    protected boolean ownedBy(LivingEntity entity, ServerPlayer player) {
        CompoundTag data = entity.getPersistentData();
        // hasUUID is tested first so that an entity with no owner key simply returns false.
        return data.hasUUID(OWNER) && data.getUUID(OWNER).equals(player.getUUID());
    }

    /** Taming: the looked-at beast, if no boss and not too strong, becomes the player's. */
    protected void tame(ManasSkillInstance instance, ServerPlayer player) {
        // Cooldown slot 0 is tame's own; it is set to 5 on a resisted attempt and to 10 on
        // success.
        if (instance.onCoolDown(0)) return;
        LivingEntity target = NewSkillSupport.target(player, 16.0D);
        if (target == null || !isBeast(target)) {
            NewSkillSupport.send(player, "Look at a beast to tame it.", ChatFormatting.GRAY);
            return;
        }
        if (ownedBy(target, player)) {
            NewSkillSupport.send(player, target.getName().getString() + " already serves you.", ChatFormatting.GRAY);
            return;
        }
        // With max EP 10,000 and power 2.0 the ceiling is 20,000, so a beast at 20,001 resists. A
        // resisted attempt still costs a 5 cooldown.
        if (isBoss(target) || target.getPersistentData().hasUUID(OWNER) || EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(player) * power) {
            NewSkillSupport.send(player, target.getName().getString() + " resists taming.", ChatFormatting.RED);
            instance.setCoolDown(5, 0);
            return;
        }
        target.getPersistentData().putUUID(OWNER, player.getUUID());
        target.getPersistentData().putBoolean("JeremisTamedBeast", true);
        // Clearing the target stops an attack in progress, and persistence keeps the tamed mob
        // from despawning.
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.setPersistenceRequired();
        }
        instance.setCoolDown(10, 0);
        instance.addMasteryPoint(player);
        NewSkillSupport.send(player, target.getName().getString() + " was tamed.", ChatFormatting.DARK_AQUA);
    }

    /** Beast Polymerisation: the looked-at owned beast absorbs the nearest other owned beast and becomes a General. */
    protected void fuse(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(1)) return;
        LivingEntity target = NewSkillSupport.target(player, 16.0D);
        if (target == null || !ownedBy(target, player)) {
            NewSkillSupport.send(player, "Look at one of your beasts to fuse it.", ChatFormatting.GRAY);
            return;
        }
        // Among the player's other owned beasts within 8 of the target's box, the one nearest the
        // target is chosen; the target itself is excluded.
        LivingEntity material = player.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(8.0D),
                        other -> other != target && ownedBy(other, player)).stream()
                .min(Comparator.comparingDouble(target::distanceToSqr)).orElse(null);
        if (material == null) {
            NewSkillSupport.send(player, "No other beast of yours is near enough to fuse.", ChatFormatting.RED);
            return;
        }
        AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
        // The old amount is read before removal so the new modifier carries the total. A General
        // holding +20 that absorbs a beast with 30 max health gets +50. The material's max health
        // already includes any fusion bonus it carried, so chains keep adding up.
        AttributeModifier fused = health.getModifier(FUSION_HEALTH);
        health.removeModifier(FUSION_HEALTH);
        health.addPermanentModifier(new AttributeModifier(FUSION_HEALTH, (fused == null ? 0.0D : fused.amount()) + material.getMaxHealth(),
                AttributeModifier.Operation.ADD_VALUE));
        // Max health is raised first, so the added current health can fill the larger pool;
        // setHealth clamps the result at the new maximum.
        target.setHealth(target.getHealth() + material.getHealth());
        target.getPersistentData().putBoolean(GENERAL, true);
        // The material is removed from the world directly rather than killed.
        material.discard();
        instance.setCoolDown(30, 1);
        instance.addMasteryPoint(player);
        NewSkillSupport.send(player, target.getName().getString() + " absorbed " + material.getName().getString() + " and leads as a General ("
                + Math.round(target.getMaxHealth()) + " max HP).", ChatFormatting.DARK_AQUA);
    }

    /** Flood Management: stores the looked-at owned beast; with none, reports the storage. */
    protected void storage(ManasSkillInstance instance, ServerPlayer player) {
        // Unlike tame and fuse, this mode checks no cooldown and sets none.
        LivingEntity target = NewSkillSupport.target(player, 16.0D);
        // store runs only for an owned target; a false result means the storage is full. No
        // target, or a target that isn't owned, falls through to the storage report.
        if (target != null && ownedBy(target, player) && !store(player, target)) {
            NewSkillSupport.send(player, "The Flood storage is full.", ChatFormatting.RED);
            return;
        }
        int stored = player.getPersistentData().getList(STORAGE, Tag.TAG_COMPOUND).size();
        // store discards the beast, so isRemoved marks a successful store. The count is read after
        // storing and already includes the new entry.
        NewSkillSupport.send(player, (target != null && target.isRemoved() ? "Stored " + target.getName().getString() + ". " : "")
                + "Flood storage: " + stored + "/" + storageLimit + " beasts.", ChatFormatting.DARK_AQUA);
    }

    /** Beasts near the tamer give up attacking it. */
    protected void neutralizeNearby(ServerPlayer player) {
        // Runs on every tenth tick of the player and only touches mobs within 16 that target this
        // player, excluding bosses.
        if (player.tickCount % 10 != 0) return;
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16.0D),
                mob -> mob.getTarget() == player && isBeast(mob) && !isBoss(mob))) {
            mob.setTarget(null);
        }
    }

    /** Owned beasts turn on whoever last hurt their tamer; Flood summons whose time is up return to storage. */
    protected void tickOwnedBeasts(ServerPlayer player) {
        // Runs once every 20 player ticks, over owned beasts within 64.
        if (player.tickCount % 20 != 0) return;
        long now = player.level().getGameTime();
        LivingEntity attacker = player.getLastHurtByMob();
        int returned = 0;
        for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64.0D), e -> ownedBy(e, player))) {
            // getLong yields 0 when the key is absent, so only beasts given a positive deadline
            // are timed summons.
            long until = beast.getPersistentData().getLong(FLOOD_UNTIL);
            if (until > 0L && now >= until) {
                // The deadline is cleared before store so the beast's own data no longer carries
                // it.
                beast.getPersistentData().remove(FLOOD_UNTIL);
                // When the storage is full, the expired summon is discarded and not kept anywhere.
                if (store(player, beast)) returned++;
                else beast.discard();
            } else if (beast instanceof Mob mob && attacker != null && attacker.isAlive() && attacker != beast && !ownedBy(attacker, player)) {
                mob.setTarget(attacker);
            }
        }
        if (returned > 0) NewSkillSupport.send(player, returned + " Flood beasts returned to storage.", ChatFormatting.DARK_AQUA);
    }

    /** Saves the beast into the player's storage and removes it from the world; false when the storage is full. */
    private boolean store(ServerPlayer player, LivingEntity beast) {
        // The list is written back under the same key at the end, which also attaches it when the
        // key was missing.
        ListTag stored = player.getPersistentData().getList(STORAGE, Tag.TAG_COMPOUND);
        // With a limit of 10 and 10 entries this returns false and leaves the beast in the world.
        if (stored.size() >= storageLimit) return false;
        CompoundTag data = beast.getPersistentData();
        if (!data.contains(GROUP)) data.putInt(GROUP, stored.size() % 3);
        CompoundTag entry = new CompoundTag();
        entry.putString("Type", EntityType.getKey(beast.getType()).toString());
        // The full entity data plus its type key is what a later respawn needs; the group and
        // General flag are kept in the entry beside it.
        entry.put("Entity", beast.saveWithoutId(new CompoundTag()));
        entry.putInt("Group", data.getInt(GROUP));
        entry.putBoolean("General", data.getBoolean(GENERAL));
        stored.add(entry);
        player.getPersistentData().put(STORAGE, stored);
        // The beast is discarded only after its data is copied into the entry.
        beast.discard();
        return true;
    }
}
