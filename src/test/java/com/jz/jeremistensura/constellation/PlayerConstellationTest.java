/*
 * Covers Player Constellations through console commands and direct calls to RegressorCommand,
 * ConstellationData and ProjectionManager. The sponsor helper turns a player into a Constellation
 * at a chosen EP, and the contract helper binds an incarnation to it; most tests start from these
 * two. The flag alone doesn't set the grade: EP thresholds of 5,000,000, 10,000,000 and 25,000,000
 * give grades 1 to 3. Contract, shop, PvP and projection outcomes are checked both in printed
 * replies and in EP, Probability or inventory values.
 */
package com.jz.jeremistensura.constellation;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryGrade;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Player Constellations: contracts, grades, shop and storage, the PvP rule, projections and the Regressor contract. */
class PlayerConstellationTest {
    /**
     * Runs once before any test of the class, so every test here runs with the Paid Service
     * already begun.
     */
    @BeforeAll
    static void paidService() {
        PaidServiceManager.start(TestServer.server());
    }

    /** Joins a Constellation sponsor: the Story requirement (issue 7) is set up directly, as if it were met. */
    private static void sponsor(String name, long ep) {
        TestServer.run("join " + name, "energy " + name + " ep " + ep);
        // Only the Constellation flag is changed on the stored data before it is saved back; EP
        // was already set by the energy command.
        CompoundTag data = ConstellationData.data(player(name));
        data.putBoolean("Constellation", true);
        ConstellationData.save(player(name), data);
        // The status command runs once after the flag is saved, and its output isn't checked.
        TestServer.run(name + " /jeremistensura constellation status");
    }

    /**
     * Teaches the sponsor the ability, offers it to the incarnation and has the incarnation
     * accept. The sponsor must already be a Constellation, as sponsor() makes them.
     */
    private static void contract(String sponsor, String incarnation, String ability) {
        TestServer.run("join " + incarnation, "skill " + sponsor + " learn " + ability,
                sponsor + " /jeremistensura contract " + incarnation + " " + ability,
                incarnation + " /jeremistensura sponsor accept " + sponsor);
    }

    @Test
    void contractIsOfferedAcceptedShownAndEnded() {
        // 6,000,000 EP lies between the 5,000,000 and 10,000,000 thresholds, so status reads
        // Historical-grade with the next grade at 10,000,000.
        sponsor("PcAnn", 6_000_000L);
        String out = TestServer.run("join PcBob", "skill PcAnn learn tensura:great_sage",
                "PcAnn /jeremistensura contract PcBob tensura:great_sage", "PcBob /jeremistensura sponsor offers");
        assertTrue(out.contains("[PcBob] Player Constellation PcAnn [VIEW] [ACCEPT] [DECLINE]"), out);
        out = TestServer.run("PcBob /jeremistensura sponsor accept PcAnn", "PcBob /jeremistensura sponsor status",
                "PcAnn /jeremistensura constellation status");
        assertTrue(out.contains("[PcBob] PcAnn is now your permanent Sponsor. Bestowed: tensura:great_sage."), out);
        assertTrue(out.contains("[PcBob] Sponsor: PcAnn (Historical-grade, online)"), out);
        assertTrue(out.contains("[PcAnn] Constellation PcAnn: Historical-grade (next grade at 10,000,000 EP)"), out);
        assertTrue(out.contains("[PcAnn] Incarnations: PcBob"), out);
        assertTrue(RegressorCommand.isSponsorOf(player("PcAnn"), player("PcBob")));

        // Ending the contract clears PcBob's Sponsor and takes the bestowed great_sage away again.
        out = TestServer.run("PcAnn /jeremistensura incarnation PcBob contract end", "PcBob /jeremistensura sponsor status");
        assertTrue(out.contains("[PcBob] You do not have a Sponsor."), out);
        assertFalse(SkillAPI.getSkillsFrom(player("PcBob")).getSkill(ResourceLocation.parse("tensura:great_sage")).isPresent());
    }

    @Test
    void contractsAreRefusedWithoutGradeOwnershipOrForStigmas() {
        // PcNone never went through sponsor(), so it lacks the Constellation flag and its contract
        // is refused.
        String out = TestServer.run("join PcNone", "join PcTarget", "skill PcNone learn tensura:predator",
                "PcNone /jeremistensura contract PcTarget tensura:predator");
        assertTrue(out.contains("[PcNone] You need to be a Constellation Sponsor to form contracts."), out);
        sponsor("PcOwner", 5_000_000L);
        // PcOwner never learns tensura:observer, so that offer fails on ownership. The stigma is
        // learned first, so its refusal comes from the stigma rule alone. No contract forms, and
        // PcTarget still has no Sponsor to summon.
        out = TestServer.run("PcOwner /jeremistensura contract PcTarget tensura:observer",
                "skill PcOwner learn jeremis_tensura:stigma_storm_crown",
                "PcOwner /jeremistensura contract PcTarget jeremis_tensura:stigma_storm_crown",
                "PcTarget /jeremistensura sponsor status", "PcTarget /jeremistensura sponsor summon");
        assertTrue(out.contains("[PcOwner] A Sponsor can only bestow abilities they own."), out);
        assertTrue(out.contains("[PcOwner] Stigmas can't be player-bestowed."), out);
        assertTrue(out.contains("[PcTarget] You do not have a Sponsor."), out);
    }

    @Test
    void gradesFollowEpOnceAConstellation() {
        // 30,000,000 EP still gives grade 0 here, because the player isn't yet a Constellation.
        TestServer.run("join PcGrade", "energy PcGrade ep 30000000");
        assertEquals(0, RegressorCommand.constellationGrade(player("PcGrade")));
        // sponsor() lowers EP to 4,999,999, one below the first threshold, so the grade stays 0
        // with the flag set.
        sponsor("PcGrade", 4_999_999L);
        assertEquals(0, RegressorCommand.constellationGrade(player("PcGrade")));
        // Each entry is the exact EP threshold of grades 1 to 3; eps[grade - 1] gives 10,000,000
        // for grade 2.
        long[] eps = {5_000_000L, 10_000_000L, 25_000_000L};
        for (int grade = 1; grade <= 3; grade++) {
            TestServer.run("energy PcGrade ep " + eps[grade - 1]);
            assertEquals(grade, RegressorCommand.constellationGrade(player("PcGrade")));
        }
        assertTrue(RegressorCommand.isMythical(player("PcGrade")));
        // Asking for 30,000,000 of the 25,000,000 held fails, and 20,000,000 then succeeds. The
        // 5,000,000 left equals 25,000,000 − 20,000,000, so the failed deduction took nothing.
        assertFalse(RegressorCommand.deductSponsorEp(player("PcGrade"), 30_000_000.0D));
        assertTrue(RegressorCommand.deductSponsorEp(player("PcGrade"), 20_000_000.0D));
        assertEquals(5_000_000.0D, TensuraStorages.getExistenceFrom(player("PcGrade")).getEP());
        // The first nick sets the alias; the second is refused and the first alias stays in place.
        String out = TestServer.run("PcGrade /jeremistensura nick The Grader", "PcGrade /jeremistensura nick Other");
        assertTrue(out.contains("[PcGrade] Your Constellation alias is permanent: The Grader."), out);
        assertEquals("The Grader", RegressorCommand.sponsorDisplay(player("PcGrade")));
    }

    @Test
    void itemsAreDepositedAndWithdrawn() {
        sponsor("PcStore", 5_000_000L);
        // Five diamonds are given. The first deposit of 3 leaves 2, so the second deposit of 3
        // fails. Storage then holds 3; one withdrawal of 2 leaves 1 stored, and the next
        // withdrawal of 2 fails. The inventory ends at 2 + 2 = 4.
        String out = TestServer.run("give PcStore minecraft:diamond 5",
                "PcStore /jeremistensura shop deposit minecraft:diamond 3", "PcStore /jeremistensura shop deposit minecraft:diamond 3",
                "PcStore /jeremistensura shop storage", "PcStore /jeremistensura shop withdraw minecraft:diamond 2",
                "PcStore /jeremistensura shop withdraw minecraft:diamond 2");
        assertTrue(out.contains("[PcStore] Deposited minecraft:diamond × 3."), out);
        assertTrue(out.contains("[PcStore] You do not carry 3 × minecraft:diamond."), out);
        assertTrue(out.contains("[PcStore] minecraft:diamond × 3 [WITHDRAW]"), out);
        assertTrue(out.contains("[PcStore] Withdrew minecraft:diamond × 2."), out);
        assertTrue(out.contains("[PcStore] Sponsor Storage does not contain that amount."), out);
        assertEquals(4, player("PcStore").getInventory().countItem(Items.DIAMOND));
    }

    @Test
    void incarnationBuysListingsInEachCurrency() {
        sponsor("PcShop", 5_000_000L);
        contract("PcShop", "PcBuyer", "tensura:great_sage");
        // The buyer starts with 1,000 EP, and PcShop puts the four emeralds in slot 1 up for 600
        // EP.
        TestServer.run("energy PcBuyer ep 1000", "give PcShop minecraft:emerald 4", "PcShop select 1", "PcShop /jeremistensura shop sell 600");
        String out = TestServer.run("PcBuyer /jeremistensura shop");
        // Group 1 is the listing's eight-hex-digit id, which the buy command needs.
        Matcher id = Pattern.compile("\\[PcBuyer\\] \\[([0-9a-f]{8})\\] minecraft:emerald × 4 — 600 EP \\[BUY\\]").matcher(out);
        assertTrue(id.find(), out);
        out = TestServer.run("PcBuyer /jeremistensura shop buy " + id.group(1));
        assertTrue(out.contains("[PcBuyer] Purchased minecraft:emerald × 4 for 600 EP."), out);
        // The buyer keeps 1,000 − 600 = 400 and the seller rises from 5,000,000 to 5,000,600, so
        // the price passes straight from one to the other.
        assertEquals(400.0D, TensuraStorages.getExistenceFrom(player("PcBuyer")).getEP());
        assertEquals(5_000_600.0D, TensuraStorages.getExistenceFrom(player("PcShop")).getEP());

        // This listing is priced at 50 PROBABILITY instead of EP. The first purchase is refused,
        // and a second succeeds once the buyer holds 80.
        TestServer.run("give PcShop minecraft:gold_ingot 1", "PcShop /jeremistensura shop sell 50 probability");
        Matcher second = Pattern.compile("\\[([0-9a-f]{8})\\] minecraft:gold_ingot").matcher(TestServer.run("PcBuyer /jeremistensura shop"));
        assertTrue(second.find());
        out = TestServer.run("PcBuyer /jeremistensura shop buy " + second.group(1));
        assertTrue(out.contains("[PcBuyer] You do not have enough PROBABILITY."), out);
        ConstellationData.setProbability(player("PcBuyer"), 80.0D);
        out = TestServer.run("PcBuyer /jeremistensura shop buy " + second.group(1));
        assertTrue(out.contains("Purchased minecraft:gold_ingot × 1 for 50 PROBABILITY."), out);
        // 80 − 50 = 30 stays with the buyer, and the seller ends at 50.
        assertEquals(30.0D, ConstellationData.probability(player("PcBuyer")));
        assertEquals(50.0D, ConstellationData.probability(player("PcShop")));
    }

    @Test
    void sameConstellationPvpRuleBlocksHits() {
        sponsor("PcRule", 5_000_000L);
        contract("PcRule", "PcHitter", "tensura:great_sage");
        contract("PcRule", "PcVictim", "tensura:great_sage");
        // With the rule off, a hit between the two incarnations is blocked with a message. A
        // second hit while PcRule is offline is blocked as well, since the victim is still at full
        // health afterwards.
        String out = TestServer.run("PcRule /jeremistensura constellation same_constellation_pvp false", "hurt PcVictim 5 PcHitter",
                "leave PcRule", "hurt PcVictim 5 PcHitter", "join PcRule");
        assertTrue(out.contains("[PcHitter] Your Sponsor disabled same-constellation PvP."), out);
        assertEquals(player("PcVictim").getMaxHealth(), player("PcVictim").getHealth());
        // With the rule back on, one hit of 5 lands and health drops by exactly 5.
        TestServer.run("PcRule /jeremistensura constellation same_constellation_pvp true", "hurt PcVictim 5 PcHitter");
        assertEquals(player("PcVictim").getMaxHealth() - 5.0F, player("PcVictim").getHealth());
        out = TestServer.run("join PcPlain", "PcPlain /jeremistensura constellation same_constellation_pvp false");
        assertTrue(out.contains("[PcPlain] You need to be a Constellation Sponsor to change this."), out);
    }

    @Test
    void projectionStartsReturnsAndBreaksWithPenalty() {
        sponsor("PcProj", 6_000_000L);
        contract("PcProj", "PcHost", "tensura:great_sage");
        // PcStranger has no contract with PcProj, so projecting to them is refused.
        String out = TestServer.run("join PcStranger", "PcProj /jeremistensura projection start PcStranger",
                "PcProj /jeremistensura projection start PcHost");
        assertTrue(out.contains("[PcProj] That player is not your incarnation."), out);
        assertTrue(out.contains("[PcProj] You incarnated beside PcHost through a bone vessel."), out);
        assertTrue(out.contains("[PcHost] PcProj has incarnated through a vessel beside you."), out);
        assertTrue(ProjectionManager.isActive(player("PcProj")));
        out = TestServer.run("PcProj /jeremistensura projection return");
        assertTrue(out.contains("[PcProj] Incarnation ended. No EP penalty."), out);
        assertFalse(ProjectionManager.isActive(player("PcProj")));

        // Killing the projecting sponsor destroys the vessel. The sponsor is returned alive and
        // loses 300,000 EP, so 6,000,000 falls to 5,700,000.
        out = TestServer.run("PcProj /jeremistensura projection start PcHost", "kill PcProj");
        assertTrue(out.contains("[PcProj] Your incarnation vessel was destroyed. You returned to your body and lost 300000 EP."), out);
        assertTrue(player("PcProj").isAlive());
        assertEquals(5_700_000.0D, TensuraStorages.getExistenceFrom(player("PcProj")).getEP());
    }

    @Test
    void aFallenManifestationLeavesAFragmentOfItsConstellationsStory() {
        // 30,000,000 EP and a completed proof_of_value story give the manifestation a story to
        // leave as a fragment.
        sponsor("PcMyth", 30_000_000L);
        contract("PcMyth", "PcMythHost", "tensura:great_sage");
        TestServer.run("/jeremistensura admin story complete PcMyth jeremis_tensura:proof_of_value", "tp PcMythHost 800 64 800",
                "PcMyth /jeremistensura projection manifest PcMythHost");
        // Finds the manifestation by its custom name among every entity in the host's level;
        // orElseThrow fails the test if none was spawned.
        LivingEntity vessel = (LivingEntity) player("PcMythHost").serverLevel().getAllEntities().stream()
                .filter(entity -> entity.hasCustomName() && entity.getCustomName().getString().equals("PcMyth — Manifestation")).findFirst().orElseThrow();
        // The position is read before the kill so the host can break the block left at that spot.
        BlockPos at = vessel.blockPosition();
        vessel.kill();
        TestServer.run("PcMythHost break " + at.getX() + " " + at.getY() + " " + at.getZ());
        // The fragment must land in inventory slot 1 and record the story, its owner PcMyth,
        // Historical grade, the two categories and a count of 1.
        assertEquals(new PlayerStoryData.FragmentRecord(ResourceLocation.parse("jeremis_tensura:proof_of_value"), player("PcMyth").getUUID(),
                StoryGrade.HISTORICAL, Set.of(StoryCategory.COMBAT, StoryCategory.SURVIVAL), 1),
                StoryFragmentItem.read(player("PcMythHost").getInventory().getItem(1)));
    }

    @Test
    void regressorContractNeedsTheOldestDreamAndEp() {
        TestServer.run("join PcDream", "energy PcDream ep 1000000");
        // With the flag set, the oldest dream skill can be learned, and the first contract then
        // fails only on EP.
        player("PcDream").getPersistentData().putBoolean("JeremisOldestDreamAuthorized", true);
        String out = TestServer.run("skill PcDream learn jeremis_tensura:the_oldest_dream",
                "PcDream /jeremistensura contract self jeremistensura:regressor", "PcDream /jeremistensura obtain regressor");
        assertTrue(out.contains("[PcDream] The Regressor contract requires 20,000,000 EP."), out);
        assertTrue(out.contains("[PcDream] [Incomplete] Reach 20,000,000 EP (1,000,000)"), out);
        // At 30,000,000 EP the self-contract succeeds and costs 15,000,000, leaving 15,000,000.
        out = TestServer.run("energy PcDream ep 30000000", "PcDream /jeremistensura contract self jeremistensura:regressor");
        assertTrue(out.contains("[PcDream] PcDream is now your permanent Sponsor. Bestowed: jeremis_tensura:regressor."), out);
        assertEquals(15_000_000.0D, TensuraStorages.getExistenceFrom(player("PcDream")).getEP());
        assertTrue(TestServer.run("PcDream /jeremistensura obtain regressor").contains("[PcDream] You already possess Regressor."));
    }

    @Test
    void constellationSelectorOption() {
        // At 10,000,000 EP PcSel is Narrative-grade, so the first selector finds it. The second
        // excludes Constellations and finds nobody, and the third value is rejected with the list
        // of accepted values.
        sponsor("PcSel", 10_000_000L);
        String out = TestServer.run("join PcSelOp op",
                "PcSelOp /jeremistensura admin scenarios get @a[name=PcSel,constellation=narrative]",
                "PcSelOp /jeremistensura admin scenarios get @a[name=PcSel,constellation=!true]",
                "PcSelOp /jeremistensura admin scenarios get @a[name=PcSel,constellation=maybe]");
        assertTrue(out.contains("[PcSelOp] PcSel — completed Sponsor scenarios: 0, Narrative: 0, Mythical: 0."), out);
        assertTrue(out.contains("No player was found"), out);
        assertTrue(out.contains("Expected true, false, historical, narrative or mythical"), out);
    }
}
