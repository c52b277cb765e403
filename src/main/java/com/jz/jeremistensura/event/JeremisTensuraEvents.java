package com.jz.jeremistensura.event;

import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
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
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.tickAttackAdaptationStatus(player);
        ProjectionManager.tick(player);
        NpcSponsorManager.tick(player);
        DokkaebiIntrinsicSkill.tickOwnedCages(player);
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
        DokkaebiIntrinsicSkill.removeAllOwnedCages(player);
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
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
        if (event.getEntity() instanceof ServerPlayer sponsor && ProjectionManager.interceptDeath(sponsor)) {
            event.setCanceled(true);
        } else {
            NpcSponsorManager.onDeath(event.getEntity(), event.getSource());
        }
        // Divine Blessing counts the Demon Lord Seeds its holder defeats (an Od Laguna condition).
        if (!event.isCanceled() && event.getSource().getEntity() instanceof ServerPlayer killer
                && TensuraStorages.getExistenceFrom(event.getEntity()).isDemonLordSeed()) {
            SkillAPI.getSkillsFrom(killer).getSkill(ModSkills.DIVINE_BLESSING.get()).ifPresent(DivineBlessingSkill::recordDemonLordSeedKill);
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
        // A player held in a Bureau Detention cell can't command its way out.
        ServerPlayer player = event.getParseResults().getContext().getSource().getPlayer();
        if (DokkaebiIntrinsicSkill.isDetained(player)) {
            player.sendSystemMessage(Component.literal("You are held in Bureau Detention.").withStyle(ChatFormatting.RED));
            event.setCanceled(true);
        }
    }

    public static void checkCustomEvolutionNow(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
