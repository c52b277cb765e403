/*
 * Checks the eight Dokkaebi intrinsic skills, whose stage requirements follow the race set through
 * the tensura edit command. The dokkaebi helper sets up DkAnn facing zombie DkZed, teaches all
 * eight skills, sets the race stage and runs the given lines. It returns the race-change output
 * joined with the output of those lines. After each test DkAnn and DkBob leave for good and DkZed
 * is killed. Results are read from chat, mob effects, block states around the players, the
 * constellation probability and skill cooldowns.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.Lookup.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DokkaebiIntrinsicTest {
    /**
     * Suffixes that are joined to dokkaebi_ to form the skill ids the helper teaches.
     */
    private static final String[] KINDS = {"star_stream_sense", "cap", "probability_enforcement", "enforcers_punishment",
            "probability_judgment", "bureau_detention", "royal_enforcement", "executive_bureau_detention"};

    /** DkAnn of the stage with every Dokkaebi intrinsic, facing DkZed; then the lines. */
    private static String dokkaebi(String stage, String... lines) {
        TestServer.run("join DkAnn", "tp DkAnn 7000 64 7000", "energy DkAnn ep 5000000", "summon zombie DkZed near DkAnn", "look DkAnn DkZed");
        // Each kind is learned in its own command before the race stage is set.
        for (String kind : KINDS) TestServer.run("skill DkAnn learn dokkaebi_" + kind);
        // The race-change output comes first, so patterns can rely on it preceding the output of
        // the lines.
        return TestServer.run("/tensura edit DkAnn race set jeremis_tensura:dokkaebi_" + stage) + TestServer.run(lines);
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("DkAnn", "DkBob");
        TestServer.run("kill DkZed");
    }

    @Test
    void starStreamSenseCountsAndHighlightsTheBeingsAround() {
        String out = dokkaebi("egg", "skill DkAnn press dokkaebi_star_stream_sense 0");
        // Only the zombie counts as an ordinary being nearby, and sensing also makes it glow.
        assertTrue(out.contains("[DkAnn bar] Ordinary: 1 | Incarnations: 0 | Constellations: 0"), out);
        assertTrue(Lookup.mob("DkZed").hasEffect(MobEffects.GLOWING));
    }

    @Test
    void eachKindNeedsItsStage() {
        // The egg stage is refused Cap, and semi-advanced is refused Enforcer's Punishment but
        // seals with Probability Enforcement. Great is refused Royal Enforcement and the human
        // race is refused Star Stream Sense. That gives two refusals, one seal, then two more
        // refusals.
        String out = dokkaebi("egg", "skill DkAnn press dokkaebi_cap 0", "/tensura edit DkAnn race set jeremis_tensura:dokkaebi_semi_advanced",
                "skill DkAnn press dokkaebi_enforcers_punishment 0", "skill DkAnn press dokkaebi_probability_enforcement 0",
                "/tensura edit DkAnn race set jeremis_tensura:dokkaebi_great", "skill DkAnn press dokkaebi_royal_enforcement 0",
                "/tensura edit DkAnn race set tensura:human", "skill DkAnn press dokkaebi_star_stream_sense 0");
        assertTrue(out.matches("(?s)(.*rank is too low for this){2}.*Probability Enforcement sealed DkZed.(.*rank is too low for this){2}.*"), out);
    }

    @Test
    void enforcementPunishmentJudgmentAndRoyalEnforcementStrikeTheTarget() {
        // Probability Enforcement halves the zombie to 10 of 20 HP and adds Mining Fatigue.
        String out = dokkaebi("great", "skill DkAnn press dokkaebi_probability_enforcement 0", "hurt DkZed 0");
        assertTrue(out.contains("DkZed has 10/20 HP"), out);
        assertTrue(Lookup.mob("DkZed").hasEffect(MobEffects.DIG_SLOWDOWN));
        // A probability of 1.0 is set before Enforcer's Punishment. The zombie is then removed, so
        // the follow-up hurt finds no entity.
        ConstellationData.setProbability(player("DkAnn"), 1.0D);
        out = TestServer.run("skill DkAnn press dokkaebi_enforcers_punishment 0", "hurt DkZed 0");
        assertTrue(out.matches("(?s).*Enforcer's Punishment struck DkZed.*No player or entity named DkZed.*"), out);
        // Judgment at 200000 probability removes a fresh zombie and costs 20000, leaving 180000.
        ConstellationData.setProbability(player("DkAnn"), 200_000.0D);
        out = TestServer.run("summon zombie DkZed near DkAnn", "look DkAnn DkZed", "skill DkAnn press dokkaebi_probability_judgment 0", "hurt DkZed 0");
        assertTrue(out.matches("(?s).*Probability Judgment punished DkZed.*No player or entity named DkZed.*"), out);
        assertEquals(180_000.0D, ConstellationData.probability(player("DkAnn")));
        // The king stage allows Royal Enforcement on player DkBob, who gets Weakness lasting 1200
        // ticks.
        out = TestServer.run("/tensura edit DkAnn race set jeremis_tensura:dokkaebi_king", "join DkBob", "tp DkBob 7000 64 7005",
                "look DkAnn DkBob", "skill DkAnn press dokkaebi_royal_enforcement 0");
        assertTrue(out.contains("Royal Enforcement marked DkBob as a Star Stream violator."), out);
        assertEquals(1200, player("DkBob").getEffect(MobEffects.WEAKNESS).getDuration());
    }

    @Test
    void capOpensAnEntranceClosesItAndIsDismissedIntoItsCooldown() {
        String out = dokkaebi("low", "skill DkAnn press dokkaebi_cap 0");
        Level level = player("DkAnn").level();
        BlockPos center = player("DkAnn").blockPosition();
        // The Cap's barrier is expected two blocks south of DkAnn, which is where the gate is
        // checked.
        BlockPos gate = center.offset(0, 0, 2);
        assertTrue(out.contains("Dokkaebi Cap formed.") && level.getBlockState(gate).is(ModBlocks.DOKKAEBI_BARRIER.get()), out);
        out = TestServer.run("skill DkAnn press dokkaebi_cap 1");
        // Opening the entrance clears the block above the gate.
        assertTrue(out.contains("Entrance Permission opened.") && level.getBlockState(gate.above()).isAir(), out);
        // Pressing mode 1 while sneaking closes the entrance. The first mode 0 press dismisses the
        // Cap, and the second is refused with a 60s cooldown.
        out = TestServer.run("DkAnn sneak on", "skill DkAnn press dokkaebi_cap 1", "skill DkAnn press dokkaebi_cap 0", "skill DkAnn press dokkaebi_cap 0");
        assertTrue(out.matches("(?s).*Entrance Permission closed.*Dokkaebi Cap dismissed.*Dokkaebi Cap is on cooldown \\(60s\\).*"), out);
        // After dismissal the gate and the block under DkAnn are both air.
        assertTrue(level.getBlockState(gate).isAir() && level.getBlockState(center.below()).isAir());
    }

    @Test
    void detentionHoldsTheTargetThenExpiresRestoringTheBlocksAndStartingTheCooldown() {
        dokkaebi("great", "kill DkZed", "join DkBob", "tp DkBob 7000 64 7004", "look DkAnn DkBob");
        Level level = player("DkAnn").level();
        // Stone east of DkBob and a story fragment north of him show whether detention restores
        // the blocks it replaces and keeps the same block entity object.
        BlockPos wall = player("DkBob").blockPosition().east();
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        BlockPos fragmentPos = player("DkBob").blockPosition().north();
        level.setBlock(fragmentPos, ModBlocks.STORY_FRAGMENT.get().defaultBlockState(), 3);
        BlockEntity fragment = level.getBlockEntity(fragmentPos);
        // DkBob runs a mod command while held and gets the detention notice.
        String out = TestServer.run("skill DkAnn press dokkaebi_bureau_detention 0", "DkBob /jeremistensura");
        assertTrue(out.matches("(?s).*Bureau Detention imprisoned DkBob.*\\[DkBob] You are held in Bureau Detention.*"), out);
        // During detention the stone is replaced by barrier.
        assertTrue(level.getBlockState(wall).is(ModBlocks.DOKKAEBI_BARRIER.get()));
        // Within 2400 ticks the detention expires. The stone returns, the block west of DkBob is
        // air, the fragment's block entity is the identical instance, and the cooldown stands at
        // 300.
        TestServer.run("tick 2400");
        assertTrue(level.getBlockState(wall).is(Blocks.STONE) && level.getBlockState(wall.west().west()).isAir());
        assertSame(fragment, level.getBlockEntity(fragmentPos));
        assertEquals(300, Lookup.skill("DkAnn", ModSkills.DOKKAEBI_BUREAU_DETENTION.get()).getCoolDown(0));
    }
}
