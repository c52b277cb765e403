/*
 * Plays Deadly Sentencing trials through TestServer scripts: the summoned gavel, a court that
 * opens only after a crime, the charges and vote, the sentence, and the bans on skills. A static
 * counter gives each test a new judge and accused. They stand three blocks apart, 100 blocks along
 * x from the previous pair, with the judge looking at the accused. A hit by the accused on the
 * judge is the crime that lets the court open.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModItems;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeadlySentencingTest {
    private static int trials;
    private String judge;
    private String accused;

    /** A new judge with Deadly Sentencing looking at a new player three blocks away. */
    @BeforeEach
    void newTrial() {
        int n = ++trials;
        judge = "Judgeman" + n;
        accused = "Defendant" + n;
        // Both players select hotbar slot 1, so main-hand checks and uses read that same slot.
        TestServer.run("join " + judge, "join " + accused, judge + " select 1", accused + " select 1", "skill " + judge + " learn deadly_sentencing", "energy " + judge + " ep 1000000",
                "tp " + judge + " " + (40000 + n * 100) + " 64 0", "tp " + accused + " " + (40000 + n * 100) + " 64 3", "look " + judge + " " + accused);
    }

    @Test
    void summonedGavelChangesShapeOnlyForItsOwner() {
        double mp = TensuraStorages.getExistenceFrom(player(judge)).getMagicule();
        // Mode 0 summons the gavel for 5000 magicules, and using it changes it to the large gavel.
        TestServer.run("skill " + judge + " press deadly_sentencing 0", judge + " use");
        assertEquals(5000.0D, mp - TensuraStorages.getExistenceFrom(player(judge)).getMagicule());
        ItemStack longGavel = player(judge).getMainHandItem();
        assertTrue(longGavel.is(ModItems.LARGE_GAVEL.get()));
        assertTrue(DeadlySentencingManager.isManifestedWeapon(longGavel));
        player(accused).getInventory().add(longGavel.copy());
        // A copy used by the accused stays a large gavel, and a fresh gavel stack does not count
        // as manifested.
        TestServer.run(accused + " use");
        assertTrue(player(accused).getMainHandItem().is(ModItems.LARGE_GAVEL.get()));
        assertFalse(DeadlySentencingManager.isManifestedWeapon(new ItemStack(ModItems.GAVEL.get())));
    }

    @Test
    void theCourtCollapsesWithoutACrime() {
        double mp = TensuraStorages.getExistenceFrom(player(judge)).getMagicule();
        String out = TestServer.run("skill " + judge + " press deadly_sentencing 1");
        assertTrue(out.contains("has committed no crime. The Domain collapses."), out);
        // Without a prior hit there is no crime, so the court collapses and no magicules are
        // spent.
        assertEquals(mp, TensuraStorages.getExistenceFrom(player(judge)).getMagicule());
    }

    @Test
    void aProvenTrialSentencesAndTheSwordCarriesItOut() {
        // The accused's hit is the crime, and the gavel summoned here comes back at the end.
        TestServer.run("hurt " + judge + " 1 " + accused, "skill " + judge + " press deadly_sentencing 0");
        String out = TestServer.run("skill " + judge + " press deadly_sentencing 1", "tick");
        assertTrue(out.contains("Charges: 3."), out);
        for (int charge = 0; charge < 3; charge++) {
            // Right predictions give 3P; answering "Proves the Case" each time is right exactly once: 4P.
            TestServer.run("click " + accused + " 0", "click " + judge + " 0", "tick 61", "click " + judge + " 0", "tick 61");
        }
        out = TestServer.run("click " + judge + " 0");
        // 4P gives a 45-second sentence that ends after 5 hits.
        assertTrue(out.contains("Guilty, 4P: a 45s 5-hit Death Sentence."), out);
        assertTrue(player(accused).hasEffect(ModEffects.DEATH_PENALTY));
        assertEquals(1, player(judge).getInventory().countItem(ModItems.EXECUTIONERS_SWORD.get()));
        out = TestServer.run(judge + " use");
        // Using an item is refused while the sentence lasts.
        assertTrue(out.contains("The Executioner's Sword is compulsory while a Death Penalty remains."), out);
        for (int strike = 0; strike < 4; strike++) TestServer.run("hurt " + accused + " 1 " + judge);
        // Four hits leave the accused alive. The fifth kills with Certain Death and returns one
        // gavel to the judge.
        assertTrue(player(accused).isAlive());
        out = TestServer.run("hurt " + accused + " 1 " + judge, "tick");
        assertTrue(out.contains("Certain Death"), out);
        assertFalse(player(accused).isAlive());
        assertEquals(1, player(judge).getInventory().countItem(ModItems.GAVEL.get()));
        TestServer.run("respawn " + accused);
    }

    @Test
    void theVoteIsCountedWhenTheLastVoterLeaves() {
        String witness = "Witness" + trials;
        // The witness stands on the judge's other side, at z -3 against the accused's 3.
        TestServer.run("join " + witness, "tp " + witness + " " + player(judge).getX() + " 64 -3", "hurt " + judge + " 1 " + accused,
                "skill " + judge + " press deadly_sentencing 1", "tick");
        for (int charge = 0; charge < 3; charge++) {
            TestServer.run("click " + accused + " 0", "click " + judge + " 0", "tick 61", "click " + judge + " 0", "tick 61");
        }
        // The accused votes, then the last other voter leaves, and the count prints within 20
        // ticks.
        String out = TestServer.run("click " + accused + " 0", "leave " + witness, "tick 20");
        assertTrue(out.contains("The vote: 1 Guilty, 0 Not Guilty."), out);
    }

    @Test
    void onlyTheJudgeMayUseDeadlySentencingInCourt() {
        TestServer.run("skill " + accused + " learn deadly_sentencing", "energy " + accused + " ep 1000000", "hurt " + judge + " 1 " + accused);
        String out = TestServer.run("skill " + judge + " press deadly_sentencing 1", "tick", "skill " + accused + " press deadly_sentencing 0");
        // Inside the court, the accused's own skill is refused on the action bar, so no gavel
        // appears.
        assertTrue(out.contains("[" + accused + " bar] [JUDGEMAN] Skills are prohibited in court."), out);
        assertEquals(0, player(accused).getInventory().countItem(ModItems.GAVEL.get()));
    }

    @Test
    void confiscatedSkillsCannotBeUsed() {
        TestServer.run("skill " + accused + " learn deadly_sentencing");
        // Judicial Confiscation for 200 ticks is applied directly, without any trial.
        player(accused).addEffect(new MobEffectInstance(ModEffects.JUDICIAL_CONFISCATION, 200));
        String out = TestServer.run("skill " + accused + " press deadly_sentencing 0");
        assertTrue(out.contains("Your Skills are confiscated."), out);
        assertEquals(0, player(accused).getInventory().countItem(ModItems.GAVEL.get()));
    }
}
