/*
 * Covers Judgement and Last Judgement, with each test staging a duel between a fresh holder and a
 * fresh target created by the duel helper. Magicule costs are measured as the drop in the holder's
 * magicules across one hold command. Effects are read from the target's persistent data and
 * health, the karma count from JudgementManager, and block states. The dodge test registers
 * client-side receivers for quick-time and cutscene packets on the hub network and answers through
 * sendToServer.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.network.HubNetwork;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JudgementSkillTest {
    /**
     * Id of the Last Judgement skill, used both in commands and in the parameter table.
     */
    private static final String LAST = "last_judgement_lord_of_consequence";
    /**
     * Static counter shared by every test in the class. Each duel gets unique player names and its
     * own x position, so duels never overlap.
     */
    private static int duels;

    /** A new holder of the skill looking at a new target three blocks away, far from the other duels. */
    private static String[] duel(String skill) {
        // Pre-increment makes the first duel number 1: holder Judge1 at x 3100 and target Accused1
        // three blocks south at z 3.
        int n = ++duels;
        String holder = "Judge" + n, target = "Accused" + n;
        int x = 3000 + n * 100;
        TestServer.run("tick", "join " + holder + " op", "join " + target, "skill " + holder + " learn " + skill,
                "energy " + holder + " ep 10000000", "energy " + target + " ep 1000000",
                "tp " + holder + " " + x + " 64 0", "tp " + target + " " + x + " 64 3", "look " + holder + " " + target);
        return new String[]{holder, target};
    }

    private static double mp(String name) {
        return TensuraStorages.getExistenceFrom(player(name)).getMagicule();
    }

    @ParameterizedTest
    @CsvSource({"judgement,0,1,15000", "judgement,1,1,75000", "judgement,2,1,60000", "judgement,3,1,20000",
            "judgement,4,1,45000", "judgement,5,1,150000", LAST + ",0,1,20000", LAST + ",0,30,50000", LAST + ",1,1,125000",
            LAST + ",2,1,200000", LAST + ",3,20,20000", LAST + ",4,1,150000"})
    void eachModeSpendsItsMagicules(String skill, int mode, int held, double cost) {
        String[] duel = duel(skill);
        double before = mp(duel[0]);
        TestServer.run("skill " + duel[0] + " hold " + skill + " " + mode + " " + held);
        // The cost must match the before-minus-after difference exactly.
        assertEquals(cost, before - mp(duel[0]));
    }

    @Test
    void blueSoulBoneSpearAndDodgeReachTheTarget() {
        String[] duel = duel("judgement");
        ServerPlayer target = player(duel[1]);
        // Mode 1 marks the target Blue until a game time later than the current one.
        TestServer.run("skill " + duel[0] + " hold judgement 1 1");
        assertTrue(target.getPersistentData().getLong(JudgementManager.TAG_BLUE_UNTIL) > target.level().getGameTime());
        // Mode 0 then strikes, damaging the target and adding one karma.
        TestServer.run("skill " + duel[0] + " hold judgement 0 1");
        assertTrue(target.getHealth() < 20.0F);
        assertEquals(1, JudgementManager.karma(target));
        // Mode 3 is expected to move the holder exactly 8 blocks along +z, toward the target's
        // side.
        double z = player(duel[0]).getZ();
        TestServer.run("skill " + duel[0] + " hold judgement 3 1");
        assertEquals(8.0D, player(duel[0]).getZ() - z, 1.0E-6);
    }

    @Test
    void blueSoulTurnsAJumpIntoKarmaOnAnUnmarkedTarget() {
        String[] duel = duel("judgement");
        ServerPlayer target = player(duel[1]);
        // Teleporting the Blue-marked target two blocks up to y 66 between ticks counts as a jump
        // and adds one karma.
        TestServer.run("skill " + duel[0] + " hold judgement 1 1", "tick", "tp " + duel[1] + " " + target.getX() + " 66 3", "tick");
        assertEquals(1, JudgementManager.karma(target));
    }

    @Test
    void judgementHolderIsFrail() {
        ServerPlayer holder = player(duel("judgement")[0]);
        TestServer.run("tick");
        // After one tick a Judgement holder has 4 max health, and it returns to 20 once the skill
        // is forgotten.
        assertEquals(4.0F, holder.getMaxHealth(), 1.0E-4);
        TestServer.run("skill " + holder.getGameProfile().getName() + " forget judgement", "tick");
        assertEquals(20.0F, holder.getMaxHealth(), 1.0E-4);
    }

    @Test
    void karmaStacksPerHitBlocksHealingAndDetonates() {
        String[] duel = duel("judgement");
        ServerPlayer target = player(duel[1]);
        // Three 1-point hits from the holder leave three karma and 17 HP. Healing 5 keeps the
        // target at 17, so healing is blocked, and within 41 ticks the karma detonates.
        TestServer.run("hurt " + duel[1] + " 1 " + duel[0], "hurt " + duel[1] + " 1 " + duel[0], "hurt " + duel[1] + " 1 " + duel[0]);
        assertEquals(3, JudgementManager.karma(target));
        target.heal(5.0F);
        assertEquals(17.0F, target.getHealth());
        TestServer.run("tick 41");
        assertTrue(target.getHealth() < 17.0F);
    }

    @Test
    void certainOutcomeNeedsTheToggleAndThreeKarma() {
        String[] duel = duel("judgement");
        ServerPlayer target = player(duel[1]);
        String hit = "hurt " + duel[1] + " 2 " + duel[0];
        // With the toggle on, three 2-point hits leave 14 HP. The fourth hit, with three karma
        // stacked, takes 3 HP and costs 25000 magicules. Two more hits bring the target to 4.
        TestServer.run("skill " + duel[0] + " toggle judgement", hit, hit, hit);
        assertEquals(14.0F, target.getHealth());
        double before = mp(duel[0]);
        TestServer.run(hit);
        assertEquals(11.0F, target.getHealth());
        assertEquals(25000.0D, before - mp(duel[0]));
        TestServer.run(hit, hit);
        assertEquals(4.0F, target.getHealth());
        // Toggling off again restores a plain 2-point hit, taking 4 to 2.
        TestServer.run("skill " + duel[0] + " toggle judgement", hit);
        assertEquals(2.0F, target.getHealth());
    }

    @Test
    void dodgeQteIsAnsweredThroughTheNetwork() {
        List<HubNetwork.JudgementQte> qtes = new ArrayList<>();
        List<String> scenes = new ArrayList<>();
        // These receivers collect the QTE packets and cutscene text delivered to the client side.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HubNetwork.JudgementQte.TYPE, HubNetwork.JudgementQte.CODEC, (qte, context) -> qtes.add(qte));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HubNetwork.JudgementCutscene.TYPE, HubNetwork.JudgementCutscene.CODEC,
                (scene, context) -> scenes.add(scene.text()));
        String[] duel = duel(LAST);
        TestServer.run("summon zombie Brute" + duels + " near " + duel[0]);
        ServerPlayer holder = player(duel[0]);
        // The holder is hurt by the zombie every 12 ticks until a QTE arrives, with at most 40
        // tries.
        for (int i = 0; i < 40 && qtes.isEmpty(); i++) TestServer.run("tick 12", "hurt " + duel[0] + " 2 Brute" + duels);
        assertFalse(qtes.isEmpty());
        HubNetwork.JudgementQte qte = qtes.get(0);
        float health = holder.getHealth();
        // Answering with the QTE's own serial and key gives a PERFECT DODGE, and the holder's
        // health is unchanged.
        NetworkManager.sendToServer(new HubNetwork.JudgementQteAnswer(qte.serial(), qte.key()));
        TestServer.run("tick");
        assertTrue(scenes.contains("PERFECT DODGE"));
        assertEquals(health, holder.getHealth());

        qtes.clear();
        for (int i = 0; i < 40 && qtes.isEmpty(); i++) TestServer.run("tick 12", "hurt " + duel[0] + " 2 Brute" + duels);
        assertFalse(qtes.isEmpty());
        health = holder.getHealth();
        // (key + 1) % 4 gives a different key, for example 3 becomes 0, so the answer misses and
        // the holder takes damage.
        NetworkManager.sendToServer(new HubNetwork.JudgementQteAnswer(qtes.get(0).serial(), (qtes.get(0).key() + 1) % 4));
        TestServer.run("tick");
        assertTrue(scenes.contains("MISS"));
        assertTrue(holder.getHealth() < health);
    }

    @Test
    void finalCorridorBonesHurtTheTargetDuringTheCutscene() {
        String[] duel = duel("judgement");
        // Mode 5 opens the final corridor, and within 100 ticks its bones have hurt the target.
        TestServer.run("skill " + duel[0] + " hold judgement 5 1", "tick 100");
        assertTrue(player(duel[1]).getHealth() < 20.0F);
    }

    @Test
    void lastJudgementCorridorSealsItsBoxAndObeysExecution() {
        String[] duel = duel(LAST);
        ServerPlayer holder = player(duel[0]), target = player(duel[1]);
        // Bad-time level 5, a consequence of 10 owned by the holder for 1200 ticks, and five karma
        // set up the conditions for Last Judgement mode 6.
        holder.getPersistentData().putInt("JudgementBadTimeLevel", 5);
        target.getPersistentData().putInt(JudgementManager.TAG_CONSEQUENCE, 10);
        target.getPersistentData().putUUID(JudgementManager.TAG_CONSEQUENCE_OWNER, holder.getUUID());
        target.getPersistentData().putLong(JudgementManager.TAG_CONSEQUENCE_UNTIL, target.level().getGameTime() + 1200L);
        for (int i = 0; i < 5; i++) JudgementManager.applyKarma(target, holder, 1, true);
        // With execution off, mode 6 seals the floor in black concrete that the target cannot
        // break. After 505 ticks the target is held at 1 HP.
        TestServer.run("/gamerule execution false", "skill " + duel[0] + " hold " + LAST + " 6 1");
        BlockPos floor = holder.blockPosition().below();
        assertEquals(Blocks.BLACK_CONCRETE, holder.level().getBlockState(floor).getBlock());
        String out = TestServer.run(duel[1] + " break " + floor.getX() + " " + floor.getY() + " " + floor.getZ(), "tick 505");
        assertEquals(Blocks.BLACK_CONCRETE, holder.level().getBlockState(floor).getBlock());
        assertEquals(1.0F, target.getHealth(), out);
        // Once execution is back on, the floor is cleared.
        TestServer.run("tick 100", "/gamerule execution true");
        assertTrue(holder.level().getBlockState(floor).isAir());
    }
}
