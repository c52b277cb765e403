/*
 * Builds and handles the Blessing Management list menu from the tag of the player's Divine
 * Blessing instance. open lists two clickable entries per active blessing, each with an action
 * string of the form "verb|blessing". handle splits that string, changes the tag for a toggle or a
 * removal, and reopens the menu so it shows the new state. Both methods find the skill instance
 * through blessingInstance.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Divine Blessing's Blessing Management menu (TensuraListMenu Kind.BLESSING): each stored Blessing can be disabled
 * (or enabled again) or removed for good, which frees its slot at once. Od Laguna uses the same menu.
 */
public final class DivineBlessingMenus {

    /**
     * Private constructor; the class has only static methods.
     */
    private DivineBlessingMenus() {}

    public static void open(ServerPlayer player) {
        ManasSkillInstance instance = blessingInstance(player);
        // A player without the skill gets no menu.
        if (instance == null) return;
        // The cast holds because blessingInstance returns only instances whose skill is a
        // DivineBlessingSkill.
        DivineBlessingSkill skill = (DivineBlessingSkill) instance.getSkill();
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        List<String> active = DivineBlessingSkill.readStringList(tag, DivineBlessingSkill.TAG_ACTIVE);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String blessing : active) {
            boolean enabled = skill.isBlessingEnabled(tag, blessing);
            long remaining = DivineBlessingSkill.remainingBlessingTicks(tag, blessing, now);
            // A negative remainder means no expiry. Otherwise ticks are divided by 20 with integer
            // division, so 1,250 ticks shows as "62s left".
            String time = remaining < 0L ? "permanent" : remaining / 20L + "s left";
            entries.add(new TensuraListMenu.Entry(DivineBlessingSkill.pretty(blessing) + (enabled ? "" : " (disabled)"),
                    time + " - click to " + (enabled ? "disable" : "enable"), "toggle|" + blessing));
            entries.add(new TensuraListMenu.Entry("Remove " + DivineBlessingSkill.pretty(blessing), "Frees its slot at once", "remove|" + blessing));
        }
        // The placeholder's action is empty; handle splits that into one part and returns false.
        if (entries.isEmpty()) entries.add(new TensuraListMenu.Entry("No stored Blessings", "Pray or survive hazards to receive one.", ""));
        TensuraListMenu.open(player, TensuraListMenu.Kind.BLESSING, "Blessing Management",
                "Slots: " + active.size() + "/" + skill.maxBlessingSlots(), entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        ManasSkillInstance instance = blessingInstance(player);
        // A limit of 2 keeps everything after the first "|" as the blessing name.
        String[] parts = action.split("\\|", 2);
        if (instance == null || parts.length < 2) return false;
        String blessing = parts[1];
        CompoundTag tag = instance.getOrCreateTag();
        if (parts[0].equals("toggle")) {
            // Only blessings still active can be toggled, so a click on an outdated entry returns
            // false.
            if (!DivineBlessingSkill.readStringList(tag, DivineBlessingSkill.TAG_ACTIVE).contains(blessing)) return false;
            List<String> enabled = DivineBlessingSkill.readStringList(tag, DivineBlessingSkill.TAG_ENABLED);
            // remove returns true when the blessing was enabled, so enable becomes false and it
            // stays out. When the blessing was absent, it is added back as enabled.
            boolean enable = !enabled.remove(blessing);
            if (enable) enabled.add(blessing);
            DivineBlessingSkill.writeStringList(tag, DivineBlessingSkill.TAG_ENABLED, enabled);
            // Flags the instance as changed after the enabled list is rewritten.
            instance.markDirty();
            DivineBlessingSkill.send(player, DivineBlessingSkill.pretty(blessing) + (enable ? " enabled." : " disabled."), ChatFormatting.GOLD);
        } else if (parts[0].equals("remove")) {
            if (!DivineBlessingSkill.removeStoredBlessing(instance, blessing)) return false;
            DivineBlessingSkill.send(player, DivineBlessingSkill.pretty(blessing) + " was removed; its slot is free.", ChatFormatting.GOLD);
        } else {
            return false;
        }
        // Reopening rebuilds the entries so the labels and slot count match the new tag.
        open(player);
        return true;
    }

    /** The player's Divine Blessing or Od Laguna. */
    private static ManasSkillInstance blessingInstance(ServerPlayer player) {
        // Returns the first learned instance whose skill is a DivineBlessingSkill or a subclass of
        // it.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkill() instanceof DivineBlessingSkill) return instance;
        }
        return null;
    }
}
