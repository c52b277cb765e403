/*
 * Routes NeoForge game events to the mod's managers and skills: ticks, login, logout, respawn and
 * clone, chat, damage, healing, death, drops, block edits, explosions, entity spawns and commands.
 * Many handlers ask a chain of managers whether to take an event over, cancel it on the first yes
 * and skip the rest. The order of each chain therefore decides which system wins. Death passes
 * through two listeners. One lets a manager prevent it or else runs the kill and death hooks. A
 * lowest-priority one that also sees cancelled events records the prevention.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.block.StoryFragmentBlock;
import com.jz.jeremistensura.command.EvolutionProgress;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Game-event hooks that drive the mod's managers. */
public final class JeremisTensuraEvents {
    private JeremisTensuraEvents() {}

    /** Nothing to add: the Architectury listeners (chat, skill events) are registered by the managers' own init. */
    public static void registerArchitecturyHooks() {
    }

    /**
     * Runs once per server tick, after the tick (Post), calling each server-wide manager in this
     * fixed order.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        PaidServiceManager.tick(server);
        TemporalStasisManager.tick(server);
        ElectrificationSkill.tickServer(server);
        ElectrificationTrainingManager.tick(server);
        ProofOfValueManager.tick(server);
        RegionalScenarioManager.tick(server);
        ScenarioTensuraMenus.tick(server);
        JudgementManager.tick(server);
        DeadlySentencingManager.tick(server);
        RuleManager.tick(server);
        NebulaManager.tick(server);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        RegionalScenarioManager.discardAll(event.getServer());
    }

    /**
     * Player ticks fire on both sides; the ServerPlayer check keeps the per-player managers
     * server-only.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.tickAttackAdaptationStatus(player);
        ProjectionManager.tick(player);
        NpcSponsorManager.tick(player);
        ReturnByDeathManager.tickPlayer(player);
        DawnOfCreationManager.tickPlayer(player);
        DokkaebiIntrinsicSkill.tickOwnedCages(player);
        NebulaManager.tickPlayer(player);
    }

    /**
     * Story effects are reapplied first. The Paid Service, Dawn of Creation and Nebula login hooks
     * follow, and the first-join guidebook is handled last.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StoryEffectManager.reapply(player);
        PaidServiceManager.onLogin(player);
        DawnOfCreationManager.onLoginOrRespawn(player);
        NebulaManager.onLogin(player);
        GuidebookItem.giveOnFirstJoin(player);
    }

    /**
     * Clears the adaptation skill's tracking for this UUID and lets Judgement and Dawn of Creation
     * react to the logout. Also removes every Dokkaebi cage the player owns.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
        JudgementManager.onLogout(player);
        DawnOfCreationManager.onLogout(player);
        DokkaebiIntrinsicSkill.removeAllOwnedCages(player);
    }

    /**
     * Disaster of Questions sees each message first, whether or not Nebula then cancels it.
     */
    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        DisasterOfQuestionsSkill.handlePlayerAnswer(player, event.getMessage());
        // Private Nebula channels and mutes replace the public line; a public line carries the Nebula tag
        if (NebulaManager.handlePrivateChat(player, event.getMessage())) event.setCanceled(true);
        else event.setMessage(NebulaManager.decoratePublicChat(player, event.getMessage()));
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The first check that claims the damage cancels it, and later ones are never asked. The
        // order is stopped time, then PvP between two players of the same constellation, then
        // Return by Death, Dawn of Creation and Deadly Sentencing.
        LivingEntity victim = event.getEntity();
        // Damage to an entity in stopped time is stored and dealt when time resumes
        if (TemporalStasisManager.queueDamageIfFrozen(victim, event.getSource(), event.getAmount())
                || victim instanceof ServerPlayer target && event.getSource().getEntity() instanceof ServerPlayer attacker
                && ConstellationRules.shouldBlockSameConstellationPvp(attacker, target, true)
                || ReturnByDeathManager.handleIncomingDamage(victim, event.getSource(), event.getAmount())
                || DawnOfCreationManager.handleIncomingDamage(victim, event.getSource(), event.getAmount())
                || DeadlySentencingManager.handleIncomingDamage(victim, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // The next three handlers get the event itself and may cancel it or change the amount.
        // Each one after the first is skipped once the event is cancelled.
        ElectrificationTrainingManager.handleIncomingDamage(event);
        if (!event.isCanceled()) RuleManager.onIncomingDamage(event);
        if (!event.isCanceled()) JudgementManager.handleIncomingDamage(event);
        if (event.isCanceled()) return;
        // Nebula adjusts only damage that survived every earlier handler. recordDamage receives
        // the adjusted amount: if modifyIncomingDamage turns an incoming 10 into 8, the attacker
        // is credited with 8.
        event.setAmount(NebulaManager.modifyIncomingDamage(victim, event.getSource().getEntity(), event.getAmount()));
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) NebulaManager.recordDamage(attacker, victim, event.getAmount());
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Electrification changes a player's heal first, so Judgement and the Rule manager see
        // that amount. Nebula records the final amount only when no handler cancelled the heal.
        if (event.getEntity() instanceof ServerPlayer player) event.setAmount(ElectrificationSkill.modifyHealing(player, event.getAmount()));
        JudgementManager.handleHealing(event);
        RuleManager.onHeal(event);
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) NebulaManager.recordHealing(player, event.getAmount());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Only one preventer claims a death, checked in this order: stopped time, a projected
        // Sponsor's vessel, Return by Death, then World Protest.
        if (TemporalStasisManager.interceptDeathWhileFrozen(victim, event.getSource())) event.setCanceled(true);
        // A projected Sponsor's vessel breaks instead: the Sponsor returns to their body.
        else if (victim instanceof ServerPlayer sponsor && ProjectionManager.interceptDeath(sponsor)) event.setCanceled(true);
        else if (ReturnByDeathManager.handleDeath(victim, event.getSource())) event.setCanceled(true);
        else if (victim.level() instanceof ServerLevel level && TheOldestDreamSkill.isWorldProtestProtecting(level, victim)) {
            event.setCanceled(true);
            // World Protest also restores 1 health so the victim stands after the death is
            // cancelled.
            victim.setHealth(1.0F);
        }
        // A prevented death ends here, and none of the kill or death bookkeeping below runs for
        // it.
        if (event.isCanceled()) return;
        StoryFragmentBlock.leave(victim);
        NpcSponsorManager.onDeath(victim, event.getSource());
        JudgementManager.onDeath(victim);
        DeadlySentencingManager.onDeath(victim, event.getSource());
        // Return by Death accepts any Player as killer, a wider check than the ServerPlayer block
        // that follows.
        if (event.getSource().getEntity() instanceof Player killer) ReturnByDeathManager.recordKill(killer, victim);
        if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            ReaderSkill.getReaderLike(killer).ifPresent(reader -> ReaderSkill.recordKill(reader, victim));
            // Divine Blessing counts the Demon Lord Seeds its holder defeats (an Od Laguna condition).
            if (TensuraStorages.getExistenceFrom(victim).isDemonLordSeed()) {
                SkillAPI.getSkillsFrom(killer).getSkill(ModSkills.DIVINE_BLESSING.get()).ifPresent(DivineBlessingSkill::recordDemonLordSeedKill);
            }
            ProofOfValueManager.onKill(killer, victim);
            ReturnerManager.onKill(killer, victim);
            // The last argument marks a kill of a regular or World Scenario boss.
            NebulaManager.onEligibleKill(killer, victim, ScenarioManager.isScenarioBoss(victim) || WorldScenarioManager.isScenarioBoss(victim));
        }
        // Runs for any player's unprevented death, whether or not another player was the killer.
        if (victim instanceof ServerPlayer player) {
            ProofOfValueManager.onActualDeath(player);
            DisasterOfQuestionsSkill.resetOnDeath(player);
            ReturnerManager.onDeath(player);
            NebulaManager.onPlayerDeath(player);
        }
    }

    /** After every other listener: a death that one of them cancelled was prevented. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onPreventedDeath(LivingDeathEvent event) {
        // Judgement hears of every prevented death; Nebula records a survived fatal blow only for
        // players.
        if (event.isCanceled()) JudgementManager.onPreventedDeath(event.getEntity());
        if (event.isCanceled() && event.getEntity() instanceof ServerPlayer player) NebulaManager.recordFatalSurvival(player);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Deadly Sentencing's manifested weapons are stripped from the drops first. Then, if Dawn
        // of Creation flags the entity, clearSuppressedDrops is called and the whole drop event is
        // cancelled.
        event.getDrops().removeIf(drop -> DeadlySentencingManager.isManifestedWeapon(drop.getItem()));
        if (DawnOfCreationManager.shouldSuppressDrops(event.getEntity())) {
            DawnOfCreationManager.clearSuppressedDrops(event.getEntity());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Dawn of Creation uses its login hook again here. Story effects are reapplied after it,
        // the reverse of the login order.
        DawnOfCreationManager.onLoginOrRespawn(player);
        StoryEffectManager.reapply(player);
        NebulaManager.onRespawn(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Both the old and the new entity must be ServerPlayers. Nebula then copies its per-player
        // data onto the new entity, which happens after a death and on returning from the End.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getOriginal() instanceof ServerPlayer original)) return;
        NebulaManager.copyPlayerData(original, player);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // A block under Judgement protection can't be broken by anyone. Otherwise a ServerPlayer
        // is checked against Nebula headquarters rules and told when refused.
        if (protectedBlock(event.getLevel(), event.getPos())
                || event.getPlayer() instanceof ServerPlayer player && denied(player, NebulaProtectionManager.canModify(player, event.getPos()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Placement by a non-player entity is blocked only by Judgement protection; Nebula rules
        // apply only to ServerPlayers.
        if (protectedBlock(event.getLevel(), event.getPos())
                || event.getEntity() instanceof ServerPlayer player && denied(player, NebulaProtectionManager.canModify(player, event.getPos()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Right-clicks use canInteract rather than canModify, so Nebula rules can allow using a
        // block the player may not break or place.
        if (protectedBlock(event.getLevel(), event.getPos())
                || event.getEntity() instanceof ServerPlayer player && denied(player, NebulaProtectionManager.canInteract(player, event.getPos()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Refused positions are removed from the affected list, so the explosion still happens but
        // leaves those blocks standing. No message is sent for explosions.
        event.getAffectedBlocks().removeIf(pos -> protectedBlock(event.getLevel(), pos) || !NebulaProtectionManager.canExplosionDestroy(event.getLevel(), pos));
    }

    /**
     * Only a ServerLevel can report Judgement-protected blocks; on a client level this is always
     * false.
     */
    private static boolean protectedBlock(Level level, BlockPos pos) {
        return level instanceof ServerLevel serverLevel && JudgementManager.protectsBlock(serverLevel, pos);
    }

    /** True (and the player told) when a Nebula headquarters' protection refuses the player. */
    private static boolean denied(ServerPlayer player, boolean allowed) {
        // The second argument true sends the refusal to the action bar instead of chat.
        if (!allowed) player.displayClientMessage(Component.literal("This Nebula headquarters is protected.").withStyle(ChatFormatting.RED), true);
        return !allowed;
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Cancelling the join keeps the entity from being added to the level.
        if (NebulaProtectionManager.blockHostileSpawn(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // Only commands run by a player entity are checked; console and command-block commands
        // pass through untouched.
        if (!(event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player)) return;
        // The raw input string is checked before the command executes.
        String raw = event.getParseResults().getReader().getString();
        // Either censor cancels the command without sending a message from here. Detention is
        // checked only when neither censor fired, and the player is told why.
        if (DawnOfCreationManager.censorTensuraCommand(player, raw) || ReturnByDeathManager.censorCommand(player, raw)) event.setCanceled(true);
        // A player held in a Bureau Detention cell can't command its way out.
        else if (DokkaebiIntrinsicSkill.isDetained(player)) {
            player.sendSystemMessage(Component.literal("You are held in Bureau Detention.").withStyle(ChatFormatting.RED));
            event.setCanceled(true);
        }
    }

    /**
     * Runs the custom evolution check for one player right away through
     * EvolutionProgress.evolveReady.
     */
    public static void checkCustomEvolutionNow(ServerPlayer player) {
        EvolutionProgress.evolveReady(player);
    }
}
