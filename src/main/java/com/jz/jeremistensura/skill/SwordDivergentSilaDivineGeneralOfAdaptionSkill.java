/*
 * Tracks, per user and per entity type, how often the user has hit that type, and grants a
 * temporary edge once three hits land within a 30-second window. recordAttackAttempt counts hits
 * and, on the third, opens a 70-tick pending phase and plays the adaptation sound.
 * tickAttackAdaptationStatus turns a finished pending phase into an active adaptation and expires
 * adaptations left idle too long. onDamageEntity then boosts damage against adapted types: 1.5x
 * for targets without defensive skills, or direct health loss for targets that have them. Progress
 * is shown on the user's action bar, and clearRuntimeTracking drops a user's whole memory.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class SwordDivergentSilaDivineGeneralOfAdaptionSkill extends AdaptorSkill {
    /**
     * Hits on one entity type needed before adaptation starts; the hit count is clamped to this
     * value.
     */
    private static final int HITS_TO_ADAPT = 3;
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second, without a hit on a type before its
     * progress or adaptation resets.
     */
    private static final long ATTACK_ADAPT_RESET_TICKS = 20L * 30L;

    /**
     * Static and shared by every instance: outer key is the user's UUID, inner key is the entity
     * type id from mobKey. In this class, entries leave only through clearRuntimeTracking.
     */
    private static final Map<UUID, Map<String, AttackAdaptation>> ATTACK_MEMORY = new HashMap<>();

    public SwordDivergentSilaDivineGeneralOfAdaptionSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/sword_divergent_sila_divine_general_of_adaption.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    protected int getMaxActiveAdaptations() {
        return 8;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ADAPTATION_MANAGEMENT -> "sword_divergent_sila_divine_general_of_adaption.adaptation_management";
            case MODE_DEFENSE_MODE -> "sword_divergent_sila_divine_general_of_adaption.defense_mode";
            case MODE_ARCHIVE -> "sword_divergent_sila_divine_general_of_adaption.archive";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeSurvivorAndResistances(entity);
        // The announcement goes out only on the server side.
        if (!entity.level().isClientSide()) {
            entity.sendSystemMessage(Component.literal("Adaptor → Sword Divergent Sila Divine General of Adaption").withStyle(ChatFormatting.AQUA));
        }
    }

    public static void recordAttackAttempt(LivingEntity user, LivingEntity target) {
        if (user == null || target == null || user.level().isClientSide() || target == user || !target.isAlive()) return;
        long now = user.level().getGameTime();
        String key = mobKey(target);
        AttackAdaptation memory = memoryFor(user, key, now, target);
        // A stale window wipes progress, but not while the sound is pending, so a completing
        // adaptation is not cancelled. Example: last hit at tick 1000, this hit at 1601, 601 >
        // 600, so hits reset to 0.
        if (now - memory.lastHitTick > ATTACK_ADAPT_RESET_TICKS && !memory.pendingSound) {
            memory.hits = 0;
            memory.adapted = false;
            memory.hasDefenses = hasDefensiveSkills(target);
        }
        memory.lastHitTick = now;
        // Once adapted or pending, further hits only refresh the timer and the status; they are
        // not counted.
        if (memory.adapted) {
            showAttackAdaptStatus(user, key, memory, now);
            return;
        }
        if (memory.pendingSound) {
            showAttackAdaptStatus(user, key, memory, now);
            return;
        }
        memory.hits++;
        // Example: the third hit at tick 2000 sets pendingUntil to 2070, 3.5 seconds; the tick
        // method completes adaptation after that.
        if (memory.hits >= HITS_TO_ADAPT) {
            memory.hits = HITS_TO_ADAPT;
            memory.hasDefenses = hasDefensiveSkills(target);
            // Adaptation completes once the sound has finished playing
            memory.pendingSound = true;
            memory.pendingUntil = now + 70L;
            playAdaptationSound(user);
        }
        showAttackAdaptStatus(user, key, memory, now);
    }

    /**
     * Pending adaptations complete only when this method runs, so it must be called regularly for
     * each user.
     */
    public static void tickAttackAdaptationStatus(LivingEntity user) {
        if (user == null || user.level().isClientSide()) return;
        Map<String, AttackAdaptation> byType = ATTACK_MEMORY.get(user.getUUID());
        if (byType == null || byType.isEmpty()) return;
        long now = user.level().getGameTime();
        boolean shown = false;
        for (Map.Entry<String, AttackAdaptation> entry : byType.entrySet()) {
            AttackAdaptation memory = entry.getValue();
            // Completion restarts lastHitTick so the 30-second window counts from the moment
            // adaptation finishes.
            if (memory.pendingSound && now >= memory.pendingUntil) {
                memory.pendingSound = false;
                memory.adapted = true;
                memory.lastHitTick = now;
            }
            if (!memory.adapted) continue;
            // An adaptation idle past the window is dropped, and the type starts over from zero
            // hits.
            if (now - memory.lastHitTick > ATTACK_ADAPT_RESET_TICKS) {
                memory.adapted = false;
                memory.hits = 0;
                memory.pendingSound = false;
                continue;
            }
            // The bar shows the first adapted type; the rest still advance and reset
            if (!shown) showAttackAdaptStatus(user, entry.getKey(), memory, now);
            shown = true;
        }
    }

    /**
     * Records the hit first, then alters damage only for adapted types; it returns true on every
     * path.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (user.level().isClientSide() || target == null || target == user || !target.isAlive()) return true;
        recordAttackAttempt(user, target);
        // Zero or negative damage still counts toward adaptation but gets no bonus.
        if (amount.get() <= 0.0F) return true;
        long now = user.level().getGameTime();
        String key = mobKey(target);
        AttackAdaptation memory = memoryFor(user, key, now, target);
        // recordAttackAttempt has already refreshed lastHitTick this tick, so in practice this
        // gate passes only when the type is adapted.
        if (now - memory.lastHitTick > ATTACK_ADAPT_RESET_TICKS || !memory.adapted) return true;
        memory.lastHitTick = now;
        showAttackAdaptStatus(user, key, memory, now);
        if (!memory.hasDefenses) {
            amount.set(amount.get() * 1.5F);
            return true;
        }
        // Targets with defensive skills lose health directly, bypassing their defenses
        float damage = Math.max(1.0F, amount.get());
        // Clearing the hurt cooldown lets the following hurt call register right away.
        target.invulnerableTime = 0;
        // Non-lethal case: health is lowered directly with a floor of 1, and a token magic hit
        // registers a damage event.
        if (target.getHealth() > damage) {
            target.setHealth(Math.max(1.0F, target.getHealth() - damage));
            target.hurt(user.damageSources().magic(), 0.01F);
        } else {
            // Lethal case: health drops to 1, a maximal magic hit follows, and if the target
            // somehow survives its health is forced to 0.
            target.setHealth(1.0F);
            target.hurt(user.damageSources().magic(), Float.MAX_VALUE);
            if (target.isAlive()) target.setHealth(0.0F);
        }
        // The original damage is cancelled, since the health change above already replaced it.
        amount.set(0.0F);
        return true;
    }

    public static void clearRuntimeTracking(UUID userId) {
        if (userId == null) return;
        ATTACK_MEMORY.remove(userId);
    }

    /**
     * New entries start their window at the current tick, so a first hit is never treated as
     * stale.
     */
    private static AttackAdaptation memoryFor(LivingEntity user, String key, long now, LivingEntity target) {
        Map<String, AttackAdaptation> byType = ATTACK_MEMORY.computeIfAbsent(user.getUUID(), id -> new HashMap<>());
        return byType.computeIfAbsent(key, ignored -> {
            AttackAdaptation created = new AttackAdaptation();
            created.lastHitTick = now;
            created.hasDefenses = hasDefensiveSkills(target);
            return created;
        });
    }

    private static void showAttackAdaptStatus(LivingEntity user, String key, AttackAdaptation memory, long now) {
        if (!(user instanceof ServerPlayer player)) return;
        // Example: 130 ticks since the last hit leaves 470 ticks, 23.5 seconds, shown rounded up
        // as 24s.
        long remainingTicks = Math.max(0L, ATTACK_ADAPT_RESET_TICKS - (now - memory.lastHitTick));
        int seconds = (int) Math.ceil(remainingTicks / 20.0D);
        Component msg;
        if (memory.pendingSound) {
            int soundSeconds = (int) Math.ceil(Math.max(0L, memory.pendingUntil - now) / 20.0D);
            msg = Component.literal("Adapting: " + prettyMobName(key) + " • " + soundSeconds + "s").withStyle(ChatFormatting.DARK_AQUA);
        } else if (memory.adapted) {
            if (memory.hasDefenses) {
                msg = Component.literal("Adapted: " + prettyMobName(key) + " • " + seconds + "s").withStyle(ChatFormatting.AQUA);
            } else {
                msg = Component.literal("Adapted: " + prettyMobName(key) + " • " + seconds + "s • 1.5x damage").withStyle(ChatFormatting.GOLD);
            }
        } else {
            int remaining = Math.max(0, HITS_TO_ADAPT - memory.hits);
            msg = Component.literal("Adaptation: " + memory.hits + "/" + HITS_TO_ADAPT + " • " + remaining + " hits left").withStyle(ChatFormatting.DARK_AQUA);
        }
        // true sends the text to the action bar instead of chat.
        player.displayClientMessage(msg, true);
    }

    /**
     * Matches learned skill id paths by substring; any error while reading the skills counts as
     * having no defenses.
     */
    private static boolean hasDefensiveSkills(LivingEntity target) {
        try {
            for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                ResourceLocation id = learned.getSkillId();
                String path = id.getPath().toLowerCase(Locale.ROOT);
                if (path.contains("resistance") || path.contains("nullification") || isDodgeSkill(path)) {
                    return true;
                }
            }
        } catch(Throwable ignored) {}
        return false;
    }

    private static boolean isDodgeSkill(String path) {
        // Hyphens are normalized to underscores so both spellings match; "cook" alone must match
        // exactly.
        String p = path.toLowerCase(Locale.ROOT).replace("-", "_");
        return p.contains("seer")
                || p.contains("ultra_instinct")
                || p.contains("martial_master")
                || p.equals("cook")
                || p.contains("commander")
                || p.contains("mathematician")
                || p.contains("observer")
                || p.contains("villain")
                || p.contains("sniper")
                || p.contains("tuner")
                || p.contains("envy")
                || p.contains("instant_move")
                || p.contains("all_seeing_eye")
                || p.contains("heavenly_eye")
                || p.contains("reaper")
                || p.contains("chosen_one");
    }

    /**
     * Uses the registry id, namespace:path, so all entities of one type share one memory entry.
     */
    private static String mobKey(LivingEntity target) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        return id == null ? target.getType().toString() : id.toString();
    }

    /**
     * Example: "minecraft:cave_spider" drops the namespace, becomes "cave spider", then "Cave
     * Spider".
     */
    private static String prettyMobName(String key) {
        String v = key == null ? "unknown" : key;
        int idx = v.indexOf(':');
        if (idx >= 0 && idx + 1 < v.length()) v = v.substring(idx + 1);
        v = v.replace('_', ' ');
        String[] words = v.split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.length() > 1 ? word.substring(1) : "");
        }
        return out.toString();
    }

    /**
     * Mutable per-user, per-type state; pendingSound and adapted are not both true at once in the
     * transitions above.
     */
    private static final class AttackAdaptation {
        int hits = 0;
        long lastHitTick = 0L;
        boolean adapted = false;
        boolean hasDefenses = false;
        boolean pendingSound = false;
        long pendingUntil = 0L;
    }
}
