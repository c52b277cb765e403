package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.item.JudicialWeaponItem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Deadly Sentencing: the owner-bound judicial weapons and the court (guidebook I.3.DS / I.3.DL).
 */
public final class DeadlySentencingManager {

    private DeadlySentencingManager() {}

    public static void init() {
    }

    public static void summonWeapon(ServerPlayer player, ManasSkillInstance instance, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Opens the court; {@code divineLaw} false is the Unique's 3-charge court. */
    public static void openCourt(ServerPlayer player, boolean divineLaw, ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isManifestedWeapon(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isAuthorizedWeapon(ServerPlayer player, ItemStack stack, JudicialWeaponItem.Kind kind) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True while a Death Penalty of this caster is live on some target. */
    public static boolean hasActiveSentence(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Swaps Gavel and Long Gavel in the hand. */
    public static void transformGavel(ServerPlayer player, InteractionHand hand, JudicialWeaponItem.Kind kind) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Handles a TensuraListMenu Kind.COURT action. */
    public static boolean handleGui(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
