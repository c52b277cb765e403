package com.jz.jeremistensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Resolves and grants abilities bestowed by Sponsors. */
public final class SponsorAbilityGrantHelper {
    private SponsorAbilityGrantHelper() {}

    /** The registered skill a typed id names: a full id, or a bare path looked up in the mod's namespace, then in any. */
    public static Optional<ResourceLocation> resolve(String rawId) {
        if (rawId == null || rawId.isBlank()) return Optional.empty();
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        if (id.contains(":")) {
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            return parsed != null && SkillAPI.getSkillRegistry().contains(parsed) ? Optional.of(parsed) : Optional.empty();
        }
        ResourceLocation own = ResourceLocation.tryParse("jeremis_tensura:" + id);
        if (own != null && SkillAPI.getSkillRegistry().contains(own)) return Optional.of(own);
        return SkillAPI.getSkillRegistry().getIds().stream().filter(key -> key.getPath().equals(id)).findFirst();
    }

    /** Teaches the skill without a removal timer; false when it is unknown or could not be learned. */
    public static boolean grantPermanent(ServerPlayer player, ResourceLocation id) {
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (player == null || skill == null || !SkillAPI.getSkillsFrom(player).learnSkill(skill)) return false;
        SkillAPI.getSkillsFrom(player).getSkill(id).ifPresent(instance -> instance.setRemoveTime(-1));
        SkillAPI.getSkillsFrom(player).markDirty();
        return true;
    }
}
