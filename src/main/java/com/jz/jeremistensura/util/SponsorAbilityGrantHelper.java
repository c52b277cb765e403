package com.jz.jeremistensura.util;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Resolves and grants abilities bestowed by Sponsors. */
public final class SponsorAbilityGrantHelper {
    private SponsorAbilityGrantHelper() {}

    public static Optional<ResourceLocation> resolve(String rawId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean grantPermanent(ServerPlayer player, ResourceLocation id) {
        throw new UnsupportedOperationException("not written yet");
    }
}
