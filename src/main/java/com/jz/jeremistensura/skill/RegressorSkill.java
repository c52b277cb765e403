package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Regressor: the permanent worldline skill (guidebook I.3.8 / I.3.8a) and its Regression Archive and
 * Transmission menus (TensuraListMenu Kind.REGRESSOR).
 */
public class RegressorSkill extends Skill {

    public RegressorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/regressor.png");
    }

    public static void cycleArchiveCategory(ServerPlayer player, String category) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void confirmArchive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openInitialArchive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openWorldlineArchive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openTransmissionMenu(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void toggleArchiveSelection(ServerPlayer player, String category, String id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void prioritizeTransmission(ServerPlayer player, String id) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lets a sponsor-contract-locked holder keep the skill bookmarked by The Oldest Dream. */
    public static void allowSponsorBookmark(ServerPlayer player, ResourceLocation skillId) {
        throw new UnsupportedOperationException("not written yet");
    }
}
