/*
 * Defines a race that never evolves, with fixed aura (600–1500) and magicule (40–200) ranges, and
 * hands its stat work to PlayerRaceStats. When the race is set on a server player, the
 * PLAYER_RACE_ENABLED gamerule is checked first. If it is off, the player's modifiers are cleared
 * and a switch to a human race is queued on the server. Otherwise starting stats are rolled if
 * needed, then applied and ticked at once. While the race is held, sprint handling runs every tick
 * and the stat tick runs every 20 ticks, with the same gamerule check each time.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModGameRules;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class PlayerRace extends DefaultRace {
    /**
     * One shared instance is returned by every getDefaultConfig call; its aura and magicule bounds
     * repeat the ranges returned by the two methods below.
     */
    private static final RaceConfig.Default CONFIG = new Config();

    public PlayerRace() {
        super(ManasRace.Difficulty.INTERMEDIATE);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        // The pair is (minimum, maximum), the same values as Config.getMinAura and getMaxAura.
        return Pair.of(600D, 1500D);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(40D, 200D);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal("Player");
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/player");
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal("A two-block-tall, non-evolving race with powerful one-point upgrades and stat points earned through natural EP.");
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity living) {
        // Returning empty lists here and in getPreviousEvolutions gives the race no evolution path
        // in either direction.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity living) {
        return List.of();
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        // The inherited setup runs first, so the player-specific stats set below are applied after
        // it.
        super.onRaceSet(instance, entity);
        if (entity instanceof ServerPlayer player) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
                rejectDisabledRace(player);
                return;
            }
            // A true result is treated as the first assignment: only then are max magicule and
            // aura set from the rolled base values and health refilled.
            boolean newlyRolled = PlayerRaceStats.ensureStartingStats(player);
            if (newlyRolled) {
                EnergyHelper.setMaxMagicule(player, PlayerRaceStats.baseMp(player));
                EnergyHelper.setMaxAura(player, PlayerRaceStats.baseAp(player));
            }
            // Stats are applied and ticked straight away, so they are current without waiting for
            // the 20-tick cycle in onTick.
            PlayerRaceStats.apply(player);
            PlayerRaceStats.tick(player);
            if (newlyRolled) {
                // The refill comes after apply, so it uses the new maximum; setting the race again
                // without a new roll does not heal the player.
                player.setHealth(player.getMaxHealth());
            }
        }
    }

    @Override
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return entity instanceof ServerPlayer;
    }

    @Override
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
                rejectDisabledRace(player);
                return;
            }
            PlayerRaceStats.updateSprint(player);
            // For example, the stat tick runs at tickCount 0, 20, 40 and so on, while sprint is
            // updated on every tick.
            if (player.tickCount % 20 == 0) {
                PlayerRaceStats.tick(player);
            }
        }
    }

    /**
     * Modifiers are cleared on every call. The persistent flag lets only one swap be queued while
     * another is pending, and the finally block removes it so later rejections can queue again.
     */
    private static void rejectDisabledRace(ServerPlayer player) {
        PlayerRaceStats.clearModifiers(player);
        if (player.getServer() == null || player.getPersistentData().getBoolean("JeremisPlayerRaceDisableSwap")) {
            return;
        }
        player.getPersistentData().putBoolean("JeremisPlayerRaceDisableSwap", true);
        // The swap is queued on the server's executor instead of replacing the race inside the
        // onRaceSet or onTick call that is still running.
        player.getServer().execute(() -> {
            try {
                // The tensura:human id is tried first. If it is absent, every registry id is
                // scanned for the path "human" in any namespace, and the first non-null match, in
                // getIds order, is used.
                ManasRace human = RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("tensura", "human"));
                if (human == null) {
                    for (ResourceLocation id : RaceAPI.getRaceRegistry().getIds()) {
                        if (id != null && "human".equals(id.getPath())) {
                            human = RaceAPI.getRaceRegistry().get(id);
                            if (human != null) {
                                break;
                            }
                        }
                    }
                }
                if (human != null) {
                    RaceAPI.getRaceFrom(player).setRace(human, false,
                            Component.literal("Player Race is disabled by the server gamerule."));
                    // Marks the race data as changed after the swap.
                    RaceAPI.getRaceFrom(player).markDirty();
                    player.sendSystemMessage(Component.literal("Player Race is disabled on this server."));
                }
            } catch (Throwable ignored) {
            } finally {
                player.getPersistentData().remove("JeremisPlayerRaceDisableSwap");
            }
        });
    }

    static class Config extends RaceConfig.Default {
        @Override
        public double getMinAura() {
            return 600D;
        }

        @Override
        public double getMaxAura() {
            return 1500D;
        }

        @Override
        public double getMinMagicule() {
            return 40D;
        }

        @Override
        public double getMaxMagicule() {
            return 200D;
        }

        @Override
        public double getSize() {
            return 0D;
        }

        @Override
        public double getMaxHealth() {
            return 22.5D;
        }

        @Override
        public double getMaxSpiritualHealth() {
            return 75D;
        }

        @Override
        public double getAttack() {
            return 1D;
        }

        @Override
        public double getAttackSpeed() {
            return 4D;
        }

        @Override
        public double getKnockbackResistance() {
            return 0D;
        }

        @Override
        public double getMovementSpeed() {
            return 0.1D;
        }

        @Override
        public double getSwimSpeed() {
            return 0D;
        }
    }
}
