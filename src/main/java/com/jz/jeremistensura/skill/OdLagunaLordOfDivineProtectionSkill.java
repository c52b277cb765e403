/*
 * Defines an ultimate blessing skill built on DivineBlessingSkill, with four modes and the slot,
 * duration and inspiration settings it reads from the subclass hooks. On each server tick it
 * refreshes three short buffs while a sword is in the main hand. A key press routes the current
 * mode to one of four handlers. Damage taken first tries to grant a blessing matched to the
 * source. It then zeroes the damage when a stored nullification matches that blessing and its
 * game-time expiry lies in the future.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public class OdLagunaLordOfDivineProtectionSkill extends DivineBlessingSkill {
    public static final int MODE_BLESSING_ARCHIVE = 0;
    public static final int MODE_MIRACLE = 1;
    public static final int MODE_DIVINE_INSPIRATION = 2;
    public static final int MODE_DIVINE_PROTECTION = 3;

    public OdLagunaLordOfDivineProtectionSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/od_laguna_lord_of_divine_protection.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_500_000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 5_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Steps through the four modes with wraparound: from mode 0 in reverse, -1 floorMod 4
        // gives 3, and from mode 3 forward, 4 floorMod 4 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BLESSING_ARCHIVE -> "od_laguna.divine_blessing_archive";
            case MODE_MIRACLE -> "od_laguna.miracle";
            case MODE_DIVINE_INSPIRATION -> "od_laguna.divine_inspiration";
            case MODE_DIVINE_PROTECTION -> "od_laguna.divine_protection";
            // Any number outside 0 to 3 falls back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BLESSING_ARCHIVE -> 5_000.0D;
            case MODE_MIRACLE -> 150_000.0D;
            case MODE_DIVINE_INSPIRATION -> 200_000.0D;
            case MODE_DIVINE_PROTECTION -> 100_000.0D;
            // Modes outside the four defined ones cost nothing.
            default -> 0.0D;
        };
    }

    @Override
    protected int maxBlessingSlots() {
        return 10;
    }

    @Override
    protected long blessingDuration() {
        return -1L;
    }

    @Override
    protected int inspirationSkillCount() {
        return 4;
    }

    @Override
    protected int inspirationDurationSeconds() {
        return 60;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        if (entity.level().isClientSide()) return;
        ItemStack held = entity.getMainHandItem();
        // Only the main-hand item is checked, and the check runs every tick, so each tick
        // reapplies the three effects with 40 as the length while a sword is held.
        if (held.getItem() instanceof SwordItem) {
            applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 40, 1);
            applyShortEffect(entity, MobEffects.DIG_SPEED, 40, 1);
            applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 40, 1);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Every handler below changes skill tag data, health or effects, so they run only on the
        // server.
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_BLESSING_ARCHIVE -> useBlessingArchive(instance, entity);
            case MODE_MIRACLE -> useUltimateMiracle(instance, entity);
            case MODE_DIVINE_INSPIRATION -> useDivineInspiration(instance, entity);
            case MODE_DIVINE_PROTECTION -> useDivineProtection(instance, entity);
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        String blessing = classifyBlessingFromDamage(source);
        // The grant runs before the nullification check, so the blessing this hit earns is
        // recorded even when the hit is then cancelled.
        if (blessing != null) tryGrantBlessing(instance, entity, blessing, true);
        CompoundTag tag = instance.getOrCreateTag();
        // When no blessing matched, blessing is null and equals(null) is false, so unclassified
        // damage is never nullified; the expiry is compared against the world's game time in
        // ticks.
        if (tag.getString("OdLagunaNullification").equals(blessing) && tag.getLong("OdLagunaNullificationUntil") > entity.level().getGameTime()) amount.set(0.0F);
        // The parent still sees the possibly zeroed amount and decides the return value.
        return super.onTakenDamage(instance, entity, source, amount);
    }

    @Override
    protected List<ManasSkill> uniqueSkillPool() {
        return super.uniqueSkillPool().stream()
                .filter(skill -> skill != ModSkills.DIVINE_BLESSING.get())
                .toList();
    }

    /**
     * The local active list only counts blessings against the cap of maxBlessingSlots (10); a
     * successful grant appends to it, so the loop stops once 10 are active. Mastery and the 15
     * cooldown apply even when hasFreeSlot is false and nothing is granted.
     */
    private void useBlessingArchive(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_BLESSING_ARCHIVE)) return;
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, "DivineBlessingsActive");
        if (hasFreeSlot(tag)) {
            for (String blessing : BLESSING_POOL) {
                if (active.size() >= maxBlessingSlots()) break;
                if (tryGrantBlessing(instance, entity, blessing, true)) active.add(blessing);
            }
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_BLESSING_ARCHIVE);
    }

    private void useUltimateMiracle(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_MIRACLE)) return;
        entity.setHealth(entity.getMaxHealth());
        // Clearing effects must come before the new buffs, or the buffs would be stripped as well;
        // negative effects go too.
        entity.removeAllEffects();
        applyShortEffect(entity, MobEffects.REGENERATION, 600, 2);
        applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 600, 1);
        applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 600, 1);
        applyShortEffect(entity, MobEffects.DAMAGE_RESISTANCE, 600, 1);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(300, MODE_MIRACLE);
        send(entity, "Od Laguna answered with a Miracle.", ChatFormatting.GOLD);
    }

    private void useDivineProtection(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_DIVINE_PROTECTION)) return;
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, "DivineBlessingsActive");
        // With nothing active, the handler gives a short 20 cooldown and no mastery.
        if (active.isEmpty()) {
            send(entity, "No Blessing is available to elevate.", ChatFormatting.YELLOW);
            instance.setCoolDown(20, MODE_DIVINE_PROTECTION);
            return;
        }
        // One active blessing is picked uniformly at random; writing both keys replaces any
        // earlier nullification, so only one is live at a time.
        String chosen = active.get(entity.getRandom().nextInt(active.size()));
        tag.putString("OdLagunaNullification", chosen);
        // 1200 ticks ahead, about 60 seconds at the normal 20 ticks per second, which
        // onTakenDamage compares against game time.
        tag.putLong("OdLagunaNullificationUntil", entity.level().getGameTime() + 1200L);
        instance.setCoolDown(180, MODE_DIVINE_PROTECTION);
        send(entity, "Divine Protection elevated " + pretty(chosen) + " into a Nullification.", ChatFormatting.LIGHT_PURPLE);
    }
}
