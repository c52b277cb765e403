package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base of the stab skills: modes 0-2 are the stabs. World After the Fall extends it.
 * A successful stab writes the instance tag {@code StabLastTick} (game time).
 * <p>
 * Weak and Normal Stab strike on press; Strong Stab is charged while held and strikes on release. Successive hits
 * build a combo (+10% damage each, up to +50%) that a miss, or three seconds without a hit, resets.
 */
public class StabSkill extends Skill {
    public static final int MODE_WEAK_STAB = 0;
    public static final int MODE_NORMAL_STAB = 1;
    public static final int MODE_STRONG_STAB = 2;

    private static final String TAG_LAST_TICK = "StabLastTick";
    private static final String TAG_COMBO = "StabCombo";

    protected StabSkill(Skill.SkillType type) {
        super(type);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WEAK_STAB -> "stab.weak_stab";
            case MODE_NORMAL_STAB -> "stab.normal_stab";
            case MODE_STRONG_STAB -> "stab.strong_stab";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(TAG_COMBO) > 0 && entity.level().getGameTime() - tag.getLong(TAG_LAST_TICK) > 60L) {
            tag.putInt(TAG_COMBO, 0);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || mode == MODE_STRONG_STAB) return;
        if (mode == MODE_WEAK_STAB) stab(instance, entity, 4.0D, 1.0D, 1, mode);
        else if (mode == MODE_NORMAL_STAB) stab(instance, entity, 5.0D, 1.5D, 2, mode);
    }

    /** Holding charges a stab. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        if (entity.level().isClientSide() || mode != MODE_STRONG_STAB) return;
        stab(instance, entity, 6.0D, 2.0D + Math.min(heldTicks, 20) / 20.0D, 4, mode);
    }

    private void stab(ManasSkillInstance instance, LivingEntity user, double reach, double weaponFactor, int cooldown, int mode) {
        if (instance.onCoolDown(mode) || !canUseWeaponMode(user, instance)) return;
        instance.setCoolDown(cooldown, mode);
        List<LivingEntity> targets = selectTargetsOnLine(user, reach, 0.6D, 1);
        if (targets.isEmpty()) {
            consumeMiss(instance);
            if (user instanceof ServerPlayer player) action(player, "The stab missed.", ChatFormatting.GRAY);
            return;
        }
        LivingEntity target = targets.get(0);
        float dealt = applyStabDamage(instance, user, target, weaponDamage(user) * weaponFactor, 1.5D, false, false, 1.0D, 1.5D,
                mode == MODE_STRONG_STAB);
        if (dealt > 0.0F) registerSuccessfulStab(instance, user, target, mode == MODE_WEAK_STAB, mode == MODE_NORMAL_STAB, dealt, mode);
        else consumeMiss(instance);
    }

    /** Records a hit of a stab: writes {@code StabLastTick}, raises the combo and the mastery. */
    protected void registerSuccessfulStab(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                          boolean weak, boolean normal, float damage, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_LAST_TICK, user.level().getGameTime());
        tag.putInt(TAG_COMBO, tag.getInt(TAG_COMBO) + 1);
        instance.addMasteryPoint(user);
        instance.markDirty();
        if (user instanceof ServerPlayer player) {
            String modeId = getModeId(instance, mode);
            action(player, DivineBlessingSkill.pretty(modeId.substring(modeId.indexOf('.') + 1)) + " hit " + target.getName().getString() + " for " + Math.round(damage) + " (combo "
                    + tag.getInt(TAG_COMBO) + ").", ChatFormatting.RED);
        }
    }

    /** True when the user may use a weapon mode now: with a blade or an empty main hand. */
    protected boolean canUseWeaponMode(LivingEntity user, ManasSkillInstance instance) {
        ItemStack held = user.getMainHandItem();
        if (held.isEmpty() || held.getItem() instanceof SwordItem) return true;
        if (user instanceof ServerPlayer player) action(player, "Stabs need a blade or an empty hand.", ChatFormatting.RED);
        return false;
    }

    /** Gives the learning points of every mode, like ElectrificationSkill.unlockModes. */
    protected void unlockAllModes(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        for (int mode : getModeLearningList(instance)) {
            String key = getModeId(instance, mode);
            tag.putDouble(key, Math.max(tag.getDouble(key), getLearningPointRequirement(instance, entity, mode)));
        }
        instance.markDirty();
    }

    /**
     * Deals a stab's damage to the target; returns the damage dealt (0 when nothing was dealt). The damage is the base,
     * scaled from {@code minMasteryScale} (no mastery) to {@code maxMasteryScale} (full mastery), times
     * {@code backstabMultiplier} from behind the target and the combo bonus. A magic stab deals magic damage, a piercing
     * one lands through the target's hurt immunity, and a knocking one pushes the target away.
     */
    protected float applyStabDamage(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                    double baseDamage, double backstabMultiplier, boolean magic, boolean piercing,
                                    double minMasteryScale, double maxMasteryScale, boolean knockback) {
        double mastery = instance.getMastery() / instance.getMaxMastery();
        double damage = baseDamage * (minMasteryScale + (maxMasteryScale - minMasteryScale) * mastery);
        Vec3 toUser = user.position().subtract(target.position());
        if (target.getLookAngle().dot(toUser) < 0.0D) damage *= backstabMultiplier;
        damage *= 1.0D + 0.1D * Math.min(5, instance.getOrCreateTag().getInt(TAG_COMBO));
        DamageSource source = magic ? user.damageSources().indirectMagic(user, user)
                : user instanceof Player player ? user.damageSources().playerAttack(player) : user.damageSources().mobAttack(user);
        if (piercing) target.invulnerableTime = 0;
        if (!target.hurt(source, (float) damage)) return 0.0F;
        if (knockback) target.knockback(0.6D, user.getX() - target.getX(), user.getZ() - target.getZ());
        return (float) damage;
    }

    /** Bookkeeping for a stab that hit nothing: the combo is lost. */
    protected void consumeMiss(ManasSkillInstance instance) {
        instance.getOrCreateTag().putInt(TAG_COMBO, 0);
        instance.markDirty();
    }

    /** Action-bar message. */
    protected static void action(ServerPlayer player, String message, ChatFormatting color) {
        player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    protected static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(Component.literal(message).withStyle(color));
    }

    /** Deducts the Aura; false when the entity has too little. */
    protected static boolean drainAura(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < amount) return false;
        existence.setAura(existence.getAura() - amount);
        existence.markDirty();
        return true;
    }

    /** The damage of the weapon in the main hand: the wielder's attack plus a sword's blade. */
    protected static double weaponDamage(LivingEntity entity) {
        double damage = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (entity.getMainHandItem().getItem() instanceof SwordItem sword) damage += 3.0D + sword.getTier().getAttackDamageBonus();
        return damage;
    }

    /** Living entities on the look line, nearest first, at most {@code max}. */
    protected static List<LivingEntity> selectTargetsOnLine(LivingEntity user, double range, double width, int max) {
        Vec3 origin = user.getEyePosition();
        Vec3 look = user.getLookAngle().normalize();
        AABB box = user.getBoundingBox().expandTowards(look.scale(range)).inflate(width + 1.0D);
        List<LivingEntity> targets = new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class, box, target -> {
            if (target == user || !target.isAlive()) return false;
            Vec3 center = target.getBoundingBox().getCenter();
            double along = center.subtract(origin).dot(look);
            return along >= 0.0D && along <= range && center.distanceTo(origin.add(look.scale(along))) <= width + target.getBbWidth() * 0.5D;
        }));
        targets.sort(Comparator.comparingDouble(user::distanceToSqr));
        return targets.size() > max ? new ArrayList<>(targets.subList(0, max)) : targets;
    }

    /** Stops the target's item use. */
    protected static void interruptUse(LivingEntity target) {
        target.stopUsingItem();
    }
}
