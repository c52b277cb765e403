/*
 * Defines an ultimate skill with two server-side modes that act on a living target found within a
 * range of 8.0. onPressed ignores the client and routes by mode index. Mode 0 runs the inherited
 * exchange helpers between the user and the target. Mode 1 adds one random exchangeable skill of
 * the target's, which the user lacks, to the user's storage with a removal time. Each mode keeps
 * its own cooldown slot keyed by its mode constant, so one mode's cooldown never blocks the other.
 * Misses, protected targets and empty candidate lists all set a short cooldown and stop before any
 * storage changes.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.util.PlunderProtectionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class JanusLordOfExchangeSkill extends EquivalentExchangeSkill {
    /**
     * Mode indices double as the cooldown slot keys passed to setCoolDown and onCoolDown.
     */
    public static final int MODE_TOTAL_EXCHANGE = 0;
    public static final int MODE_STOLEN_THRONE = 1;

    public JanusLordOfExchangeSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/janus_lord_of_exchange.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_500_000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 5000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * Direction is ignored: 0 goes to 1, and every other value, including out-of-range ones, goes
     * back to 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backwards) {
        return currentMode == MODE_TOTAL_EXCHANGE ? MODE_STOLEN_THRONE : MODE_TOTAL_EXCHANGE;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modeIndex) {
        // Any index other than 1 maps to the total exchange id, matching the fallthrough in
        // getMagiculeCost and onPressed.
        return modeIndex == MODE_STOLEN_THRONE ? "janus.stolen_throne" : "janus.total_exchange";
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeIndex) {
        return modeIndex == MODE_STOLEN_THRONE ? 150_000.0D : 200_000.0D;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int ticksPressed, int modeIndex) {
        // Skill storage changes run only on the server, so a client-side press does nothing here.
        if (entity.level().isClientSide()) {
            return;
        }
        if (modeIndex == MODE_STOLEN_THRONE) {
            useStolenThrone(instance, entity);
        } else {
            useJanusExchange(instance, entity);
        }
    }

    private void useJanusExchange(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TOTAL_EXCHANGE)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0D, false);
        // Self-targeting is rejected so the user can never exchange with their own storage.
        if (target == null || !target.isAlive() || target == entity) {
            instance.setCoolDown(30, MODE_TOTAL_EXCHANGE);
            send(entity, "Janus exchange missed.", ChatFormatting.RED, true);
            return;
        }
        // Protected targets get the same 30 cooldown as a miss, but no message is sent.
        if (PlunderProtectionHelper.isAnyPlunderProtected(target)) {
            instance.setCoolDown(30, MODE_TOTAL_EXCHANGE);
            return;
        }
        List<ManasSkillInstance> entityValid = validSkillCopies(entity, true);
        List<ManasSkillInstance> targetValid = validSkillCopies(target, true);
        // Only the target's list must be non-empty; an empty list for the user still proceeds to
        // performExchange.
        if (targetValid.isEmpty()) {
            instance.setCoolDown(30, MODE_TOTAL_EXCHANGE);
            send(entity, "Target has no valid power to negotiate.", ChatFormatting.RED, true);
            return;
        }
        performExchange(entity, target, entityValid, targetValid, true);
        recordDistinctExchange(instance, target);
        instance.addMasteryPoint(entity);
        // Mastery is checked after addMasteryPoint, so the point that completes mastery already
        // earns the shorter 420 cooldown instead of 600.
        instance.setCoolDown(instance.isMastered(entity) ? 420 : 600, MODE_TOTAL_EXCHANGE);
        send(entity, "Janus rewrote ownership.", ChatFormatting.LIGHT_PURPLE, false);
        send(target, "Janus rewrote your ownership.", ChatFormatting.LIGHT_PURPLE, false);
    }

    private void useStolenThrone(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STOLEN_THRONE)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0D, false);
        if (target == null || !target.isAlive() || target == entity) {
            instance.setCoolDown(20, MODE_STOLEN_THRONE);
            send(entity, "Stolen Throne found no target.", ChatFormatting.RED, true);
            return;
        }
        if (PlunderProtectionHelper.isAnyPlunderProtected(target)) {
            instance.setCoolDown(20, MODE_STOLEN_THRONE);
            return;
        }
        SkillStorage userStorage = SkillAPI.getSkillsFrom(entity);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        List<ManasSkillInstance> choices = new ArrayList<>();
        // Candidates are the target's learned skills that pass isExchangeable and are absent from
        // the user's storage, so the user never borrows a skill they already hold.
        for (ManasSkillInstance targetSkill : targetStorage.getLearnedSkills()) {
            if (targetSkill != null && targetSkill.getSkill() != null
                    && isExchangeable(targetSkill, true) && !userStorage.getSkill(targetSkill.getSkill()).isPresent()) {
                choices.add(targetSkill);
            }
        }
        if (choices.isEmpty()) {
            instance.setCoolDown(20, MODE_STOLEN_THRONE);
            send(entity, "No ability could be stolen.", ChatFormatting.RED, true);
            return;
        }
        // With three candidates, nextInt(3) picks index 0, 1 or 2; a copy is learned, and the
        // target's storage is not touched here.
        ManasSkillInstance stolen = choices.get(entity.getRandom().nextInt(choices.size())).copy();
        // 600 ticks is the 30 seconds quoted in the success message, at Minecraft's 20 ticks per
        // second.
        stolen.setRemoveTime(600);
        // Mastery and the 120 cooldown are granted only when learnSkill reports success; a refusal
        // gets the 20 failure cooldown.
        if (userStorage.learnSkill(stolen, Component.literal("Stolen Throne"))) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(120, MODE_STOLEN_THRONE);
            send(entity, "Stolen Throne borrowed " + stolen.getDisplayName().getString() + " for 30s.", ChatFormatting.GOLD, false);
        } else {
            instance.setCoolDown(20, MODE_STOLEN_THRONE);
            send(entity, "Stolen Throne failed.", ChatFormatting.RED, true);
        }
    }
}
