/*
 * Exercises Reader and The Oldest Dream on the shared server. It uses player commands,
 * /jeremistensura commands and direct calls to ReaderSkill and TheOldestDreamSkill. One @BeforeAll
 * setup serves every test: Rea7 holds Reader, and Tod7 holds The Oldest Dream after obtaining it
 * in creative mode. Other players join inside single tests. State is not reset between tests, so
 * several tests clear the cooldowns they start and kill the mobs they summon. Skill lookups go
 * through the live player each time, so they see changes made by earlier commands.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reader and The Oldest Dream: their commands, modes and hooks on the running mod. */
class ReaderAndOldestDreamTest {
    @BeforeAll
    static void setUp() {
        // Both players join with op, and later tests issue /jeremistensura commands as them.
        TestServer.run("join Rea7 op", "join Tod7 op");
        TestServer.startPaidService();
        // Tod7 switches to creative only to run the obtain command, then goes back to survival.
        TestServer.run("energy Rea7 ep 1000000", "energy Rea7 mp 2000000", "skill Rea7 learn reader",
                "energy Tod7 mp 5000000", "/gamemode creative Tod7", "Tod7 /jeremistensura obtain oldest", "/gamemode survival Tod7");
    }

    /**
     * orElseThrow makes a missing skill fail at the lookup itself.
     */
    private static ManasSkillInstance skill(String player, DeferredHolder<ManasSkill, ?> skill) {
        return SkillAPI.getSkillsFrom(player(player)).getSkill(skill.getId()).orElseThrow();
    }

    private static boolean has(String player, ResourceLocation id) {
        return SkillAPI.getSkillsFrom(player(player)).getSkill(id).isPresent();
    }

    /**
     * Searches Rea7's level and throws an AssertionError with the name when no match is found,
     * rather than returning null.
     */
    private static LivingEntity mob(String name) {
        for (Entity entity : player("Rea7").serverLevel().getAllEntities()) {
            if (entity.hasCustomName() && entity.getCustomName().getString().equals(name)) return (LivingEntity) entity;
        }
        throw new AssertionError(name);
    }

    @Test
    void comprehensionAndProbabilityCommandsReadSetAndAdd() {
        // Cow7's comprehension is set to 100, then 5 is added. Rea7's probability is set to 300,
        // then 25 is added. Con7, who has no Reader, is then given 40 and read.
        String out = TestServer.run("summon minecraft:cow Cow7 near Rea7", "Rea7 /jeremistensura reader cc Rea7 set Cow7 100",
                "Rea7 /jeremistensura reader cc Rea7 add Cow7 5", "Rea7 /jeremistensura oldest cc Rea7 get Cow7", "kill Cow7",
                "Rea7 /jeremistensura admin probability Rea7 set 300", "Rea7 /jeremistensura admin probability Rea7 add 25",
                "join Con7", "Rea7 /jeremistensura admin probability Con7 set 40", "Rea7 /jeremistensura reader cc Con7 get Rea7");
        // 100 + 5 gives the second reading of 105.
        assertTrue(out.contains("Reader CC [Cow7]: 100") && out.contains("Reader CC [Cow7]: 105"), out);
        // Reply from the oldest cc command run against Rea7, who holds Reader but not The Oldest
        // Dream.
        assertTrue(out.contains("This player does not possess The Oldest Dream."), out);
        // 300 + 25 = 325 is reported for Rea7. The 40 set on Con7 is reported as Constellation
        // Probability.
        assertTrue(out.contains("[Rea7] Reader Probability: 325") && out.contains("[Rea7] Constellation Probability: 40"), out);
        assertTrue(out.contains("[Rea7] This player does not possess Reader."), out);
    }

    @Test
    void toggledReaderRegeneratesProbabilityFromEp() {
        // Reg7 gets its own Reader, toggled on, so Rea7's probability is left alone.
        TestServer.run("join Reg7", "energy Reg7 ep 1000000", "skill Reg7 learn reader", "skill Reg7 toggle reader");
        ReaderSkill.setProbability(skill("Reg7", ModSkills.READER), 0D);
        TestServer.run("tick 20");
        // With 1,000,000 EP, 20 ticks bring probability from 0 back to 1000.
        assertEquals(1000D, ReaderSkill.getProbability(skill("Reg7", ModSkills.READER)), 1e-6);
    }

    @Test
    void presenceDetectionGlowsNearbyMobsAndComprehensionGrowsNearThem() {
        // 200 ticks near Zom7 must raise comprehension under that zombie's key to at least 21.
        TestServer.run("summon minecraft:zombie Zom7 near Rea7", "tick 200");
        LivingEntity zombie = mob("Zom7");
        assertTrue(ReaderSkill.getCC(skill("Rea7", ModSkills.READER), ReaderSkill.comprehensionKey(zombie)) >= 21);
        // Holding mode 0 with 12 makes Zom7 glow.
        TestServer.run("skill Rea7 hold reader 0 12");
        assertTrue(zombie.hasEffect(MobEffects.GLOWING));
        TestServer.run("kill Zom7");
    }

    @Test
    void giantStoryAndStageTransformationStrengthenHits() {
        ManasSkillInstance reader = skill("Rea7", ModSkills.READER);
        // 50 is enough for Giant Story on mode 2 but not for Stage Transformation on mode 3.
        ReaderSkill.setProbability(reader, 50D);
        String out = TestServer.run("summon minecraft:zombie Sta7 near Rea7", "skill Rea7 press reader 2", "skill Rea7 press reader 3");
        assertTrue(out.contains("Giant Story has begun.") && out.contains("Not enough Probability."), out);
        ReaderSkill.setProbability(reader, 500D);
        // A 4-damage hit becomes 6. Sta7's maximum HP drops from 20 to 14 and its health from 14
        // to 8. Probability ends at 400 from the 500 set before.
        out = TestServer.run("skill Rea7 press reader 3", "hurt Sta7 4 Rea7", "tick 20", "kill Sta7");
        // x1.5 and the first hit also takes the damage off maximum HP
        assertTrue(out.contains("Sta7 has 8/14 HP"), out);
        assertEquals(400D, ReaderSkill.getProbability(reader), 1e-6);
    }

    @Test
    void killsRecordCharacterComprehensionAndTheKill() {
        ManasSkillInstance reader = skill("Rea7", ModSkills.READER);
        // Resetting the pig key to 0 means the 42 below comes only from this kill.
        ReaderSkill.setCC(reader, "mob_minecraft:pig", 0);
        // 100 damage from Rea7 kills the pig in one hit, counting as Rea7's kill.
        TestServer.run("summon minecraft:pig Pig7 near Rea7", "hurt Pig7 100 Rea7");
        assertEquals(1, ReaderSkill.getKillCount(reader, "mob_minecraft:pig"));
        // 2 for the hit, 40 for killing a named entity
        assertEquals(42, ReaderSkill.getCC(reader, "mob_minecraft:pig"));
    }

    @Test
    void copyAndObtainAnswerWhatIsMissing() {
        // No wither exists within range to copy. The obtain command lists the requirements Rea7
        // lacks.
        String out = TestServer.run("Rea7 /jeremistensura reader copy entity minecraft:wither", "Rea7 /jeremistensura obtain oldest");
        assertTrue(out.contains("No loaded minecraft:wither entity was found within 128 blocks."), out);
        assertTrue(out.contains("[Rea7] [Incomplete] Master Reader (not mastered)"), out);
        assertTrue(out.contains("[Rea7] [Incomplete] World's singular Oldest Dream slot is free (owned by another player)"), out);
    }

    @Test
    void comprehensionTiersDecideWhatCanBeCopiedAndForHowLong() {
        ReaderSkill reader = ModSkills.READER.get();
        ManasSkillInstance unique = ModSkills.ADAPTOR.get().createDefaultInstance();
        ManasSkillInstance ultimate = ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get().createDefaultInstance();
        ManasSkillInstance extra = ModSkills.ELECTRIFICATION.get().createDefaultInstance();
        // Extra skill electrification needs tier 1, unique adaptor tier 4, and ultimate
        // the_law_lord_of_commandments tier 5. regressor is refused even at tier 5.
        assertFalse(reader.canReaderCopy(extra, 0));
        assertTrue(reader.canReaderCopy(extra, 1));
        assertFalse(reader.canReaderCopy(unique, 3));
        assertTrue(reader.canReaderCopy(unique, 4));
        assertFalse(reader.canReaderCopy(ultimate, 4));
        assertTrue(reader.canReaderCopy(ultimate, 5));
        assertFalse(reader.canReaderCopy(ModSkills.REGRESSOR.get().createDefaultInstance(), 5));
        // durationForTier gives 120 for 100 at tier 0 and 105 for 2000 at tier 5.
        assertEquals(120, reader.durationForTier(100, 0));
        assertEquals(105, reader.durationForTier(2000, 5));
    }

    @Test
    void theOldestDreamBelongsToOneOwner() {
        // Tod7 became the owner during setup.
        assertTrue(has("Tod7", ModSkills.THE_OLDEST_DREAM.getId()));
        // A second player's learn is refused. After Riv7 respawns, the output reports Riv7's death
        // and the removal from an invalid owner, while Tod7 stays alive and keeps the skill.
        String out = TestServer.run("join Riv7 op", "/gamemode creative Riv7", "Riv7 /jeremistensura obtain oldest",
                "/gamemode survival Riv7", "skill Riv7 learn the_oldest_dream", "respawn Riv7");
        assertTrue(out.contains("The Oldest Dream already belongs to another player in this world."), out);
        assertTrue(out.contains("Riv7 died") && out.contains("The Oldest Dream was removed from an invalid owner."), out);
        assertFalse(has("Riv7", ModSkills.THE_OLDEST_DREAM.getId()));
        assertTrue(player("Tod7").isAlive());
    }

    @Test
    void permanentBookmarkCostsProbabilityAndSetsItsCooldown() {
        ManasSkillInstance oldest = skill("Tod7", ModSkills.THE_OLDEST_DREAM);
        // 11,000 probability covers the bookmarks below, which leave 1000; the bookmark cooldown
        // is cleared first.
        ReaderSkill.setProbability(oldest, 11000D);
        oldest.setCoolDown(0, TheOldestDreamSkill.MODE_BOOKMARK);
        // Mode 2 opens the Skill Creation menu, and click 0 picks its first entry, Adaptor, which
        // is kept with no removal time (-1).
        String out = TestServer.run("skill Tod7 press the_oldest_dream 2", "click Tod7 0");
        assertTrue(out.contains("[menu Tod7] Skill Creation") && out.contains("0. Adaptor - jeremis_tensura:adaptor"), out);
        assertEquals(-1, skill("Tod7", ModSkills.ADAPTOR).getRemoveTime());
        // Bookmarking observer and then forgetting it leaves Adaptor in place.
        TestServer.run("skill Tod7 learn tensura:observer", "Tod7 /jeremistensura oldest bookmark tensura:observer", "skill Tod7 forget tensura:observer");
        assertTrue(has("Tod7", ModSkills.ADAPTOR.getId()));
        // The search prints a clickable bookmark command for each match. Three bookmarks are then
        // tried in a row.
        out = TestServer.run("Tod7 /jeremistensura oldest search electri",
                "Tod7 /jeremistensura oldest bookmark jeremis_tensura:regressor",
                "Tod7 /jeremistensura oldest bookmark jeremis_tensura:electrification",
                "Tod7 /jeremistensura oldest bookmark jeremis_tensura:equivalent_exchange");
        assertTrue(out.contains("[click: /jeremistensura oldest bookmark jeremis_tensura:electrification]"), out);
        assertTrue(has("Tod7", ModSkills.ELECTRIFICATION.getId()));
        // The new Bookmark replaced the Creator-menu one; the third found too little Probability
        assertFalse(has("Tod7", ModSkills.ADAPTOR.getId()));
        assertFalse(has("Tod7", ModSkills.EQUIVALENT_EXCHANGE.getId()));
        assertEquals(1000D, ReaderSkill.getProbability(oldest), 1e-6);
        // The successful bookmark sets mode 2's cooldown to 300.
        assertEquals(300, oldest.getCoolDown(TheOldestDreamSkill.MODE_BOOKMARK));
    }

    @Test
    void contractLockedBookmarkIsAllowedByRegressor() {
        ManasSkillInstance oldest = skill("Tod7", ModSkills.THE_OLDEST_DREAM);
        ReaderSkill.setProbability(oldest, 5000D);
        // The lock flag is set only around this one command and removed straight after, so later
        // tests do not see it.
        player("Tod7").getPersistentData().putBoolean("JeremisOldestDreamNaturalSkillLocked", true);
        String out = TestServer.run("Tod7 /jeremistensura oldest bookmark tensura:predator");
        player("Tod7").getPersistentData().remove("JeremisOldestDreamNaturalSkillLocked");
        assertTrue(out.contains("The sponsor contract keeps the Bookmark of tensura:predator."), out);
        // Type 8 is the NBT string tag type, so the list holds the bookmarked skill id as a
        // string.
        assertTrue(RegressorSkill.data(player("Tod7")).getList("SponsorBookmarks", 8).getString(0).equals("tensura:predator"));
    }

    @Test
    void dreamRewriteWritesATemporarySkillOnlyInsideItsWindow() {
        ManasSkillInstance oldest = skill("Tod7", ModSkills.THE_OLDEST_DREAM);
        ReaderSkill.setProbability(oldest, 50_000D);
        ResourceLocation greatSage = ResourceLocation.parse("tensura:great_sage");
        // A rewrite outside the mode 3 window writes nothing.
        TestServer.run("Tod7 /jeremistensura oldest rewrite tensura:great_sage");
        assertFalse(has("Tod7", greatSage));
        // Pressing mode 3 opens the window, and the same rewrite then grants great_sage with a
        // positive removal time.
        String out = TestServer.run("skill Tod7 press the_oldest_dream 3", "Tod7 /jeremistensura oldest rewrite tensura:great_sage");
        assertTrue(out.contains("[menu Tod7] Skill Creation"), out);
        assertTrue(SkillAPI.getSkillsFrom(player("Tod7")).getSkill(greatSage).orElseThrow().getRemoveTime() > 0);
        // After 1200 ticks the rewritten skill is gone.
        TestServer.run("tick 1200");
        assertFalse(has("Tod7", greatSage));
    }

    @Test
    void worldsProtestKeepsNearbyCreaturesAlive() {
        // While mode 4 is active, a 100-damage hit leaves Pro7 at 1 HP.
        String out = TestServer.run("summon minecraft:zombie Pro7 near Tod7", "skill Tod7 press the_oldest_dream 4", "hurt Pro7 100");
        assertTrue(out.contains("Pro7 has 1/20 HP"), out);
        // After 601 ticks the protection is over and the same hit kills Pro7.
        out = TestServer.run("tick 601", "hurt Pro7 100");
        assertTrue(out.contains("Pro7 is dead"), out);
    }

    @Test
    void stopReadingFreezesNearbyMobsAndTheOldestDreamNeedsLowHealth() {
        // Holding mode 1 with 5 slows the nearby zombie. Mode 7 is pressed at full health and is
        // refused.
        String out = TestServer.run("summon minecraft:zombie Fro7 near Tod7", "skill Tod7 hold the_oldest_dream 1 5",
                "skill Tod7 press the_oldest_dream 7");
        assertTrue(mob("Fro7").hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        TestServer.run("kill Fro7");
        // The stop reading mode is left on a 120 cooldown after the hold.
        assertEquals(120, skill("Tod7", ModSkills.THE_OLDEST_DREAM).getCoolDown(TheOldestDreamSkill.MODE_STOP_READING));
        assertTrue(out.contains("The Oldest Dream can only awaken below 10% HP."), out);
    }

    @Test
    void theAwakenedDreamKeepsItsOwnCooldown() {
        // 1 of 20 HP is below the 10% mode 7 requires.
        player("Tod7").setHealth(1.0F);
        // The first press awakens the dream. After 520 ticks the second press still reports 1774s
        // of cooldown left.
        String out = TestServer.run("skill Tod7 press the_oldest_dream 7", "tick 520", "skill Tod7 press the_oldest_dream 7");
        // Clearing the cooldown leaves the shared Tod7 ready to press mode 7 again in later tests.
        skill("Tod7", ModSkills.THE_OLDEST_DREAM).setCoolDown(0, TheOldestDreamSkill.MODE_THE_OLDEST_DREAM);
        assertTrue(out.contains("If I awaken... this world disappears."), out);
        assertTrue(out.contains("[Tod7 bar] The Oldest Dream is on cooldown (1774s)."), out);
    }

    @Test
    void stopReadingHoldsOtherCooldownsStill() {
        ManasSkillInstance oldest = skill("Tod7", ModSkills.THE_OLDEST_DREAM);
        // Cleared beforehand so mode 1 can be held in this test.
        oldest.setCoolDown(0, TheOldestDreamSkill.MODE_STOP_READING);
        // Tar7 starts Reader's 600s cooldown, Tod7 holds mode 1 with 40, and Tar7 presses again.
        // The cooldown still reads 600s, so it did not count down during the hold.
        String out = TestServer.run("join Tar7", "energy Tar7 mp 1000000", "skill Tar7 learn reader", "skill Tar7 press reader 2",
                "skill Tod7 hold the_oldest_dream 1 40", "skill Tar7 press reader 2", "leave Tar7");
        // Clears the cooldown this test started so later tests can use mode 1.
        oldest.setCoolDown(0, TheOldestDreamSkill.MODE_STOP_READING);
        assertTrue(out.contains("[Tar7 bar] Reader is on cooldown (600s)."), out);
    }
}
