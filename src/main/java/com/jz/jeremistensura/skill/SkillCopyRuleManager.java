/*
 * Makes unique and ultimate skills gained by copying temporary, so they are removed after
 * TEMPORARY_COPY_TICKS, unless the permanent-copying game rule is on. init registers two
 * listeners. The plunder listener records the chosen skill for each player with a short deadline.
 * The unlock listener consumes that record, or matches copy-related words in the unlock source, to
 * decide whether to shorten the new skill. applyToCopiedSkill applies the same treatment for
 * callers that copy a skill directly, and both listeners always let the event pass unchanged.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModGameRules;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class SkillCopyRuleManager {
    /**
     * 12000 ticks, which is 10 minutes at 20 ticks per second.
     */
    public static final int TEMPORARY_COPY_TICKS = 20 * 60 * 10;

    /**
     * Holds at most one pending plunder per player, and a newer plunder replaces the older one;
     * entries are removed only when a later unlock consumes them or finds them expired.
     */
    private static final Map<UUID, PendingPlunder> PENDING_PLUNDER = new HashMap<>();
    /**
     * Guards init so the listeners are registered only once, however often it is called.
     */
    private static boolean initialized = false;

    private SkillCopyRuleManager() {
    }

    private record PendingPlunder(ResourceLocation skillId, long untilTick) {
    }

    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;

        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, canSteal, selected) -> {
            // Only server players with a chosen skill are tracked.
            if (!(plunderer instanceof ServerPlayer player) || selected == null || selected.isEmpty()) {
                return EventResult.pass();
            }

            ManasSkill selectedSkill = selected.get();

            if (selectedSkill == null) {
                return EventResult.pass();
            }

            if (permanentUniquePlusCopying(player)) {
                return EventResult.pass();
            }

            // Remembers the plundered skill briefly so the following unlock can be recognised as a copy.
            if (isUniquePlus(selectedSkill)) {
                ResourceLocation key = selectedSkill.getRegistryName();
                if (key != null) {
                    // The window is 5 ticks and inclusive: a plunder at tick 1000 lets a matching
                    // unlock count up to tick 1005.
                    PENDING_PLUNDER.put(player.getUUID(), new PendingPlunder(key, player.level().getGameTime() + 5L));
                }
            }

            return EventResult.pass();
        });

        SkillEvents.UNLOCK_SKILL.register((skillInstance, skillHolder, source) -> {
            if (!(skillHolder instanceof ServerPlayer player) || skillInstance == null || skillInstance.getSkill() == null) {
                return EventResult.pass();
            }

            if (permanentUniquePlusCopying(player)) {
                return EventResult.pass();
            }

            // Already-temporary skills, skills below unique, and those reported as admin-created
            // keep their lifetime.
            if (skillInstance.isTemporarySkill() || !isUniquePlus(skillInstance) || DawnOfCreationManager.isAdminCreated(skillInstance)) {
                return EventResult.pass();
            }

            // The pending record is checked first, so a matching plunder is consumed even when the
            // source text would also match.
            boolean causedByPlunder = consumePendingPlunder(player, skillInstance.getSkillId());
            // A missing or empty source becomes an empty string, which looksLikeCopy rejects.
            String sourceText = source != null && !source.isEmpty() && source.get() != null
                    ? source.get().getString().toLowerCase(Locale.ROOT)
                    : "";

            if (causedByPlunder || looksLikeCopy(sourceText)) {
                makeTemporary(skillInstance);
            }

            return EventResult.pass();
        });
    }

    public static void applyToCopiedSkill(LivingEntity holder, ManasSkillInstance instance) {
        // Skips null arguments, skills that are already temporary and anything below unique;
        // holders that are not server players are left alone too.
        if (holder == null || instance == null || instance.isTemporarySkill() || !isUniquePlus(instance)) {
            return;
        }

        if (holder instanceof ServerPlayer player && !permanentUniquePlusCopying(player)) {
            makeTemporary(instance);
        }
    }

    public static boolean isUniquePlus(ManasSkillInstance instance) {
        return instance != null && isUniquePlus(instance.getSkill());
    }

    private static boolean isUniquePlus(ManasSkill raw) {
        // Only Skill subclasses carry a type; other ManasSkill implementations count as not
        // unique.
        if (!(raw instanceof Skill skill)) {
            return false;
        }

        Skill.SkillType type = skill.getType();
        return type == Skill.SkillType.UNIQUE || type == Skill.SkillType.ULTIMATE;
    }

    private static boolean permanentUniquePlusCopying(ServerPlayer player) {
        // With no server available the rule is treated as on, so nothing is made temporary.
        return player.getServer() == null
                || player.getServer().getGameRules().getBoolean(ModGameRules.PERMANENT_UNIQUE_PLUS_COPYING);
    }

    private static boolean consumePendingPlunder(ServerPlayer player, ResourceLocation skillId) {
        PendingPlunder pending = PENDING_PLUNDER.get(player.getUUID());
        if (pending == null) {
            return false;
        }

        // An expired record is dropped; a record for a different skill stays until it expires or
        // is replaced.
        if (pending.untilTick() < player.level().getGameTime()) {
            PENDING_PLUNDER.remove(player.getUUID());
            return false;
        }

        if (skillId != null && skillId.equals(pending.skillId())) {
            PENDING_PLUNDER.remove(player.getUUID());
            return true;
        }

        return false;
    }

    private static void makeTemporary(ManasSkillInstance instance) {
        instance.setRemoveTime(TEMPORARY_COPY_TICKS);
        instance.markDirty();
    }

    /**
     * Matching ignores case because the caller lowercases with Locale.ROOT; any substring hit
     * counts, so a source such as "skill plundered" matches "plunder".
     */
    private static boolean looksLikeCopy(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }

        return source.contains("copy")
                || source.contains("copied")
                || source.contains("plunder")
                || source.contains("collector")
                || source.contains("bookmark")
                || source.contains("usurper")
                || source.contains("predator")
                || source.contains("gluttony")
                || source.contains("gourmet")
                || source.contains("degenerate")
                || source.contains("steal")
                || source.contains("stolen");
    }
}
