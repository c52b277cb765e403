/*
 * Defines a family of intrinsic skills, where each Kind constant fixes a sponsoring constellation,
 * an icon, a per-use magicule cost, a cooldown and one effect method. onPressed runs only
 * server-side for a player and refuses while cooldown slot 0 is active or when NpcSponsorManager
 * reports a different sponsor. Otherwise it dispatches on the kind to one private static effect
 * method that returns whether it fired. A failed effect sets a 10 cooldown and grants no mastery,
 * while a successful one adds mastery and applies the kind's cooldown. The effect methods share
 * helpers for picking targets, capped health-scaled damage, clearing harmful effects and chat
 * feedback.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ConstellationStigmaSkill extends Skill {
    public enum Kind {
        /**
         * Each constant gives its sponsor, mode id, icon path under the jeremis_tensura namespace,
         * magicule cost and cooldown value. Four sponsors back two constants each, a mid_tier one
         * and a strongest one, and every weakest-icon constant has a sponsor of its own.
         */
        INDUSTRIAL_REPLICATION(NpcConstellation.MASS_PRODUCTION_MAKER, "stigma.industrial_replication", "textures/skill/stigma/weakest.png", 250_000.0D, 300),
        AUTHORITY_OF_THE_UNDERWORLD(NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING, "stigma.authority_of_the_underworld", "textures/skill/stigma/weakest.png", 300_000.0D, 120),
        FLAMES_OF_JUDGMENT(NpcConstellation.DEMON_LIKE_JUDGE_OF_FIRE, "stigma.flames_of_judgment", "textures/skill/stigma/weakest.png", 200_000.0D, 75),
        ABYSSAL_DRAGON_FLAME(NpcConstellation.ABYSSAL_BLACK_FLAME_DRAGON, "stigma.abyssal_dragon_flame", "textures/skill/stigma/weakest.png", 350_000.0D, 120),
        DIVINE_RADIANCE(NpcConstellation.SUPREME_GOD_OF_LIGHT, "stigma.divine_radiance", "textures/skill/stigma/weakest.png", 300_000.0D, 120),
        UNRESTRAINED_HEAVEN(NpcConstellation.PRISONER_OF_THE_GOLDEN_HEADBAND, "stigma.unrestrained_heaven", "textures/skill/stigma/weakest.png", 250_000.0D, 90),
        SOUL_TITHE(NpcConstellation.FATHER_OF_THE_RICH_NIGHT, "stigma.soul_tithe", "textures/skill/stigma/mid_tier.png", 600_000.0D, 150),
        TREASURY_BENEATH_THE_NIGHT(NpcConstellation.FATHER_OF_THE_RICH_NIGHT, "stigma.treasury_beneath_the_night", "textures/skill/stigma/strongest.png", 750_000.0D, 180),
        CELESTIAL_ANNOTATION(NpcConstellation.SCRIBE_OF_HEAVEN, "stigma.celestial_annotation", "textures/skill/stigma/mid_tier.png", 500_000.0D, 90),
        RECORDED_WEAKNESS(NpcConstellation.SCRIBE_OF_HEAVEN, "stigma.recorded_weakness", "textures/skill/stigma/strongest.png", 650_000.0D, 120),
        STORM_CROWN(NpcConstellation.LIGHTNING_THRONE, "stigma.storm_crown", "textures/skill/stigma/mid_tier.png", 650_000.0D, 120),
        THUNDEROUS_DECREE(NpcConstellation.LIGHTNING_THRONE, "stigma.thunderous_decree", "textures/skill/stigma/strongest.png", 850_000.0D, 180),
        BROKEN_SHACKLES(NpcConstellation.MOST_ANCIENT_LIBERATOR, "stigma.broken_shackles", "textures/skill/stigma/mid_tier.png", 750_000.0D, 300),
        HEAVEN_DEFYING_BODY(NpcConstellation.MOST_ANCIENT_LIBERATOR, "stigma.heaven_defying_body", "textures/skill/stigma/strongest.png", 800_000.0D, 180);

        /**
         * Compared by identity against the player's current sponsor before any effect runs.
         */
        private final NpcConstellation sponsor;
        private final String modeId;
        private final String icon;
        /**
         * Returned for every use, whatever the user or mode.
         */
        private final double magiculeCost;
        /**
         * Passed unchanged to setCoolDown for slot 0, and only after a successful effect.
         */
        private final int cooldownSeconds;

        Kind(NpcConstellation sponsor, String modeId, String icon, double magiculeCost, int cooldownSeconds) {
            this.sponsor = sponsor;
            this.modeId = modeId;
            this.icon = icon;
            this.magiculeCost = magiculeCost;
            this.cooldownSeconds = cooldownSeconds;
        }

        public NpcConstellation sponsor() {
            return this.sponsor;
        }
    }

    /**
     * Selects the sponsor, cost, cooldown, icon, mode id and effect branch for this skill object.
     */
    private final Kind kind;

    public ConstellationStigmaSkill(Kind kind) {
        super(SkillType.INTRINSIC);
        this.kind = kind;
    }

    public Kind kind() {
        return this.kind;
    }

    /**
     * Resolves the kind's icon path in the jeremis_tensura namespace.
     */
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", this.kind.icon);
    }

    /**
     * Zero acquiring cost; the per-use cost lives on the Kind.
     */
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance skill, int mode) {
        return this.kind.magiculeCost;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity user) {
        return false;
    }

    /**
     * A single mode, so getModeId ignores its mode index and always returns the kind's id.
     */
    public int getModes(ManasSkillInstance skill) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        return this.kind.modeId;
    }

    /**
     * Order matters: the side and player checks come first, then cooldown, then sponsor match, and
     * only then the effect. Mastery and the full cooldown follow only a successful effect.
     */
    public void onPressed(ManasSkillInstance skill, LivingEntity user, int durationInTick, int mode) {
        if (user.level().isClientSide() || !(user instanceof ServerPlayer player)) {
            return;
        }
        // Slot 0 is the only cooldown slot this skill reads or writes.
        if (skill.onCoolDown(0)) {
            return;
        }
        // A player with no sponsor maps to null, which never matches any constant's sponsor, so
        // they are rejected too. A rejection costs a short 5 cooldown and no mastery.
        if (NpcSponsorManager.sponsor(player).orElse(null) != this.kind.sponsor) {
            send(player, "This Stigma only answers the Incarnation of " + this.kind.sponsor.displayName() + ".", ChatFormatting.RED);
            skill.setCoolDown(5, 0);
            return;
        }

        // The switch expression has no default, so adding a Kind constant without a matching case
        // fails to compile.
        boolean success = switch (this.kind) {
            case INDUSTRIAL_REPLICATION -> industrialReplication(player);
            case AUTHORITY_OF_THE_UNDERWORLD -> authorityOfTheUnderworld(player);
            case FLAMES_OF_JUDGMENT -> flamesOfJudgment(player);
            case ABYSSAL_DRAGON_FLAME -> abyssalDragonFlame(player);
            case DIVINE_RADIANCE -> divineRadiance(player);
            case UNRESTRAINED_HEAVEN -> unrestrainedHeaven(player);
            case SOUL_TITHE -> soulTithe(player);
            case TREASURY_BENEATH_THE_NIGHT -> treasuryBeneathTheNight(player);
            case CELESTIAL_ANNOTATION -> celestialAnnotation(player);
            case RECORDED_WEAKNESS -> recordedWeakness(player);
            case STORM_CROWN -> stormCrown(player);
            case THUNDEROUS_DECREE -> thunderousDecree(player);
            case BROKEN_SHACKLES -> brokenShackles(player);
            case HEAVEN_DEFYING_BODY -> heavenDefyingBody(player);
        };
        // Failure (no target found) still sets a 10 cooldown, so repeated misses cannot be
        // spammed, but grants no mastery.
        if (!success) {
            skill.setCoolDown(10, 0);
            return;
        }
        skill.addMasteryPoint(player);
        skill.setCoolDown(this.kind.cooldownSeconds, 0);
    }

    /**
     * Repairs 35% of max durability, rounded up and at least 1, clamped so damage never goes below
     * 0. For example, max 250 gives ceil(87.5) = 88, so damage 100 becomes 12. Returns true even
     * with an empty or undamaged hand, because the Haste and Luck buffs (1200 ticks) always apply.
     */
    private static boolean industrialReplication(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty() && held.isDamageableItem() && held.isDamaged()) {
            int repair = Math.max(1, (int) Math.ceil(held.getMaxDamage() * 0.35D));
            held.setDamageValue(Math.max(0, held.getDamageValue() - repair));
        }
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 20 * 60, 3));
        player.addEffect(new MobEffectInstance(MobEffects.LUCK, 20 * 60, 1));
        return true;
    }

    /**
     * Hits every enemy within 12 blocks. Only damage that hurt() accepted counts toward the heal,
     * which is 20% of that sum capped at half max health. For example, two targets with 100 max
     * health each take min(200, 20 + 8) = 28, drained is 56, and the heal is 11.2. Darkness and
     * Slowness are applied even when the hit was rejected.
     */
    private static boolean authorityOfTheUnderworld(ServerPlayer player) {
        List<LivingEntity> targets = enemies(player, 12.0D);
        if (targets.isEmpty()) {
            send(player, "The Underworld found no soul to claim.", ChatFormatting.GRAY);
            return false;
        }
        float drained = 0.0F;
        for (LivingEntity target : targets) {
            float damage = scaledDamage(target, 20.0F, 0.08F, 200.0F);
            if (target.hurt(target.damageSources().magic(), damage)) {
                drained += damage;
            }
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 2));
        }
        player.heal(Math.min(player.getMaxHealth() * 0.50F, drained * 0.20F));
        send(player, "Authority of the Underworld dragged nearby enemies toward death.", ChatFormatting.DARK_PURPLE);
        return true;
    }

    private static boolean flamesOfJudgment(ServerPlayer player) {
        LivingEntity target = target(player, 24.0D);
        if (target == null) {
            send(player, "Flames of Judgment found no target.", ChatFormatting.RED);
            return false;
        }
        // Max keeps any longer burn already on the target; fire time is only ever extended.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 300));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 2));
        target.hurt(target.damageSources().magic(), scaledDamage(target, 35.0F, 0.12F, 275.0F));
        send(player, "The guilty target was sentenced to flame.", ChatFormatting.GOLD);
        return true;
    }

    /**
     * Hits enemies within 16 blocks in a wide forward cone. Damage is applied whether or not
     * hurt() accepts it, and nothing is healed.
     */
    private static boolean abyssalDragonFlame(ServerPlayer player) {
        List<LivingEntity> targets = enemiesInFront(player, 16.0D, 0.05D);
        if (targets.isEmpty()) {
            send(player, "Abyssal Dragon Flame missed.", ChatFormatting.RED);
            return false;
        }
        for (LivingEntity target : targets) {
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 400));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 3));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 2));
            target.hurt(target.damageSources().magic(), scaledDamage(target, 55.0F, 0.12F, 350.0F));
        }
        return true;
    }

    /**
     * Always succeeds: it cleanses, heals half max health and buffs the player, then damages and
     * marks nearby enemies if there are any.
     */
    private static boolean divineRadiance(ServerPlayer player) {
        clearNegativeEffects(player);
        player.heal(player.getMaxHealth() * 0.50F);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 3));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 1));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 400, 3));
        for (LivingEntity target : enemies(player, 12.0D)) {
            target.hurt(target.damageSources().magic(), scaledDamage(target, 25.0F, 0.06F, 180.0F));
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 300, 0));
        }
        return true;
    }

    /**
     * Enemies take a flat 20 damage with no health scaling. The knockback receives the offset from
     * the target to the player, which vanilla knockback turns into a push away from the player.
     */
    private static boolean unrestrainedHeaven(ServerPlayer player) {
        clearNegativeEffects(player);
        player.setRemainingFireTicks(0);
        player.fallDistance = 0.0F;
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 2));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 2));
        player.addEffect(new MobEffectInstance(MobEffects.JUMP, 600, 2));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1));
        for (LivingEntity target : enemies(player, 10.0D)) {
            target.hurt(target.damageSources().magic(), 20.0F);
            target.knockback(2.5D, player.getX() - target.getX(), player.getZ() - target.getZ());
        }
        return true;
    }

    /**
     * Like authorityOfTheUnderworld, with a wider radius and higher damage. The heal is 25% of
     * accepted damage, capped at the player's full max health rather than half of it.
     */
    private static boolean soulTithe(ServerPlayer player) {
        List<LivingEntity> targets = enemies(player, 16.0D);
        if (targets.isEmpty()) {
            send(player, "No targets for Soul Tithe.", ChatFormatting.GRAY);
            return false;
        }
        float drained = 0.0F;
        for (LivingEntity target : targets) {
            float damage = scaledDamage(target, 40.0F, 0.10F, 320.0F);
            if (target.hurt(target.damageSources().magic(), damage)) {
                drained += damage;
            }
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 2));
        }
        player.heal(Math.min(player.getMaxHealth(), drained * 0.25F));
        return true;
    }

    /**
     * Adds 30% of max magicule and aura, each clamped to its max. For example, max 1,000,000 and
     * current 900,000 ends at 1,000,000, not 1,200,000. markDirty flags the changed storage so the
     * new values are saved and synced. Always succeeds.
     */
    private static boolean treasuryBeneathTheNight(ServerPlayer player) {
        IExistence storage = TensuraStorages.getExistenceFrom(player);
        storage.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), storage.getMagicule() + (EnergyHelper.getMaxMagicule(player) * 0.30D)));
        storage.setAura(Math.min(EnergyHelper.getMaxAura(player), storage.getAura() + (EnergyHelper.getMaxAura(player) * 0.30D)));
        storage.markDirty();
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 6));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 2));
        return true;
    }

    /**
     * Debuffs the looked-at target and reports its rounded current and max health and its rounded
     * max EP in chat.
     */
    private static boolean celestialAnnotation(ServerPlayer player) {
        LivingEntity target = target(player, 32.0D);
        if (target == null) {
            send(player, "Celestial Annotation needs a target.", ChatFormatting.RED);
            return false;
        }
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 1));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 1));
        long ep = Math.round(EnergyHelper.getMaxEP(target));
        send(player, "Celestial Annotation — " + target.getDisplayName().getString() + ": " + Math.round(target.getHealth()) + "/" + Math.round(target.getMaxHealth()) + " HP, approximately " + ep + " EP.", ChatFormatting.AQUA);
        return true;
    }

    private static boolean recordedWeakness(ServerPlayer player) {
        LivingEntity target = target(player, 32.0D);
        if (target == null) {
            send(player, "Recorded Weakness needs a target.", ChatFormatting.RED);
            return false;
        }
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 4));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 300, 3));
        // Damage lands after the debuffs, so the target is already weakened and slowed when hit.
        target.hurt(target.damageSources().magic(), scaledDamage(target, 30.0F, 0.10F, 300.0F));
        return true;
    }

    /**
     * Fails only with no enemies in 20 blocks. The player's Speed and Resistance are granted only
     * when at least one enemy is hit.
     */
    private static boolean stormCrown(ServerPlayer player) {
        List<LivingEntity> targets = enemies(player, 20.0D);
        if (targets.isEmpty()) {
            send(player, "No targets for Storm Crown.", ChatFormatting.GRAY);
            return false;
        }
        for (LivingEntity target : targets) {
            target.hurt(target.damageSources().magic(), scaledDamage(target, 45.0F, 0.08F, 280.0F));
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 80));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2));
        }
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 2));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 1));
        return true;
    }

    /**
     * The strongest single-target hit. For example, a target with 2000 max health takes min(500,
     * 100 + 300) = 400. Slowness amplifier 10 is an almost complete stop for 80 ticks.
     */
    private static boolean thunderousDecree(ServerPlayer player) {
        LivingEntity target = target(player, 32.0D);
        if (target == null) {
            send(player, "Thunderous Decree needs a target.", ChatFormatting.RED);
            return false;
        }
        target.hurt(target.damageSources().magic(), scaledDamage(target, 100.0F, 0.15F, 500.0F));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 10));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 4));
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 160));
        return true;
    }

    /**
     * Zeroes every learned skill's cooldowns, skipping null entries, and marks each skill and the
     * container dirty. onPressed sets this skill's own cooldown only after this returns, so the
     * reset does not clear it for the instance onPressed was given.
     */
    private static boolean brokenShackles(ServerPlayer player) {
        clearNegativeEffects(player);
        player.setRemainingFireTicks(0);
        player.fallDistance = 0.0F;
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (learned == null) {
                continue;
            }
            learned.setCoolDowns(0);
            learned.markDirty();
        }
        SkillAPI.getSkillsFrom(player).markDirty();
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 300, 3));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 300, 3));
        return true;
    }

    /**
     * Always succeeds; only buffs the user after the cleanse, with no effect on enemies.
     */
    private static boolean heavenDefyingBody(ServerPlayer player) {
        clearNegativeEffects(player);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 900, 4));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 900, 3));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 900, 3));
        player.addEffect(new MobEffectInstance(MobEffects.JUMP, 900, 3));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 900, 6));
        return true;
    }

    /**
     * Uses the entity in the user's line of sight up to range. Self, missing, dead or allied
     * entities all count as no target, which makes the calling effect fail.
     */
    private static LivingEntity target(LivingEntity user, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, range, false);
        return target == user || target == null || !target.isAlive() || user.isAlliedTo(target) ? null : target;
    }

    /**
     * The search box is the bounding box grown by radius on every axis, so it is a cube and
     * reaches past the radius at its corners. Results are copied into a fresh ArrayList.
     */
    private static List<LivingEntity> enemies(LivingEntity user, double radius) {
        return new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(radius),
                target -> target != user && target.isAlive() && !user.isAlliedTo(target)));
    }

    /**
     * Keeps an enemy when the cosine between the look direction and the eye-to-eye direction is at
     * least minDot. With 0.05, that is roughly any target within 87 degrees of the look. Targets
     * whose eyes nearly coincide with the user's are kept outright, which avoids normalizing a
     * near-zero vector.
     */
    private static List<LivingEntity> enemiesInFront(LivingEntity user, double radius, double minDot) {
        Vec3 look = user.getLookAngle().normalize();
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity target : enemies(user, radius)) {
            Vec3 toTarget = target.getEyePosition().subtract(user.getEyePosition());
            if (toTarget.lengthSqr() < 0.001D || look.dot(toTarget.normalize()) >= minDot) result.add(target);
        }
        return result;
    }

    /**
     * Flat damage plus a fraction of the target's max health, capped. For example, flat 20,
     * fraction 0.08 and a 100 max health target give 28. A 5000 max health target would give 420,
     * which the 200 cap reduces to 200.
     */
    private static float scaledDamage(LivingEntity target, float flat, float maxHealthFraction, float cap) {
        return Math.min(cap, flat + target.getMaxHealth() * maxHealthFraction);
    }

    /**
     * Removes only these eight effects. Any other harmful effect on the entity stays.
     */
    private static void clearNegativeEffects(LivingEntity entity) {
        entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        entity.removeEffect(MobEffects.DIG_SLOWDOWN);
        entity.removeEffect(MobEffects.WEAKNESS);
        entity.removeEffect(MobEffects.POISON);
        entity.removeEffect(MobEffects.WITHER);
        entity.removeEffect(MobEffects.BLINDNESS);
        entity.removeEffect(MobEffects.DARKNESS);
        entity.removeEffect(MobEffects.LEVITATION);
    }

    /**
     * Sends a one-line system message in a single chat color.
     */
    private static void send(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}
