/*
 * Runs each Nebula job as console lines typed by a fixed set of players. All of them join once
 * before the tests, and each test uses its own Nebula and players, so no test depends on another.
 * Most Nebulas are made with the admin createas command, which skips the founding requirements;
 * only the founding test meets them one by one. Results are read from printed lines and from
 * Nebula, NebulaManager, CoinManager and ConstellationData state, and the war test also saves
 * world data between steps.
 */
package com.jz.jeremistensura.nebula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryGrade;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each Nebula job, typed on the console as players do. */
class NebulaJobsTest {
    /**
     * Lines are built as '<player> ' + N + subcommand, so this holds only the command path.
     */
    private static final String N = "/jeremistensura nebula ";
    /**
     * NjOp is the only player in this class joined as operator, so every admin line runs as NjOp.
     */
    private static final String ADMIN = "NjOp /jeremistensura admin nebula ";

    @BeforeAll
    static void joinEveryone() {
        // The Paid Service is started after every player has joined, so it covers all of them.
        for (String name : new String[]{"NjOp op", "NjFounder", "NjFallen", "NjA1", "NjA2", "NjA3", "NjB1", "NjB2", "NjB3", "NjC1", "NjC2", "NjD1",
                "NjE1", "NjE2", "NjF1", "NjF2", "NjG1", "NjG2", "NjH1", "NjH2", "NjI1", "NjI2", "NjJ1", "NjJ2", "NjJ3", "NjK1", "NjK2",
                "NjL1", "NjL2", "NjM1"}) TestServer.run("join " + name);
        TestServer.startPaidService();
    }

    static ServerPlayer player(String name) {
        return TestServer.server().getPlayerList().getPlayerByName(name);
    }

    /**
     * Tests look Nebulas up by name, by tag and in another case, as with 'starfall', 'AQ' and
     * 'VL'; a Nebula that doesn't exist gives null.
     */
    static Nebula nebula(String name) {
        return NebulaManager.find(TestServer.server(), name);
    }

    static void assertLines(String out, String... lines) {
        // The failure message shows the missing line together with the whole output.
        for (String line : lines) assertTrue(out.contains(line), line + " in\n" + out);
    }

    @Test
    void foundingChecksEveryRequirementThenChargesIt() {
        ServerPlayer founder = player("NjFounder");
        // The same command is retried after each requirement is met, and each refusal names the
        // next unmet one.
        String create = "NjFounder " + N + "create Starfall SF \"The fall\" \"minecraft:nether_star\" \"#6D4CFF\" \"#B388FF\" closed constellations earth";
        assertLines(TestServer.run(create), "Founding a Nebula requires 30 completed scenarios. Current: 0.");
        TestServer.run("NjOp /jeremistensura admin scenarios set NjFounder total 30",
                "NjOp /jeremistensura admin story complete NjFounder jeremis_tensura:witness_of_a_myth");
        assertLines(TestServer.run(create), "requires one complete Legendary Story Fragment set (25 matching fragments)");
        // An Incarnation holding a Legendary Story leaves a Story Fragment block at each death; the founder mines and uses it.
        TestServer.run("NjOp /jeremistensura admin story complete NjFallen jeremis_tensura:character_wiki", "NjFounder select 1");
        // Each pass kills NjFallen at the same spot; the founder then breaks the block left there
        // and uses what it picked up. 25 passes give one record with a count of 25, the full set.
        for (int i = 0; i < 25; i++) {
            TestServer.run("tp NjFallen 500 70 500", "kill NjFallen", "respawn NjFallen", "NjFounder break 500 70 500", "NjFounder use");
        }
        assertEquals(new PlayerStoryData.FragmentRecord(ResourceLocation.parse("jeremis_tensura:character_wiki"), player("NjFallen").getUUID(),
                StoryGrade.LEGENDARY, Set.of(StoryCategory.KNOWLEDGE), 25), PlayerStoryData.get(founder).fragmentRecords().get(0));
        assertLines(TestServer.run(create), "You need 50000.0 Probability.");
        ConstellationData.setProbability(founder, 60_000);
        // With every requirement met, the two-character name 'St' is still refused by the 3 to 24
        // rule.
        assertLines(TestServer.run("NjFounder " + N + "create St S2 x \"minecraft:nether_star\" a b closed constellations earth"),
                "A Nebula name must contain 3-24 characters.");
        assertLines(TestServer.run(create), "[all] [Star Stream] The Nebula Starfall [SF] has been founded by NjFounder.");
        // Founding took 50,000 of the 60,000 Probability and used up every fragment record.
        assertEquals(10_000, ConstellationData.probability(founder), 0.01);
        assertTrue(PlayerStoryData.get(founder).fragmentRecords().isEmpty());
        Nebula starfall = nebula("starfall");
        assertSame(starfall, NebulaManager.membership(founder));
        // A new Nebula starts with first_light unlocked, at level 1 with 0 Prestige, one of five
        // member slots used and one base.
        assertTrue(starfall.unlockedStories().contains("first_light"));
        assertLines(TestServer.run("NjFounder " + N + "info"), "Starfall [SF] — Level 1, 0 Prestige, 1/5 members, 1 base(s)");
    }

    @Test
    void recruitsJoinByInvitationOrAnAcceptedApplication() {
        TestServer.run(ADMIN + "createas NjA1 Aquila AQ \"Eagles\" earth");
        // Applying first fails because the Nebula is invitation-only. After the invite, applying
        // again under a lowercase name joins NjA2.
        String out = TestServer.run("NjA2 " + N + "apply Aquila", "NjA1 " + N + "invite NjA2", "NjA2 " + N + "apply aquila");
        assertLines(out, "[NjA2] That Nebula is invitation-only.", "[NjA2] You were invited to Aquila.", "[NjA1] NjA2 joined Aquila.");
        assertSame(nebula("AQ"), NebulaManager.membership(player("NjA2")));
        // After the switch to application recruitment, NjA3's application is accepted and NjA3
        // joins with the recruit role.
        TestServer.run("NjOp /jeremistensura admin nebula level set Aquila 2", "NjA1 " + N + "settings recruitment application");
        out = TestServer.run("NjA3 " + N + "apply Aquila", "NjA1 " + N + "accept NjA3");
        assertLines(out, "[NjA3] Application sent to Aquila.", "[NjA3] NjA3 joined Aquila.");
        assertEquals("recruit", nebula("Aquila").member(player("NjA3").getUUID()).role());
        TestServer.run("NjA1 " + N + "kick NjA3");
        assertNull(NebulaManager.membership(player("NjA3")));
        // A member kicked from the members page while offline loses the shared Extra Skill at the next login
        TestServer.run(ADMIN + "level set Aquila 4", "NjA1 " + N + "sharedskill electrification", "leave NjA2",
                "NjA1 /nebula", "click NjA1 0", "click NjA1 1", "click NjA1 5", "join NjA2");
        assertNull(NebulaManager.membership(player("NjA2")));
        assertTrue(SkillAPI.getSkillsFrom(player("NjA2")).getSkill(ModSkills.ELECTRIFICATION.get()).isEmpty());
    }

    @Test
    void customRolesCarryThePermissionsGivenThem() {
        // NjB2 joins with the default role, which lacks the invite permission.
        TestServer.run(ADMIN + "createas NjB1 Bootes BO \"Herders\" earth", ADMIN + "addmember Bootes NjB2");
        assertLines(TestServer.run("NjB2 " + N + "invite NjB3"), "[NjB2] Your role cannot invite members.");
        TestServer.run("NjB1 " + N + "role create scout Scout", "NjB1 " + N + "role permission scout invite true",
                "NjB1 " + N + "role assign NjB2 scout");
        assertEquals("scout", nebula("Bootes").member(player("NjB2").getUUID()).role());
        assertLines(TestServer.run("NjB2 " + N + "invite NjB3"), "[NjB3] You were invited to Bootes.");
        // Deleting the role returns its holder to member, and transfer then makes NjB2 leader.
        TestServer.run("NjB1 " + N + "role delete scout");
        assertEquals("member", nebula("Bootes").member(player("NjB2").getUUID()).role());
        TestServer.run("NjB1 " + N + "transfer NjB2");
        assertEquals(player("NjB2").getUUID(), nebula("Bootes").leader());
    }

    @Test
    void coinsGoIntoTheTreasuryAndComeBackOut() {
        TestServer.run(ADMIN + "createas NjC1 Cygnus CY \"Swans\" earth", ADMIN + "addmember Cygnus NjC2", ADMIN + "coins NjC2 set 3000");
        // NjC2 starts with 3,000 Coins. 5,000 is refused, 2,000 goes in and 100 is paid to NjC1,
        // leaving 900; NjC1 then holds 100 + 500 withdrawn = 600.
        String out = TestServer.run("NjC2 " + N + "contribute coins 5000", "NjC2 " + N + "contribute coins 2000",
                "NjC2 " + N + "coins pay NjC1 100", "NjC1 " + N + "withdraw coins 500", "NjC1 " + N + "coins balance");
        assertLines(out, "[NjC2] You do not have enough Coins.", "[NjC1] NjC2 paid you 100 Coins.", "[NjC1] Coin balance: 600");
        assertEquals(1_700L, nebula("Cygnus").coins());
        assertEquals(900L, CoinManager.balance(player("NjC2")));
        // 150 of NjC2's 400 EP goes into the treasury's EP.
        TestServer.run("energy NjC2 ep 400", "NjC2 " + N + "contribute currency ep 150");
        assertEquals(150.0D, nebula("Cygnus").treasuryEp(), 0.01);
        // The sword held in slot 1 is contributed, and NjC1 withdraws it as item 0. Entry 10 of
        // NjC1's menu lists the withdrawal in Activity.
        out = TestServer.run("give NjC2 minecraft:diamond_sword", "NjC2 select 1", "NjC2 " + N + "contribute helditem", "NjC1 " + N + "withdraw item 0",
                "NjC1 " + N.strip(), "click NjC1 10");
        assertLines(out, "[menu NjC1] Activity\n  0. Item withdrawal - Diamond Sword x1");
        assertEquals(1, player("NjC1").getInventory().countItem(net.minecraft.world.item.Items.DIAMOND_SWORD));
    }

    @Test
    void homeEntersTheHeadquartersAndExitOrTheExitBlockLeaves() {
        TestServer.run(ADMIN + "createas NjD1 Draco DR \"Dragons\" nether");
        ServerPlayer member = player("NjD1");
        Nebula.Headquarters base = nebula("Draco").headquarters(Nebula.Dimension.NETHER);
        // Draco has only a nether base, so 'home earth' is refused while a bare 'home' goes to the
        // nether one, at y 66.
        assertLines(TestServer.run("NjD1 " + N + "exit", "NjD1 " + N + "home earth"),
                "You are not inside a Nebula headquarters dimension.", "Your Nebula has no headquarters in that dimension.");
        TestServer.run("NjD1 " + N + "home");
        assertEquals(Nebula.Dimension.NETHER.key(), member.level().dimension());
        assertEquals(66.0D, member.getY(), 0.01);
        TestServer.run("NjD1 " + N + "headquarters exit");
        assertEquals(Level.OVERWORLD, member.level().dimension());
        // Using the block at y 65 over the base's x and z sends the member back to the overworld,
        // as the exit command does.
        TestServer.run("NjD1 " + N + "home", "NjD1 use " + base.x() + " 65 " + base.z());
        assertEquals(Level.OVERWORLD, member.level().dimension());
    }

    @Test
    void aBoughtPortalPairLinksTheHeadquartersWithTheOutside() {
        TestServer.run(ADMIN + "createas NjE1 Eridanus ER \"River\" earth", ADMIN + "addmember Eridanus NjE2", ADMIN + "coins NjE2 set 6000");
        // A plain member can't buy portals; as executive, NjE2 pays 5,000 of its 6,000 Coins.
        assertLines(TestServer.run("NjE2 " + N + "portal buy"), "Your Nebula position cannot purchase portal pairs.");
        TestServer.run("NjE1 " + N + "role assign NjE2 executive");
        assertLines(TestServer.run("NjE2 " + N + "portal buy", "NjE2 select 1"), "Purchased two linked Nebula Portal blocks.");
        assertEquals(1000L, CoinManager.balance(player("NjE2")));
        Nebula.Headquarters base = nebula("Eridanus").headquarters(Nebula.Dimension.EARTH);
        // One endpoint is placed three blocks east of the base centre inside the headquarters, the
        // other at 40 69 41 outside.
        String out = TestServer.run("NjE2 " + N + "home", "NjE2 use " + (base.x() + 3) + " 64 " + base.z(), "NjE2 " + N + "exit",
                "tp NjE2 40 70 40", "NjE2 use 40 69 41");
        assertLines(out, "HQ portal endpoint placed.", "Outside portal endpoint placed.");
        TestServer.run("NjE2 use 40 69 41");
        assertEquals(Nebula.Dimension.EARTH.key(), player("NjE2").level().dimension());
        // 41 ticks pass before the headquarters endpoint is used, and it returns the player to the
        // overworld.
        TestServer.run("tick 41", "NjE2 use " + (base.x() + 3) + " 65 " + base.z());
        assertEquals(Level.OVERWORLD, player("NjE2").level().dimension());
        // Using an endpoint while sneaking recovers both, so two portal items end up in the
        // inventory.
        assertLines(TestServer.run("NjE2 sneak on", "NjE2 use 40 69 41", "NjE2 sneak off"), "Both linked Portal endpoints were recovered.");
        assertEquals(2, player("NjE2").getInventory().countItem(com.jz.jeremistensura.registry.ModItems.NEBULA_PORTAL.get()));
    }

    @Test
    void privateChannelsReachOnlyTheirMembersAndPublicChatCarriesTheTag() {
        TestServer.run(ADMIN + "createas NjF1 Fornax FX \"Furnace\" earth", ADMIN + "addmember Fornax NjF2");
        // Chat starts public with the FX tag. The nebula channel reaches NjF1, and officer chat is
        // refused. The tag command turns the tag off for the plain public line, and a mute of 5
        // then silences NjF2.
        String out = TestServer.run("NjF2 say open words", "NjF2 " + N + "chat nebula", "NjF2 say hidden words", "NjF2 " + N + "chat officer",
                "NjF2 " + N + "tag", "NjF2 " + N + "chat public", "NjF2 say plain words", "NjF1 " + N + "role mute NjF2 5", "NjF2 say muted words");
        assertLines(out, "[all] <[FX] NjF2> open words", "[NjF1] [Nebula][FX] NjF2: hidden words", "[NjF2] Officer chat is restricted.",
                "[NjF2] Nebula chat moderation prevents you from chatting", "[all] <NjF2> plain words");
        // Hidden words never reach public chat, muted words appear nowhere, and NjE1 of another
        // Nebula gets no Nebula line.
        assertTrue(!out.contains("[all] <[FX] NjF2> hidden words") && !out.contains("muted words") && !out.contains("[NjE1] [Nebula]"), out);
    }

    @Test
    void aDeclaredWarEndsWhenTheDefenderAcceptsTheSurrenderTerms() {
        TestServer.run(ADMIN + "createas NjG1 Gemini GE \"Twins\" earth", ADMIN + "createas NjG2 Grus GR \"Cranes\" earth");
        assertLines(TestServer.run("NjG1 " + N + "war declare Grus 1"), "Nebula wars unlock at Nebula Level 4.");
        // War needs level 4, and Grus holds 300 treasury Coins, enough for the 250 terms.
        TestServer.run(ADMIN + "level set Gemini 4", ADMIN + "treasury add Grus coins 300");
        String out = TestServer.run("NjG1 " + N + "war declare Grus 1", "NjG1 " + N + "war terms 250");
        // The Nebulas and their war are written out and read back, as over a restart
        TestServer.server().overworld().getDataStorage().save();
        // The output of both runs is joined so one assertLines covers the declaration, the terms
        // and the surrender.
        out += TestServer.run("NjG2 " + N + "war surrender");
        assertLines(out, "[all] [Star Stream] Gemini declared war on Grus in Nebula-Earth. Preparation: 1 hour(s).",
                "[NjG2] Gemini offers to end the war for 250 treasury Coins.",
                "[all] [Star Stream] The war between Gemini and Grus was won by Gemini (surrender).");
        // Grus keeps 300 − 250 = 50 and Gemini gains the 250.
        assertEquals(50L, nebula("Grus").coins());
        assertEquals(250L, nebula("Gemini").coins());
        // After the surrender Gemini stands in RECOVERY toward Grus, no war is active, and a new
        // declaration is refused.
        assertEquals(Nebula.DiplomacyState.RECOVERY, nebula("Gemini").diplomacy(nebula("Grus").id()));
        assertNull(NebulaWarManager.activeForNebulaOrAlly(TestServer.server(), nebula("Gemini")));
        assertLines(TestServer.run("NjG1 " + N + "war declare Grus 0"), "recovering from a war");
    }

    @Test
    void aNebulaScenarioRecruitsStartsAndPaysItsParticipants() {
        TestServer.run(ADMIN + "createas NjH1 Hydra HY \"Serpents\" earth", ADMIN + "addmember Hydra NjH2", ADMIN + "level set Hydra 3",
                ADMIN + "coins NjH1 set 100", ADMIN + "coins NjH2 set 100");
        // The mythic difficulty is refused. The historical hunt takes NjH2 as the second of three
        // and names it recipient. The 1,240 ticks let the hunt begin, and the 1,200 hurt clears
        // it. NjH1 leaves before the reward and receives it as an offline reward on rejoining.
        String out = TestServer.run("NjH1 " + N + "scenario create hunt mythic 1 equal",
                "NjH1 " + N + "scenario create hunt historical 1 leader_selected 3 100 true", "NjH2 " + N + "scenario join",
                "NjH1 " + N + "scenario recipient NjH2", "tick 1240", "summon zombie NjHZ near NjH1", "hurt NjHZ 1200 NjH1", "leave NjH1", "tick 20", "join NjH1");
        assertLines(out, "Difficulty must be one of historical", "[NjH2] [Nebula Scenario] NjH2 joined (2/3).",
                "[NjH1] [Nebula Scenario] Hunt has begun", "[NjH2] [Nebula Scenario] Hunt cleared!", "[NjH2] Scenario Coin reward: 2000.",
                "[NjH1] Offline Nebula rewards received: 2000 Coins.");
        assertEquals(2_200L, CoinManager.balance(player("NjH2")));
        assertEquals(2_000L, CoinManager.balance(player("NjH1")));
        assertNull(NebulaScenarioManager.current(player("NjH1")));
    }

    @Test
    void diplomacyFormsAlliancesAndRivalriesOnBothSides() {
        TestServer.run(ADMIN + "createas NjI1 Lyra LY \"Harps\" end", ADMIN + "createas NjI2 Lupus LU \"Wolves\" earth");
        Nebula lyra = nebula("Lyra");
        Nebula lupus = nebula("Lupus");
        // Lupus proposes and Lyra accepts; alliance chat from NjI2 then reaches NjI1 with the LU
        // tag.
        String out = TestServer.run("NjI2 " + N + "diplomacy alliance Lyra", "NjI1 " + N + "diplomacy accept Lupus",
                "NjI2 " + N + "chat alliance", "NjI2 say allied words");
        assertLines(out, "[NjI1] Lupus proposes an alliance.", "[NjI1] [Diplomacy] Lyra and Lupus are now allied.", "[NjI1] [Alliance][LU] NjI2: allied words");
        assertEquals(Nebula.DiplomacyState.ALLIED, lupus.diplomacy(lyra.id()));
        // A rivalry named by the tag LY shows on Lyra's side too and unlocks eternal_rivals for
        // Lyra; neutral then clears it on both sides.
        TestServer.run("NjI2 " + N + "diplomacy rival LY");
        assertEquals(Nebula.DiplomacyState.RIVAL, lyra.diplomacy(lupus.id()));
        assertTrue(lyra.unlockedStories().contains("eternal_rivals"));
        TestServer.run("NjI2 " + N + "diplomacy neutral Lyra");
        assertEquals(Nebula.DiplomacyState.NEUTRAL, lupus.diplomacy(lyra.id()));
        // Lyra must appear with a rank number in the rivalry rankings.
        assertTrue(TestServer.run("NjI2 " + N + "rankings rivalry").matches("(?s).*#\\d+ Lyra .*"));
    }

    @Test
    void adminCommandsEditNebulasWithoutTheirRequirements() {
        // NjJ1 already leads Vela, so the second createas is refused and Puppis never exists.
        TestServer.run(ADMIN + "createas NjJ1 Vela VE \"Sails\" earth", ADMIN + "createas NjJ1 Puppis PU \"Sterns\" earth");
        assertNull(nebula("Puppis"));
        Nebula vela = nebula("Vela");
        // After the rename the tag is VL, and later lines use it. The removemember right after
        // setleader leaves NjJ2 leader, as checked below. 12,000 Prestige brings Vela to level 2,
        // and 70 − 20 leaves NjJ2 with 50 Coins.
        TestServer.run(ADMIN + "rename Vela Velorum VL", ADMIN + "addmember VL NjJ2", ADMIN + "setleader VL NjJ2", ADMIN + "removemember VL NjJ2",
                ADMIN + "prestige add VL 12000", ADMIN + "treasury add VL mp 250", ADMIN + "coins NjJ2 add 70", ADMIN + "coins NjJ2 remove 20",
                ADMIN + "relocate VL nether", ADMIN + "repair", ADMIN + "reloadconfig");
        assertEquals("Velorum", vela.name());
        assertEquals(player("NjJ2").getUUID(), vela.leader());
        assertEquals(2, vela.level());
        assertEquals(250.0D, vela.treasuryMp(), 0.01);
        assertEquals(50L, CoinManager.balance(player("NjJ2")));
        assertEquals(Nebula.Dimension.NETHER, vela.headquarters().iterator().next().dimension());
        // Once NjJ1 leads again, NjJ2 can be removed. The level is set to 5 and Prestige then to
        // 0, and the level read afterwards is 1.
        TestServer.run(ADMIN + "setleader VL NjJ1", ADMIN + "removemember VL NjJ2", ADMIN + "level set VL 5", ADMIN + "prestige set VL 0");
        assertNull(vela.member(player("NjJ2").getUUID()));
        assertEquals(1, vela.level());
        // An admin war start makes the war ACTIVE at once, and the stop ends it.
        TestServer.run(ADMIN + "createas NjJ3 Pavo PV \"Peacocks\" nether", ADMIN + "war start Pavo Velorum true");
        assertEquals(NebulaWar.State.ACTIVE, NebulaWarManager.activeForNebulaOrAlly(TestServer.server(), vela).state());
        TestServer.run(ADMIN + "war stop Velorum Pavo");
        assertNull(NebulaWarManager.activeForNebulaOrAlly(TestServer.server(), vela));
        // NjJ2 is not an operator, so the admin path is reported as an unknown command.
        assertLines(TestServer.run("NjJ2 /jeremistensura admin nebula delete Velorum"), "Unknown or incomplete command");
        // Deleting the Nebula also ends its leader's membership.
        TestServer.run(ADMIN + "delete Velorum");
        assertNull(nebula("Velorum"));
        assertNull(NebulaManager.membership(player("NjJ1")));
    }

    @Test
    void theMenuShowsTheNebulaAndActsOnItsPages() {
        TestServer.run(ADMIN + "createas NjK1 Indus IN \"Indians\" earth");
        // NjK2 is in no Nebula, so /nebula lists Nebulas, and Indus's entry number is read from
        // that list.
        String out = TestServer.run("NjK2 /nebula");
        java.util.regex.Matcher entry = java.util.regex.Pattern.compile("(\\d+)\\. Indus \\[IN\\] - Level 1, 1/5 members, Closed").matcher(out);
        assertTrue(entry.find(), out);
        assertLines(TestServer.run("click NjK2 " + entry.group(1)), "[NjK2] That Nebula is invitation-only.");
        // For the leader, entry 9 then 0 opens Stories; entry 12 then 0 deletes the Nebula.
        out = TestServer.run("NjK1 /nebula", "click NjK1 9", "click NjK1 0");
        assertLines(out, "[menu NjK1] Indus [IN]", "0. Members - 1/5", "[menu NjK1] Stories", "0. The First Light [Historical]");
        TestServer.run("NjK1 /nebula", "click NjK1 12", "click NjK1 0");
        assertNull(nebula("Indus"));
    }

    @Test
    void theNebulaSelectorOptionPicksMembersByNameTagOrNone() {
        TestServer.run(ADMIN + "createas NjL1 Cetus CE \"Whales\" earth");
        // nebula=CE selects members by tag, !true selects NjL2, who belongs to no Nebula, and none
        // applied to member NjL1 finds nobody.
        String out = TestServer.run("NjOp /jeremistensura admin scenarios get @a[nebula=CE,name=NjL1]",
                "NjOp /jeremistensura admin scenarios get @a[nebula=!true,name=NjL2]", "NjOp /jeremistensura admin scenarios get @a[nebula=none,name=NjL1]");
        assertLines(out, "[NjOp] NjL1 — completed Sponsor scenarios", "[NjOp] NjL2 — completed Sponsor scenarios", "No player was found");
    }

    @Test
    void killsStoriesHealingAndLoginsFeedTheNebula() {
        // A 50 hurt by a member on a zombie adds 1 Prestige and 50 damage contribution.
        TestServer.run(ADMIN + "createas NjM1 Musca MU \"Flies\" earth", "summon zombie NjMZ near NjM1", "hurt NjMZ 50 NjM1");
        Nebula musca = nebula("Musca");
        Nebula.Member member = musca.member(player("NjM1").getUUID());
        assertEquals(1L, musca.prestige());
        assertEquals(50.0D, member.damageContribution, 0.01);
        TestServer.run("NjOp /jeremistensura admin story complete NjM1 jeremis_tensura:witness_of_a_myth", "hurt NjM1 6");
        assertEquals(1, member.stories);
        assertTrue(musca.storyAuthority() >= 5L * (StoryGrade.MYTHICAL.power() + 1L));
        // Healing 4 is counted as 4 healing contribution.
        player("NjM1").heal(4.0F);
        assertEquals(4.0D, member.healingContribution, 0.01);
        // Pending Coins set on the member are paid out with a message at the next login.
        member.pendingCoinRewards = 300L;
        assertLines(TestServer.run("leave NjM1", "join NjM1"), "[NjM1] Offline Nebula rewards received: 300 Coins.");
        assertEquals(300L, CoinManager.balance(player("NjM1")));
    }
}
