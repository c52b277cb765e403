package com.jz.jeremistensura.event;

import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Game-event hooks that drive the mod's managers. */
public final class JeremisTensuraEvents {
    private JeremisTensuraEvents() {}

    public static void registerArchitecturyHooks() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        PaidServiceManager.tick(server);
        TemporalStasisManager.tick(server);
        ElectrificationSkill.tickServer(server);
        ProofOfValueManager.tick(server);
        RegionalScenarioManager.tick(server);
        ScenarioTensuraMenus.tick(server);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.tickAttackAdaptationStatus(player);
        ProjectionManager.tick(player);
        NpcSponsorManager.tick(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PaidServiceManager.onLogin(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        DisasterOfQuestionsSkill.handlePlayerAnswer(player, event.getMessage());
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage to an entity in stopped time is stored and dealt when time resumes
        if (TemporalStasisManager.queueDamageIfFrozen(event.getEntity(), event.getSource(), event.getAmount())) event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer target && event.getSource().getEntity() instanceof ServerPlayer attacker
                && ConstellationRules.shouldBlockSameConstellationPvp(attacker, target, true)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) event.setAmount(ElectrificationSkill.modifyHealing(player, event.getAmount()));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (TemporalStasisManager.interceptDeathWhileFrozen(event.getEntity(), event.getSource())) event.setCanceled(true);
        // A projected Sponsor's vessel breaks instead: the Sponsor returns to their body.
        else if (event.getEntity() instanceof ServerPlayer sponsor && ProjectionManager.interceptDeath(sponsor)) event.setCanceled(true);
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        NpcSponsorManager.onDeath(victim, event.getSource());
        if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            ProofOfValueManager.onKill(killer, victim);
            ReturnerManager.onKill(killer, victim);
        }
        if (victim instanceof ServerPlayer player) {
            ProofOfValueManager.onActualDeath(player);
            DisasterOfQuestionsSkill.resetOnDeath(player);
            ReturnerManager.onDeath(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getOriginal() instanceof ServerPlayer original)) return;
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
    }

    public static void checkCustomEvolutionNow(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
