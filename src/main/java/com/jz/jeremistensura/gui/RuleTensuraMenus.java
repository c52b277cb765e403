/*
 * Shows a player's Rulebook as a RULE menu: the drafted condition and punishment, a write entry,
 * and one revoke entry per active rule. Drafts are stored as integers in the skill instance's tag,
 * and cycling only adds or subtracts one. handle() changes state through RuleManager and then
 * reopens the page, so the page always re-reads the tag.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.rule.RuleManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Rulebook and The Law menus: draft a condition and a punishment, write the rule, revoke active rules. */
public final class RuleTensuraMenus {
    private RuleTensuraMenus() {}

    public static void open(ServerPlayer player) {
        ManasSkillInstance instance = RuleManager.rulebook(player).orElse(null);
        // A player without a Rulebook gets no menu.
        if (instance == null) return;
        List<CompoundTag> rules = RuleManager.rules(instance);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // draft() turns the stored integer for the tag key into one of the given enum values, and
        // its label is shown.
        entries.add(new TensuraListMenu.Entry("Condition: " + RuleManager.draft(instance, RuleManager.TAG_DRAFT_CONDITION,
                RuleManager.Condition.values()).label, "Click to cycle", "condition"));
        entries.add(new TensuraListMenu.Entry("Punishment: " + RuleManager.draft(instance, RuleManager.TAG_DRAFT_PUNISHMENT,
                RuleManager.Punishment.values()).label, "Click to cycle", "punishment"));
        entries.add(new TensuraListMenu.Entry("Write the rule", "On the looked-at target (" + rules.size() + "/"
                + RuleManager.ruleLimit(instance) + " active)", "write"));
        long now = player.level().getGameTime();
        for (int i = 0; i < rules.size(); i++) {
            CompoundTag rule = rules.get(i);
            // The rule's stored Condition name is turned back into the enum to show its label.
            entries.add(new TensuraListMenu.Entry("Revoke: " + rule.getString("TargetName") + " - "
                    + RuleManager.Condition.valueOf(rule.getString("Condition")).label,
                    Math.max(0L, (rule.getLong("Until") - now) / 20L) + "s left", "revoke|" + i));
        }
        // The entry's index becomes its revoke action, so the action refers to the rule's position
        // in this list.
        TensuraListMenu.open(player, TensuraListMenu.Kind.RULE, instance.getDisplayName().getString(),
                "Rules applied: " + RuleManager.rulesApplied(instance), entries);
    }

    /** Actions of the RULE menu; a reverse click appends "|__reverse" and cycles backwards. */
    public static boolean handle(ServerPlayer player, String action) {
        ManasSkillInstance instance = RuleManager.rulebook(player).orElse(null);
        if (instance == null) return false;
        // A limit of -1 keeps trailing empty parts, so every bar-separated field is kept.
        String[] parts = action.split("\\|", -1);
        // A right or reverse click cycles the draft backwards; any other click moves it forward.
        int step = action.endsWith("|__reverse") ? -1 : 1;
        switch (parts[0]) {
            case "condition" -> cycle(instance, RuleManager.TAG_DRAFT_CONDITION, step);
            case "punishment" -> cycle(instance, RuleManager.TAG_DRAFT_PUNISHMENT, step);
            case "write" -> RuleManager.writeRule(player);
            case "revoke" -> {
                // A reverse click on a revoke entry is ignored, so only a normal click revokes.
                if (parts.length < 2 || step < 0) return false;
                try {
                    // A non-numeric index or a failed revoke returns false without reopening the
                    // page.
                    if (!RuleManager.revoke(player, Integer.parseInt(parts[1]))) return false;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
        // Every handled action reopens the page to show the new draft or rule list.
        open(player);
        return true;
    }

    private static void cycle(ManasSkillInstance instance, String key, int step) {
        CompoundTag tag = instance.getOrCreateTag();
        // The stored counter can go below zero or keep growing. It is read back only through
        // RuleManager.draft.
        tag.putInt(key, tag.getInt(key) + step);
        // Marks the instance dirty so the tag change is saved with the skill.
        instance.markDirty();
    }
}
