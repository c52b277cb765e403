/*
 * Tests the world-exclusive Return by Death skill on a shared test server. It covers ownership and
 * its admin release, a fatal hit undone by returning to a stored snapshot, two mastery-gated
 * abilities, Witch Scent and the ban on telling the secret. Before each test the admin command
 * frees ownership, and a freshly numbered player learns the skill, gets 100000 EP and moves to a
 * spot of its own, so tests never clash over the single owner or nearby entities.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Return by Death is world-exclusive: each test releases it first and gives it to a new owner. */
class ReturnByDeathTest {
    /**
     * Counts owners across every test in the class, and numbers both the player name and the
     * teleport x; for example, the third owner is Subaru3 at x 5300.
     */
    private static int owners;
    private String owner;

    @BeforeEach
    void newOwner() {
        owner = "Subaru" + ++owners;
        // Release comes first because only one player in the world can hold the skill, as the
        // rival test shows. The 20 ticks let the snapshot history fill, which the fatal-damage
        // test needs to be non-empty.
        TestServer.run("/jeremistensura admin returnbydeath release", "join " + owner, "skill " + owner + " learn return_by_death",
                "energy " + owner + " ep 100000", "tp " + owner + " " + (5000 + owners * 100) + " 64 0", "tick 20");
    }

    private static ManasSkillInstance skill(String name) {
        return SkillAPI.getSkillsFrom(player(name)).getSkill(ModSkills.RETURN_BY_DEATH.get()).orElseThrow();
    }

    @Test
    void ownershipIsWorldExclusiveAndTheAdminReleasesIt() {
        String rival = "Rival" + owners;
        TestServer.run("join " + rival, "skill " + rival + " learn return_by_death", "tick");
        assertTrue(SkillAPI.getSkillsFrom(player(rival)).getSkill(ModSkills.RETURN_BY_DEATH.get()).isEmpty());
        // Releasing twice checks both replies: the first names the owner's UUID, and the second
        // finds nobody.
        String out = TestServer.run("/jeremistensura admin returnbydeath release", "/jeremistensura admin returnbydeath release");
        assertTrue(out.contains("Released Return by Death ownership from UUID " + player(owner).getUUID()), out);
        assertTrue(out.contains("Return by Death currently has no owner."), out);
        assertTrue(SkillAPI.getSkillsFrom(player(owner)).getSkill(ModSkills.RETURN_BY_DEATH.get()).isEmpty());
    }

    @Test
    void fatalDamageReturnsToTheSnapshotThenTheCooldownLetsDeathThrough() {
        ServerPlayer subaru = player(owner);
        double x = subaru.getX();
        subaru.level().setBlock(subaru.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);
        ListTag history = subaru.getPersistentData().getList("JeremisReturnByDeathHistory", Tag.TAG_COMPOUND);
        assertFalse(history.isEmpty());
        // Moves every snapshot's Epoch back by 21,000 before the fatal hit, so the stored history
        // reads as older than it is.
        for (int i = 0; i < history.size(); i++) history.getCompound(i).putLong("Epoch", history.getCompound(i).getLong("Epoch") - 21_000L);
        IExistence existence = TensuraStorages.getExistenceFrom(subaru);
        existence.setMagicule(10.0D);
        // The 30-block move lets the assertion below prove that the return restored the old x
        // rather than the current spot.
        String out = TestServer.run("tp " + owner + " " + (x + 30) + " 64 0", "summon zombie Ghoul" + owners + " near " + owner,
                "hurt " + owner + " 100 Ghoul" + owners);
        assertTrue(out.contains("Death was rejected. You returned to a previous point."), out);
        assertEquals(x, subaru.getX(), 1.0E-6);
        assertEquals(subaru.getMaxHealth(), subaru.getHealth());
        assertTrue(existence.getMagicule() > 10.0D);
        // One rejected death puts ability 0 on a 200 cooldown. A hit straight after still leaves
        // 20/20 HP, while the same 100 damage after 80 more ticks kills.
        assertEquals(200, skill(owner).getCoolDown(0));
        assertTrue(TestServer.run("hurt " + owner + " 100 Ghoul" + owners).contains(owner + " has 20/20 HP"));
        out = TestServer.run("tick 80", "hurt " + owner + " 100 Ghoul" + owners);
        assertTrue(out.contains(owner + " is dead"), out);
        // Respawn, so the owner does not stay dead on the shared server.
        TestServer.run("respawn " + owner);
    }

    @Test
    void invisiblePunchAndHeartStopperNeedMastery() {
        String target = "Petelgeuse" + owners;
        TestServer.run("join " + target, "energy " + target + " shp 1000", "tp " + target + " " + (5000 + owners * 100) + " 64 4",
                "look " + owner + " " + target);
        String out = TestServer.run("skill " + owner + " press return_by_death 2");
        assertTrue(out.contains("Master Return by Death first."), out);
        skill(owner).setMastery(100);
        TestServer.run("skill " + owner + " press return_by_death 2");
        // Spiritual health falls from the 1000 set above to 700, so the mastered ability 2 dealt
        // 300.
        assertEquals(700.0D, TensuraStorages.getExistenceFrom(player(target)).getSpiritualHealth(), 1.0E-6);
        IExistence existence = TensuraStorages.getExistenceFrom(player(owner));
        double aura = existence.getAura();
        // Holding ability 3 for 30 costs 5000 aura, ends interrupted and sets its cooldown to 120.
        out = TestServer.run("skill " + owner + " hold return_by_death 3 30");
        assertEquals(5000.0D, aura - existence.getAura());
        assertTrue(out.contains("Heart Stopper was interrupted. Cooldown: 120s."), out);
        assertEquals(120, skill(owner).getCoolDown(3));
    }

    @Test
    void witchScentDrawsMonstersAndTheSecretIsCensored() {
        TestServer.run("summon zombie Hound" + owners + " near " + owner, "tick 40");
        // Picks the named zombie from mobs within 5 blocks; the 40 ticks above gave it time to
        // receive Witch Scent and target the owner.
        Mob hound = (Mob) player(owner).level().getEntitiesOfClass(Mob.class, player(owner).getBoundingBox().inflate(5.0D),
                mob -> mob.getName().getString().equals("Hound" + owners)).get(0);
        assertTrue(hound.hasEffect(ModEffects.WITCH_SCENT));
        assertEquals(player(owner), hound.getTarget());
        String out = TestServer.run(owner + " /msg Emilia I have Return by Death");
        assertTrue(out.contains("You can't reveal Return by Death."), out);
        // Since "Unknown" is absent, the /msg command itself was recognized and then blocked, not
        // rejected as a bad command.
        assertFalse(out.contains("Unknown"), out);
    }
}
