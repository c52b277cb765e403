/*
 * Drives the Electrification training scenario, started with its admin command, and follows the
 * Kyrgios incarnation it spawns. The kyrgios helper finds that NPC by its preset id near a given
 * player. The tests check four things: only the trainee's damage counts; defeating Kyrgios grants
 * Electrification with no expiry; a fatal blow from Kyrgios stops at 1 HP and records a story
 * instead of granting the skill; and Reader's bookmark reports the permanent skill once it is
 * held.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.story.PlayerStoryData;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Kyrgios Energy Training, started with its admin command. */
class ElectrificationTrainingTest {
    /**
     * The search box is the player's bounding box grown by 8 blocks in every direction. findFirst
     * with orElse(null) gives null when no Kyrgios is in range.
     */
    private static NpcIncarnationEntity kyrgios(ServerPlayer near) {
        return near.serverLevel().getEntitiesOfClass(NpcIncarnationEntity.class, near.getBoundingBox().inflate(8),
                npc -> "kyrgios".equals(npc.customPresetId())).stream().findFirst().orElse(null);
    }

    @Test
    void bringingKyrgiosDownTeachesElectrificationForGoodAndOutsidersCantHelp() {
        String out = TestServer.run("join Stu op", "join Out", "/jeremistensura admin scenario training electrification start Stu");
        assertTrue(out.contains("[Stu] Kyrgios Rodgraim's Energy Training begins."), out);
        NpcIncarnationEntity kyrgios = kyrgios(player("Stu"));
        // Kyrgios starts with 2000 HP.
        assertEquals(2000.0F, kyrgios.getHealth());

        // A 1500-point hit from outsider Out leaves Kyrgios untouched. The same hit from trainee
        // Stu is enough for Kyrgios to be removed once a tick runs.
        kyrgios.hurt(kyrgios.damageSources().playerAttack(player("Out")), 1500.0F);
        assertEquals(2000.0F, kyrgios.getHealth());
        kyrgios.hurt(kyrgios.damageSources().playerAttack(player("Stu")), 1500.0F);
        TestServer.run("tick");

        assertTrue(kyrgios.isRemoved());
        // A negative remove time is read here as Electrification being kept for good.
        assertTrue(SkillAPI.getSkillsFrom(player("Stu")).getSkill(ModSkills.ELECTRIFICATION.get()).orElseThrow().getRemoveTime() < 0);
    }

    @Test
    void anOutsidersElectrifiedStrikeTakesNoneOfKyrgiossSpiritualHealth() {
        // Pupil starts the scenario and moves off. Bystander, who is not the trainee, learns
        // Electrification, toggles it, and strikes with mode 1 while sneaking and facing Pupil.
        TestServer.run("join Pupil op", "join Bystander", "tp Pupil 9000 64 9000", "/jeremistensura admin scenario training electrification start Pupil",
                "tp Pupil 9002 64 8990", "tp Bystander 9002 64 9003", "look Bystander Pupil", "energy Bystander ep 1000000",
                "skill Bystander learn electrification", "skill Bystander toggle electrification", "Bystander sneak on",
                "skill Bystander press electrification 1");
        // Kyrgios's spiritual health must still be 10000 after the outsider's strike.
        assertEquals(10_000.0D, TensuraStorages.getExistenceFrom(kyrgios(player("Bystander"))).getSpiritualHealth());
    }

    @Test
    void kyrgiosStopsAFatalBlowAtOneHeartAndTheStoryIsWritten() {
        // Fal runs the start command himself, without naming a trainee.
        TestServer.run("join Fal op", "Fal /jeremistensura admin scenario training electrification start");
        NpcIncarnationEntity kyrgios = kyrgios(player("Fal"));

        // A 50-point blow from Kyrgios exceeds Fal's 20 HP, yet Fal is left at 1 HP. Kyrgios is
        // removed, no Electrification is granted, and the beaten_by_a_dwarf story is completed.
        player("Fal").hurt(player("Fal").damageSources().mobAttack(kyrgios), 50.0F);

        assertEquals(1.0F, player("Fal").getHealth());
        assertTrue(kyrgios.isRemoved());
        assertFalse(SkillAPI.getSkillsFrom(player("Fal")).getSkill(ModSkills.ELECTRIFICATION.get()).isPresent());
        assertTrue(PlayerStoryData.get(player("Fal")).completedStories().contains(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "beaten_by_a_dwarf")));
    }

    @Test
    void readerBookmarksKyrgiosAndThePassedTrialKeepsElectrificationForGood() {
        // RdrAim only serves to aim Rdr and is then moved 100 blocks away. The mode 1 press
        // bookmarks Kyrgios's Electrification for 300s, as the first of 25.
        String out = TestServer.run("join Rdr op", "join RdrAim", "tp Rdr 3000 64 9000", "energy Rdr mp 1000000", "skill Rdr learn reader",
                "/jeremistensura admin scenario training electrification start Rdr", "tp RdrAim 3006 64 9000", "look Rdr RdrAim",
                "tp RdrAim 3100 64 9000", "skill Rdr press reader 1");
        assertTrue(out.contains("[Rdr bar] Bookmarked Kyrgios's Electrification for 300s (1/25)."), out);
        NpcIncarnationEntity kyrgios = kyrgios(player("Rdr"));
        // Beating Kyrgios grants the permanent skill. The scenario is then restarted and the
        // bookmark cooldown cleared so that a second bookmark can be tried.
        kyrgios.hurt(kyrgios.damageSources().playerAttack(player("Rdr")), 1500.0F);
        TestServer.run("tick", "/jeremistensura admin scenario training electrification start Rdr");
        SkillAPI.getSkillsFrom(player("Rdr")).getSkill(ModSkills.READER.get()).orElseThrow().setCoolDown(0, ReaderSkill.MODE_BOOKMARK);

        out = TestServer.run("skill Rdr press reader 1");
        // The second bookmark is refused because the permanent skill is already held.
        assertTrue(out.contains("[Rdr bar] You already possess permanent Electrification."), out);
    }
}
