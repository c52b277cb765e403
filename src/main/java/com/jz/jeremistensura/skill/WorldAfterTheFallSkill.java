/*
 * An ultimate stab skill that adds four modes to the three inherited stab modes, all fed by one
 * "World Power" counter kept in the skill instance's tag and capped at 100. Successful stabs add
 * power, idle time drains it, and the active modes spend it together with Aura before writing
 * absolute expiry game times into the tag. Each tick, onTick runs decay, the armor-free attribute
 * bonus, and then the timed sanctuary, ouroboros and fall effects, each of which compares its
 * stored time with the current one. Costs are taken in order: power, then Aura, then probability
 * for the sanctuary, and earlier costs are given back when a later one fails.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.constellation.ConstellationData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WorldAfterTheFallSkill extends StabSkill {
    /**
     * onPressed hands any mode at or below MODE_STRONG_STAB to the parent, so these values are
     * expected to sit above the inherited stab modes.
     */
    public static final int MODE_WORLD_STAB = 3;
    public static final int MODE_OUROBOROS = 4;
    public static final int MODE_CREATION_FALL = 5;
    public static final int MODE_SANCTUARY = 6;

    /**
     * The *_UNTIL keys hold absolute game times; a missing key reads as 0, which is never after
     * the current time, so the effect counts as inactive.
     */
    private static final String TAG_WORLD_POWER = "WorldAfterTheFallWorldPower";
    private static final String TAG_OBLIVION = "WorldAfterTheFallOblivion";
    private static final String TAG_OUROBOROS_UNTIL = "WorldAfterTheFallOuroborosUntil";
    private static final String TAG_FALL_UNTIL = "WorldAfterTheFallFallUntil";
    private static final String TAG_SANCTUARY_UNTIL = "WorldAfterTheFallSanctuaryUntil";
    private static final String TAG_SANCTUARY_X = "WorldAfterTheFallSanctuaryX";
    private static final String TAG_SANCTUARY_Y = "WorldAfterTheFallSanctuaryY";
    private static final String TAG_SANCTUARY_Z = "WorldAfterTheFallSanctuaryZ";

    /**
     * Fixed ids let applyNakedGod check whether its modifier is already present, so it is added
     * once and can later be removed by the same id.
     */
    private static final ResourceLocation NAKED_GOD_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "watf_naked_god_speed");
    private static final ResourceLocation NAKED_GOD_DAMAGE = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "watf_naked_god_damage");

    public WorldAfterTheFallSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/world_after_the_fall.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // One past the highest mode value, MODE_SANCTUARY, giving a count of 7.
        return MODE_SANCTUARY + 1;
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(MODE_WEAK_STAB, MODE_NORMAL_STAB, MODE_STRONG_STAB, MODE_WORLD_STAB, MODE_OUROBOROS, MODE_CREATION_FALL, MODE_SANCTUARY);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        unlockAllModes(instance, entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WORLD_STAB -> "world_after_the_fall.world_stab";
            case MODE_OUROBOROS -> "world_after_the_fall.ouroboros";
            case MODE_CREATION_FALL -> "world_after_the_fall.creation_fall";
            case MODE_SANCTUARY -> "world_after_the_fall.sanctuary";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // The charged World Stab branch needs at least 40 held ticks, which fits under this
        // 60-tick cap.
        return 60;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        // The same clock serves as the expiry reference and, through now % 20, as a
        // once-per-20-ticks pulse.
        long now = entity.level().getGameTime();
        // Decay runs before applySanctuary, so on a pulse tick the sanctuary's gain lands after
        // that tick's loss of 1.
        manageWorldPower(instance, entity, tag, now);
        applyNakedGod(entity);
        applySanctuary(instance, entity, tag, now);
        applyOuroboros(instance, entity, tag, now);
        applyFallBuff(entity, tag, now);
        // Shows the counter to players only on ticks divisible by 20.
        if (entity instanceof ServerPlayer player && now % 20L == 0L) {
            action(player, "World Power: " + tag.getInt(TAG_WORLD_POWER) + "/100", ChatFormatting.DARK_RED);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        // Inherited stab modes are handled by the parent on press; World Stab matches no case
        // below and fires only on release, where the held time is known.
        if (mode <= MODE_STRONG_STAB) {
            super.onPressed(instance, entity, heldTicks, mode);
            return;
        }
        switch (mode) {
            case MODE_OUROBOROS -> useOuroboros(instance, entity);
            case MODE_CREATION_FALL -> useCreationFall(instance, entity);
            case MODE_SANCTUARY -> useSanctuary(instance, entity);
            default -> {}
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        if (entity.level().isClientSide()) return;
        if (mode == MODE_WORLD_STAB) {
            if (!canUseWeaponMode(entity, instance)) return;
            useWorldStab(instance, entity, heldTicks);
        } else {
            super.onRelease(instance, entity, heldTicks, mode, keyNumber);
        }
    }

    @Override
    protected void registerSuccessfulStab(ManasSkillInstance instance, LivingEntity user, LivingEntity target, boolean weak, boolean normal, float damage, int mode) {
        super.registerSuccessfulStab(instance, user, target, weak, normal, damage, mode);
        // Gains per stab: weak 2, normal 4, strong 8, World Stab 10, anything else 2;
        // addWorldPower caps the sum at 100.
        int gain = switch (mode) {
            case MODE_WEAK_STAB -> 2;
            case MODE_NORMAL_STAB -> 4;
            case MODE_STRONG_STAB -> 8;
            case MODE_WORLD_STAB -> 10;
            default -> 2;
        };
        addWorldPower(instance, gain);
    }

    private void manageWorldPower(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, long now) {
        int current = tag.getInt(TAG_WORLD_POWER);
        // The "StabLastTick" value is only read here; while it is 0, no decay happens.
        long last = tag.getLong("StabLastTick");
        // Example: last = 1000, now = 1140 gives 140 > 120, and 1140 % 20 == 0, so power drops by
        // 1, and keeps dropping by 1 each 20 ticks until the next stab.
        if (current > 0 && last > 0L && now - last > 120L && now % 20L == 0L) {
            tag.putInt(TAG_WORLD_POWER, Math.max(0, current - 1));
            instance.markDirty();
        }
        // While the Oblivion flag is set, a player pays 1000 Aura every 20 ticks; the first failed
        // payment clears the flag.
        if (tag.getBoolean(TAG_OBLIVION) && entity instanceof ServerPlayer player && now % 20L == 0L) {
            if (!drainAura(entity, 1000.0D)) {
                tag.putBoolean(TAG_OBLIVION, false);
                player.sendSystemMessage(Component.literal("Oblivion ended because you ran out of Aura.").withStyle(ChatFormatting.RED));
                instance.markDirty();
            }
        }
    }

    private void useWorldStab(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Creates the tag up front so the power helpers below have a tag to read.
        instance.getOrCreateTag();
        // A charge of 40 or more ticks costs 20 whatever the mastery; otherwise 7 when mastered
        // and 10 when not. Example: heldTicks 45 gives 20, heldTicks 10 with mastery gives 7.
        int cost = heldTicks >= 40 ? 20 : instance.isMastered(entity) ? 7 : 10;
        if (!consumeWorldPower(instance, cost)) {
            send(entity, "Not enough World Power for World Stab.", ChatFormatting.RED);
            return;
        }
        // Power is already taken at this point, so it is added back when Aura is short.
        if (!drainAura(entity, 5000.0D)) {
            addWorldPower(instance, cost);
            send(entity, "Not enough Aura for World Stab.", ChatFormatting.RED);
            return;
        }
        double ep = TensuraStorages.getExistenceFrom(entity).getEP();
        // Example: EP 1,000,000 gives base 500 + 500 = 1000 and spiritual 200 + 100 = 300. A
        // charge adds 250 (base 1250), the weapon bonus adds 2 × weapon damage, and the call below
        // multiplies the total by 1.5.
        double base = 500.0D + ep * 0.0005D;
        double spiritualDamage = 200.0D + ep * 0.0001D;
        base += heldTicks >= 40 ? 250.0D : instance.isMastered(entity) ? 150.0D : 0.0D;
        spiritualDamage += instance.isMastered(entity) ? 100.0D : 0.0D;
        if (entity.getMainHandItem() != null && !entity.getMainHandItem().isEmpty()) base += weaponDamage(entity) * 2.0D;
        // Hit range is 60 when charged or mastered and 50 otherwise. The line width is 2.0 when
        // charged, and the target count is unbounded.
        double range = heldTicks >= 40 ? 60.0D : instance.isMastered(entity) ? 60.0D : 50.0D;
        List<LivingEntity> targets = selectTargetsOnLine(entity, range, heldTicks >= 40 ? 2.0D : 1.6D, Integer.MAX_VALUE);
        boolean hit = false;
        for (LivingEntity target : targets) {
            float dealt = applyStabDamage(instance, entity, target, base * (heldTicks >= 40 ? 1.5D : 1.0D), 1.25D, true, true, 1.0D, 2.0D, true);
            // Only a positive dealt value counts as a hit. It triggers spiritual damage,
            // interruption, the power gain and, when charged, Weakness II for 60 ticks.
            if (dealt > 0.0F) {
                hit = true;
                damageSpiritual(target, spiritualDamage);
                interruptUse(target);
                // Goes through the override, so each target hit adds 10 power and a line through
                // several targets can refill much of the counter.
                registerSuccessfulStab(instance, entity, target, false, false, dealt, MODE_WORLD_STAB);
                if (heldTicks >= 40) {
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, true, true));
                }
            }
        }
        // The trail length follows only the charge, not mastery.
        spawnWorldParticles(entity, heldTicks >= 40 ? 60.0D : 50.0D);
        EvilKitchenSkill.destroyBlocksLine(entity, heldTicks >= 40 ? 35.0D : 30.0D, heldTicks >= 40 ? 10.0F : 6.0F);
        entity.swing(InteractionHand.MAIN_HAND);
        // A mastered, uncharged World Stab sets no cooldown; otherwise the cooldown is 10 when
        // charged and 3 when not.
        if (!instance.isMastered(entity) || heldTicks >= 40) {
            instance.setCoolDown(heldTicks >= 40 ? 10 : 3, MODE_WORLD_STAB);
        }
        // Called only when no target in the line took damage.
        if (!hit) consumeMiss(instance);
    }

    private void useOuroboros(ManasSkillInstance instance, LivingEntity entity) {
        // The cooldown is checked before anything is spent, so pressing during a cooldown costs
        // nothing.
        if (instance.onCoolDown(MODE_OUROBOROS)) return;
        if (!consumeWorldPower(instance, 40)) {
            send(entity, "Not enough World Power for Ouroboros.", ChatFormatting.RED);
            return;
        }
        if (!drainAura(entity, 15000.0D)) {
            addWorldPower(instance, 40);
            send(entity, "Not enough Aura for Ouroboros.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // 120 seconds, or 150 when mastered, converted to ticks: 2400 or 3000, stored as an
        // absolute end time.
        long duration = (instance.isMastered(entity) ? 150L : 120L) * 20L;
        tag.putLong(TAG_OUROBOROS_UNTIL, entity.level().getGameTime() + duration);
        instance.setCoolDown(300, MODE_OUROBOROS);
        instance.markDirty();
    }

    private void useCreationFall(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_CREATION_FALL)) return;
        if (!consumeWorldPower(instance, 50)) {
            send(entity, "Not enough World Power for Creation — Fall.", ChatFormatting.RED);
            return;
        }
        if (!drainAura(entity, 100000.0D)) {
            addWorldPower(instance, 50);
            send(entity, "Not enough Aura for Creation — Fall.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // 1200 ticks, which is 60 seconds at 20 ticks per second.
        tag.putLong(TAG_FALL_UNTIL, entity.level().getGameTime() + 1200L);
        instance.setCoolDown(180, MODE_CREATION_FALL);
        instance.markDirty();
        send(entity, "Creation — Fall coated your weapon in a fallen world.", ChatFormatting.DARK_RED);
    }

    private void useSanctuary(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // Pressing while the sanctuary is active ends it early. This check comes before the
        // cooldown check, so collapse is always possible, and the 200 cooldown is set only here,
        // not when it expires on its own.
        if (tag.getLong(TAG_SANCTUARY_UNTIL) > now) {
            tag.putLong(TAG_SANCTUARY_UNTIL, 0L);
            instance.setCoolDown(200, MODE_SANCTUARY);
            instance.markDirty();
            send(entity, "The World After the Fall collapsed.", ChatFormatting.GRAY);
            return;
        }
        if (instance.onCoolDown(MODE_SANCTUARY)) return;
        if (!consumeWorldPower(instance, 100)) {
            send(entity, "Not enough World Power for Sanctuary Deployment.", ChatFormatting.RED);
            return;
        }
        if (!drainAura(entity, 20000.0D)) {
            addWorldPower(instance, 100);
            send(entity, "Not enough Aura for Sanctuary Deployment.", ChatFormatting.RED);
            return;
        }
        // Probability is checked last, after power and Aura are spent, so both branches below hand
        // back the 100 power and the 20000 Aura.
        if (entity instanceof ServerPlayer player) {
            double probability = ConstellationData.probability(player);
            // The small tolerance lets a value a hair under 50000 pass. Example: 49999.9995 +
            // 0.001 is not below 50000, so deployment proceeds.
            if (probability + 1.0E-3D < 50000.0D) {
                addWorldPower(instance, 100);
                IExistence existence = TensuraStorages.getExistenceFrom(entity);
                existence.setAura(existence.getAura() + 20000.0D);
                existence.markDirty();
                send(entity, "Not enough Probability for Sanctuary Deployment.", ChatFormatting.RED);
                return;
            }
            ConstellationData.setProbability(player, probability - 50000.0D);
            // The caster's position at deployment becomes the fixed anchor that applySanctuary
            // measures from.
            tag.putLong(TAG_SANCTUARY_UNTIL, now + (instance.isMastered(entity) ? 150L : 120L) * 20L);
            tag.putDouble(TAG_SANCTUARY_X, entity.getX());
            tag.putDouble(TAG_SANCTUARY_Y, entity.getY());
            tag.putDouble(TAG_SANCTUARY_Z, entity.getZ());
            instance.markDirty();
            send(entity, "Sanctuary Deployment — The World After the Fall.", ChatFormatting.DARK_RED);
        } else {
            addWorldPower(instance, 100);
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setAura(existence.getAura() + 20000.0D);
            existence.markDirty();
            send(entity, "Only players can use Sanctuary Deployment.", ChatFormatting.RED);
        }
    }

    private void applyOuroboros(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, long now) {
        long until = tag.getLong(TAG_OUROBOROS_UNTIL);
        // Runs only while the stored end time is still ahead of now.
        if (until <= now) return;
        // 30-tick effects are refreshed every tick, so they hold while active and lapse shortly
        // after the end time. Amplifier 1 is level II.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 1, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 30, 1, false, false, true));
        if (entity.level() instanceof ServerLevel level) {
            Vec3 center = entity.position();
            for (int i = 0; i < 3; i++) {
                // Three soul particles 120 degrees apart on a 1.5-block circle, rotating 1/8
                // radian per game tick.
                double angle = now / 8.0D + i * (Math.PI * 2.0D / 3.0D);
                double x = center.x + Math.cos(angle) * 1.5D;
                double z = center.z + Math.sin(angle) * 1.5D;
                level.sendParticles(ParticleTypes.SOUL, x, center.y + 1.2D, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            if (now % 20L == 0L) {
                // Every 20 ticks, up to three living entities within 10 blocks of the bounding box
                // take magic damage. The filter excludes only the user and dead entities. Example:
                // weapon damage 12 gives 9; weapon damage 4 gives the floor of 4.
                List<LivingEntity> enemies = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0D), e -> e != entity && e.isAlive());
                int hits = 0;
                for (LivingEntity target : enemies) {
                    if (hits >= 3) break;
                    target.hurt(entity.damageSources().magic(), (float) Math.max(4.0D, weaponDamage(entity) * 0.75D));
                    hits++;
                }
            }
        }
    }

    private void applyFallBuff(LivingEntity entity, CompoundTag tag, long now) {
        if (tag.getLong(TAG_FALL_UNTIL) <= now) return;
        // Strength III and Resistance I, refreshed each tick like the ouroboros effects.
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 30, 2, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, 0, false, false, true));
    }

    private void applySanctuary(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, long now) {
        long until = tag.getLong(TAG_SANCTUARY_UNTIL);
        if (until <= now) return;
        // Mastery is read each tick, so the radius can change from 10 to 15 while the sanctuary is
        // up.
        double radius = instance.isMastered(entity) ? 15.0D : 10.0D;
        Vec3 center = new Vec3(tag.getDouble(TAG_SANCTUARY_X), tag.getDouble(TAG_SANCTUARY_Y), tag.getDouble(TAG_SANCTUARY_Z));
        // Leaving the radius snaps the user back to the anchor point itself, not to the edge.
        if (entity.position().distanceTo(center) > radius) {
            entity.teleportTo(center.x, center.y, center.z);
        }
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 30, instance.isMastered(entity) ? 2 : 1, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 1, false, false, true));
        // Adds 1 power per 20 ticks, or 2 when mastered; on other ticks 0 is passed, and
        // addWorldPower ignores it.
        addWorldPower(instance, now % 20L == 0L ? (instance.isMastered(entity) ? 2 : 1) : 0);
        if (entity.level() instanceof ServerLevel level) {
            if (now % 10L == 0L) {
                level.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 1.0D, center.z, 35, radius * 0.8D, 1.0D, radius * 0.8D, 0.01D);
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, center.x, center.y + 1.0D, center.z, 25, radius * 0.6D, 0.8D, radius * 0.6D, 0.01D);
            }
            // The query box is a cube with side 2 × radius around the anchor, so entities in its
            // corners beyond the radius are also affected.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius), e -> e != entity && e.isAlive())) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true, true));
                target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 0, false, true, true));
                if (now % 20L == 0L) {
                    IExistence existence = TensuraStorages.getExistenceFrom(target);
                    // Drains 100 magicule per 20 ticks from each entity in the box, never below 0.
                    existence.setMagicule(Math.max(0.0D, existence.getMagicule() - 100.0D));
                    existence.markDirty();
                }
            }
        }
    }

    private void applyNakedGod(LivingEntity entity) {
        boolean naked = true;
        // Counts as unarmored only when all four armor slots are empty; a held item does not
        // matter.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!entity.getItemBySlot(slot).isEmpty()) {
                naked = false;
                break;
            }
        }
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (naked) {
            if (speed != null && speed.getModifier(NAKED_GOD_SPEED) == null) {
                // ADD_MULTIPLIED_TOTAL scales the final value, here by 1.2 for speed and by 1.5
                // for attack. The presence check avoids re-adding each tick.
                speed.addOrReplacePermanentModifier(new AttributeModifier(NAKED_GOD_SPEED, 0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            if (attack != null && attack.getModifier(NAKED_GOD_DAMAGE) == null) {
                attack.addOrReplacePermanentModifier(new AttributeModifier(NAKED_GOD_DAMAGE, 0.50D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else {
            // The modifiers are permanent, so they are removed only here, when armor is worn
            // during a tick.
            if (speed != null && speed.getModifier(NAKED_GOD_SPEED) != null) speed.removeModifier(NAKED_GOD_SPEED);
            if (attack != null && attack.getModifier(NAKED_GOD_DAMAGE) != null) attack.removeModifier(NAKED_GOD_DAMAGE);
        }
    }

    private void addWorldPower(ManasSkillInstance instance, int amount) {
        // Zero or negative amounts are ignored. Example: 95 + 10 is capped to 100.
        if (amount <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_WORLD_POWER, Math.min(100, tag.getInt(TAG_WORLD_POWER) + amount));
        instance.markDirty();
    }

    private boolean consumeWorldPower(ManasSkillInstance instance, int amount) {
        CompoundTag tag = instance.getOrCreateTag();
        int current = tag.getInt(TAG_WORLD_POWER);
        // All or nothing: with too little power, nothing is taken and callers stop with a message.
        if (current < amount) return false;
        tag.putInt(TAG_WORLD_POWER, current - amount);
        instance.markDirty();
        return true;
    }

    private static void damageSpiritual(LivingEntity target, double amount) {
        if (amount <= 0.0D) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double before = existence.getSpiritualHealth();
        existence.setSpiritualHealth(Math.max(0.0D, before - amount));
        existence.markDirty();
        // The lethal hit fires only when this call takes spiritual health from above zero to zero
        // and the target still has more than 1 health; a target already at zero takes no extra
        // hit.
        if (before > 0.0D && existence.getSpiritualHealth() <= 0.0D && target.getHealth() > 1.0F) {
            target.hurt(target.damageSources().magic(), Float.MAX_VALUE);
        }
    }

    private static void spawnWorldParticles(LivingEntity entity, double range) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Vec3 start = entity.getEyePosition();
        Vec3 dir = entity.getLookAngle().normalize();
        // Samples every 0.5 blocks from the eyes along the look direction. A range of 60 gives 121
        // points, each with 2 smoke and 3 crit particles.
        for (double d = 0.0D; d <= range; d += 0.5D) {
            Vec3 p = start.add(dir.scale(d));
            level.sendParticles(ParticleTypes.SMOKE, p.x, p.y, p.z, 2, 0.04D, 0.04D, 0.04D, 0.0D);
            level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 3, 0.06D, 0.06D, 0.06D, 0.0D);
        }
        // A soul-fire burst at the user's body, separate from the line.
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, entity.getX(), entity.getY() + 1.2D, entity.getZ(), 8, 0.4D, 0.6D, 0.4D, 0.02D);
    }
}
