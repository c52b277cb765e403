/*
 * Builds the player's J terminal and the Admin Console as TensuraListMenu pages, and dispatches
 * the action string of each clicked entry. The root pages add some entries only when the player
 * has the matching skill, authority or state. A click goes to handlePlayer or handleAdmin. Those
 * either open a sub-page through openPage, whose Back entry sends "root", or close the menu and
 * run a chat-answering routine through inChat. A false return tells the caller the action was not
 * recognised or was refused.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.command.JeremisCommand;
import com.jz.jeremistensura.command.NpcSponsorCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.SponsorEconomy;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DivineBlessingMenus;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The J terminal and the Admin Console pages. */
public final class HubMenus {
    /**
     * Ocean's Burden entries carry this prefix followed by a subordinate's UUID. handlePlayer
     * matches it before its switch, because the full action never equals a fixed case.
     */
    private static final String OCEAN_UNLINK = "ocean_burden|unlink|";
    private HubMenus() {}

    /** The J terminal: the player's menus, and the sections of the packages the player holds. */
    public static void openPlayerHub(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("SCENARIOS", "Sponsor, World and Regional scenarios", "scenarios", "minecraft:compass"));
        entries.add(entry("STORY ARCHIVE", "Your Stories, Fragments and Titles", "stories", "minecraft:book"));
        entries.add(entry("SHOP", "Player Shop listings and your Shop Deposit", "shop", "minecraft:emerald"));
        entries.add(entry("SPONSOR", "Your Sponsor, its offers and your personal scenario", "sponsor", "minecraft:nether_star"));
        // The Constellation section appears only when the player's constellation grade is above
        // zero.
        if (RegressorCommand.constellationGrade(player) > 0) {
            entries.add(entry("CONSTELLATION", "Sponsor Storage, shop listings and the PvP rule", "constellation", "minecraft:end_crystal"));
        }
        entries.add(entry("NEBULA", "Your Nebula", "nebula", "minecraft:beacon"));
        // The Returner section is hidden while the player's Returner phase is NONE.
        if (ReturnerData.get(player).phase() != ReturnerData.Phase.NONE) {
            entries.add(entry("RETURNER", "Objectives, vault, cell, seals and subspace", "returner", "minecraft:recovery_compass"));
        }
        if (owns(player, ModSkills.REGRESSOR.get())) entries.add(entry("REGRESSOR", "Regression Archive", "regressor", "minecraft:clock"));
        // Either of the two blessing skills unlocks the same Blessing Management menu.
        if (owns(player, ModSkills.DIVINE_BLESSING.get()) || owns(player, ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get())) {
            entries.add(entry("DIVINE BLESSING", "Blessing Management", "blessing", "minecraft:totem_of_undying"));
        }
        if (DawnOfCreationManager.hasAuthority(player)) {
            entries.add(entry("DAWN OF CREATION", "World Creator, Discard and In God's Image", "dawn", "minecraft:command_block"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "PLAYER GUI", player.getGameProfile().getName(), entries);
    }

    public static boolean handlePlayer(ServerPlayer player, String action) {
        // Passes everything after the prefix on as the UUID string.
        if (action.startsWith(OCEAN_UNLINK)) return unlinkOceanSubordinate(player, action.substring(OCEAN_UNLINK.length()));
        switch (action) {
            case "root" -> openPlayerHub(player);
            case "scenarios" -> ScenarioTensuraMenus.openScenarioMenu(player);
            case "stories" -> {
                // Returns the Story Archive's own result rather than falling through to the final
                // true.
                return StoryArchiveMenus.handle(player, "overview");
            }
            case "shop" -> ScenarioShop.open(player);
            // Sponsor, Constellation, Returner and Dawn of Creation sub-pages have no handler of
            // their own. Their entries' actions come back into this same switch.
            case "sponsor" -> openPage(player, TensuraListMenu.Kind.HUB, "SPONSOR", List.of(
                    entry("STATUS", "Your Sponsor, Favor and scenario timers", "sponsor_status", "minecraft:paper"),
                    entry("OFFERS", "Pending Sponsor offers", "sponsor_offers", "minecraft:writable_book"),
                    entry("PERSONAL SCENARIO", "The offered or active Sponsor scenario", "sponsor_scenario", "minecraft:map")));
            // Chat-answering routines get the menu closed first through inChat.
            case "sponsor_status" -> inChat(player, NpcSponsorCommand::status);
            case "sponsor_offers" -> inChat(player, NpcSponsorManager::listOffers);
            case "sponsor_scenario" -> inChat(player, NpcSponsorManager::viewScenario);
            case "constellation" -> openPage(player, TensuraListMenu.Kind.HUB, "CONSTELLATION", List.of(
                    entry("SPONSOR STORAGE", "Items deposited for your Incarnations", "constellation_storage", "minecraft:chest"),
                    entry("SHOP LISTINGS", "Your own Constellation shop", "constellation_listings", "minecraft:emerald"),
                    entry("PVP RULE", "Same-Constellation PvP", "constellation_pvp", "minecraft:iron_sword")));
            case "constellation_storage" -> inChat(player, SponsorEconomy::showStorage);
            case "constellation_listings" -> inChat(player, SponsorEconomy::showOwnListings);
            case "constellation_pvp" -> inChat(player, ConstellationRules::showSameConstellationPvpCommand);
            case "nebula" -> NebulaMenus.open(player);
            case "returner" -> openPage(player, TensuraListMenu.Kind.HUB, "RETURNER", List.of(
                    entry("STATUS", "Savior of the Otherworld checklist and Citadel Seals", "returner_status", "minecraft:paper"),
                    entry("VAULT", "Peak EP and sealed abilities", "returner_vault", "minecraft:ender_chest"),
                    entry("CELL", "Your Otherworld cell", "returner_cell", "minecraft:map"),
                    entry("DEMON LORD", "Where the Demon Lord of the Ashen World is", "returner_locate", "minecraft:wither_skeleton_skull"),
                    entry("SUBSPACE INVENTORY", "5,000 MP", "returner_subspace", "minecraft:shulker_box"),
                    entry("RETURN", "Return to the original world", "returner_return", "minecraft:ender_pearl")));
            case "returner_status" -> inChat(player, ReturnerManager::commandStatus);
            case "returner_vault" -> inChat(player, ReturnerManager::commandVault);
            case "returner_cell" -> inChat(player, ReturnerManager::commandCell);
            case "returner_locate" -> inChat(player, ReturnerManager::locateDemonLord);
            case "returner_subspace" -> inChat(player, ReturnerManager::openPersistentSubspace);
            case "returner_return" -> inChat(player, ReturnerManager::commandReturn);
            case "regressor" -> RegressorSkill.openInitialArchive(player);
            case "blessing" -> DivineBlessingMenus.open(player);
            case "dawn" -> openPage(player, TensuraListMenu.Kind.HUB, "DAWN OF CREATION", List.of(
                    entry("WORLD CREATOR", "Grant or remove any ability", "dawn_creator", "minecraft:nether_star"),
                    entry("DISCARD", "Remove one of your abilities", "dawn_discard", "minecraft:lava_bucket"),
                    entry("IN GOD'S IMAGE", "Hero, Demon Lord and race changes", "dawn_image", "minecraft:player_head")));
            case "dawn_creator" -> DawnOfCreationManager.openWorldCreator(player);
            case "dawn_discard" -> DawnOfCreationManager.openDiscardMenu(player);
            case "dawn_image" -> DawnOfCreationManager.openDivineEvolution(player);
            // Unknown actions return false, so the caller can treat them as not handled here.
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The Admin Console; refused below permission level 2. */
    public static void openAdminHub(ServerPlayer player) {
        // A non-admin gets the permission message from isAdmin and no menu.
        if (!isAdmin(player)) return;
        boolean active = PaidServiceManager.isActive(player.getServer());
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "ADMIN CONSOLE", "Server controls", List.of(
                entry("PLAYER GUI", "Your own J terminal", "player_gui", "minecraft:compass"),
                entry("PAID SERVICE", active ? "Active" : "Dormant: begin it now", "paid_service", "minecraft:clock"),
                entry("REGIONAL SCENARIO", "Start a Regional Scenario where you stand", "regional", "minecraft:filled_map"),
                entry("KYRGIOS TRAINING", "Start Kyrgios Energy Training for yourself", "kyrgios", "minecraft:lightning_rod"),
                entry("RELOAD CONFIGURATION", "Reload every config file", "reload", "minecraft:repeater")));
    }

    public static boolean handleAdmin(ServerPlayer player, String action) {
        // The server rejects Admin Console actions from non-admins, whatever menu they come from.
        if (!isAdmin(player)) return false;
        // The limit of 2 keeps everything after the first bar as one argument. For example,
        // "regional|s" splits into "regional" and "s".
        String[] parts = action.split("\\|", 2);
        switch (parts[0]) {
            case "root" -> openAdminHub(player);
            case "player_gui" -> openPlayerHub(player);
            case "paid_service" -> inChat(player, admin -> JeremisCommand.startPaidService(admin.createCommandSourceStack()));
            case "reload" -> inChat(player, admin -> JeremisCommand.reloadConfigs(admin.createCommandSourceStack()));
            case "kyrgios" -> inChat(player, admin -> ElectrificationTrainingManager.start(admin.createCommandSourceStack(), admin));
            case "regional" -> {
                // With a grade argument the scenario is started at once. Without one, a page with
                // one entry per grade is built, and each entry's action sends back
                // "regional|<grade>".
                if (parts.length == 2) {
                    inChat(player, admin -> RegionalScenarioManager.adminStart(admin, parts[1], ""));
                    return true;
                }
                List<TensuraListMenu.Entry> grades = new ArrayList<>();
                for (WorldScenarioManager.Grade grade : WorldScenarioManager.Grade.values()) {
                    // The grade name is lower-cased with Locale.ROOT, so the action string does
                    // not depend on the server's locale.
                    grades.add(entry(grade.display(), "Start a " + grade.display() + "-grade Regional Scenario",
                            "regional|" + grade.name().toLowerCase(Locale.ROOT), "minecraft:filled_map"));
                }
                openPage(player, TensuraListMenu.Kind.ADMIN_HUB, "REGIONAL SCENARIO", grades);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Ocean's Burden: one entry per subordinate; clicking one unlinks it. */
    public static void openOceanBurden(ServerPlayer player) {
        // The list of UUIDs drives the page. An id whose entity can no longer be resolved still
        // gets an entry, so it can be unlinked.
        List<UUID> subordinates = AbyssalAuthorityManager.subordinates(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (UUID id : subordinates) {
            LivingEntity subordinate = AbyssalAuthorityManager.subordinate(player, id);
            String label = subordinate == null ? "Lost subordinate" : subordinate.getName().getString();
            // Example detail: "18/20 HP at 100, 64, -30 - click to unlink", with health rounded to
            // whole numbers.
            String detail = subordinate == null ? "Not found - click to unlink"
                    : Math.round(subordinate.getHealth()) + "/" + Math.round(subordinate.getMaxHealth()) + " HP at "
                    + subordinate.blockPosition().getX() + ", " + subordinate.blockPosition().getY() + ", "
                    + subordinate.blockPosition().getZ() + " - click to unlink";
            entries.add(new TensuraListMenu.Entry(label, detail, OCEAN_UNLINK + id));
        }
        // The placeholder carries an empty action, so clicking it matches no case in handlePlayer.
        if (entries.isEmpty()) entries.add(new TensuraListMenu.Entry("No subordinates", "Look at a target and use Ocean's Burden to link it.", ""));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Ocean's Burden", "Subordinates: " + subordinates.size(), entries);
    }

    private static boolean unlinkOceanSubordinate(ServerPlayer player, String id) {
        // When removeSubordinate reports nothing removed, the page is not reopened and false is
        // returned.
        if (!AbyssalAuthorityManager.removeSubordinate(player, UUID.fromString(id))) return false;
        player.sendSystemMessage(Component.literal("Unlinked a subordinate from Ocean's Burden.").withStyle(ChatFormatting.AQUA));
        // Reopens the page so the list and the count reflect the removal.
        openOceanBurden(player);
        return true;
    }

    private static boolean isAdmin(ServerPlayer player) {
        // Permission level 2 is the threshold. Failing it also tells the player why, so each
        // caller only has to return.
        if (player.hasPermissions(2)) return true;
        player.sendSystemMessage(Component.literal("The Admin Console requires permission level 2.").withStyle(ChatFormatting.RED));
        return false;
    }

    private static boolean owns(ServerPlayer player, ManasSkill skill) {
        // A skill counts as owned when the player's skill storage returns an instance for it.
        return SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent();
    }

    /** A hub page with a Back entry at the bottom that returns to the hub's root. */
    private static void openPage(ServerPlayer player, TensuraListMenu.Kind kind, String title, List<TensuraListMenu.Entry> entries) {
        // Copies first because callers pass immutable List.of lists.
        List<TensuraListMenu.Entry> page = new ArrayList<>(entries);
        // The Back entry's "root" action reopens whichever hub handles this kind of page.
        page.add(entry("BACK", "", "root", "minecraft:arrow"));
        TensuraListMenu.open(player, kind, title, "", page);
    }

    /** Closes the menu for an action that answers in chat (or opens its own menu). */
    private static void inChat(ServerPlayer player, Consumer<ServerPlayer> action) {
        // The menu is closed before the action runs, so an action that opens its own menu replaces
        // nothing still showing.
        player.closeContainer();
        action.accept(player);
    }

    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) {
        return new TensuraListMenu.Entry(label, detail, action, icon);
    }
}
