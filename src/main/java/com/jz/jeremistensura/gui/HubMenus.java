package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.skill.AbyssalAuthorityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The J terminal and the Admin Console pages. */
public final class HubMenus {
    private static final String OCEAN_UNLINK = "ocean_burden|unlink|";

    private HubMenus() {}

    public static boolean handlePlayer(ServerPlayer player, String action) {
        if (action.startsWith(OCEAN_UNLINK)) return unlinkOceanSubordinate(player, action.substring(OCEAN_UNLINK.length()));
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handleAdmin(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ocean's Burden: one entry per subordinate; clicking one unlinks it. */
    public static void openOceanBurden(ServerPlayer player) {
        List<UUID> subordinates = AbyssalAuthorityManager.subordinates(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (UUID id : subordinates) {
            LivingEntity subordinate = AbyssalAuthorityManager.subordinate(player, id);
            String label = subordinate == null ? "Lost subordinate" : subordinate.getName().getString();
            String detail = subordinate == null ? "Not found - click to unlink"
                    : Math.round(subordinate.getHealth()) + "/" + Math.round(subordinate.getMaxHealth()) + " HP at "
                    + subordinate.blockPosition().getX() + ", " + subordinate.blockPosition().getY() + ", "
                    + subordinate.blockPosition().getZ() + " - click to unlink";
            entries.add(new TensuraListMenu.Entry(label, detail, OCEAN_UNLINK + id));
        }
        if (entries.isEmpty()) entries.add(new TensuraListMenu.Entry("No subordinates", "Look at a target and use Ocean's Burden to link it.", ""));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Ocean's Burden", "Subordinates: " + subordinates.size(), entries);
    }

    private static boolean unlinkOceanSubordinate(ServerPlayer player, String id) {
        if (!AbyssalAuthorityManager.removeSubordinate(player, UUID.fromString(id))) return false;
        player.sendSystemMessage(Component.literal("Unlinked a subordinate from Ocean's Burden.").withStyle(ChatFormatting.AQUA));
        openOceanBurden(player);
        return true;
    }
}
