/*
 * Plays the Returner campaign through scripted commands on the shared test server. Each test
 * checks messages in the captured output and also reads ReturnerData, Returner world cells, skills
 * and EP directly. The named helper finds a living boss in the Returner dimension by its custom
 * name, so a test can kill it at once with a maximal player attack. The tests cover, in turn:
 * summoning and the return, breaking and restoring seals, the awakening message, admin tools and
 * cells, and the MP cost of the subspace store; each one removes its players at the end.
 */
package com.jz.jeremistensura.returner;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class ReturnerManagerTest {
    /**
     * Scans every entity in the Returner world and returns the first alive one whose custom name
     * matches exactly, cast to LivingEntity, or null when none matches.
     */
    private static LivingEntity named(String name) {
        for (Entity entity : TestServer.server().getLevel(ReturnerManager.RETURNER_WORLD).getAllEntities()) {
            if (entity.hasCustomName() && entity.getCustomName().getString().equals(name) && entity.isAlive()) return (LivingEntity) entity;
        }
        return null;
    }

    @Test
    void theCampaignRunsFromSummoningToTheReturn() {
        // Sets up a summoned hero with 200,000 EP, then in one batch reads the status, the cell,
        // the Demon Lord's location and a return that is refused.
        String out = TestServer.run("join RtAda", "energy RtAda ep 200000", "skill RtAda learn disaster_of_questions",
                "/jeremistensura admin returner setphase RtAda summoned_hero", "RtAda /jeremistensura returner status",
                "RtAda /jeremistensura returner cell", "RtAda /locate demon_lord", "RtAda /jeremistensura returner return");
        assertEquals(ReturnerManager.RETURNER_WORLD, player("RtAda").level().dimension());
        assertTrue(out.contains("[RtAda] [x] Reach 100,000 EP"), out);
        assertTrue(out.contains("[RtAda] [ ] Defeat the General of Ash"), out);
        assertTrue(out.contains("; you are inside it."), out);
        assertTrue(out.contains("[RtAda] The Demon Lord has not been called: 0/3 Citadel Seals."), out);
        assertTrue(out.contains("[RtAda] Return unlocks once the Demon Lord of the Ashen World is defeated."), out);

        ServerPlayer ada = player("RtAda");
        // Float.MAX_VALUE damage credited as a player attack kills the general in one hit and
        // counts it as the player's kill.
        named("General of Ash").hurt(ada.damageSources().playerAttack(ada), Float.MAX_VALUE);
        // With Ash killed directly and one more objective completed by the admin command, the
        // output reports the General of Silence at seal 2/3 and the Demon Lord rising.
        out = TestServer.run("/jeremistensura admin returner completeobjective RtAda", "RtAda /locate demon_lord");
        assertTrue(ReturnerData.get(ada).generalDefeated("Ash"));
        assertTrue(out.contains("[RtAda] The General of Silence fell: Citadel Seal 2/3."), out);
        assertTrue(out.contains("[RtAda] The Demon Lord of the Ashen World rose at the citadel."), out);
        assertTrue(out.contains("[RtAda] The Demon Lord of the Ashen World is at ["), out);

        named("Demon Lord of the Ashen World").hurt(ada.damageSources().playerAttack(ada), Float.MAX_VALUE);
        assertEquals(ReturnerData.Phase.SAVIOR, ReturnerData.get(ada).phase());
        // Gives 150,000 MP before the return; click 0 selects the first option of the menu that
        // the return opens.
        out = TestServer.run("energy RtAda mp 150000", "RtAda /jeremistensura returner return", "click RtAda 0",
                "RtAda /jeremistensura returner vault", "RtAda /locate demon_lord");
        assertTrue(out.contains("[RtAda] You returned to the original world. 1 abilities lie sealed in the vault beneath twenty seals."), out);
        assertTrue(out.contains("[RtAda] - Sealed ability"), out);
        assertTrue(out.contains("[RtAda] The Demon Lord of the Ashen World has been defeated."), out);
        assertEquals(ReturnerData.Phase.SEALED_RETURNER, ReturnerData.get(player("RtAda")).phase());
        assertNotEquals(ReturnerManager.RETURNER_WORLD, player("RtAda").level().dimension());
        TestServer.run("kill RtAda", "respawn RtAda");
        assertNotEquals(ReturnerManager.RETURNER_WORLD, player("RtAda").level().dimension()); // no longer respawns at the camp
        TestServer.run("leave RtAda");
    }

    @Test
    void sealsBreakUpToTwentyAndComeBackOnResetAndDeath() {
        // Builds a sealed Returner whose peak is 400,000 EP and who is left at 100,000 EP after
        // the return.
        TestServer.run("join RtBo", "energy RtBo ep 400000", "skill RtBo learn disaster_of_questions",
                "/jeremistensura admin returner setphase RtBo summoned_hero", "/jeremistensura admin returner completeobjective RtBo boss",
                "energy RtBo mp 150000", "RtBo /jeremistensura returner return", "click RtBo 0", "energy RtBo ep 100000");
        // Breaking one seal and then three gives the 4 broken seals checked below.
        String out = TestServer.run("/jeremistensura admin returner breakseal RtBo", "/jeremistensura admin returner breakseal RtBo 3");
        ServerPlayer bo = player("RtBo");
        assertEquals(4, ReturnerData.get(bo).brokenSeals(), out);
        // Starting from 100,000 EP, four seals at 20,000 each give 180,000, within 1 EP.
        assertEquals(180_000.0D, TensuraStorages.getExistenceFrom(bo).getEP(), 1.0D); // 5% of the 400,000 peak per seal
        assertTrue(SkillAPI.getSkillsFrom(bo).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).isPresent(), out);

        // The second reset names RtCy before that player has joined, and the third names RtCy
        // online but not sealed, which gives the refusal checked below.
        out = TestServer.run("/jeremistensura admin returner resetseals RtBo", "/jeremistensura admin returner resetseals RtCy",
                "join RtCy", "/jeremistensura admin returner resetseals RtCy", "leave RtCy");
        // Resetting clears the seals, drops EP back to 100,000 and removes the skill that the
        // broken seals had granted.
        assertEquals(0, ReturnerData.get(bo).brokenSeals());
        assertEquals(100_000.0D, TensuraStorages.getExistenceFrom(bo).getEP(), 1.0D);
        assertTrue(SkillAPI.getSkillsFrom(bo).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).isEmpty());
        assertTrue(out.contains("[console] That player is not in sealed Returner progression."), out);

        // Breaking 20 more reaches all twenty and changes the phase; the extra break then finds no
        // eligible seal.
        out = TestServer.run("/jeremistensura admin returner breakseal RtBo 20", "/jeremistensura admin returner breakseal RtBo");
        assertEquals(ReturnerData.Phase.DISASTER_OF_QUESTIONS, ReturnerData.get(bo).phase());
        assertTrue(out.contains("[RtBo] All twenty seals are broken. You are the Disaster of Questions."), out);
        assertTrue(out.contains("[console] No eligible seals could be broken."), out);

        // Death restores the seals, which the status line confirms as 0/20.
        out = TestServer.run("kill RtBo", "respawn RtBo", "RtBo /jeremistensura returner status", "leave RtBo");
        assertTrue(out.contains("[RtBo] Death restored all twenty seals."), out);
        assertTrue(out.contains("[RtBo] Seals broken: 0/20"), out);
    }

    @Test
    void theDisasterOfQuestionsAwakensWithTheReturnersBrokenSeals() {
        // Same sealed-Returner setup as above, but the skill is not learned beforehand.
        TestServer.run("join RtGus", "energy RtGus ep 400000", "/jeremistensura admin returner setphase RtGus summoned_hero",
                "/jeremistensura admin returner completeobjective RtGus boss", "energy RtGus mp 150000", "RtGus /jeremistensura returner return",
                "click RtGus 0");
        String out = TestServer.run("/jeremistensura admin returner breakseal RtGus 20", "leave RtGus");
        // The message arrives on the player's bar channel and reports 20 of 30 seals.
        assertTrue(out.contains("[RtGus bar] Disaster of Questions awakened with 20/30 seals already broken."), out);
    }

    @Test
    void phasesCellsAndAdminToolsAnswerWithTheirState() {
        // Collects refusals: status from a non-Returner, an unknown phase name, a non-op using
        // admin enter, leaving without inspecting a cell, locating outside the dimension, and
        // entering a cell that cannot be entered.
        String out = TestServer.run("join RtDi op", "join RtEd", "RtDi /jeremistensura returner status",
                "/jeremistensura admin returner setphase RtDi hero", "/jeremistensura admin returner setphase RtDi offered",
                "/jeremistensura admin returner setphase RtEd summoned_hero", "RtEd /jeremistensura admin returner enter RtDi",
                "RtDi /jeremistensura admin returner leave", "RtDi /locate structure jeremis_tensura:ash_keep",
                "RtDi /jeremistensura admin returner enter RtDi");
        assertTrue(out.contains("[RtDi] You are not a Returner."), out);
        assertTrue(out.contains("[console] Unknown Returner phase."), out);
        assertTrue(out.contains("[RtDi] Your Returner phase is now offered."), out);
        assertTrue(out.contains("[RtEd] Unknown or incomplete command"), out);
        assertTrue(out.contains("[RtDi] You are not inspecting a Returner cell."), out);
        assertTrue(out.contains("[RtDi] Returner structures can only be located from inside the Returner dimension."), out);
        assertTrue(out.contains("[RtDi] The cell could not be entered."), out);

        // The op enters RtEd's cell and locates from inside it; regeneratecell runs twice because
        // the first call only asks for confirmation.
        out = TestServer.run("RtDi /jeremistensura admin returner enter RtEd", "RtDi /locate structure jeremis_tensura:ash_keep",
                "RtEd /locate structure jeremis_tensura:ash_keep", "RtDi /jeremistensura admin returner leave",
                "/jeremistensura admin returner regeneratecell RtEd",
                "/jeremistensura admin returner regeneratecell RtEd", "/jeremistensura admin returner completeobjective RtEd library",
                "RtEd /jeremistensura returner status", "/jeremistensura admin returner repairvault RtEd",
                "/jeremistensura admin returner setphase RtDi summoned_hero");
        ReturnerWorldData cells = ReturnerWorldData.get(TestServer.server());
        int edX = cells.cell(player("RtEd").getUUID()).centerX();
        int diX = cells.cell(player("RtDi").getUUID()).centerX();
        assertTrue(out.contains("[RtDi] Entered the player's Returner cell."), out);
        // The Ash Keep is reported 300 blocks along x from the cell centre, at y 65 and z 250.
        assertTrue(out.contains("[RtDi] The nearest jeremis_tensura:ash_keep is at [" + (edX + 300) + ", 65, 250]"), out);
        assertTrue(out.contains("[RtEd] Unknown or incomplete command"), out);
        assertTrue(out.contains("[RtDi] You left the Returner cell."), out);
        assertTrue(out.contains("Run the identical command again within 30 seconds to confirm."), out);
        assertTrue(out.contains("[console] Returner structures and required bosses were repaired."), out);
        assertTrue(out.contains("[RtEd] [x] Discover a Magic Library"), out);
        assertTrue(out.contains("[console] Returner vault repaired; 0 valid unique ability records remain."), out);
        // The two cells must differ and lie a whole multiple of CELL_SPACING apart on x.
        assertTrue(diX != edX && Math.abs(diX - edX) % ReturnerWorldData.CELL_SPACING == 0, diX + " " + edX);
        TestServer.run("leave RtDi", "leave RtEd");
    }

    @Test
    void theSubspaceKeepsItemsForMpAndRefusesWithoutIt() {
        // The diamonds are stored while 10,000 MP is available; after MP is set to 1,000 and 40
        // ticks pass, a second press is refused with the 5,000 MP cost.
        String out = TestServer.run("join RtFlo", "tick 3", "energy RtFlo mp 10000", "give RtFlo minecraft:diamond 3", "RtFlo select 1",
                "skill RtFlo learn disaster_of_questions", "skill RtFlo press disaster_of_questions 0", "click RtFlo 0",
                "energy RtFlo mp 1000", "tick 40", "skill RtFlo press disaster_of_questions 0");
        assertTrue(out.contains("[menu RtFlo] SUBSPACE INVENTORY (1/27)"), out);
        assertTrue(out.contains("  1. Diamond - x3"), out);
        assertTrue(out.contains("[RtFlo] Subspace Inventory costs 5,000 MP."), out);
        // The three diamonds are held as one subspace entry.
        assertEquals(1, ReturnerData.get(player("RtFlo")).subspace().size());
        TestServer.run("leave RtFlo");
    }
}
