/*
 * Runs an ultimate skill with four modes, cycled by nextMode. Its central mechanic is a seal count
 * from 0 to 30 stored on the player, and each broken seal raises maximum EP by 5% of a recorded
 * base. A seal breaks when a non-player target passes a random answer roll, or when a questioned
 * player replies in chat before a deadline, which handlePlayerAnswer handles. Every seal change
 * goes through applySealEpState, which recomputes the base and the maximum EP from the old and new
 * counts. resetOnDeath and clearSealEpBonus bring the count back to zero and clear the record of
 * questioned entities.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DisasterOfQuestionsSkill extends Skill {
    /**
     * This player-persistent key holds the seal count, which is clamped to 0 to 30 wherever it is
     * read.
     */
    public static final String SEALS = "JeremisQuestionSeals";
    /**
     * UUID strings of entities already questioned, so each entity can be asked once until death or
     * forgetting clears the list.
     */
    private static final String ASKED = "JeremisQuestionAskedEntities";
    private static final String BASE_EP = "JeremisDisasterQuestionsBaseEP";
    /**
     * Every write in this class sets this key to the same value as the base EP.
     */
    private static final String STORED_EP = "JeremisDisasterQuestionsStoredEP";

    public DisasterOfQuestionsSkill() { super(Skill.SkillType.ULTIMATE); }
    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/disaster_of_questions.png"); }
    public double getDefaultAcquiringMagiculeCost() { return 1700000.0; }
    public int getMaxMastery() { return 2000; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public int getModes(ManasSkillInstance instance) { return 4; }
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The switch tick is recorded so onPressed can ignore presses that land right after a mode
        // change. markDirty flags the changed instance tag.
        instance.getOrCreateTag().putLong("JeremisModeSwitchTick", entity.level().getGameTime());
        instance.markDirty();
        // floorMod wraps modes within 0 to 3, so reversing from 0 gives 3 and advancing from 3
        // gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 4);
    }
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "disaster_of_questions.subspace_inventory";
            case 1 -> "disaster_of_questions.ask_question";
            case 2 -> "disaster_of_questions.summon_holy_weapon";
            case 3 -> "disaster_of_questions.ultimate_red_fire_cannon";
            default -> super.getModeId(instance, mode);
        };
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player) {
            // The base is the larger of max EP and current EP. Learning the skill resets the seal
            // count to 0.
            double base = Math.max(EnergyHelper.getMaxEP(player), TensuraStorages.getExistenceFrom(player).getEP());
            player.getPersistentData().putDouble(BASE_EP, Math.max(0.0, base));
            player.getPersistentData().putDouble(STORED_EP, Math.max(0.0, base));
            player.getPersistentData().putInt(SEALS, 0);
        }
    }

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The seal bonus is removed before the parent's forget logic runs.
        if (entity instanceof ServerPlayer player) clearSealEpBonus(player);
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // Ignore presses right after a mode switch.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong("JeremisModeSwitchTick") <= 2L) return;
        if (mode == 0) {
            NewSkillSupport.send(player, "Subspace Inventory is linked to the Returner's persistent vault.", ChatFormatting.DARK_AQUA);
            ReturnerManager.openPersistentSubspace(player);
        }else if (mode == 1) ask(instance, player);
        else if (mode == 2) summonWeapon(instance, player);
        else ultimateCannon(instance, player);
    }

    private void ask(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(1)) return;
        LivingEntity target = NewSkillSupport.target(player, 12.0);
        if (target == null) { NewSkillSupport.send(player, "No thinking being is in sight.", ChatFormatting.RED); return; }
        ListTag asked = player.getPersistentData().getList(ASKED, Tag.TAG_STRING);
        String key = target.getUUID().toString();
        // The target is recorded below even when it refuses, so a refusal also uses up that
        // entity.
        for (int i = 0; i < asked.size(); i++) if (key.equals(asked.getString(i))) {
            NewSkillSupport.send(player, "That entity has already answered in this return cycle.", ChatFormatting.RED); return;
        }
        asked.add(StringTag.valueOf(key));
        player.getPersistentData().put(ASKED, asked);
        // Players never roll. Other targets succeed with the configured probability.
        boolean answered = !(target instanceof Player) && player.getRandom().nextDouble() < FeatureConfig.questionAnswerChance();
        if (target instanceof Player) {
            NewSkillSupport.send(player, "The player must answer your question in chat within 30 seconds.", ChatFormatting.YELLOW);
            // The questioned player is marked with the requester and a deadline 600 ticks (30
            // seconds) ahead, and handlePlayerAnswer later reads this mark.
            target.getPersistentData().putUUID("JeremisQuestionRequester", player.getUUID());
            target.getPersistentData().putLong("JeremisQuestionDeadline", player.level().getGameTime() + 600L);
        } else if (answered) breakSeal(instance, player);
        else NewSkillSupport.send(player, "The target refused or could not answer.", ChatFormatting.GRAY);
        // The cooldown is set in all three outcomes.
        instance.setCoolDown(60, 1);
    }

    public static void breakSeal(ManasSkillInstance instance, ServerPlayer player) {
        int previous = Math.max(0, Math.min(30, player.getPersistentData().getInt(SEALS)));
        int seals = Math.min(30, previous + 1);
        // At 30 seals nothing changes, so no mastery is given and no message is sent.
        if (seals <= previous) return;
        applySealEpState(player, previous, seals, true);
        instance.addMasteryPoint(player);
        instance.markDirty();
        // The bonus shown is 5% per seal, so 7 seals gives "+35%".
        NewSkillSupport.send(player, "A seal broke. EP bonus: +" + seals * 5 + "% (" + seals + "/30).", ChatFormatting.GOLD);
    }

    public static void initializeBrokenSeals(ManasSkillInstance instance, ServerPlayer player, int seals) {
        if (instance == null || player == null) return;
        int current = Math.max(0, Math.min(30, player.getPersistentData().getInt(SEALS)));
        // The count can only go up: current 4 with a request for 2 stays at 4, and a request for
        // 40 is clamped to 30. No mastery is given here.
        int desired = Math.max(current, Math.max(0, Math.min(30, seals)));
        if (desired <= current) return;
        applySealEpState(player, current, desired, true);
        instance.markDirty();
        NewSkillSupport.send(player, "Disaster of Questions awakened with " + desired + "/30 seals already broken.", ChatFormatting.DARK_PURPLE);
    }

    public static boolean handlePlayerAnswer(ServerPlayer answering, Component message) {
        CompoundTag data = answering.getPersistentData();
        // The deadline check uses <, so a reply on the deadline tick itself is still accepted.
        if (!data.hasUUID("JeremisQuestionRequester") || data.getLong("JeremisQuestionDeadline") < answering.level().getGameTime()) return false;
        String text = message.getString().trim();
        // Replies too short to count leave the mark in place, so the player can try again before
        // the deadline.
        if (text.length() < 2) return false;
        if (answering.getServer() == null) return false;
        ServerPlayer requester = answering.getServer().getPlayerList().getPlayer(data.getUUID("JeremisQuestionRequester"));
        // The mark is removed before the requester is looked up, so if the requester is offline
        // the question is used up without a seal.
        data.remove("JeremisQuestionRequester");
        data.remove("JeremisQuestionDeadline");
        if (requester == null) return false;
        int playerAnswers = requester.getPersistentData().getInt("JeremisQuestionPlayerAnswers");
        // At most five seals per cycle can come from player answers. The counter is reset on death
        // and on forgetting.
        if (playerAnswers >= 5) { NewSkillSupport.send(requester, "Only five seals per return cycle may come from players.", ChatFormatting.RED); return false; }
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(requester).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get());
        if (instance.isEmpty()) return false;
        // The counter rises only when the requester still has the skill.
        requester.getPersistentData().putInt("JeremisQuestionPlayerAnswers", playerAnswers + 1);
        breakSeal(instance.get(), requester);
        return true;
    }

    public static void resetOnDeath(ServerPlayer player) {
        if (player == null || SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).isEmpty()) return;
        int seals = Math.max(0, Math.min(30, player.getPersistentData().getInt(SEALS)));
        // With no seals and no recorded base, only the count is written. Otherwise the state is
        // recomputed to zero seals, which sets the maximum back to the base and caps current EP.
        if (seals <= 0 && !player.getPersistentData().contains(BASE_EP)) {
            player.getPersistentData().putInt(SEALS, 0);
        } else {
            applySealEpState(player, seals, 0, false);
        }
        player.getPersistentData().remove(ASKED);
        player.getPersistentData().putInt("JeremisQuestionPlayerAnswers", 0);
    }

    private static void clearSealEpBonus(ServerPlayer player) {
        if (player == null) return;
        CompoundTag tag = player.getPersistentData();
        int seals = Math.max(0, Math.min(30, tag.getInt(SEALS)));
        // The bonus is removed before the keys are deleted, because applySealEpState reads
        // BASE_EP.
        if (seals > 0 || tag.contains(BASE_EP)) applySealEpState(player, seals, 0, false);
        tag.remove(SEALS);
        tag.remove(BASE_EP);
        tag.remove(STORED_EP);
        tag.remove(ASKED);
        tag.remove("JeremisQuestionPlayerAnswers");
    }

    // Each broken seal adds 5% of the base EP to the maximum EP.
    private static void applySealEpState(ServerPlayer player, int oldSeals, int newSeals, boolean addCurrentEp) {
        CompoundTag tag = player.getPersistentData();
        int oldCount = Math.max(0, Math.min(30, oldSeals));
        int newCount = Math.max(0, Math.min(30, newSeals));
        double oldMultiplier = 1.0 + oldCount * 0.05;
        double observedMaximum = Math.max(0.0, EnergyHelper.getMaxEP(player));
        double storedBase = Math.max(0.0, tag.getDouble(BASE_EP));
        // The base is inferred by dividing the observed maximum by the old multiplier: 1,300,000
        // at 6 seals (×1.3) gives 1,000,000.
        double inferredBase = oldMultiplier <= 0.0 ? observedMaximum : observedMaximum / oldMultiplier;
        // The larger value wins, so a lower observed maximum does not shrink an already recorded
        // base.
        double base = Math.max(storedBase, inferredBase);
        // When both sources give 0, current EP becomes the base.
        if (base <= 0.0) base = Math.max(0.0, TensuraStorages.getExistenceFrom(player).getEP());

        tag.putDouble(BASE_EP, base);
        tag.putDouble(STORED_EP, base);
        tag.putInt(SEALS, newCount);

        // A base of 1,000,000 with 7 seals gives a maximum of 1,350,000.
        double targetMaximum = base * (1.0 + newCount * 0.05);
        // A RuntimeException from setting the maximum is ignored, and the current-EP step below
        // still runs.
        try { EnergyHelper.setBaseMaxEP(player, targetMaximum); } catch (RuntimeException ignored) { }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (addCurrentEp && newCount > oldCount) {
            // Each added seal grants 5% of the base as current EP, so one seal on a base of
            // 1,000,000 gives 50,000, capped at the new maximum.
            double gained = base * 0.05 * (newCount - oldCount);
            existence.setEP(Math.min(targetMaximum, existence.getEP() + gained));
        } else {
            // Otherwise current EP is only capped, so resetting to 0 seals cuts any EP above the
            // base.
            existence.setEP(Math.min(targetMaximum, existence.getEP()));
        }
        existence.markDirty();
    }

    private void summonWeapon(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(2)) return;
        // Amplifier 3 is Strength IV and amplifier 1 is Resistance II, each lasting 4800 ticks
        // (240 seconds).
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 4800, 3));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 4800, 1));
        player.getPersistentData().putLong("JeremisHolyWeaponUntil", player.level().getGameTime() + 4800L);
        instance.setCoolDown(150, 2);
        NewSkillSupport.send(player, "Holy Weapon: 240s", ChatFormatting.GOLD);
    }

    private void ultimateCannon(ManasSkillInstance instance, ServerPlayer player) {
        // The higher of this skill's seal count and the Returner data's count is used.
        int seals = Math.max(player.getPersistentData().getInt(SEALS), ReturnerData.get(player).brokenSeals());
        // Short-circuit evaluation checks the cooldown and the seal threshold first, so magicules
        // are spent only when both pass.
        if (instance.onCoolDown(3) || seals < ReturnerConfig.startingSeals() || !NewSkillSupport.consumeMagicules(player, 500000.0)) return;
        // Hits enemies within a narrow cone in front of the player.
        for (LivingEntity target : NewSkillSupport.enemies(player, 60.0)) if (target.position().subtract(player.position()).normalize().dot(player.getLookAngle()) > 0.85) {
            // Hit targets are set burning for 600 ticks and take 1050 magic damage.
            target.setRemainingFireTicks(600);
            target.hurt(player.damageSources().magic(), 1050.0F);
        }
        NewSkillSupport.lineParticles(player, 60.0, ParticleTypes.FLAME);
        // The cooldown and mastery apply once the magicules are spent, even if the cone holds no
        // target.
        instance.setCoolDown(300, 3);
        instance.addMasteryPoint(player);
    }
}
