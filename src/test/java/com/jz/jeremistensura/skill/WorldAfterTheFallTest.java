/*
 * Checks the World After the Fall skill: stabs that build World Power, World Stab, and the
 * abilities at indexes 4 to 6 that spend power, aura and Probability. Each test starts with WfAnn
 * holding 5,000,000 EP and the skill, looking at a zombie named WfZed. The skill instance's tag is
 * kept in a field so tests can read and set World Power directly. Afterwards the player leaves and
 * the zombie is killed.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldAfterTheFallTest {
    /**
     * Tag key that holds the World Power count.
     */
    private static final String POWER = "WorldAfterTheFallWorldPower";
    private ServerPlayer ann;
    /**
     * Captured in join; tests write World Power here before using abilities and read it back
     * afterwards.
     */
    private CompoundTag tag;

    @BeforeEach
    void join() {
        // Slot 1 is selected, which is the slot the stick later goes into, so the stick ends up in
        // the main hand.
        TestServer.run("join WfAnn", "WfAnn select 1", "tp WfAnn 7800 64 7000", "energy WfAnn ep 5000000", "skill WfAnn learn world_after_the_fall",
                "summon zombie WfZed near WfAnn", "look WfAnn WfZed");
        ann = Lookup.player("WfAnn");
        tag = Lookup.skill("WfAnn", ModSkills.WORLD_AFTER_THE_FALL.get()).getOrCreateTag();
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("WfAnn");
        TestServer.run("kill WfZed");
    }

    @Test
    void theThreeStabsHitAndGatherWorldPowerButNotWithAToolInHand() {
        String out = TestServer.run("give WfAnn minecraft:iron_sword", "skill WfAnn press world_after_the_fall 0",
                "skill WfAnn press world_after_the_fall 1", "skill WfAnn hold world_after_the_fall 2 20");
        assertTrue(out.matches("(?s).*Weak Stab hit WfZed for \\d+ \\(combo 1\\).*Normal Stab hit WfZed.*Strong Stab hit WfZed.*"), out);
        // The three stabs leave World Power at 14, and StabLastTick was written less than 30 ticks
        // ago.
        assertTrue(tag.getInt(POWER) == 14 && ann.level().getGameTime() - tag.getLong("StabLastTick") < 30);
        // A stick in the selected slot is neither a blade nor an empty hand, so the next stab is
        // refused.
        ann.getInventory().setItem(1, new ItemStack(Items.STICK));
        out = TestServer.run("tick 40", "skill WfAnn press world_after_the_fall 0");
        assertTrue(out.contains("Stabs need a blade or an empty hand."), out);
    }

    @Test
    void worldStabPiercesTheLineAndBreaksItsBlocks() {
        String out = TestServer.run("skill WfAnn release world_after_the_fall 3 5");
        assertTrue(out.contains("Not enough World Power for World Stab."), out);
        BlockPos wall = ann.blockPosition().offset(0, 1, 5);
        ann.level().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // Ten World Power is enough here; the first release failed with none.
        tag.putInt(POWER, 10);
        out = TestServer.run("skill WfAnn release world_after_the_fall 3 5", "hurt WfZed 0");
        // The hurt probe finding no WfZed shows the stab killed it, and the stone 5 blocks ahead
        // is now air.
        assertTrue(out.matches("(?s).*World Stab hit WfZed.*No player or entity named WfZed.*") && ann.level().getBlockState(wall).isAir(), out);
        // Aura ends at 2,500,000 less World Stab's 5000, while World Power stays at 10.
        assertEquals(2_500_000.0D - 5000.0D, TensuraStorages.getExistenceFrom(ann).getAura());
        assertEquals(10, tag.getInt(POWER));
    }

    @Test
    void ouroborosCreationFallAndSanctuarySpendWorldPowerAuraAndProbability() {
        tag.putInt(POWER, 100);
        // Abilities 5 then 4 take World Power from 100 to 10, leave the zombie at 16/20 after 20
        // ticks and grant Strength at amplifier 2.
        String out = TestServer.run("skill WfAnn press world_after_the_fall 5", "skill WfAnn press world_after_the_fall 4", "tick 20", "hurt WfZed 0");
        assertTrue(out.contains("WfZed has 16/20 HP") && tag.getInt(POWER) == 10, out);
        assertEquals(2, ann.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
        tag.putInt(POWER, 100);
        out = TestServer.run("skill WfAnn press world_after_the_fall 6");
        assertTrue(out.contains("Not enough Probability for Sanctuary Deployment."), out);
        assertEquals(2_385_000.0D, TensuraStorages.getExistenceFrom(ann).getAura());
        ConstellationData.setProbability(ann, 60_000.0D);
        // With 60,000 Probability the deployment succeeds and spends 50,000; the 30-block teleport
        // after it is pulled back to within a block of 7800 by the next tick.
        out = TestServer.run("skill WfAnn press world_after_the_fall 6", "tp WfAnn 7830 64 7000", "tick 1");
        assertTrue(out.contains("Sanctuary Deployment — The World After the Fall.") && Math.abs(ann.getX() - 7800.0D) < 1.0D, out);
        assertEquals(10_000.0D, ConstellationData.probability(ann));
        assertEquals(0.12D, ann.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9D);
    }
}
