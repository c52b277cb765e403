/*
 * Stores each Constellation Sponsor's same_constellation_pvp switch and decides whether a hit
 * between two players should be cancelled because of it. A Sponsor's setting is written to their
 * own constellation data and copied into overworld saved data keyed by Sponsor UUID, so the check
 * still works while the Sponsor is offline. The command methods add a Sponsor grade check and chat
 * feedback around the getter and setter, and return 1 on success and 0 on refusal. An unset rule
 * counts as allowed in both stores.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ConstellationRules {
    /**
     * This key names the boolean in the Sponsor's player data and also the compound of mirrored
     * rules in the saved file.
     */
    private static final String PD_SAME_CONSTELLATION_PVP = "JeremisRuleSameConstellationPvp";
    private static final String FILE = "jeremis_tensura_constellation_rules";
    /**
     * A new save starts from an empty OfflineRules, and an existing save is read back through
     * load.
     */
    private static final SavedData.Factory<OfflineRules> FACTORY = new SavedData.Factory<>(OfflineRules::new, OfflineRules::load);

    private ConstellationRules() {
    }

    /** Each Sponsor's rule by Sponsor id, kept by the server too so that it holds while the Sponsor is offline. */
    private static final class OfflineRules extends SavedData {
        /**
         * Maps a Sponsor UUID string to the value that Sponsor last set; a missing key means the
         * Sponsor never changed the rule.
         */
        private CompoundTag rules = new CompoundTag();

        private static OfflineRules load(CompoundTag tag, HolderLookup.Provider registries) {
            OfflineRules saved = new OfflineRules();
            // getCompound returns an empty compound when the key is missing, so a save without
            // rules loads with no entries.
            saved.rules = tag.getCompound(PD_SAME_CONSTELLATION_PVP);
            return saved;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.put(PD_SAME_CONSTELLATION_PVP, rules);
            return tag;
        }
    }

    private static OfflineRules offlineRules(MinecraftServer server) {
        // Kept in the overworld's data storage, so one map serves every dimension; the first call
        // creates and registers an empty instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public static boolean sameConstellationPvp(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        // A missing key reads as true, so PvP between a Sponsor's incarnations stays allowed until
        // the Sponsor switches it off.
        return !data.contains(PD_SAME_CONSTELLATION_PVP) || data.getBoolean(PD_SAME_CONSTELLATION_PVP);
    }

    public static void setSameConstellationPvp(ServerPlayer sponsor, boolean value) {
        CompoundTag data = ConstellationData.data(sponsor);
        data.putBoolean(PD_SAME_CONSTELLATION_PVP, value);
        ConstellationData.save(sponsor, data);
        // Copies the value for offline checks; setDirty marks the data so the file is rewritten on
        // the next world save.
        OfflineRules offline = offlineRules(sponsor.getServer());
        offline.rules.putBoolean(sponsor.getUUID().toString(), value);
        offline.setDirty();
    }

    public static int setSameConstellationPvpCommand(ServerPlayer sponsor, boolean value) {
        // A grade of zero or below means the player is no Sponsor, so nothing changes and the
        // command reports 0.
        if (RegressorCommand.constellationGrade(sponsor) <= 0) {
            sponsor.sendSystemMessage(Component.literal("You need to be a Constellation Sponsor to change this.").withStyle(ChatFormatting.RED));
            return 0;
        }
        setSameConstellationPvp(sponsor, value);
        sponsor.sendSystemMessage(Component.literal("same_constellation_pvp is now " + value + ". Same-Sponsor incarnations " + (value ? "may attack each other." : "cannot damage each other.")).withStyle(value ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        return 1;
    }

    public static int showSameConstellationPvpCommand(ServerPlayer sponsor) {
        sponsor.sendSystemMessage(Component.literal("same_constellation_pvp = " + sameConstellationPvp(sponsor) + " (default: true)").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static boolean shouldBlockSameConstellationPvp(ServerPlayer attacker, ServerPlayer target, boolean notifyAttacker) {
        // Hits on oneself and missing players are never blocked here.
        if (attacker == null || target == null || attacker.getUUID().equals(target.getUUID())) return false;

        Optional<UUID> attackerSponsor = RegressorCommand.permanentSponsorOf(attacker);
        Optional<UUID> targetSponsor = RegressorCommand.permanentSponsorOf(target);
        if (attackerSponsor.isPresent() && targetSponsor.isPresent() && attackerSponsor.get().equals(targetSponsor.get())) {
            ServerPlayer sponsor = attacker.getServer().getPlayerList().getPlayer(attackerSponsor.get());
            CompoundTag offline = offlineRules(attacker.getServer()).rules;
            String key = attackerSponsor.get().toString();
            // When the Sponsor is online, their own data decides; when offline, only a stored
            // false blocks. Example: offline Sponsor with the key set to false gives true, and
            // with the key absent gives false.
            if (sponsor != null ? !sameConstellationPvp(sponsor) : offline.contains(key) && !offline.getBoolean(key)) {
                if (notifyAttacker) {
                    attacker.sendSystemMessage(Component.literal("Your Sponsor disabled same-constellation PvP.").withStyle(ChatFormatting.RED));
                }
                return true;
            }
        }

        // Sharing an NPC constellation never blocks PvP.
        if (sameNpcConstellation(attacker, target)) {
            return false;
        }
        return false;
    }

    /**
     * Returns false if either player has no NPC Sponsor; otherwise it compares the constellation
     * ids.
     */
    public static boolean sameNpcConstellation(ServerPlayer first, ServerPlayer second) {
        Optional<NpcConstellation> firstSponsor = NpcSponsorManager.sponsor(first);
        Optional<NpcConstellation> secondSponsor = NpcSponsorManager.sponsor(second);
        return firstSponsor.isPresent() && secondSponsor.isPresent() && firstSponsor.get().id().equals(secondSponsor.get().id());
    }

    /**
     * Returns true in every case, the same default that player Sponsors have.
     */
    public static boolean npcSameConstellationPvpDefault() {
        return true;
    }
}
