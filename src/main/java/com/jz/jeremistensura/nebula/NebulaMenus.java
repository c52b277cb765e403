/*
 * Builds every Nebula page as a list of entries whose third field is an action string, and handle
 * reads that string back when the player picks an entry. handle splits the action on '|', runs the
 * matching NebulaManager, diplomacy, scenario, war or portal call, and then usually reopens the
 * page so it shows the new state. Only "apply" works for players outside a Nebula; every other
 * action needs a membership. Apart from showing Dissolve only to holders of DELETE_NEBULA, the
 * pages leave permission checks to the manager calls, which report failures to the player
 * themselves. Entries with an empty action match no case in handle and return false.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.gui.TensuraListMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * The no-slot Nebula interface (TensuraListMenu Kind.NEBULA). Members see an overview with pages for members,
 * applications, roles, treasury, headquarters, diplomacy, scenario, war, tasks, Stories and activity; others see the
 * public Nebulas they may apply to. Actions are "prefix|argument".
 */
public final class NebulaMenus {
    private NebulaMenus() {}

    /**
     * Returns 1, command-style, after choosing the directory for non-members or the overview for
     * members.
     */
    public static int open(ServerPlayer player) {
        if (!NebulaManager.enabled()) return NebulaManager.fail(player, "Nebulas are disabled on this server.");
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) openDirectory(player);
        else openOverview(player, nebula);
        return 1;
    }

    public static boolean handle(ServerPlayer player, String action) {
        // The -1 limit keeps trailing empty parts. "assign|<uuid>|officer" splits into three
        // parts, and "mute|<uuid>|" still has an empty third part instead of only two.
        String[] parts = action.split("\\|", -1);
        // An action with no '|' gets an empty argument, which uuid turns into null.
        String argument = parts.length > 1 ? parts[1] : "";
        Nebula nebula = NebulaManager.membership(player);
        // apply is checked before membership because only non-members see the directory that sends
        // it. The target is found by id and then applied to by name.
        if (parts[0].equals("apply")) {
            Nebula target = NebulaManager.data(player.getServer()).byId(uuid(argument));
            if (target == null) return false;
            NebulaManager.apply(player, target.name());
            // Reopening decides again between directory and overview, so the page matches whatever
            // membership apply produced.
            open(player);
            return true;
        }
        if (nebula == null) return false;
        // target is null when the argument is not a UUID; cases that use the argument directly,
        // such as home or equip, ignore it.
        UUID target = uuid(argument);
        switch (parts[0]) {
            case "overview" -> openOverview(player, nebula);
            case "members" -> openMembers(player, nebula);
            case "member" -> {
                if (nebula.member(target) == null) return false;
                openMember(player, nebula, nebula.member(target));
            }
            case "assign", "mute", "kick" -> {
                Nebula.Member member = target == null ? null : nebula.member(target);
                // && binds tighter than ||, so this rejects a missing member, or fewer than three
                // parts for assign and mute; kick needs only two. For example, "mute|<uuid>" is
                // rejected.
                if (member == null || parts.length < 3 && !parts[0].equals("kick")) return false;
                if (parts[0].equals("assign")) NebulaManager.assignRole(player, target, member.lastKnownName(), parts[2]);
                else if (parts[0].equals("mute")) NebulaManager.moderateChat(player, target, member.lastKnownName(), parseIndex(parts[2]));
                else NebulaManager.kick(player, target, member.lastKnownName());
                openMembers(player, nebula);
            }
            case "applications" -> openApplications(player, nebula);
            case "accept", "reject", "archive" -> {
                if (target == null) return false;
                // Reject and archive both go through rejectApplication; only the flag differs, and
                // it is true for archive.
                if (!parts[0].equals("accept")) NebulaManager.rejectApplication(player, target, parts[0].equals("archive"));
                else if (player.getServer().getPlayerList().getPlayer(target) == null) NebulaManager.fail(player, "The applicant must be online to join.");
                else NebulaManager.acceptApplication(player, player.getServer().getPlayerList().getPlayer(target));
                openApplications(player, nebula);
            }
            case "roles" -> openRoles(player, nebula);
            case "treasury" -> openTreasury(player, nebula);
            case "withdraw_item", "withdraw_fragment" -> {
                // A malformed index becomes -1 and is handed to the withdraw call unchanged.
                int index = parseIndex(argument);
                if (parts[0].equals("withdraw_item")) NebulaManager.withdrawItem(player, index);
                else NebulaManager.withdrawFragment(player, index);
                openTreasury(player, nebula);
            }
            case "headquarters" -> openHeadquarters(player, nebula);
            // The argument is the dimension id that the headquarters page put in the action.
            case "home" -> NebulaManager.home(player, argument);
            case "exit" -> NebulaManager.exitHeadquarters(player);
            case "portal" -> NebulaPortalManager.purchase(player);
            case "diplomacy" -> openDiplomacy(player, nebula);
            case "propose", "accept_alliance" -> {
                Nebula other = NebulaManager.data(player.getServer()).byId(target);
                if (other == null) return false;
                if (parts[0].equals("propose")) NebulaDiplomacyManager.proposeAlliance(player, other.name());
                else NebulaDiplomacyManager.acceptAlliance(player, other.name());
                openDiplomacy(player, nebula);
            }
            case "scenario" -> openScenario(player, nebula);
            case "scenario_join" -> { NebulaScenarioManager.joinCurrent(player); openScenario(player, nebula); }
            case "scenario_cancel" -> { NebulaScenarioManager.cancel(player); openScenario(player, nebula); }
            case "war" -> openWar(player, nebula);
            case "war_join" -> { NebulaWarManager.join(player); openWar(player, nebula); }
            case "tasks" -> openTasks(player, nebula);
            case "stories" -> openStories(player, nebula);
            case "equip" -> { NebulaManager.equipStory(player, argument); openStories(player, nebula); }
            case "activity" -> openActivity(player, nebula);
            case "assemble" -> NebulaManager.requestAssemble(player);
            // The page is reopened only when leave reports success, so it reflects the changed
            // membership.
            case "leave" -> { if (NebulaManager.leave(player) > 0) open(player); }
            // Dissolving takes two steps: this only shows a confirmation page, and deletion runs
            // on "delete_confirm", which passes the "CONFIRM" word.
            case "delete" -> show(player, "Dissolve " + nebula.name(), "This cannot be undone.", List.of(
                    new TensuraListMenu.Entry("Dissolve " + nebula.name() + " permanently", "Founder only; not during war", "delete_confirm"),
                    back()));
            case "delete_confirm" -> { if (NebulaManager.delete(player, "CONFIRM") > 0) open(player); }
            // Unknown prefixes, including the empty action of display-only entries, report false.
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void openDirectory(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Nebula nebula : NebulaManager.all(player.getServer())) {
            // Hidden Nebulas appear only to players on their invite list.
            if (nebula.recruitmentMode() == Nebula.RecruitmentMode.HIDDEN && !nebula.invites.contains(player.getUUID())) continue;
            entries.add(new TensuraListMenu.Entry(nebula.name() + " [" + nebula.shortTag() + "]", "Level " + nebula.level() + ", "
                    + nebula.members().size() + "/" + nebula.memberLimit() + " members, " + nebula.recruitmentMode().display()
                    + (nebula.invites.contains(player.getUUID()) ? " - you are invited" : ""), "apply|" + nebula.id()));
        }
        // The founding hint has an empty action, so picking it does nothing and only shows the
        // command syntax.
        entries.add(new TensuraListMenu.Entry("Found a Nebula", "/jeremistensura nebula create <name> <tag> <description> <emblem> "
                + "<primary> <secondary> <recruitment> <alignment> <dimension>", ""));
        show(player, "Nebulas", "Choose a Nebula to apply to or accept its invitation.", entries);
    }

    private static void openOverview(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Members", nebula.members().size() + "/" + nebula.memberLimit(), "members"));
        entries.add(new TensuraListMenu.Entry("Applications", nebula.applications.size() + " pending", "applications"));
        entries.add(new TensuraListMenu.Entry("Roles", nebula.roles.size() + " roles", "roles"));
        entries.add(new TensuraListMenu.Entry("Treasury", nebula.coins() + " Coins, " + NebulaManager.format(nebula.treasuryEp()) + " EP, "
                + NebulaManager.format(nebula.treasuryMp()) + " MP, " + nebula.treasuryProbability() + " Probability", "treasury"));
        entries.add(new TensuraListMenu.Entry("Headquarters", nebula.headquarters().size() + " base(s)", "headquarters"));
        entries.add(new TensuraListMenu.Entry("Diplomacy", nebula.diplomacy.size() + " relation(s)", "diplomacy"));
        NebulaScenario scenario = NebulaScenarioManager.current(player);
        entries.add(new TensuraListMenu.Entry("Nebula Scenario", scenario == null ? "None" : Nebula.pretty(scenario.type) + " - " + Nebula.pretty(scenario.state().name()), "scenario"));
        // The war shown may belong to an ally, not only to this Nebula.
        NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula);
        entries.add(new TensuraListMenu.Entry("War", war == null ? "At peace" : Nebula.pretty(war.state().name()) + " in " + war.dimension().display(), "war"));
        // This count is the number of task templates, the same for every Nebula.
        entries.add(new TensuraListMenu.Entry("Tasks", NebulaTasks.all().size() + " daily and weekly tasks", "tasks"));
        entries.add(new TensuraListMenu.Entry("Stories", nebula.unlockedStories().size() + " unlocked, " + nebula.equippedStories().size() + "/3 equipped", "stories"));
        entries.add(new TensuraListMenu.Entry("Activity", nebula.activity().size() + " entries", "activity"));
        // Assemble is offered only from level 3 upward.
        if (nebula.level() >= 3) entries.add(new TensuraListMenu.Entry("Assemble", "Ask online members to gather at you", "assemble"));
        entries.add(new TensuraListMenu.Entry("Leave", "Leave " + nebula.name(), "leave"));
        // Dissolve is hidden from members whose role lacks DELETE_NEBULA.
        if (nebula.hasPermission(player.getUUID(), Nebula.Permission.DELETE_NEBULA)) entries.add(new TensuraListMenu.Entry("Dissolve", "Delete the Nebula", "delete"));
        // The announcement is appended only when it is not blank.
        show(player, nebula.name() + " [" + nebula.shortTag() + "]", "Level " + nebula.level() + " - " + nebula.prestige() + " Prestige - "
                + nebula.storyAuthority() + " Story Authority" + (nebula.announcement().isBlank() ? "" : " - " + nebula.announcement()), entries);
    }

    private static void openMembers(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Nebula.Member member : nebula.members()) {
            // A member whose role id no longer matches a defined role is shown with the raw id.
            Nebula.Role role = nebula.role(member.role());
            entries.add(new TensuraListMenu.Entry(member.lastKnownName() + " (" + (role == null ? member.role() : role.display()) + ")",
                    "Contribution " + member.contributionScore() + (member.playerId().equals(nebula.leader()) ? " - Leader" : ""),
                    "member|" + member.playerId()));
        }
        entries.add(back());
        show(player, "Members", nebula.members().size() + "/" + nebula.memberLimit() + " members", entries);
    }

    private static void openMember(ServerPlayer player, Nebula nebula, Nebula.Member member) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        String id = member.playerId().toString();
        for (Nebula.Role role : nebula.roles()) {
            // The founder and leader roles are never offered here, so this page cannot assign
            // them.
            if (role.id().equals("founder") || role.id().equals("leader")) continue;
            entries.add(new TensuraListMenu.Entry("Make " + role.display(), "Priority " + role.priority(), "assign|" + id + "|" + role.id()));
        }
        // The third part is read by parseIndex in handle and passed to moderateChat as given, so
        // "60" and "0" decide the mute.
        entries.add(new TensuraListMenu.Entry("Mute for an hour", "Nebula chat moderation", "mute|" + id + "|60"));
        entries.add(new TensuraListMenu.Entry("Unmute", "Nebula chat moderation", "mute|" + id + "|0"));
        entries.add(new TensuraListMenu.Entry("Remove from the Nebula", "Kick " + member.lastKnownName(), "kick|" + id));
        entries.add(new TensuraListMenu.Entry("Back", "Members", "members"));
        show(player, member.lastKnownName(), "Role " + member.role(), entries);
    }

    private static void openApplications(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, String> application : nebula.applications.entrySet()) {
            // Offline applicants are listed by UUID, because the name comes only from the online
            // player.
            ServerPlayer applicant = player.getServer().getPlayerList().getPlayer(application.getKey());
            String name = applicant == null ? application.getKey().toString() : applicant.getGameProfile().getName();
            // Each applicant gets three entries, with the stored application text shown under
            // Accept.
            entries.add(new TensuraListMenu.Entry("Accept " + name, application.getValue(), "accept|" + application.getKey()));
            entries.add(new TensuraListMenu.Entry("Reject " + name, "Decline the application", "reject|" + application.getKey()));
            entries.add(new TensuraListMenu.Entry("Archive " + name, "File the application away", "archive|" + application.getKey()));
        }
        entries.add(back());
        show(player, "Applications", nebula.applications.size() + " pending", entries);
    }

    private static void openRoles(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Nebula.Role role : nebula.roles()) {
            // The permissions are lowercased, sorted and printed through List.toString, so they
            // read like "[invite, kick]".
            entries.add(new TensuraListMenu.Entry(role.display() + " (" + role.id() + ")", "Priority " + role.priority() + ": "
                    + role.permissions().stream().map(permission -> permission.name().toLowerCase(Locale.ROOT)).sorted().toList(), ""));
        }
        entries.add(back());
        show(player, "Roles", "Edit with /jeremistensura nebula role", entries);
    }

    private static void openTreasury(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (int index = 0; index < nebula.treasuryItems.size(); index++) {
            CompoundTag stack = nebula.treasuryItems.getCompound(index).getCompound("Stack");
            // A missing or zero count shows as x1.
            entries.add(new TensuraListMenu.Entry("Withdraw " + stack.getString("id") + " x" + Math.max(1, stack.getInt("count")),
                    "Item stack " + index, "withdraw_item|" + index));
        }
        for (int index = 0; index < nebula.treasuryFragments.size(); index++) {
            CompoundTag fragment = nebula.treasuryFragments.getCompound(index);
            entries.add(new TensuraListMenu.Entry("Withdraw fragment of " + fragment.getString("Story"), fragment.getString("Grade"),
                    "withdraw_fragment|" + index));
        }
        entries.add(back());
        show(player, "Treasury", nebula.coins() + " Coins, " + NebulaManager.format(nebula.treasuryEp()) + " EP, "
                + NebulaManager.format(nebula.treasuryMp()) + " MP, " + nebula.treasuryProbability() + " Probability, "
                + nebula.storyAuthority() + " Story Authority; locked: " + (nebula.lockedTreasuryCategories.isEmpty() ? "none"
                : String.join(", ", nebula.lockedTreasuryCategories)), entries);
    }

    private static void openHeadquarters(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Nebula.Headquarters base : nebula.headquarters()) {
            entries.add(new TensuraListMenu.Entry("Go to " + base.dimension().display(), "Plot " + base.plot() + " at " + base.x() + ", " + base.z(),
                    "home|" + base.dimension().id()));
        }
        entries.add(new TensuraListMenu.Entry("Leave the headquarters", "Back to where you entered", "exit"));
        entries.add(new TensuraListMenu.Entry("Buy a Nebula Portal pair", "Two linked Portal blocks from your Coins", "portal"));
        entries.add(back());
        show(player, "Headquarters", nebula.headquartersGuests.size() + " guest(s) allowed", entries);
    }

    private static void openDiplomacy(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Nebula other : NebulaManager.all(player.getServer())) {
            if (other == nebula) continue;
            Nebula.DiplomacyState state = nebula.diplomacy(other.id());
            boolean proposed = nebula.incomingAllianceRequests.contains(other.id());
            // An incoming proposal wins: the entry then accepts it. Only NEUTRAL pairs can
            // propose, and any other state leaves the entry without an action.
            entries.add(new TensuraListMenu.Entry(other.name() + " [" + other.shortTag() + "]",
                    Nebula.pretty(state.name()) + (proposed ? " - proposes an alliance" : ""),
                    proposed ? "accept_alliance|" + other.id() : state == Nebula.DiplomacyState.NEUTRAL ? "propose|" + other.id() : ""));
        }
        entries.add(back());
        show(player, "Diplomacy", "Rivalry and neutrality: /jeremistensura nebula diplomacy", entries);
    }

    private static void openScenario(ServerPlayer player, Nebula nebula) {
        NebulaScenario scenario = NebulaScenarioManager.current(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        if (scenario != null) {
            // Lists each participant with their contribution, by member name when the participant
            // belongs to this Nebula and by UUID otherwise.
            for (Map.Entry<UUID, Double> participant : scenario.participants.entrySet()) {
                Nebula.Member member = nebula.member(participant.getKey());
                entries.add(new TensuraListMenu.Entry(member == null ? participant.getKey().toString() : member.lastKnownName(),
                        "Contribution " + NebulaManager.format(participant.getValue()), ""));
            }
            entries.add(new TensuraListMenu.Entry("Join", scenario.entryCoins + " Coin entry", "scenario_join"));
            entries.add(new TensuraListMenu.Entry("Cancel", "Host or scenario officer", "scenario_cancel"));
        }
        entries.add(back());
        show(player, "Nebula Scenario", scenario == null ? "None; create with /jeremistensura nebula scenario create <type>"
                : Nebula.pretty(scenario.difficulty) + " " + Nebula.pretty(scenario.type) + " - " + Nebula.pretty(scenario.state().name())
                + " - " + Nebula.pretty(scenario.rewardMode) + " rewards - " + Nebula.pretty(scenario.teamStructure), entries);
    }

    private static void openWar(ServerPlayer player, Nebula nebula) {
        NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        if (war != null) {
            NebulaSavedData data = NebulaManager.data(player.getServer());
            entries.add(new TensuraListMenu.Entry("Attackers: " + data.byId(war.attacker).name(), war.attackerLives + " lives, "
                    + war.attackerPoints + " points", ""));
            entries.add(new TensuraListMenu.Entry("Defenders: " + data.byId(war.defender).name(), war.defenderLives + " lives, "
                    + war.defenderPoints + " points", ""));
            entries.add(new TensuraListMenu.Entry("Join the war", war.participants.size() + " participant(s)", "war_join"));
        }
        entries.add(back());
        show(player, "War", war == null ? "At peace" : Nebula.pretty(war.state().name()) + " in " + war.dimension().display()
                + (war.surrenderCoins >= 0L ? " - surrender terms " + war.surrenderCoins + " Coins" : ""), entries);
    }

    private static void openTasks(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (NebulaTasks.Template task : NebulaTasks.all()) {
            Nebula.TaskProgress progress = nebula.taskProgress.get(task.id());
            // The epoch is the number of whole days (86,400,000 ms) or weeks (604,800,000 ms)
            // since the Unix epoch. At now = 172,800,000, the daily epoch is 2.
            long epoch = task.period() == NebulaTasks.Period.DAILY ? now / 86_400_000L : now / 604_800_000L;
            // Progress recorded in an earlier epoch counts as 0, so saved progress from epoch 1
            // shows 0 once the epoch is 2.
            double done = progress == null || progress.epoch != epoch ? 0.0D : progress.progress;
            entries.add(new TensuraListMenu.Entry(task.name(), Nebula.pretty(task.period().name()) + ": " + NebulaManager.format(done) + "/"
                    + NebulaManager.format(task.target()) + " - " + task.prestigeReward() + " Prestige, " + task.coinReward() + " Coins, "
                    + task.authorityReward() + " Story Authority", ""));
        }
        entries.add(back());
        show(player, "Tasks", "Daily and weekly cooperative tasks", entries);
    }

    private static void openStories(ServerPlayer player, Nebula nebula) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (NebulaStories.Template story : NebulaStories.all()) {
            boolean unlocked = nebula.unlockedStories().contains(story.id());
            // The status shows Equipped first, then Unlocked, and otherwise the progress stored
            // under the Story's trigger name, measured against its target.
            entries.add(new TensuraListMenu.Entry(story.name() + " [" + story.grade().display() + "]", nebula.equippedStories().contains(story.id())
                    ? "Equipped" : unlocked ? "Unlocked - equip" : nebula.storyProgress.getOrDefault(story.trigger().name(), 0) + "/" + story.target(),
                    unlocked ? "equip|" + story.id() : ""));
        }
        entries.add(back());
        show(player, "Stories", "Up to three unlocked Stories may be equipped", entries);
    }

    private static void openActivity(ServerPlayer player, Nebula nebula) {
        List<Nebula.Activity> activity = nebula.activity();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Shows at most the newest 20 entries, newest first. With 25 entries, indexes 24 down to 5
        // are listed.
        for (int index = activity.size() - 1; index >= Math.max(0, activity.size() - 20); index--) {
            entries.add(new TensuraListMenu.Entry(Nebula.pretty(activity.get(index).action()), activity.get(index).detail(), ""));
        }
        entries.add(back());
        show(player, "Activity", "The latest entries", entries);
    }

    private static TensuraListMenu.Entry back() {
        // Every page but the member page returns to the overview.
        return new TensuraListMenu.Entry("Back", "Overview", "overview");
    }

    private static void show(ServerPlayer player, String title, String subtitle, List<TensuraListMenu.Entry> entries) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, title, subtitle, entries);
    }

    /**
     * Null stands for any non-UUID text, including the empty argument of actions without one.
     */
    private static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * -1 marks text that is not a number.
     */
    private static int parseIndex(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
