/*
 * Summons, dismisses and reports on one manifestation entity per player, choosing the last tier in
 * TIERS whose requirements the player meets. The spawned entity's UUID is stored in the player's
 * ConstellationData under NpcManifestation. active() resolves that UUID by searching every server
 * level for a living entity, so a stale or dead id reads as no manifestation. Requirements come
 * from NpcSponsorManager's Favor and scenario counts, ConstellationData probability and Tensura
 * EP. The public command methods return 1 on success or 0 after a red failure message.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Summons and dismisses NPC Sponsor manifestations. */
public final class ManifestationManager {
    private static final String PD_MANIFESTATION = "NpcManifestation";

    /**
     * The first six components are requirements checked by meets() with >=, so a zero requirement
     * is met by any non-negative value; health and spiritualHealth are applied to the spawned
     * entity.
     */
    private record Tier(String name, int favor, double probability, int scenarios, int narrative, int mythical,
                        double ep, double health, double spiritualHealth) {}

    // Guidebook I.2.4, lowest tier first.
    private static final List<Tier> TIERS = List.of(
            new Tier("Historical", 300, 10_000.0D, 5, 0, 0, 0.0D, 2_000.0D, 5_000.0D),
            new Tier("Narrative", 600, 50_000.0D, 10, 1, 0, 0.0D, 4_000.0D, 7_500.0D),
            new Tier("Mythical", 1_000, 250_000.0D, 20, 0, 1, 10_000_000.0D, 10_000.0D, 15_000.0D));

    private ManifestationManager() {}

    public static int summon(ServerPlayer player) {
        if (!PaidServiceManager.requireActive(player, "Manifestations")) return 0;
        NpcConstellation sponsor = NpcSponsorManager.sponsor(player).orElse(null);
        if (sponsor == null) return fail(player, "You do not have an NPC Sponsor.");
        if (active(player) != null) return fail(player, sponsor.displayName() + " is already manifested.");
        Tier tier = null;
        // Every tier is checked and the last one met wins, so TIERS must stay ordered lowest
        // first. The tiers are not nested: a player with 1,000 Favor, 250,000 Probability,
        // 10,000,000 EP and 20 scenarios including one Mythical but no Narrative fails Narrative
        // yet still gets Mythical.
        for (Tier candidate : TIERS) {
            if (meets(player, candidate)) tier = candidate;
        }
        if (tier == null) {
            // This message spells out the Historical entry of TIERS and must be kept in step with
            // it.
            return fail(player, "A Historical manifestation requires 300 Favor, 10,000 Probability and five completed Sponsor scenarios.");
        }
        // The entity is created but not yet in the world; everything below configures it before
        // addFreshEntity spawns it.
        ConstellationManifestationEntity manifestation = ModEntities.CONSTELLATION_MANIFESTATION.get().create(player.level());
        // Placed two blocks along +X and +Z from the player, facing the player's yaw with zero
        // pitch.
        manifestation.moveTo(player.getX() + 2.0D, player.getY(), player.getZ() + 2.0D, player.getYRot(), 0.0F);
        manifestation.setCustomName(Component.literal(sponsor.displayName()));
        manifestation.setCustomNameVisible(true);
        // The base max health is set first so the next line fills health to the tier value, for
        // example 2,000 for Historical.
        manifestation.getAttribute(Attributes.MAX_HEALTH).setBaseValue(tier.health());
        manifestation.setHealth(manifestation.getMaxHealth());
        // Marks the entity persistent so the game does not despawn it like an ordinary mob.
        manifestation.setPersistenceRequired();
        IExistence existence = TensuraStorages.getExistenceFrom(manifestation);
        existence.setSpiritualHealth(tier.spiritualHealth());
        // Records the player as summoner in Tensura's existence storage; markDirty flags the
        // changed values for saving.
        existence.setSummoner(player.getUUID());
        existence.markDirty();
        // The tier name is stored on the entity so status() can report it later without
        // recomputing which tier was met.
        manifestation.getPersistentData().putString("JeremisManifestationTier", tier.name());
        // The entity is spawned before its UUID is saved to the player record; active() finds it
        // through that saved UUID.
        player.serverLevel().addFreshEntity(manifestation);
        CompoundTag data = ConstellationData.data(player);
        data.putUUID(PD_MANIFESTATION, manifestation.getUUID());
        ConstellationData.save(player, data);
        player.sendSystemMessage(Component.literal(sponsor.displayName() + " manifested beside you ("
                + tier.name() + "-grade, " + Math.round(tier.health()) + " HP).").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int dismiss(ServerPlayer player) {
        if (!remove(player)) return fail(player, "No manifestation is active.");
        player.sendSystemMessage(Component.literal("Your Sponsor's manifestation withdrew.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /** Discards the player's manifestation, if any; true when one was present. */
    static boolean remove(ServerPlayer player) {
        // The entity is looked up before the record is cleared, and the stored UUID is removed
        // even when no living entity is found, so a stale id is also cleaned up.
        Entity manifestation = active(player);
        CompoundTag data = ConstellationData.data(player);
        data.remove(PD_MANIFESTATION);
        ConstellationData.save(player, data);
        if (manifestation == null) return false;
        manifestation.discard();
        return true;
    }

    public static int status(ServerPlayer player) {
        Entity manifestation = active(player);
        // Only a ConstellationManifestationEntity is reported; anything else found under the
        // stored UUID falls through to the requirements list.
        if (manifestation instanceof ConstellationManifestationEntity living) {
            player.sendSystemMessage(Component.literal(living.getCustomName().getString() + " is manifested ("
                    + living.getPersistentData().getString("JeremisManifestationTier") + "-grade, "
                    + Math.round(living.getHealth()) + "/" + Math.round(living.getMaxHealth()) + " HP) at "
                    + Math.round(living.getX()) + ", " + Math.round(living.getY()) + ", " + Math.round(living.getZ()) + ".")
                    .withStyle(ChatFormatting.AQUA));
            return 1;
        }
        player.sendSystemMessage(Component.literal("No manifestation is active. Requirements:").withStyle(ChatFormatting.GOLD));
        for (Tier tier : TIERS) {
            boolean met = meets(player, tier);
            // Probability and EP use thousands grouping in the root locale, e.g. 250000 prints as
            // 250,000; Narrative and Mythical scenario requirements appear only when nonzero.
            player.sendSystemMessage(Component.literal((met ? "[Complete] " : "[Incomplete] ") + tier.name() + ": "
                    + tier.favor() + " Favor, " + String.format(Locale.ROOT, "%,d", Math.round(tier.probability()))
                    + " Probability, " + tier.scenarios() + " scenarios"
                    + (tier.narrative() > 0 ? ", one Narrative scenario" : "")
                    + (tier.mythical() > 0 ? ", one Mythical scenario" : "")
                    + (tier.ep() > 0 ? ", " + String.format(Locale.ROOT, "%,d", Math.round(tier.ep())) + " EP" : ""))
                    .withStyle(met ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        return 1;
    }

    public static boolean isManifestation(Entity entity) {
        return entity instanceof ConstellationManifestationEntity;
    }

    private static boolean meets(ServerPlayer player, Tier tier) {
        // All six conditions must hold; the short-circuit stops at the first unmet one.
        return NpcSponsorManager.favor(player) >= tier.favor()
                && ConstellationData.probability(player) >= tier.probability()
                && NpcSponsorManager.completedScenarios(player) >= tier.scenarios()
                && NpcSponsorManager.completedNarrativeScenarios(player) >= tier.narrative()
                && NpcSponsorManager.completedMythicalScenarios(player) >= tier.mythical()
                && TensuraStorages.getExistenceFrom(player).getEP() >= tier.ep();
    }

    private static Entity active(ServerPlayer player) {
        CompoundTag data = ConstellationData.data(player);
        if (!data.hasUUID(PD_MANIFESTATION)) return null;
        UUID id = data.getUUID(PD_MANIFESTATION);
        // Every dimension is searched, and the first entity found that is still alive is returned;
        // only entities the levels currently hold can be found.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null && entity.isAlive()) return entity;
        }
        return null;
    }

    private static int fail(ServerPlayer player, String message) {
        // Returns 0 so command callers report failure after the red message.
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
