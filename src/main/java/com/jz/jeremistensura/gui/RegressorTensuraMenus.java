/*
 * Lists the player's learned abilities of one Regression Archive category, each marked as in or
 * out of the current archive selection. Entries send toggle actions, and Back sends
 * "open_initial"; handling them is left to the REGRESSOR menu's handler.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Regression Archive category pages: the player's abilities of one category, each toggled in or out of the archive. */
public final class RegressorTensuraMenus {
    private RegressorTensuraMenus() {}

    public static void openInitialCategory(ServerPlayer player, String category) {
        // The selection is read fresh on each open, so a reopened page shows the toggle that was
        // just made.
        List<String> selected = RegressorSkill.selection(RegressorSkill.data(player), category);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Skips abilities of other categories and abilities that TheOldestDreamSkill reports
            // as protected.
            if (!category.equals(RegressorSkill.category(learned.getSkill())) || TheOldestDreamSkill.isProtectedSkill(learned.getSkillId())) continue;
            String id = learned.getSkillId().toString();
            // Action format is "toggle|<category>|<skill id>". The detail field shows the raw
            // skill id.
            entries.add(new TensuraListMenu.Entry((selected.contains(id) ? "[x] " : "[ ] ") + learned.getDisplayName().getString(), id,
                    "toggle|" + category + "|" + id));
        }
        entries.add(new TensuraListMenu.Entry("Back", "Regression Archive", "open_initial"));
        // With default settings, two chosen resistances show "2/5 selected", because the default
        // resistance limit is 5.
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "Archive: " + RegressorSkill.title(category),
                selected.size() + "/" + RegressorConfig.archiveLimit(category) + " selected", entries);
    }
}
