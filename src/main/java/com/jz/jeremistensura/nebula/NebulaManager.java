/*
 * Server-side logic for player organisations called Nebulas: founding with resource costs,
 * membership and a role hierarchy, treasuries of Coins, EP, MP, Probability, items and Story
 * Fragments, prestige and levels, tasks and story unlocks, Authorities, chat channels, scoreboard
 * name tags, headquarters plots and a once-per-second tick. Command-style methods look up the
 * caller's Nebula in NebulaSavedData, check a Nebula.Permission, change the Nebula, append a log
 * entry and mark the saved data dirty, returning 1 on success or 0 through fail, which also
 * messages the player in red. Per-player values live in a copied compound under the player's
 * persistent data that must be written back with savePersisted. Gameplay hooks such as kills,
 * damage and scenario completions feed recordTaskEvent and recordStoryTrigger, which can call
 * addPrestige and so raise the Nebula's level and headquarters.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class NebulaManager {

    /**
     * Key of the compound inside the player's persistent data that holds the per-player keys read
     * through persisted; because persisted hands out a copy, every change must be written back
     * with savePersisted to take effect.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Epoch-millisecond deadline before which the player may neither apply to nor be added to a
     * Nebula; leave sets it when the Nebula or an ally is at war.
     */
    private static final String DESERTER_UNTIL = "JeremisNebulaDeserterUntil";
    /**
     * The three pending-Assemble keys hold the target Nebula id, the requesting leader and a
     * game-time deadline; acceptAssemble needs all three and clearAssemble removes them together.
     */
    private static final String PENDING_ASSEMBLE_NEBULA = "JeremisNebulaAssembleId";
    private static final String PENDING_ASSEMBLE_LEADER = "JeremisNebulaAssembleLeader";
    private static final String PENDING_ASSEMBLE_UNTIL = "JeremisNebulaAssembleUntil";
    private static final String WAR_RESPAWN = "JeremisNebulaWarRespawn";
    private static final String WAR_SPECTATOR = "JeremisNebulaWarSpectator";
    /**
     * Shared Resolve, Story Resonance and Last Stand store game-time deadlines here, set by
     * useAuthority 6000 ticks ahead and compared against the player's level game time by
     * equippedPassive and modifyIncomingDamage.
     */
    private static final String SHARED_RESOLVE_UNTIL = "JeremisNebulaSharedResolveUntil";
    private static final String RESONANCE_UNTIL = "JeremisNebulaResonanceUntil";
    private static final String LAST_STAND_UNTIL = "JeremisNebulaLastStandUntil";
    /**
     * Written into the tag of a skill instance granted through the shared Extra Skill, holding the
     * granting Nebula's id, so removal only forgets skills this code granted and never one the
     * player learned elsewhere.
     */
    private static final String EXTRA_SKILL_MARKER = "JeremisNebulaAuthoritySkill";
    /**
     * Compound with dimension id, position, yaw and pitch saved before entering a headquarters;
     * exitHeadquarters consumes it and copyPlayerData carries it to the respawned player.
     */
    private static final String HEADQUARTERS_RETURN = "JeremisNebulaHeadquartersReturn";
    /**
     * Only scoreboard teams whose names start with this prefix are joined, left or edited by this
     * class; any other team the player is on is left untouched.
     */
    private static final String SCOREBOARD_TEAM_PREFIX = "jtneb_";
    /**
     * Overworld game time of the last processed tick; Long.MIN_VALUE means none yet, and comparing
     * against it keeps tick from running twice when called more than once in the same game tick.
     */
    private static long lastSecondTick = Long.MIN_VALUE;

    /**
     * Static helper holder; there are no instances.
     */
    private NebulaManager() {}

    public static boolean enabled() { return NebulaConfig.enabled(); }

    public static NebulaSavedData data(MinecraftServer server) { return NebulaSavedData.get(server); }

    /**
     * Resolves the player's Nebula from saved data, returning null for a null player or a player
     * without a server as well as for non-members.
     */
    public static Nebula membership(ServerPlayer player) {
        return player == null || player.getServer() == null ? null : data(player.getServer()).membership(player.getUUID());
    }

    public static Nebula membership(MinecraftServer server, UUID playerId) {
        return server == null ? null : data(server).membership(playerId);
    }

    public static Nebula find(MinecraftServer server, String name) {
        return server == null ? null : data(server).byName(name);
    }

    public static Collection<Nebula> all(MinecraftServer server) {
        return server == null ? List.of() : data(server).nebulas();
    }

    /**
     * A level is a Nebula dimension when Nebula.Dimension.fromKey recognises its key;
     * rememberHeadquartersReturn and exitHeadquarters use this to tell headquarters worlds from
     * ordinary ones.
     */
    public static boolean isNebulaDimension(Level level) {
        return level != null && Nebula.Dimension.fromKey(level.dimension()) != null;
    }

    /**
     * Founds a Nebula for a player who belongs to none. Every validation and affordability check
     * runs before anything is charged, so a rejected request costs nothing; after the checks the
     * fragment set is removed first, then EP, MP and Probability are deducted, the Nebula is
     * stored, its first headquarters is built and everyone online is told. Returns 1 on success, 0
     * after a red message.
     */
    public static int create(ServerPlayer founder, String name, String shortTag, String description, String emblem,
                             String primary, String secondary, String recruitment, String alignment,
                             String initialDimension) {
        // requireAvailable needs a non-null founder, the Nebula feature toggle and an active paid
        // service; a failure there or a disabled creation setting both produce this same message.
        if (!requireAvailable(founder, "Nebula creation") || !NebulaConfig.creationEnabled()) {
            return fail(founder, "Nebula creation is disabled by server configuration.");
        }

        NebulaSavedData saved = data(founder.getServer());
        if (saved.nebulas().size() >= NebulaConfig.maximumNebulas()) {
            return fail(founder, "The server has reached its Nebula limit.");
        }
        if (saved.membership(founder.getUUID()) != null) {
            return fail(founder, "You already belong to a Nebula.");
        }

        int minimum = NebulaConfig.minimumNameLength();
        int maximum = NebulaConfig.maximumNameLength();
        // Cutting to maximum + 1 keeps an over-long name detectably too long rather than
        // truncating it to a valid length: with a maximum of 24, a 30-character name becomes 25
        // characters and is rejected below.
        String cleanName = cleanText(name, maximum + 1);
        // cleanTag drops everything but ASCII letters and digits and upper-cases the rest, so
        // "a-b!c" becomes "ABC" and is then checked against the 2-8 length range.
        String cleanTag = cleanTag(shortTag);
        if (cleanName.length() < minimum || cleanName.length() > maximum) {
            return fail(founder, "A Nebula name must contain " + minimum + "-" + maximum + " characters.");
        }
        if (cleanTag.length() < 2 || cleanTag.length() > 8) {
            return fail(founder, "A Nebula tag must contain 2-8 letters or numbers.");
        }
        // The formatting test runs on the raw arguments because cleanText turns the section sign
        // into a space, which would hide it from the check.
        if (containsFormatting(name) || containsFormatting(shortTag)) {
            return fail(founder, "Nebula names and tags may not use formatting codes.");
        }
        // Name and tag must each be unique across all existing Nebulas, compared
        // case-insensitively, so "Stars" clashes with "STARS" and tag "ABC" with "abc".
        if (saved.nebulas().stream().anyMatch(nebula -> nebula.name().equalsIgnoreCase(cleanName)
                || nebula.shortTag().equalsIgnoreCase(cleanTag))) {
            return fail(founder, "That Nebula name or tag is already in use.");
        }
        String lowered = cleanName.toLowerCase(Locale.ROOT);
        // Banned entries match as substrings of the lower-cased name, so a banned "foo" also
        // blocks "Foobar Alliance".
        if (NebulaConfig.bannedNames().stream().anyMatch(lowered::contains)) {
            return fail(founder, "That name is blocked by the configurable Nebula name rules.");
        }

        IExistence existence = TensuraStorages.getExistenceFrom(founder);
        // The founder's scenario count is the larger of the sponsor manager's count and the story
        // counter that recordPersonalScenarioCompletion increments.
        int completed = Math.max(NpcSponsorManager.completedScenarios(founder),
                PlayerStoryData.get(founder).counter("AllScenarioCompletions"));
        if (completed < NebulaConfig.minimumFounderScenarios()) {
            return fail(founder, "Founding a Nebula requires " + NebulaConfig.minimumFounderScenarios()
                    + " completed scenarios. Current: " + completed + ".");
        }
        PlayerStoryData story = PlayerStoryData.get(founder);
        // The Mythical requirement is met by any awakened giant story or by any completed story
        // whose registered definition has MYTHICAL grade; completed ids missing from StoryRegistry
        // yield empty Optionals and are skipped.
        boolean mythical = !story.awakenedGiantStories().isEmpty() || story.completedStories().stream()
                .map(StoryRegistry::get).flatMap(Optional::stream)
                .anyMatch(definition -> definition.grade() == StoryGrade.MYTHICAL);
        if (NebulaConfig.requireMythicalFounderStory() && !mythical) {
            return fail(founder, "Founding a Nebula requires at least one completed Mythical Story.");
        }

        int fragmentRequirement = NebulaConfig.creationLegendaryFragments();
        PlayerStoryData.FragmentRecord selectedFragment = null;
        // With a positive requirement the first LEGENDARY record holding at least that many
        // fragments is chosen; a requirement of zero or less skips fragments entirely.
        if (fragmentRequirement > 0) {
            for (PlayerStoryData.FragmentRecord record : story.fragmentRecords()) {
                if (record.grade() == StoryGrade.LEGENDARY && record.count() >= fragmentRequirement) {
                    selectedFragment = record;
                    break;
                }
            }
            if (selectedFragment == null) {
                return fail(founder, "Founding a Nebula requires one complete Legendary Story Fragment set (" + fragmentRequirement + " matching fragments).");
            }
        }

        // Probability, EP and MP are only checked here; nothing is deducted until the fragment
        // removal below succeeds.
        if (ConstellationData.probability(founder) < NebulaConfig.creationProbabilityCost()) {
            return fail(founder, "You need " + NebulaConfig.creationProbabilityCost() + " Probability.");
        }
        // meetsResource applies a small tolerance, so a founder a fraction short of the EP or MP
        // cost can still pass; the deduction below clamps at zero for that case.
        if (!meetsResource(existence.getEP(), NebulaConfig.creationEpCost())
                || !meetsResource(existence.getMagicule(), NebulaConfig.creationMpCost())) {
            return fail(founder, "You cannot pay the configured EP/MP creation costs.");
        }

        // Removal is re-validated by its boolean result; if the fragment set changed since it was
        // selected, creation stops here before any EP, MP or Probability is taken.
        if (selectedFragment != null
                && !story.removeStoryFragments(selectedFragment.story(), selectedFragment.originalOwner(), fragmentRequirement, true)) {
            return fail(founder, "The selected Story Fragment set changed before creation could finish.");
        }
        // The story data is saved and story effects reapplied right after the fragments leave, so
        // effects that depended on them are recomputed.
        story.save();
        StoryEffectManager.reapply(founder);
        // EP and MP are clamped at zero, covering the tolerance allowed by meetsResource.
        existence.setEP(Math.max(0.0D, existence.getEP() - NebulaConfig.creationEpCost()));
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - NebulaConfig.creationMpCost()));
        existence.markDirty();
        // Probability is deducted as a negative addition of the configured cost.
        ConstellationData.addProbability(founder, -NebulaConfig.creationProbabilityCost());

        long now = System.currentTimeMillis();
        // The description is cut to 160 characters, an unknown emblem falls back to a nether star,
        // and unparsable colours fall back to 0x6D4CFF and 0xB388FF.
        Nebula nebula = Nebula.create(cleanName, cleanTag, cleanText(description, 160), validEmblem(emblem),
                parseColor(primary, 0x6D4CFF), parseColor(secondary, 0xB388FF),
                Nebula.RecruitmentMode.parse(recruitment), Nebula.Alignment.parse(alignment),
                founder.getUUID(), founder.getGameProfile().getName(), now);
        saved.add(nebula);
        // The founding headquarters passes additional = false, so it skips the Level 4 and
        // two-headquarters limits that apply to a second base.
        establishHeadquarters(founder.getServer(), nebula, Nebula.Dimension.parse(initialDimension), founder.getUUID(), false);
        recordStoryTrigger(founder.getServer(), nebula, NebulaStories.Trigger.CREATED, 1);
        saved.setDirty();
        founder.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                "[Star Stream] The Nebula " + nebula.name() + " [" + nebula.shortTag()
                        + "] has been founded by " + founder.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // Syncing after the Nebula is stored lets syncVisibleTag find the new membership and put
        // the founder on the Nebula's prefix team.
        syncVisibleTag(founder);
        return 1;
    }

    /**
     * Records an invitation only; the invitee joins later through apply, which admits invitees
     * even when recruitment is CLOSED.
     */
    public static int invite(ServerPlayer actor, ServerPlayer target) {
        Nebula nebula = membership(actor);
        if (nebula == null) return fail(actor, "You do not belong to a Nebula.");
        if (!nebula.hasPermission(actor.getUUID(), Nebula.Permission.INVITE)) {
            return fail(actor, "Your role cannot invite members.");
        }
        if (membership(target) != null) return fail(actor, "That player already belongs to a Nebula.");
        if (nebula.isFull()) return fail(actor, "Your Nebula has reached its current member limit.");

        // Adding to invites does not check capacity again at join time; addMember repeats the full
        // and membership checks when the invitee actually joins.
        nebula.invites.add(target.getUUID());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "invite", "Invited " + target.getGameProfile().getName() + ".");
        data(actor.getServer()).setDirty();
        target.sendSystemMessage(Component.literal("You were invited to " + nebula.name()
                + ". Open /jeremistensura nebula menu to accept.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Joins directly when invited or when recruitment is OPEN, fails for CLOSED without an invite,
     * and otherwise files an application for acceptApplication to settle.
     */
    public static int apply(ServerPlayer player, String name) {
        if (!requireAvailable(player, "Nebula applications")) return 0;
        if (membership(player) != null) return fail(player, "You already belong to a Nebula.");
        // The deserter cooldown is checked here so the player gets a clear message before any
        // application is filed; addMember checks it again for the direct-join path.
        if (deserterUntil(player) > System.currentTimeMillis()) {
            return fail(player, "Your deserter cooldown has not expired.");
        }
        Nebula nebula = find(player.getServer(), name);
        // HIDDEN Nebulas answer with the same message as an unknown name, so they cannot be found
        // by applying.
        if (nebula == null || nebula.recruitmentMode() == Nebula.RecruitmentMode.HIDDEN) {
            return fail(player, "Unknown public Nebula.");
        }
        if (nebula.isFull()) return fail(player, "That Nebula is full.");
        if (nebula.recruitmentMode() == Nebula.RecruitmentMode.CLOSED
                && !nebula.invites.contains(player.getUUID())) {
            return fail(player, "That Nebula is invitation-only.");
        }

        // The invite check is repeated inside the message so the join log says whether the player
        // came in through an invitation or open recruitment.
        if (nebula.invites.contains(player.getUUID()) || nebula.recruitmentMode() == Nebula.RecruitmentMode.OPEN) {
            return addMember(player, nebula, "recruit",
                    "joined through " + (nebula.invites.contains(player.getUUID()) ? "an invitation" : "open recruitment"));
        }

        // Applications are keyed by player id, so applying again replaces the earlier entry rather
        // than adding a second one.
        nebula.applications.put(player.getUUID(), "Application submitted at " + Instant.now());
        nebula.log(System.currentTimeMillis(), player.getUUID(), "application", "Submitted a membership application.");
        data(player.getServer()).setDirty();
        player.sendSystemMessage(Component.literal("Application sent to " + nebula.name() + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Accepts a filed application; membership and capacity are checked again because either may
     * have changed since the player applied.
     */
    public static int acceptApplication(ServerPlayer actor, ServerPlayer applicant) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_APPLICATIONS)) {
            return fail(actor, "Your role cannot manage applications.");
        }
        if (!nebula.applications.containsKey(applicant.getUUID())) {
            return fail(actor, "That player has no active application.");
        }
        // A player who joined another Nebula meanwhile, or a Nebula that filled up, makes
        // acceptance fail without removing the application.
        if (membership(applicant) != null || nebula.isFull()) {
            return fail(actor, "The applicant cannot join right now.");
        }
        return addMember(applicant, nebula, "recruit", "application accepted by " + actor.getGameProfile().getName());
    }

    /**
     * Removes a pending application; archive only changes the logged action name, the application
     * is dropped either way.
     */
    public static int rejectApplication(ServerPlayer actor, UUID applicant, boolean archive) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_APPLICATIONS)) {
            return fail(actor, "Your role cannot manage applications.");
        }
        if (nebula.applications.remove(applicant) == null) {
            return fail(actor, "That application no longer exists.");
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), archive ? "application_archived" : "application_rejected", applicant.toString());
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Common join path for apply and acceptApplication. It repeats the membership, capacity and
     * deserter checks, adds the member with the given role, clears any pending application and
     * invitation, records the MEMBERS story trigger, grants the shared Extra Skill and syncs the
     * name tag.
     */
    private static int addMember(ServerPlayer player, Nebula nebula, String role, String log) {
        if (membership(player) != null || nebula.isFull()) return fail(player, "You cannot join that Nebula.");
        if (deserterUntil(player) > System.currentTimeMillis()) {
            return fail(player, "Your deserter cooldown has not expired.");
        }
        Nebula.Member member = new Nebula.Member(player.getUUID(), player.getGameProfile().getName(), role, System.currentTimeMillis());
        // The Member record starts with the given role id and the current time as the join time.
        nebula.members.put(player.getUUID(), member);
        nebula.applications.remove(player.getUUID());
        nebula.invites.remove(player.getUUID());
        nebula.log(System.currentTimeMillis(), player.getUUID(), "member_joined", log);
        // The MEMBERS trigger receives the new member count, and recordStoryTrigger keeps the
        // maximum value for it rather than summing joins.
        recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.MEMBERS, nebula.members.size());
        data(player.getServer()).setDirty();
        broadcast(nebula, player.getServer(), Component.literal(player.getGameProfile().getName()
                + " joined " + nebula.name() + ".").withStyle(ChatFormatting.GREEN));
        // Granting the skill and syncing the tag come after the member is stored, since both look
        // up the player's membership state.
        ensureSharedExtraSkill(player, nebula);
        syncVisibleTag(player);
        return 1;
    }

    /**
     * Lets an ordinary member leave. The historical Founder and the current Leader are refused, as
     * is anyone carrying an objective; leaving while the Nebula or an ally is at war sets the
     * deserter cooldown.
     */
    public static int leave(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.Member member = nebula.member(player.getUUID());
        // Looking up the member before these checks relies on membership having found the player
        // in this Nebula.
        if (player.getUUID().equals(nebula.founder())) {
            return fail(player, "The historical Founder must dissolve the Nebula instead of leaving it.");
        }
        if (player.getUUID().equals(nebula.leader())) {
            return fail(player, "Transfer leadership before leaving.");
        }
        // Members flagged as carrying a Nebula objective are held until onCharacterReset or other
        // code clears the flag.
        if (member.carryingObjective) {
            return fail(player, "You cannot leave while carrying a Nebula objective.");
        }
        // activeForNebulaOrAlly returning non-null means a war touches this Nebula or one of its
        // allies; such a departure is logged as desertion.
        boolean warLocked = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula) != null;
        if (warLocked) {
            // The cooldown converts configured hours to milliseconds: 24 hours becomes 86,400,000
            // ms added to the current time.
            setDeserterUntil(player, System.currentTimeMillis()
                    + NebulaConfig.deserterCooldownHours() * 60L * 60L * 1000L);
        }
        // The shared skill and the managed team are removed while the player is online here; the
        // member entry is removed afterwards.
        removeSharedExtraSkill(player, nebula);
        removeManagedNameTag(player);
        nebula.members.remove(player.getUUID());
        nebula.log(System.currentTimeMillis(), player.getUUID(), "member_left",
                warLocked ? "Left during a war; deserter cooldown applied." : "Left voluntarily.");
        data(player.getServer()).setDirty();
        return 1;
    }

    public static int kick(ServerPlayer actor, ServerPlayer target) {
        // A null target is passed on as a null id, which the UUID overload reports as not being in
        // the Nebula.
        return kick(actor, target == null ? null : target.getUUID(), target == null ? "unknown player" : target.getGameProfile().getName());
    }

    /**
     * Removes a member by id. Founder and Leader cannot be removed, and anyone but the Founder
     * needs a strictly higher role priority than the target: priority 50 can remove 49 but not 50.
     * An offline target keeps the shared skill and team until onLogin finds no membership and
     * strips both.
     */
    public static int kick(ServerPlayer actor, UUID targetId, String targetName) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.KICK_MEMBERS)) {
            return fail(actor, "Your role cannot remove members.");
        }
        Nebula.Member targetMember = targetId == null ? null : nebula.member(targetId);
        if (targetMember == null) return fail(actor, "That player is not in your Nebula.");
        if (targetId.equals(nebula.founder()) || targetId.equals(nebula.leader())) {
            return fail(actor, "The Founder or current Leader cannot be kicked.");
        }
        if (nebula.rolePriority(targetId) >= nebula.rolePriority(actor.getUUID())
                && !actor.getUUID().equals(nebula.founder())) {
            return fail(actor, "You cannot remove a member at or above your hierarchy level.");
        }
        // Online status decides whether the skill and name tag can be cleaned up immediately.
        ServerPlayer target = actor.getServer().getPlayerList().getPlayer(targetId);
        if (target != null) {
            removeSharedExtraSkill(target, nebula);
            removeManagedNameTag(target);
        }
        nebula.members.remove(targetId);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "member_removed", targetName);
        data(actor.getServer()).setDirty();
        if (target != null) target.sendSystemMessage(Component.literal("You were removed from "
                + nebula.name() + ".").withStyle(ChatFormatting.RED));
        return 1;
    }

    /**
     * Moves leadership to another member of the same Nebula after writing a backup snapshot. The
     * previous leader becomes "executive" unless they are the Founder, and the new leader gets the
     * "leader" role unless they are the Founder, whose own role is left unchanged.
     */
    public static int transferLeadership(ServerPlayer actor, ServerPlayer target) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.TRANSFER_LEADERSHIP)) {
            return fail(actor, "Your role cannot transfer leadership.");
        }
        if (membership(target) != nebula) return fail(actor, "The new leader must be a Nebula member.");
        // The backup is written before the change so the snapshot holds the previous leadership.
        backup(actor.getServer(), "leadership_transfer_" + nebula.id(), nebula.id());
        UUID previous = nebula.leader;
        nebula.leader = target.getUUID();
        // The member check guards against a previous leader who is no longer in the member map.
        if (!previous.equals(nebula.founder()) && nebula.member(previous) != null) {
            nebula.member(previous).role = "executive";
        }
        if (!target.getUUID().equals(nebula.founder())) {
            nebula.member(target.getUUID()).role = "leader";
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "leadership_transfer", "Leader: " + target.getGameProfile().getName());
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Creates a custom role with a normalized id of 2-24 characters, a display name cut to 32
     * characters, priority 30 and no permissions; permissions are added afterwards with
     * setRolePermission.
     */
    public static int createRole(ServerPlayer actor, String rawId, String display) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) {
            return fail(actor, "Your role cannot create roles.");
        }
        String id = Nebula.normalize(rawId);
        if (id.length() < 2 || id.length() > 24 || nebula.role(id) != null) {
            return fail(actor, "Choose a unique 2-24 character role ID.");
        }
        nebula.roles.put(id, new Nebula.Role(id, cleanText(display, 32), 30, EnumSet.noneOf(Nebula.Permission.class)));
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_created", id);
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Toggles one permission on a role. The "founder" role cannot be edited, non-Founders may only
     * edit roles strictly below their own priority, and only the Founder may grant or revoke
     * DELETE_NEBULA and TRANSFER_LEADERSHIP.
     */
    public static int setRolePermission(ServerPlayer actor, String roleId, String rawPermission, boolean enabled) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) {
            return fail(actor, "Your role cannot edit roles.");
        }
        Nebula.Role role = nebula.role(roleId);
        Nebula.Permission permission = Nebula.Permission.parse(rawPermission);
        // An unknown role id and an unparsable permission name give the same protected-or-unknown
        // message.
        if (role == null || permission == null || role.id.equals("founder")) {
            return fail(actor, "Unknown or protected role/permission.");
        }
        int actorPriority = nebula.rolePriority(actor.getUUID());
        if (role.priority >= actorPriority && !actor.getUUID().equals(nebula.founder())) {
            return fail(actor, "You cannot edit a role at or above your own hierarchy level.");
        }
        if ((permission == Nebula.Permission.DELETE_NEBULA || permission == Nebula.Permission.TRANSFER_LEADERSHIP)
                && !actor.getUUID().equals(nebula.founder())) {
            return fail(actor, "Only the Founder may delegate ownership permissions.");
        }
        if (enabled) role.permissions.add(permission); else role.permissions.remove(permission);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_permission", role.id + " " + permission + "=" + enabled);
        data(actor.getServer()).setDirty();
        return 1;
    }

    public static int assignRole(ServerPlayer actor, ServerPlayer target, String roleId) {
        // A null target becomes a null id, which the UUID overload reports as an unknown member.
        return assignRole(actor, target == null ? null : target.getUUID(), target == null ? "unknown player" : target.getGameProfile().getName(), roleId);
    }

    /**
     * Gives a member another role. The Founder and the current Leader cannot be reassigned, and
     * the "founder" and "leader" roles can only change hands through leadership transfer.
     */
    public static int assignRole(ServerPlayer actor, UUID targetId, String targetName, String roleId) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) {
            return fail(actor, "Your role cannot assign roles.");
        }
        Nebula.Member member = targetId == null ? null : nebula.member(targetId);
        Nebula.Role role = nebula.role(roleId);
        if (member == null || role == null || member.playerId().equals(nebula.founder())
                || member.playerId().equals(nebula.leader())) {
            return fail(actor, "Unknown member/role or protected Founder/Leader.");
        }
        // The actor's role is read through the member record, so the actor must be a member with a
        // role that still resolves; an unresolved role fails below.
        Nebula.Role actorRole = nebula.role(nebula.member(actor.getUUID()).role());
        Nebula.Role targetRole = nebula.role(member.role());
        // Because && binds tighter than ||, this reads as Founder OR (new role below actor AND
        // current role below actor): an actor at priority 60 may move a priority-40 member to a
        // priority-50 role, but not to 60, and cannot touch a member already at 60. A target whose
        // role no longer resolves counts as below.
        if (actorRole == null || !(actor.getUUID().equals(nebula.founder()) || role.priority() < actorRole.priority()
                && (targetRole == null || targetRole.priority() < actorRole.priority()))) {
            return fail(actor, "You cannot assign or modify a role at or above your own hierarchy level.");
        }
        // This check follows the hierarchy check, so even the Founder is refused here when naming
        // a protected role.
        if (role.id().equals("founder") || role.id().equals("leader")) {
            return fail(actor, "Founder and Leader are protected roles; use leadership transfer instead.");
        }
        member.role = role.id;
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_assigned", targetName + " -> " + role.display);
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Moves a role up or down the hierarchy. The Founder and Leader roles cannot move, and
     * non-Founders can only move roles below their own priority.
     */
    public static int adjustRolePriority(ServerPlayer actor, String roleId, int delta) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) {
            return fail(actor, "Your role cannot reorder the role hierarchy.");
        }
        Nebula.Role role = nebula.role(roleId);
        if (role == null || Set.of("founder", "leader").contains(role.id())) {
            return fail(actor, "That protected role cannot be reordered.");
        }
        if (!actor.getUUID().equals(nebula.founder()) && role.priority() >= nebula.rolePriority(actor.getUUID())) {
            return fail(actor, "You cannot reorder a role at or above your hierarchy level.");
        }
        // The Founder may raise a role up to priority 89; anyone else only to one below their own
        // priority, so no one can lift a role to their own level.
        int ceiling = actor.getUUID().equals(nebula.founder()) ? 89
                : nebula.rolePriority(actor.getUUID()) - 1;
        // The step is clamped to ±10 and the result to [1, ceiling]: an actor at priority 50
        // moving a priority-45 role by +20 gets +10, 55, then 49.
        role.priority = Math.max(1, Math.min(ceiling, role.priority + Math.max(-10, Math.min(10, delta))));
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_priority", role.id() + "=" + role.priority());
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Deletes a custom role. The five default roles cannot be deleted, and non-Founders may only
     * delete roles below their own priority.
     */
    public static int deleteRole(ServerPlayer actor, String roleId) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) {
            return fail(actor, "Your role cannot delete custom roles.");
        }
        Nebula.Role role = nebula.role(roleId);
        if (role == null || Set.of("founder", "leader", "executive", "member", "recruit").contains(role.id())) {
            return fail(actor, "Default and unknown roles cannot be deleted.");
        }
        if (!actor.getUUID().equals(nebula.founder()) && role.priority() >= nebula.rolePriority(actor.getUUID())) {
            return fail(actor, "You cannot delete a role at or above your hierarchy level.");
        }
        // Holders of the deleted role fall back to "member" before the role disappears, so no
        // member is left pointing at a missing role id.
        for (Nebula.Member member : nebula.members.values()) {
            if (member.role().equals(role.id())) member.role = "member";
        }
        nebula.roles.remove(role.id());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_deleted", role.id());
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Moves Coins from the player into the treasury, crediting the member's donation total, the
     * COINS_DONATED task and story trigger, and daily- and weekly-capped prestige.
     */
    public static int depositCoins(ServerPlayer player, long amount) {
        Nebula nebula = membership(player);
        if (nebula == null || amount <= 0L) return fail(player, "Choose a positive Coin amount while in a Nebula.");
        // CoinManager.take both checks the balance and deducts; a false result means nothing was
        // taken.
        if (!CoinManager.take(player, amount)) return fail(player, "You do not have enough Coins.");
        // safeAdd saturates at Long.MAX_VALUE instead of wrapping into a negative balance.
        nebula.coins = safeAdd(nebula.coins, amount);
        Nebula.Member member = nebula.member(player.getUUID());
        member.coinsDonated = safeAdd(member.coinsDonated, amount);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "treasury_deposit", amount + " Coins");
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.COINS_DONATED, amount);
        recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.COINS_DONATED, (int) Math.min(Integer.MAX_VALUE, amount));
        // Prestige is one per hundred Coins with a minimum of one: 250 Coins give 2, 50 Coins give
        // 1.
        addPrestige(player.getServer(), nebula, Math.max(1L, amount / 100L), true, "Coin donation");
        data(player.getServer()).setDirty();
        return 1;
    }

    /**
     * Pays treasury Coins to a member holding WITHDRAW_TREASURY, subject to war, reserve and
     * daily-limit rules, with the Founder exempt from the last two.
     */
    public static int withdrawCoins(ServerPlayer actor, long amount) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.WITHDRAW_TREASURY)) {
            return fail(actor, "Your role cannot withdraw treasury Coins.");
        }
        // While the Nebula or an ally is at war, only roles that also hold APPROVE_WAR may
        // withdraw; the same rule guards currency, item and fragment withdrawals.
        if (NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), nebula) != null
                && !nebula.hasPermission(actor.getUUID(), Nebula.Permission.APPROVE_WAR)) {
            return fail(actor, "War preparation restricts treasury withdrawals to war-approval roles.");
        }
        if (amount <= 0L || nebula.coins < amount) return fail(actor, "The treasury does not contain that many Coins.");
        // The balance may not drop below the reserve for non-Founders: with 1,000 Coins and a
        // reserve of 800, a withdrawal of 300 would leave 700 and is refused.
        if (nebula.coins - amount < nebula.treasuryCoinReserve && !actor.getUUID().equals(nebula.founder())) {
            return fail(actor, "That withdrawal would cross the Founder-configured Coin reserve.");
        }
        Nebula.Member member = nebula.member(actor.getUUID());
        // The day index is whole days since the Unix epoch in UTC, so the per-member counter
        // resets at UTC midnight.
        long day = System.currentTimeMillis() / 86_400_000L;
        // A member's first withdrawal on a new day index resets the counter before the limit is
        // checked.
        if (member.withdrawalEpoch != day) { member.withdrawalEpoch = day; member.coinsWithdrawnToday = 0L; }
        // A limit of 0 means unlimited. The test is counter > limit − amount, the same as counter
        // + amount > limit without forming that sum: limit 500 with 300 already taken allows 200
        // but refuses 250.
        if (nebula.treasuryDailyWithdrawalLimit > 0L && !actor.getUUID().equals(nebula.founder())
                && member.coinsWithdrawnToday > nebula.treasuryDailyWithdrawalLimit - amount) {
            return fail(actor, "That withdrawal exceeds your daily treasury limit.");
        }
        nebula.coins -= amount;
        member.coinsWithdrawnToday = safeAdd(member.coinsWithdrawnToday, amount);
        CoinManager.add(actor, amount);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "treasury_withdrawal", amount + " Coins");
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Moves EP, MP or whole Probability from the player into the treasury. Each branch checks the
     * player's balance and that the new total stays finite before changing either side, so a
     * failure changes nothing.
     */
    public static int depositCurrency(ServerPlayer player, String rawType, double amount) {
        Nebula nebula = membership(player);
        if (nebula == null || amount <= 0.0D || !Double.isFinite(amount)) {
            return fail(player, "Choose a valid contribution.");
        }
        String type = Nebula.normalize(rawType);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (type.equals("ep")) {
            double available = existence.getEP();
            double treasuryAmount = nebula.treasuryEp + amount;
            if (!Double.isFinite(available) || available < amount || !Double.isFinite(treasuryAmount)) {
                return fail(player, "That EP transfer is invalid or exceeds the treasury limit.");
            }
            existence.setEP(available - amount);
            nebula.treasuryEp = treasuryAmount;
        } else if (type.equals("mp")) {
            double available = existence.getMagicule();
            double treasuryAmount = nebula.treasuryMp + amount;
            if (!Double.isFinite(available) || available < amount || !Double.isFinite(treasuryAmount)) {
                return fail(player, "That MP transfer is invalid or exceeds the treasury limit.");
            }
            existence.setMagicule(available - amount);
            nebula.treasuryMp = treasuryAmount;
        } else if (type.equals("probability")) {
            // Probability deposits are floored to whole units: 12.7 deposits 12, and anything
            // below 1 fails.
            int wholeAmount = (int) Math.min(Integer.MAX_VALUE, Math.floor(amount));
            if (wholeAmount <= 0 || ConstellationData.probability(player) < wholeAmount) {
                return fail(player, "You do not have enough Probability.");
            }
            // The sum is taken in long arithmetic with a negative treasury counted as zero, so a
            // deposit that would pass Integer.MAX_VALUE is refused instead of wrapping.
            long treasuryAmount = (long) Math.max(0, nebula.treasuryProbability) + wholeAmount;
            if (treasuryAmount > Integer.MAX_VALUE) {
                return fail(player, "That deposit would exceed the Nebula Probability treasury limit.");
            }
            ConstellationData.addProbabilityRaw(player, -wholeAmount);
            nebula.treasuryProbability = (int) treasuryAmount;
        } else {
            return fail(player, "Treasury currency must be ep, mp or probability.");
        }
        existence.markDirty();
        nebula.log(System.currentTimeMillis(), player.getUUID(), "treasury_deposit", format(amount) + " " + type.toUpperCase(Locale.ROOT));
        data(player.getServer()).setDirty();
        return 1;
    }

    /**
     * Pays EP, MP or whole Probability from the treasury to a member with WITHDRAW_TREASURY, under
     * the same war rule as Coin withdrawals; each branch checks the treasury balance and that the
     * player's new total stays finite.
     */
    public static int withdrawCurrency(ServerPlayer actor, String rawType, double amount) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.WITHDRAW_TREASURY)) {
            return fail(actor, "Your role cannot withdraw treasury currencies.");
        }
        if (NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), nebula) != null
                && !nebula.hasPermission(actor.getUUID(), Nebula.Permission.APPROVE_WAR)) {
            return fail(actor, "War preparation restricts treasury withdrawals to war-approval roles.");
        }
        if (amount <= 0.0D || !Double.isFinite(amount)) return fail(actor, "Choose a valid positive amount.");
        String type = Nebula.normalize(rawType);
        IExistence existence = TensuraStorages.getExistenceFrom(actor);
        if (type.equals("ep")) {
            double available = existence.getEP();
            double playerAmount = available + amount;
            if (!Double.isFinite(nebula.treasuryEp) || nebula.treasuryEp < amount
                    || !Double.isFinite(available) || !Double.isFinite(playerAmount)) {
                return fail(actor, "That EP withdrawal is invalid or exceeds the player storage limit.");
            }
            nebula.treasuryEp -= amount;
            existence.setEP(playerAmount);
            existence.markDirty();
        } else if (type.equals("mp")) {
            double available = existence.getMagicule();
            double playerAmount = available + amount;
            if (!Double.isFinite(nebula.treasuryMp) || nebula.treasuryMp < amount
                    || !Double.isFinite(available) || !Double.isFinite(playerAmount)) {
                return fail(actor, "That MP withdrawal is invalid or exceeds the player storage limit.");
            }
            nebula.treasuryMp -= amount;
            existence.setMagicule(playerAmount);
            existence.markDirty();
        } else if (type.equals("probability")) {
            // Probability is floored to whole units, and amount is replaced by the floored value
            // so the log shows what was actually paid: a request for 7.9 pays and logs 7.
            int wholeAmount = (int) Math.min(Integer.MAX_VALUE, Math.floor(amount));
            if (wholeAmount <= 0 || nebula.treasuryProbability < wholeAmount) {
                return fail(actor, "The treasury does not contain that much Probability.");
            }
            nebula.treasuryProbability -= wholeAmount;
            ConstellationData.addProbabilityRaw(actor, wholeAmount);
            amount = wholeAmount;
        } else {
            return fail(actor, "Treasury currency must be ep, mp or probability.");
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "treasury_withdrawal", format(amount) + " " + type.toUpperCase(Locale.ROOT));
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Stores the whole main-hand stack in the item treasury as serialized NBT with contributor and
     * time, then empties the hand, credits the member's donated item count and awards capped
     * prestige.
     */
    public static int depositHeldItem(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) return fail(player, "Hold the approved stack you want to contribute.");
        // The copy is serialized so the stored entry is independent of the stack that is about to
        // be removed from the hand.
        ItemStack copy = stack.copy();
        Tag element;
        try {
            element = copy.save(player.registryAccess());
        } catch (RuntimeException exception) {
            return fail(player, "That stack could not be serialized.");
        }
        if (!(element instanceof CompoundTag tag)) return fail(player, "That stack could not be stored.");
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(copy.getItem());
        // Items whose registry path contains "command_block" or "structure_block" are refused by
        // name.
        if (id == null || id.getPath().contains("command_block") || id.getPath().contains("structure_block")) {
            return fail(player, "That item category is not approved for a Nebula treasury.");
        }
        String category = treasuryCategory(copy);
        // A locked category refuses deposits from everyone, the Founder included, while
        // withdrawItem lets the Founder bypass the same lock.
        if (nebula.lockedTreasuryCategories.contains(category)) {
            return fail(player, "The " + category + " treasury category is currently locked.");
        }
        CompoundTag entry = new CompoundTag();
        entry.put("Stack", tag.copy());
        entry.putUUID("Contributor", player.getUUID());
        entry.putLong("DepositedAt", System.currentTimeMillis());
        nebula.treasuryItems.add(entry);
        int amount = copy.getCount();
        // The hand is emptied only after the entry has been stored, and the whole stack is taken
        // regardless of its count.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Nebula.Member member = nebula.member(player.getUUID());
        member.itemsDonated += amount;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.ITEMS_DONATED, amount);
        // Prestige is 25 per item with a floor of 10: a single item gives 25, a full stack of 64
        // gives 1,600.
        addPrestige(player.getServer(), nebula, Math.max(10L, amount * 25L), true, "item donation");
        nebula.log(System.currentTimeMillis(), player.getUUID(), "item_deposit", id + " x" + amount);
        data(player.getServer()).setDirty();
        return 1;
    }

    /**
     * Returns the treasury stack at a list index to a member with WITHDRAW_TREASURY, restoring it
     * from NBT and checking its category lock; indices shift after each removal, so the caller
     * must pass a current index.
     */
    public static int withdrawItem(ServerPlayer actor, int index) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.WITHDRAW_TREASURY)) {
            return fail(actor, "Your role cannot withdraw items.");
        }
        if (NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), nebula) != null
                && !nebula.hasPermission(actor.getUUID(), Nebula.Permission.APPROVE_WAR)) {
            return fail(actor, "War preparation restricts treasury withdrawals to war-approval roles.");
        }
        if (index < 0 || index >= nebula.treasuryItems.size()) return fail(actor, "That treasury stack no longer exists.");
        // The entry is read and restored before removal, so a stack that fails to parse stays in
        // the treasury.
        CompoundTag entry = nebula.treasuryItems.getCompound(index);
        ItemStack stored;
        try {
            stored = ItemStack.parseOptional(actor.registryAccess(), entry.getCompound("Stack").copy());
        } catch (RuntimeException exception) {
            return fail(actor, "That treasury stack could not be restored.");
        }
        if (stored.isEmpty()) return fail(actor, "That treasury stack is invalid.");
        String category = treasuryCategory(stored);
        // The category is recomputed from the restored stack rather than stored, so it follows the
        // current treasuryCategory rules.
        if (nebula.lockedTreasuryCategories.contains(category)
                && !actor.getUUID().equals(nebula.founder())) {
            return fail(actor, "The " + category + " treasury category is locked by the Founder.");
        }
        // The entry leaves the list before the item is handed out, so the same index cannot be
        // withdrawn twice.
        nebula.treasuryItems.remove(index);
        // The description is captured first because adding to the inventory can shrink the stack
        // as it merges into slots.
        String detail = stored.getHoverName().getString() + " x" + stored.getCount();
        // Whatever does not fit in the inventory is dropped at the player's position instead of
        // being lost.
        if (!actor.getInventory().add(stored)) actor.drop(stored, false);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "item_withdrawal", detail);
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Stores one Story Fragment from the main hand as a record of story id, original owner, grade
     * and categories, credits the member and raises the Nebula's Story Authority.
     */
    public static int depositHeldFragment(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        PlayerStoryData.FragmentRecord record = StoryFragmentItem.read(stack);
        if (record == null || stack.isEmpty()) return fail(player, "Hold a Story Fragment item.");
        CompoundTag entry = new CompoundTag();
        entry.putString("Story", record.story().toString());
        entry.putUUID("OriginalOwner", record.originalOwner());
        entry.putString("Grade", record.grade().name());
        // Category ids are sorted and joined with ";" so withdrawFragment can split them again; a
        // fragment with no categories is stored as "combat".
        entry.putString("Categories", record.categories().stream().map(StoryCategory::id).sorted().reduce((a,b)->a+";"+b).orElse("combat"));
        entry.putUUID("Contributor", player.getUUID());
        nebula.treasuryFragments.add(entry);
        // Creative-mode players keep the item while the deposit still counts.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        Nebula.Member member = nebula.member(player.getUUID());
        member.fragmentsDonated++;
        // Story Authority grows by grade power plus one, at least 1: a grade of power 3 adds 4.
        nebula.storyAuthority += Math.max(1, record.grade().power() + 1);
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.FRAGMENTS_DONATED, 1.0D);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "fragment_deposit", record.story().toString());
        data(player.getServer()).setDirty();
        return 1;
    }

    /**
     * Rebuilds one stored fragment into an item for a member with WITHDRAW_TREASURY, obeying the
     * war rule and the "story" category lock that only the Founder may bypass.
     */
    public static int withdrawFragment(ServerPlayer actor, int index) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.WITHDRAW_TREASURY)) {
            return fail(actor, "Your role cannot withdraw Story Fragments.");
        }
        if (NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), nebula) != null
                && !nebula.hasPermission(actor.getUUID(), Nebula.Permission.APPROVE_WAR)) {
            return fail(actor, "War preparation restricts treasury withdrawals to war-approval roles.");
        }
        if (nebula.lockedTreasuryCategories.contains("story") && !actor.getUUID().equals(nebula.founder())) {
            return fail(actor, "The Story treasury category is locked by the Founder.");
        }
        if (index < 0 || index >= nebula.treasuryFragments.size()) return fail(actor, "That stored fragment no longer exists.");
        CompoundTag entry = nebula.treasuryFragments.getCompound(index);
        ResourceLocation story = ResourceLocation.tryParse(entry.getString("Story"));
        if (story == null) return fail(actor, "That stored fragment is invalid.");
        // Missing data falls back rather than failing: no stored owner makes the actor the
        // original owner, and an unreadable grade becomes HISTORICAL.
        UUID owner = entry.hasUUID("OriginalOwner") ? entry.getUUID("OriginalOwner") : actor.getUUID();
        StoryGrade grade = StoryGrade.parse(entry.getString("Grade")).orElse(StoryGrade.HISTORICAL);
        Set<StoryCategory> categories = new LinkedHashSet<>();
        // Unknown category ids are skipped, and the rebuilt item always carries a count of one.
        for (String raw : entry.getString("Categories").split(";")) StoryCategory.parse(raw).ifPresent(categories::add);
        ItemStack stack = StoryFragmentItem.create(new PlayerStoryData.FragmentRecord(story, owner, grade, categories, 1));
        nebula.treasuryFragments.remove(index);
        if (!actor.getInventory().add(stack)) actor.drop(stack, false);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "fragment_withdrawal", story.toString());
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Sets the member's automatic donations: the percentage is clamped to 0-100 and the weekly
     * amount to at least 0. onScenarioCompleted applies the percentage and tick collects the
     * weekly amount.
     */
    public static int setContribution(ServerPlayer player, int percent, long weeklyCoins) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.Member member = nebula.member(player.getUUID());
        member.scenarioRewardPercent = Math.max(0, Math.min(100, percent));
        member.weeklyCoinDonation = Math.max(0L, weeklyCoins);
        data(player.getServer()).setDirty();
        player.sendSystemMessage(Component.literal("Automatic contributions: " + member.scenarioRewardPercent
                + "% of scenario Coins and " + member.weeklyCoinDonation + " Coins weekly.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Sets the treasury's per-member daily withdrawal limit or its protected Coin reserve, each
     * reachable under two names; negative amounts become 0, which for the daily limit means no
     * limit.
     */
    public static int configureTreasury(ServerPlayer actor, String setting, long amount) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_TREASURY)) {
            return fail(actor, "Your role cannot configure the treasury.");
        }
        String id = Nebula.normalize(setting);
        long bounded = Math.max(0L, amount);
        // Any role with MANAGE_TREASURY may change the daily limit, while the reserve is further
        // restricted to the Founder.
        if (id.equals("daily_limit") || id.equals("limit")) {
            nebula.treasuryDailyWithdrawalLimit = bounded;
        } else if (id.equals("coin_reserve") || id.equals("reserve")) {
            if (!actor.getUUID().equals(nebula.founder())) {
                return fail(actor, "Only the Founder may set the protected Coin reserve.");
            }
            nebula.treasuryCoinReserve = bounded;
        } else return fail(actor, "Treasury setting must be daily_limit or coin_reserve.");
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "treasury_setting", id + "=" + bounded);
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Locks or unlocks one treasury category for deposits and withdrawals; the accepted names are
     * exactly the values treasuryCategory can return.
     */
    public static int setTreasuryCategoryLock(ServerPlayer actor, String rawCategory, boolean locked) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_TREASURY)) {
            return fail(actor, "Your role cannot configure treasury categories.");
        }
        String category = Nebula.normalize(rawCategory);
        // An unrecognised name is refused rather than stored, since it could never match a stack's
        // category.
        if (!Set.of("building","combat","food","story","utility","other").contains(category)) {
            return fail(actor, "Category must be building, combat, food, story, utility or other.");
        }
        if (locked) nebula.lockedTreasuryCategories.add(category); else nebula.lockedTreasuryCategories.remove(category);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "treasury_category", category + "=" + (locked ? "locked" : "open"));
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Sorts a stack into one of six categories by checking in a fixed order where the first match
     * wins; empty or null stacks are "other".
     */
    static String treasuryCategory(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "other";
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id == null ? "" : id.getPath();
        // Story-like names win over block items: "bookshelf" is a block item but becomes "story"
        // because its path contains "book".
        if (path.contains("story") || path.contains("fragment") || path.contains("book")) return "story";
        if (stack.getItem() instanceof BlockItem) return "building";
        // Substring matching means "iron_pickaxe" contains "axe" and lands in combat before the
        // utility pattern is tried, while "diamond_hoe" reaches utility.
        if (path.matches(".*(sword|axe|bow|crossbow|trident|mace|shield|helmet|chestplate|leggings|boots|arrow).*")) return "combat";
        if (path.matches(".*(apple|bread|beef|pork|chicken|mutton|rabbit|potato|carrot|stew|soup|berry|melon|cookie|cake|fish|salmon|cod|food).*")) return "food";
        if (path.matches(".*(pickaxe|shovel|hoe|shears|bucket|compass|clock|map|spyglass|brush|flint_and_steel).*")) return "utility";
        return "other";
    }

    /**
     * Pays a scenario's Coin reward. The grade's reference reward is raised by the COINS passive;
     * a member gives the chosen percentage to the treasury and keeps the rest, and the Nebula
     * gains scenario counts, capped prestige, a task event and a story trigger. Non-members get
     * the full total.
     */
    public static void onScenarioCompleted(ServerPlayer player, String grade, boolean personal) {
        if (player == null || !enabled()) return;
        recordPersonalScenarioCompletion(player);
        int reference = CoinManager.scenarioReward(grade);
        Nebula nebula = membership(player);
        double passive = nebula == null ? 0.0D : equippedPassive(nebula, Passive.COINS, player);
        // Example: reference 1,000 with a 0.2 passive gives 1,200; the total is at least 1.
        long total = Math.max(1L, Math.round(reference * (1.0D + passive)));
        long donated = 0L;
        if (nebula != null) {
            Nebula.Member member = nebula.member(player.getUUID());
            // Integer division rounds the donation down: 1,200 at 25% donates 300 and the player
            // keeps 900, while 1 Coin at 50% donates 0.
            donated = total * member.scenarioRewardPercent / 100L;
            nebula.coins = safeAdd(nebula.coins, donated);
            member.coinsDonated = safeAdd(member.coinsDonated, donated);
            member.scenarios++;
            nebula.completedScenarios++;
            // Prestige is 500 plus a tenth of the reference reward, so a 1,000-Coin scenario adds
            // 600.
            addPrestige(player.getServer(), nebula, 500L + reference / 10L, true, "member scenario completion");
            recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.SCENARIO, 1.0D);
            recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.SCENARIOS, 1);
            if (donated > 0L) recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.COINS_DONATED, donated);
            data(player.getServer()).setDirty();
        }
        CoinManager.add(player, total - donated);
        if (personal) player.sendSystemMessage(Component.literal("Scenario Coin reward: "
                + (total - donated) + (donated > 0 ? " (" + donated + " contributed to the Nebula treasury)" : "") + ".")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Counts a scenario for the player's own story data whether or not they belong to a Nebula;
     * create reads this counter for the founder requirement.
     */
    public static void recordPersonalScenarioCompletion(ServerPlayer player) {
        if (player == null) return;
        PlayerStoryData story = PlayerStoryData.get(player);
        story.addCounter("AllScenarioCompletions", 1);
        story.save();
    }

    /**
     * Credits a member's completed personal story: uncapped prestige of 1,000 × (grade power + 1)
     * and Story Authority of 5 × (grade power + 1), so power 3 gives 4,000 prestige and 20
     * authority.
     */
    public static void onStoryCompleted(ServerPlayer player, StoryDefinition story) {
        Nebula nebula = membership(player);
        if (nebula == null || story == null) return;
        Nebula.Member member = nebula.member(player.getUUID());
        member.stories++;
        long value = 1000L * (story.grade().power() + 1L);
        addPrestige(player.getServer(), nebula, value, false, "Story completed: " + story.name());
        nebula.storyAuthority += 5L * (story.grade().power() + 1L);
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.STORY, 1.0D);
        recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.PLAYER_STORIES, 1);
        data(player.getServer()).setDirty();
    }

    /**
     * Awards capped prestige and task progress for a member's kill, ignoring self-kills, flagged
     * entities and passive non-monster mobs that were not targeting anyone unless the kill is a
     * goliath.
     */
    public static void onEligibleKill(ServerPlayer killer, LivingEntity target, boolean goliath) {
        Nebula nebula = membership(killer);
        if (nebula == null || target == null || target == killer) return;
        if (target.getPersistentData().getBoolean("no_story_progress")) return;
        if (target instanceof Mob mob && mob.getTarget() == null && target.getType().getCategory() != MobCategory.MONSTER && !goliath) return;
        Nebula.Member member = nebula.member(killer.getUUID());
        // Goliath kills are worth 500; others are a twentieth of the target's max health, clamped
        // to 1-25: 20 HP gives 1, 300 HP gives 15, 1,000 HP gives 25.
        long base = goliath ? 500L : Math.max(1L, Math.min(25L, Math.round(target.getMaxHealth() / 20.0D)));
        // Repeat counts are kept per entity type for the whole Nebula, reset when the UTC day
        // index changes, and only for non-goliath kills.
        if (!goliath && NebulaConfig.repeatedKillReduction()) {
            long day = System.currentTimeMillis() / 86_400_000L;
            if (nebula.repeatedKillEpoch != day) { nebula.repeatedKillEpoch = day; nebula.repeatedKillCounts.clear(); }
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            String key = type == null ? "unknown" : type.toString();
            // The counter saturates at 10,000 so it cannot overflow however many kills are made in
            // a day.
            int count = nebula.repeatedKillCounts.merge(key, 1, (a,b)->Math.min(10000,a+b));
            // Kills 1-20 of a type pay in full, 21-50 half, 51-100 a fifth with a minimum of 1,
            // and beyond 100 nothing.
            if (count > 100) base = 0L; else if (count > 50) base = Math.max(1L, base / 5L); else if (count > 20) base = Math.max(1L, base / 2L);
        }
        if (goliath) member.bossKills++;
        if (base > 0L) {
            addPrestige(killer.getServer(), nebula, base, true, goliath ? "boss kill" : "eligible kill");
        }
        recordTaskEvent(killer.getServer(), nebula, goliath ? NebulaTasks.Event.BOSS_KILL : NebulaTasks.Event.KILL, 1.0D);
        if (goliath) recordStoryTrigger(killer.getServer(), nebula, NebulaStories.Trigger.BOSS_KILLS, 1);
    }

    /**
     * Credits a member's damage to their contribution and the DAMAGE task unless the target is
     * protected, then always forwards the hit to the scenario and war managers.
     */
    public static void recordDamage(ServerPlayer attacker, LivingEntity target, double amount) {
        if (attacker == null || target == null || amount <= 0.0D) return;
        Nebula nebula = membership(attacker);
        if (nebula == null) return;
        // Protected targets are fellow members, passive non-monster mobs without a target, and
        // entities flagged "no_story_progress"; damage to them earns no Nebula credit.
        boolean protectedTarget = (target instanceof ServerPlayer victim && nebula == membership(victim))
                || (target instanceof Mob mob && mob.getTarget() == null && target.getType().getCategory() != MobCategory.MONSTER)
                || target.getPersistentData().getBoolean("no_story_progress");
        if (!protectedTarget) {
            Nebula.Member member = nebula.member(attacker.getUUID());
            member.damageContribution += amount;
            recordTaskEvent(attacker.getServer(), nebula, NebulaTasks.Event.DAMAGE, amount);
        }
        // The forwarding happens outside the protection check, so the scenario and war managers
        // see damage to protected targets as well.
        NebulaScenarioManager.recordDamage(attacker, target, amount);
        NebulaWarManager.recordDamage(attacker, target, amount);
    }

    /**
     * Adds healing to the member's contribution and the HEALING task, then forwards it to the
     * scenario and war managers; non-members and non-positive amounts are ignored.
     */
    public static void recordHealing(ServerPlayer player, double amount) {
        Nebula nebula = membership(player);
        if (nebula == null || amount <= 0.0D) return;
        nebula.member(player.getUUID()).healingContribution += amount;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.HEALING, amount);
        NebulaScenarioManager.recordHealing(player, amount);
        NebulaWarManager.recordHealing(player, amount);
    }

    /**
     * Counts a survived fatal hit as a revive for the member and forwards it to the scenario and
     * war managers.
     */
    public static void recordFatalSurvival(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return;
        nebula.member(player.getUUID()).revives++;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.REVIVE, 1.0D);
        NebulaScenarioManager.recordRevive(player);
        NebulaWarManager.recordRevive(player);
    }

    /**
     * Adds prestige and returns the amount actually granted. Capped grants count against daily and
     * weekly windows, reset by day and week index, with a non-positive config cap meaning
     * unlimited; uncapped grants ignore and do not fill the windows. A level-up adds headquarters
     * upgrades, rebuilds the headquarters blocks and fires story triggers.
     */
    public static long addPrestige(MinecraftServer server, Nebula nebula, long requested, boolean capped, String reason) {
        if (server == null || nebula == null || requested <= 0L) return 0L;
        long now = System.currentTimeMillis();
        long day = now / 86_400_000L;
        long week = now / 604_800_000L;
        // Week windows count seven-day blocks from the Unix epoch, which began on a Thursday, so
        // the weekly cap resets at Thursday 00:00 UTC.
        if (nebula.dailyPrestigeEpoch != day) { nebula.dailyPrestigeEpoch = day; nebula.dailyPrestigeEarned = 0L; }
        if (nebula.weeklyPrestigeEpoch != week) { nebula.weeklyPrestigeEpoch = week; nebula.weeklyPrestigeEarned = 0L; }
        long amount = requested;
        // A remaining allowance of Long.MAX_VALUE stands for no cap in that window.
        long dailyRemaining = capped && NebulaConfig.dailyPrestigeCap() > 0
                ? Math.max(0L, NebulaConfig.dailyPrestigeCap() - nebula.dailyPrestigeEarned) : Long.MAX_VALUE;
        long weeklyRemaining = capped && NebulaConfig.weeklyPrestigeCap() > 0
                ? Math.max(0L, NebulaConfig.weeklyPrestigeCap() - nebula.weeklyPrestigeEarned) : Long.MAX_VALUE;
        long remaining = Math.min(dailyRemaining, weeklyRemaining);
        if (remaining <= 0L) return 0L;
        // The PRESTIGE passive is taken without a player, so Story Resonance never doubles it.
        double bonus = equippedPassive(nebula, Passive.PRESTIGE, null);
        amount = Math.max(1L, Math.round(amount * (1.0D + bonus)));
        // The bonus is applied before clamping to the remaining allowance: with 500 left today, a
        // request of 1,000 at a 0.1 bonus becomes 1,100 and is cut to 500.
        amount = Math.min(amount, remaining);
        nebula.prestige = safeAdd(nebula.prestige, amount);
        // Only capped grants fill the windows, so uncapped story and task rewards never use up the
        // daily or weekly allowance.
        if (capped) { nebula.dailyPrestigeEarned = safeAdd(nebula.dailyPrestigeEarned, amount); nebula.weeklyPrestigeEarned = safeAdd(nebula.weeklyPrestigeEarned, amount); }
        int previous = nebula.level;
        while (nebula.level < 5 && nebula.prestige >= NebulaConfig.prestigeForLevel(nebula.level + 1)) nebula.level++;
        // The preceding loop can climb several levels at once, up to Level 5; each level gained
        // adds one headquarters upgrade.
        if (nebula.level > previous) {
            nebula.headquartersUpgrades += nebula.level - previous;
            applyHeadquartersUpgrades(server, nebula);
            nebula.log(now, null, "level_up", "Reached Nebula Level " + nebula.level + ".");
            recordStoryTrigger(server, nebula, NebulaStories.Trigger.HEADQUARTERS_UPGRADES, nebula.level - previous);
            recordStoryTrigger(server, nebula, NebulaStories.Trigger.LEVEL, nebula.level);
            broadcast(nebula, server, Component.literal(nebula.name() + " reached Nebula Level "
                    + nebula.level + "!").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
        // The PRESTIGE story trigger gets the granted amount, clamped to the int range it stores.
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.PRESTIGE, (int) Math.min(Integer.MAX_VALUE, amount));
        nebula.log(now, null, "prestige", "+" + amount + " — " + reason);
        data(server).setDirty();
        return amount;
    }


    /**
     * Recomputes the level from prestige alone, so unlike addPrestige it can also lower the level;
     * headquarters upgrades are added and rebuilt only on an increase, and a null server just sets
     * the level.
     */
    static void recalculateLevel(MinecraftServer server, Nebula nebula) {
        if (nebula == null) return;
        int previous = nebula.level;
        int level = 1;
        // The highest configured threshold met wins, starting from Level 1 when none of Levels 2-5
        // is reached.
        for (int value = 2; value <= 5; value++) if (nebula.prestige >= NebulaConfig.prestigeForLevel(value)) level = value;
        nebula.level = level;
        if (server != null) {
            // A drop in level leaves already built headquarters blocks and upgrade counts
            // unchanged.
            if (level > previous) { nebula.headquartersUpgrades += level - previous; applyHeadquartersUpgrades(server, nebula); recordStoryTrigger(server, nebula, NebulaStories.Trigger.HEADQUARTERS_UPGRADES, level - previous); }
            recordStoryTrigger(server, nebula, NebulaStories.Trigger.LEVEL, level);
            data(server).setDirty();
        }
    }

    /**
     * Advances every daily or weekly task template listening to this event. A template's progress
     * resets when its period index changes, saturates at the target, and pays its Coin, Story
     * Authority and uncapped prestige reward once per period.
     */
    public static void recordTaskEvent(MinecraftServer server, Nebula nebula, NebulaTasks.Event event, double progress) {
        if (server == null || nebula == null || progress <= 0.0D) return;
        long now = System.currentTimeMillis();
        for (NebulaTasks.Template template : NebulaTasks.all()) {
            if (template.event() != event) continue;
            // Daily templates use the UTC day index and weekly ones the seven-day index, matching
            // the windows in addPrestige.
            long epoch = template.period() == NebulaTasks.Period.DAILY ? now / 86_400_000L : now / 604_800_000L;
            Nebula.TaskProgress state = nebula.taskProgress.computeIfAbsent(template.id(),
                    unused -> new Nebula.TaskProgress(epoch, 0.0D, false));
            // The first event of a new period clears both progress and the rewarded flag, so the
            // task can pay again.
            if (state.epoch != epoch) { state.epoch = epoch; state.progress = 0.0D; state.rewarded = false; }
            // Clamping at the target keeps progress from overshooting: target 10, progress 8 and
            // an event of 5 gives 10, not 13.
            state.progress = Math.min(template.target(), state.progress + progress);
            // The rewarded flag makes payment happen once per period, however many more events
            // arrive after completion.
            if (state.progress >= template.target() && !state.rewarded) {
                state.rewarded = true;
                nebula.coins = safeAdd(nebula.coins, template.coinReward());
                nebula.storyAuthority = safeAdd(nebula.storyAuthority, template.authorityReward());
                addPrestige(server, nebula, template.prestigeReward(), false,
                        template.period().name().toLowerCase(Locale.ROOT) + " task: " + template.name());
                nebula.log(now, null, "task_completed", template.name());
                broadcast(nebula, server, Component.literal("Nebula task completed: " + template.name()
                        + " (" + template.prestigeReward() + " Prestige, "
                        + template.coinReward() + " Coins, " + template.authorityReward()
                        + " Story Authority)").withStyle(ChatFormatting.GREEN));
            }
        }
        data(server).setDirty();
    }

    /**
     * Updates one story trigger and then checks every Nebula Story template for unlocking. An
     * unlock pays 25 × (grade power + 1) Story Authority, records all current members as
     * contributors and announces it to online members.
     */
    public static void recordStoryTrigger(MinecraftServer server, Nebula nebula, NebulaStories.Trigger trigger, int value) {
        if (server == null || nebula == null || value <= 0) return;
        String key = trigger.name();
        // MEMBERS and LEVEL are absolute values, so the stored figure is the highest seen; other
        // triggers accumulate, saturating at Integer.MAX_VALUE.
        if (trigger == NebulaStories.Trigger.MEMBERS || trigger == NebulaStories.Trigger.LEVEL) {
            nebula.storyProgress.put(key, Math.max(nebula.storyProgress.getOrDefault(key, 0), value));
        } else {
            nebula.storyProgress.merge(key, value, (a,b)->Math.min(Integer.MAX_VALUE,a+b));
        }
        // All templates are scanned, not only those for this trigger, so a template already at its
        // target can unlock on any later trigger call.
        for (NebulaStories.Template template : NebulaStories.all()) {
            int progress = nebula.storyProgress.getOrDefault(template.trigger().name(), 0);
            // The reward and announcement are gated by the result of adding the id to
            // unlockedStories.
            if (progress >= template.target() && nebula.unlockedStories.add(template.id())) {
                nebula.storyAuthority = safeAdd(nebula.storyAuthority, 25L * (template.grade().power() + 1L));
                // Contributors are every member on record at unlock time, online or not.
                nebula.storyContributors.computeIfAbsent(template.id(), unused -> new LinkedHashSet<>())
                        .addAll(nebula.members.keySet());
                nebula.log(System.currentTimeMillis(), null, "nebula_story_unlocked", template.name());
                broadcast(nebula, server, Component.literal("Nebula Story acquired: “" + template.name()
                        + "” [" + template.grade().display() + "]").withStyle(ChatFormatting.GOLD));
            }
        }
        data(server).setDirty();
    }

    /**
     * Toggles one unlocked Nebula Story in or out of the equipped list; at most three can be
     * equipped, and their bonuses feed equippedPassive.
     */
    public static int equipStory(ServerPlayer actor, String id) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_STORIES)) {
            return fail(actor, "Your role cannot equip Nebula Stories.");
        }
        NebulaStories.Template story = NebulaStories.get(id);
        if (story == null || !nebula.unlockedStories.contains(story.id())) return fail(actor, "That Nebula Story is locked.");
        // Equipping an already equipped story unequips it, and that path skips the three-story
        // limit.
        if (nebula.equippedStories.contains(story.id())) nebula.equippedStories.remove(story.id());
        else {
            if (nebula.equippedStories.size() >= 3) return fail(actor, "A Nebula may equip at most three Stories.");
            nebula.equippedStories.add(story.id());
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "story_equipment", story.name() + "=" + nebula.equippedStories.contains(story.id()));
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Names which bonus of the equipped story templates equippedPassive should add up.
     */
    enum Passive { EP, COINS, DAMAGE, REDUCTION, PRESTIGE }

    /**
     * Sums one bonus over the equipped stories, skipping ids that no longer resolve, doubles it
     * while the given player has Story Resonance, and clamps the result to 0-0.5.
     */
    static double equippedPassive(Nebula nebula, Passive passive, ServerPlayer player) {
        if (nebula == null) return 0.0D;
        double total = 0.0D;
        for (String id : nebula.equippedStories) {
            NebulaStories.Template story = NebulaStories.get(id);
            if (story == null) continue;
            total += switch (passive) {
                case EP -> story.epBonus();
                case COINS -> story.coinBonus();
                case DAMAGE -> story.damageBonus();
                case REDUCTION -> story.damageReduction();
                case PRESTIGE -> story.prestigeBonus();
            };
        }
        // Resonance is skipped for a null player; its deadline is compared against the player's
        // level game time, as set by useAuthority.
        if (player != null && persisted(player).getLong(RESONANCE_UNTIL) > player.level().getGameTime()) total *= 2.0D;
        // Example: two stories at 0.15 and 0.10 give 0.25, doubled by resonance to 0.50; three at
        // 0.20 give 0.60, clamped to 0.50.
        return Math.min(0.50D, Math.max(0.0D, total));
    }

    /**
     * EP gain bonus for a member: a flat 0.05 from Level 2 on plus the EP passive, which is itself
     * capped at 0.5.
     */
    public static double epGainBonus(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return 0.0D;
        // The flat bonus is added after the passive cap, so the largest result is 0.55.
        return (nebula.level() >= 2 ? 0.05D : 0.0D) + equippedPassive(nebula, Passive.EP, player);
    }

    /**
     * Scales a hit: the attacker's DAMAGE passive raises it, then the defender's reduction lowers
     * it. Damage the reduction removes is credited to the defender's prevention contribution, the
     * DAMAGE_PREVENTED task and the scenario and war managers.
     */
    public static float modifyIncomingDamage(LivingEntity target, Entity source, float amount) {
        if (!enabled() || amount <= 0.0F) return amount;
        double multiplier = 1.0D;
        // The attacker bonus applies only when the source entity itself is a member player, so
        // projectiles and other indirect sources do not receive it.
        if (source instanceof ServerPlayer attacker) {
            Nebula nebula = membership(attacker);
            if (nebula != null) multiplier += equippedPassive(nebula, Passive.DAMAGE, attacker);
        }
        if (target instanceof ServerPlayer defender) {
            Nebula nebula = membership(defender);
            if (nebula != null) {
                double reduction = equippedPassive(nebula, Passive.REDUCTION, defender);
                long now = defender.level().getGameTime();
                CompoundTag persisted = persisted(defender);
                // Shared Resolve adds 0.10 and Last Stand 0.20 on top of the REDUCTION passive
                // while their deadlines lie in the future.
                if (persisted.getLong(SHARED_RESOLVE_UNTIL) > now) reduction += 0.10D;
                if (persisted.getLong(LAST_STAND_UNTIL) > now) reduction += 0.20D;
                float before = (float) (amount * multiplier);
                // Reduction is capped at 0.75. Example: 10 damage with a 0.2 attacker bonus is 12
                // before reduction; a 0.3 reduction makes the multiplier 1.2 × 0.7 = 0.84, so 8.4
                // is dealt.
                multiplier *= Math.max(0.20D, 1.0D - Math.min(0.75D, reduction));
                // Prevented damage is measured after the attacker bonus: in that example 12 − 8.4
                // = 3.6 is credited to the defender.
                double prevented = Math.max(0.0D, before - amount * multiplier);
                if (prevented > 0.0D) {
                    nebula.member(defender.getUUID()).preventionContribution += prevented;
                    recordTaskEvent(defender.getServer(), nebula, NebulaTasks.Event.DAMAGE_PREVENTED, prevented);
                    NebulaScenarioManager.recordPrevented(defender, prevented);
                    NebulaWarManager.recordPrevented(defender, prevented);
                }
            }
        }
        return (float) Math.max(0.0D, amount * multiplier);
    }

    /**
     * Chooses the Nebula's shared Extra Skill once, at Level 4 and with MANAGE_SETTINGS; the id
     * must resolve to a registered skill of EXTRA type, and it is then granted to every online
     * member.
     */
    public static int selectSharedExtraSkill(ServerPlayer actor, String rawId) {
        Nebula nebula = membership(actor);
        if (nebula == null || nebula.level() < 4 || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_SETTINGS)) {
            return fail(actor, "A Level 4 leader is required to select the permanent shared Extra Skill.");
        }
        // A shared skill already set can never be replaced through this method.
        if (!nebula.sharedExtraSkill.isBlank()) return fail(actor, "The Nebula's shared Extra Skill cannot be changed.");
        ResourceLocation id = SponsorAbilityGrantHelper.resolve(rawId).orElse(null);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // The pattern match also rejects ids that resolve to nothing or to skills from outside the
        // Tensura Skill class.
        if (!(skill instanceof Skill tensura) || tensura.getType() != Skill.SkillType.EXTRA) {
            return fail(actor, "Select a registered Extra Skill.");
        }
        nebula.sharedExtraSkill = id.toString();
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "shared_extra_skill", id.toString());
        data(actor.getServer()).setDirty();
        // Offline members receive the skill later, when onLogin or the tick calls
        // ensureSharedExtraSkill.
        for (ServerPlayer online : actor.getServer().getPlayerList().getPlayers()) {
            if (nebula.member(online.getUUID()) != null) ensureSharedExtraSkill(online, nebula);
        }
        return 1;
    }

    /**
     * Grants the shared skill to a member who lacks it and tags the new instance with the Nebula
     * id, so only grants made here are later removed.
     */
    private static void ensureSharedExtraSkill(ServerPlayer player, Nebula nebula) {
        if (player == null || nebula == null || nebula.sharedExtraSkill.isBlank()) return;
        ResourceLocation id = ResourceLocation.tryParse(nebula.sharedExtraSkill);
        if (id == null) return;
        Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(player).getSkill(id);
        // A player who already has the skill from another source is left alone and gets no marker,
        // so leaving the Nebula will not take that skill away.
        if (existing.isPresent()) return;
        // The marker is written only after a successful permanent grant, by looking the new
        // instance up again.
        if (SponsorAbilityGrantHelper.grantPermanent(player, id)) {
            SkillAPI.getSkillsFrom(player).getSkill(id).ifPresent(instance -> {
                instance.getOrCreateTag().putString(EXTRA_SKILL_MARKER, nebula.id().toString());
                instance.markDirty();
            });
        }
    }

    /**
     * Forgets the shared skill only when its marker names this Nebula; used by leave, kick and
     * delete.
     */
    static void removeSharedExtraSkill(ServerPlayer player, Nebula nebula) {
        if (player == null || nebula == null || nebula.sharedExtraSkill.isBlank()) return;
        ResourceLocation id = ResourceLocation.tryParse(nebula.sharedExtraSkill);
        if (id == null) return;
        SkillAPI.getSkillsFrom(player).getSkill(id).ifPresent(instance -> {
            // An instance without a marker reads as an empty string here, which never equals a
            // Nebula id, so untagged copies of the skill are kept.
            if (nebula.id().toString().equals(instance.getOrCreateTag().getString(EXTRA_SKILL_MARKER))) {
                SkillAPI.getSkillsFrom(player).forgetSkill(id, Component.literal("Nebula Authority ended"));
            }
        });
    }

    /**
     * Invokes one of the Level 4 collective Authorities. It checks permission, name, the
     * per-Nebula cooldown, allied cooldowns, the treasury Probability and Story Authority costs
     * and each Authority's own precondition, then pays, starts the cooldown, applies the effect to
     * online members, records an AUTHORITY task event and announces it.
     */
    public static int useAuthority(ServerPlayer actor, String authority) {
        Nebula nebula = membership(actor);
        if (nebula == null || nebula.level() < 4) return fail(actor, "Collective Authorities unlock at Nebula Level 4.");
        // Either scenario-starting or settings permission is enough to invoke Authorities.
        if (!nebula.hasPermission(actor.getUUID(), Nebula.Permission.START_SCENARIOS)
                && !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_SETTINGS)) {
            return fail(actor, "Your role cannot invoke Authorities.");
        }
        String id = Nebula.normalize(authority);
        if (!Set.of("assemble", "shared_resolve", "emergency_treasury", "story_resonance", "call", "last_stand").contains(id)) {
            return fail(actor, "Unknown Nebula Authority.");
        }
        // Assemble is handed to requestAssemble, which has its own cooldown and costs nothing from
        // the treasury.
        if (id.equals("assemble")) return requestAssemble(actor);
        long now = System.currentTimeMillis();
        long allowed = nebula.authorityCooldowns.getOrDefault(id, 0L);
        // Seconds are rounded up: 1,500 ms left is reported as (1,500 + 999) / 1,000 = 2 seconds.
        if (allowed > now) return fail(actor, "That Authority recovers in " + ((allowed - now + 999L) / 1000L) + " seconds.");
        // An ally whose own cooldown for the same Authority is still running blocks the call, so
        // allied Nebulas cannot chain one Authority.
        for (Map.Entry<UUID, Nebula.DiplomacyState> relation : nebula.diplomacy.entrySet()) {
            if (relation.getValue() != Nebula.DiplomacyState.ALLIED) continue;
            Nebula ally = data(actor.getServer()).byId(relation.getKey());
            if (ally != null && ally.authorityCooldowns.getOrDefault(id, 0L) > now) {
                return fail(actor, "An allied Nebula recently invoked that Authority; allied Authorities cannot stack.");
            }
        }
        // Probability cost: 25,000 for Last Stand, 10,000 for Story Resonance, 5,000 otherwise;
        // Story Authority cost runs from 100 down to 5 per the table below.
        int cost = switch (id) { case "last_stand" -> 25000; case "story_resonance" -> 10000; default -> 5000; };
        long authorityCost = switch (id) {
            case "last_stand" -> 100L;
            case "story_resonance" -> 50L;
            case "shared_resolve" -> 20L;
            case "emergency_treasury" -> 10L;
            default -> 5L;
        };
        if (nebula.treasuryProbability < cost) return fail(actor, "The Nebula treasury lacks " + cost + " Probability.");
        if (nebula.storyAuthority < authorityCost) return fail(actor, "The Nebula treasury lacks " + authorityCost + " Story Authority.");
        if (id.equals("emergency_treasury") && nebula.coins <= 0L) return fail(actor, "The Coin treasury cannot fund emergency supplies.");
        if (id.equals("emergency_treasury")) {
            NebulaScenario scenario = NebulaScenarioManager.current(actor);
            boolean scenarioEmergency = scenario != null && scenario.state() == NebulaScenario.State.ACTIVE;
            if (!scenarioEmergency && NebulaWarManager.activeForPlayer(actor) == null) {
                return fail(actor, "Emergency Treasury may only be invoked during an active Nebula Scenario or war.");
            }
        }
        // nearbyMembers counts the actor too, so the actor plus two other members within 32 blocks
        // is enough.
        if (id.equals("story_resonance") && nearbyMembers(actor, nebula, 32.0D) < 3) {
            return fail(actor, "Story Resonance requires at least three nearby Nebula members.");
        }
        // Last Stand needs either the war manager's eligibility test or the actor standing inside
        // their own headquarters.
        if (id.equals("last_stand") && !NebulaWarManager.lastStandEligible(actor, nebula)
                && !NebulaProtectionManager.insideOwnHeadquarters(actor, nebula)) {
            return fail(actor, "Last Stand requires a threatened headquarters or a nearly exhausted shared-life pool.");
        }
        // Costs and cooldown are committed before the effect runs.
        nebula.treasuryProbability -= cost;
        nebula.storyAuthority -= authorityCost;
        nebula.authorityCooldowns.put(id, now + NebulaConfig.authorityCooldownMinutes() * 60_000L);
        // Effect deadlines are 6,000 ticks, five minutes at 20 ticks per second, past the actor's
        // level game time.
        long until = actor.level().getGameTime() + 6000L;
        switch (id) {
            case "shared_resolve" -> forOnlineMembers(actor.getServer(), nebula, member -> {
                putPersistentLong(member, SHARED_RESOLVE_UNTIL, until);
                member.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                member.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 0));
            });
            case "emergency_treasury" -> {
                // Spending is 500 Coins per member on record, limited by the treasury: 6 members
                // with 2,000 Coins spend 2,000; only online members receive the supplies.
                long spent = Math.min(nebula.coins, nebula.members.size() * 500L);
                if (spent <= 0L) return fail(actor, "The Coin treasury cannot fund emergency supplies.");
                nebula.coins -= spent;
                forOnlineMembers(actor.getServer(), nebula, member -> {
                    give(member, new ItemStack(Items.COOKED_BEEF, 16));
                    give(member, new ItemStack(Items.GOLDEN_APPLE, 2));
                    give(member, new ItemStack(Items.ARROW, 32));
                });
            }
            case "story_resonance" -> forOnlineMembers(actor.getServer(), nebula, member -> {
                // Only members in the actor's level within 32 blocks receive Resonance, compared
                // by squared distance against 1,024.
                if (member.level() == actor.level() && member.distanceToSqr(actor) <= 32.0D * 32.0D) {
                    putPersistentLong(member, RESONANCE_UNTIL, until);
                }
            });
            case "call" -> broadcast(nebula, actor.getServer(), Component.literal(
                    "[EMERGENCY] " + actor.getGameProfile().getName() + " calls every member of "
                            + nebula.name() + "!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            case "last_stand" -> forOnlineMembers(actor.getServer(), nebula, member -> {
                putPersistentLong(member, LAST_STAND_UNTIL, until);
                member.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 1));
                member.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 6000, 2));
            });
            default -> { return fail(actor, "Unknown Authority state."); }
        }
        recordTaskEvent(actor.getServer(), nebula, NebulaTasks.Event.AUTHORITY, 1.0D);
        nebula.log(now, actor.getUUID(), "authority", id + " (-" + cost + " Probability, -" + authorityCost + " Story Authority)");
        data(actor.getServer()).setDirty();
        broadcast(nebula, actor.getServer(), Component.literal("Nebula Authority invoked: " + Nebula.pretty(id) + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Counts online members in the actor's level within the radius, the actor included since their
     * distance is zero.
     */
    private static int nearbyMembers(ServerPlayer actor, Nebula nebula, double radius) {
        if (actor == null || nebula == null) return 0;
        int count = 0;
        double square = radius * radius;
        // Squared distances avoid a square root per player while giving the same comparison.
        for (ServerPlayer player : actor.getServer().getPlayerList().getPlayers()) {
            if (player.level() == actor.level() && nebula.member(player.getUUID()) != null
                    && player.distanceToSqr(actor) <= square) count++;
        }
        return count;
    }

    /**
     * Sends an Assemble consent request to every other online member, needing Level 3 and
     * START_SCENARIOS and respecting a Nebula-wide cooldown; members who accept in time are
     * teleported to the leader.
     */
    public static int requestAssemble(ServerPlayer leader) {
        Nebula nebula = membership(leader);
        if (nebula == null || nebula.level() < 3 || !nebula.hasPermission(leader.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            return fail(leader, "Nebula Assemble requires Level 3 and scenario authority.");
        }
        long now = System.currentTimeMillis();
        long cooldown = NebulaConfig.assembleCooldownMinutes() * 60_000L;
        // A lastAssembleMillis of 0 means never used, so the first request skips the cooldown.
        if (nebula.lastAssembleMillis > 0L && now - nebula.lastAssembleMillis < cooldown) {
            return fail(leader, "Assemble recovers in "
                    + ((cooldown - (now - nebula.lastAssembleMillis) + 999L) / 1000L) + " seconds.");
        }
        nebula.lastAssembleMillis = now;
        // The request lasts 1,200 ticks, 60 seconds at 20 ticks per second, matching the message
        // sent to members.
        long pendingUntil = leader.level().getGameTime() + 1200L;
        forOnlineMembers(leader.getServer(), nebula, member -> {
            // The leader gets no request of their own.
            if (member == leader) return;
            CompoundTag data = persisted(member);
            data.putUUID(PENDING_ASSEMBLE_NEBULA, nebula.id());
            data.putUUID(PENDING_ASSEMBLE_LEADER, leader.getUUID());
            data.putLong(PENDING_ASSEMBLE_UNTIL, pendingUntil);
            savePersisted(member, data);
            member.sendSystemMessage(Component.literal(leader.getGameProfile().getName()
                    + " requests Assemble. Use /jeremistensura nebula assemble accept within 60 seconds.")
                    .withStyle(ChatFormatting.AQUA));
        });
        nebula.log(now, leader.getUUID(), "assemble_request", "Consent request sent to online members.");
        data(leader.getServer()).setDirty();
        return 1;
    }

    /**
     * Completes a pending Assemble: the request must be unexpired, the player must still belong to
     * the requesting Nebula and the leader must be online; the request is cleared and the player
     * is placed next to the leader.
     */
    public static int acceptAssemble(ServerPlayer player) {
        CompoundTag data = persisted(player);
        // A missing deadline reads as 0 and therefore counts as expired.
        if (!data.hasUUID(PENDING_ASSEMBLE_NEBULA) || !data.hasUUID(PENDING_ASSEMBLE_LEADER)
                || data.getLong(PENDING_ASSEMBLE_UNTIL) < player.level().getGameTime()) {
            return fail(player, "No active Assemble request.");
        }
        Nebula nebula = membership(player);
        ServerPlayer leader = player.getServer().getPlayerList().getPlayer(data.getUUID(PENDING_ASSEMBLE_LEADER));
        // Switching Nebulas after the request, or the leader logging off, invalidates it.
        if (nebula == null || !nebula.id().equals(data.getUUID(PENDING_ASSEMBLE_NEBULA)) || leader == null) {
            return fail(player, "The Assemble request is no longer valid.");
        }
        // Clearing before teleporting makes each request usable once.
        clearAssemble(data);
        savePersisted(player, data);
        // The arrival point is offset 1.5 blocks in x and z from the leader so the two players do
        // not overlap, and takes the leader's facing.
        player.teleportTo(leader.serverLevel(), leader.getX() + 1.5, leader.getY(), leader.getZ() + 1.5, leader.getYRot(), leader.getXRot());
        return 1;
    }

    /**
     * Handles chat from a Nebula member: true means the message was consumed here, false lets it
     * go to public chat. Messages go to online recipients of the chosen channel, are logged when
     * chat logging is on and count toward the CHAT task.
     */
    public static boolean handlePrivateChat(ServerPlayer player, Component message) {
        Nebula nebula = membership(player);
        if (nebula == null) return false;
        Nebula.Member sender = nebula.member(player.getUUID());
        // The mute check comes before the PUBLIC check, so a muted member's public messages are
        // consumed as well.
        if (sender.mutedUntilMillis > System.currentTimeMillis()) {
            long seconds = Math.max(1L, (sender.mutedUntilMillis - System.currentTimeMillis() + 999L) / 1000L);
            player.sendSystemMessage(Component.literal("Nebula chat moderation prevents you from chatting for another "
                    + seconds + " second(s).").withStyle(ChatFormatting.RED));
            return true;
        }
        // Non-members return false earlier, and members in PUBLIC mode return here, both leaving
        // the message to ordinary chat.
        if (sender.chatMode == Nebula.ChatMode.PUBLIC) return false;
        String channel = switch(sender.chatMode) { case NEBULA -> "Nebula"; case ALLIANCE -> "Alliance"; case OFFICER -> "Officer"; default -> "Public"; };
        Component prefix = Component.literal("[" + channel + "][" + nebula.shortTag() + "] " + player.getGameProfile().getName() + ": ")
                .withStyle(sender.chatMode == Nebula.ChatMode.OFFICER ? ChatFormatting.GOLD : ChatFormatting.AQUA);
        // Recipients start as every member on record, sender included; ALLIANCE mode adds the
        // members of each allied Nebula.
        Set<UUID> recipients = new LinkedHashSet<>(nebula.members.keySet());
        if (sender.chatMode == Nebula.ChatMode.ALLIANCE) {
            for (var relation : nebula.diplomacy.entrySet()) {
                if (relation.getValue() == Nebula.DiplomacyState.ALLIED) {
                    Nebula partner = data(player.getServer()).byId(relation.getKey());
                    if (partner != null) recipients.addAll(partner.members.keySet());
                }
            }
        }
        for (ServerPlayer recipient : player.getServer().getPlayerList().getPlayers()) {
            if (!recipients.contains(recipient.getUUID())) continue;
            // Officer chat goes only to recipients whose role holds MANAGE_APPLICATIONS or
            // MANAGE_SETTINGS in their own Nebula.
            if (sender.chatMode == Nebula.ChatMode.OFFICER) {
                Nebula theirs = membership(recipient);
                if (theirs == null || (!theirs.hasPermission(recipient.getUUID(), Nebula.Permission.MANAGE_APPLICATIONS)
                        && !theirs.hasPermission(recipient.getUUID(), Nebula.Permission.MANAGE_SETTINGS))) continue;
            }
            recipient.sendSystemMessage(prefix.copy().append(message));
        }
        // Logged chat is stored under an action name built from the mode, such as "chat_officer".
        if (NebulaConfig.chatLogging()) {
            nebula.log(System.currentTimeMillis(), player.getUUID(), "chat_" + sender.chatMode.name().toLowerCase(Locale.ROOT), message.getString());
            data(player.getServer()).setDirty();
        }
        // The CHAT task event is recorded for every delivered private message, logging on or off.
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.CHAT, 1.0D);
        return true;
    }

    /**
     * Prefixes public chat with the member's tag when they have chosen to show it, unless they
     * already sit in a team managed by this class whose prefix shows the tag.
     */
    public static Component decoratePublicChat(ServerPlayer player, Component original) {
        Nebula nebula = membership(player);
        Nebula.Member member = nebula == null ? null : nebula.member(player.getUUID());
        if (nebula == null || member == null || !member.tagVisible()) return original;
        PlayerTeam clientVisibleTeam = player.getServer().getScoreboard().getPlayersTeam(player.getScoreboardName());
        if (clientVisibleTeam != null && clientVisibleTeam.getName().startsWith(SCOREBOARD_TEAM_PREFIX)) {
            // The vanilla player-list/in-world prefix already displays the tag.
            return original;
        }
        return Component.literal("[" + nebula.shortTag() + "] ").withStyle(ChatFormatting.LIGHT_PURPLE).append(original);
    }

    /**
     * Sets a member's chat channel; OFFICER needs the same permissions handlePrivateChat uses to
     * pick officer recipients.
     */
    public static int cycleChat(ServerPlayer player, String mode) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.ChatMode next = Nebula.ChatMode.parse(mode);
        if (next == Nebula.ChatMode.OFFICER && !nebula.hasPermission(player.getUUID(), Nebula.Permission.MANAGE_APPLICATIONS)
                && !nebula.hasPermission(player.getUUID(), Nebula.Permission.MANAGE_SETTINGS)) {
            return fail(player, "Officer chat is restricted.");
        }
        nebula.member(player.getUUID()).chatMode = next;
        data(player.getServer()).setDirty();
        player.sendSystemMessage(Component.literal("Chat channel: " + next.name() + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int moderateChat(ServerPlayer actor, ServerPlayer target, int minutes) {
        return target == null ? fail(actor, "That member is unavailable.") : moderateChat(actor, target.getUUID(), target.getGameProfile().getName(), minutes);
    }

    /**
     * Mutes a member for a number of minutes or, with 0, unmutes them. Non-Founders need a
     * strictly higher role priority than the target, and the online target is told the outcome.
     */
    static int moderateChat(ServerPlayer actor, UUID targetId, String targetName, int minutes) {
        Nebula nebula = membership(actor);
        Nebula.Member target = nebula == null ? null : nebula.member(targetId);
        if (nebula == null || target == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MODERATE_CHAT)) {
            return fail(actor, "Your role cannot moderate this Nebula's chat.");
        }
        if (!actor.getUUID().equals(nebula.founder())
                && nebula.rolePriority(targetId) >= nebula.rolePriority(actor.getUUID())) {
            return fail(actor, "You cannot moderate a member at or above your hierarchy level.");
        }
        // Minutes are clamped to 0-10,080, one week at most; negative values unmute.
        int bounded = Math.max(0, Math.min(10_080, minutes));
        // The product is taken in long arithmetic: 90 minutes become 5,400,000 ms after now.
        target.mutedUntilMillis = bounded == 0 ? 0L : System.currentTimeMillis() + bounded * 60_000L;
        String detail = bounded == 0 ? targetName + " unmuted"
                : targetName + " muted for " + bounded + " minute(s)";
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "chat_moderation", detail);
        data(actor.getServer()).setDirty();
        ServerPlayer online = actor.getServer().getPlayerList().getPlayer(targetId);
        if (online != null) online.sendSystemMessage(Component.literal(
                "Nebula chat moderation: " + detail + ".").withStyle(bounded == 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        actor.sendSystemMessage(Component.literal(detail + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int toggleTag(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.Member member = nebula.member(player.getUUID());
        member.tagVisible = !member.tagVisible;
        data(player.getServer()).setDirty();
        syncVisibleTag(player);
        return 1;
    }

    /**
     * Keeps the player's scoreboard team in step with their Nebula and tag choice. It leaves a
     * managed team that no longer fits, stops if the tag is hidden or the player sits on a team
     * this class does not own, and otherwise creates or reuses the Nebula's team, refreshes its
     * prefix and joins it.
     */
    public static void syncVisibleTag(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        Scoreboard scoreboard = player.getServer().getScoreboard();
        String entry = player.getScoreboardName();
        PlayerTeam current = scoreboard.getPlayersTeam(entry);
        Nebula nebula = enabled() ? membership(player) : null;
        Nebula.Member member = nebula == null ? null : nebula.member(player.getUUID());
        boolean visible = member != null && member.tagVisible();
        String desiredName = nebula == null ? "" : scoreboardTeamName(nebula);

        // Leaving is needed when the tag was hidden, the feature is off, membership ended, or the
        // player moved to another Nebula whose team name differs.
        if (current != null && current.getName().startsWith(SCOREBOARD_TEAM_PREFIX)
                && (!visible || !current.getName().equals(desiredName))) {
            scoreboard.removePlayerFromTeam(entry, current);
            current = null;
        }
        if (!visible) {
            return;
        }
        // A foreign team is kept, and decoratePublicChat then adds the tag to chat instead.
        if (current != null && !current.getName().startsWith(SCOREBOARD_TEAM_PREFIX)) {
            // Never replace another mod/server pack's prefix team. The manual chat fallback remains active.
            return;
        }

        // The team is shared by every visible member of the same Nebula, so it is created only
        // once.
        PlayerTeam team = scoreboard.getPlayerTeam(desiredName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(desiredName);
        }
        // The prefix is reset on each sync so a tag change made through setIdentity shows up on
        // the next sync.
        team.setPlayerPrefix(Component.literal("[" + nebula.shortTag() + "] ")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (current != team) {
            scoreboard.addPlayerToTeam(entry, team);
        }
    }

    /**
     * Takes the player off any team managed by this class, leaving other teams alone.
     */
    public static void removeManagedNameTag(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        Scoreboard scoreboard = player.getServer().getScoreboard();
        PlayerTeam team = scoreboard.getPlayersTeam(player.getScoreboardName());
        if (team != null && team.getName().startsWith(SCOREBOARD_TEAM_PREFIX)) {
            scoreboard.removePlayerFromTeam(player.getScoreboardName(), team);
        }
    }

    /**
     * Team names are the prefix plus the first ten hex digits of the id without dashes: id
     * "0a1b2c3d-4e5f-..." gives "jtneb_0a1b2c3d4e", sixteen characters.
     */
    private static String scoreboardTeamName(Nebula nebula) {
        return SCOREBOARD_TEAM_PREFIX + nebula.id().toString().replace("-", "").substring(0, 10);
    }

    /**
     * Replaces the announcement, cut to 240 characters after cleaning, and broadcasts it; onLogin
     * and the headquarters tick show it again while it is not blank.
     */
    public static int setAnnouncement(ServerPlayer actor, String announcement) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ANNOUNCEMENT)) {
            return fail(actor, "Your role cannot publish announcements.");
        }
        nebula.announcement = cleanText(announcement, 240);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "announcement", nebula.announcement);
        data(actor.getServer()).setDirty();
        broadcast(nebula, actor.getServer(), Component.literal("[Announcement] " + nebula.announcement)
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Changes recruitment mode; below Level 2 only CLOSED is accepted, so public recruitment needs
     * Level 2.
     */
    public static int setRecruitment(ServerPlayer actor, String mode) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_SETTINGS)) {
            return fail(actor, "Your role cannot change recruitment settings.");
        }
        Nebula.RecruitmentMode parsed = Nebula.RecruitmentMode.parse(mode);
        // Whatever text parses to CLOSED is always accepted, regardless of level.
        if (nebula.level() < 2 && parsed != Nebula.RecruitmentMode.CLOSED) {
            return fail(actor, "Public recruitment unlocks at Nebula Level 2.");
        }
        nebula.recruitmentMode = parsed;
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "recruitment_setting", parsed.display());
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Chooses where Level 5 cosmetic particles appear; "core" has no case of its own and uses the
     * mid-body default in spawnCosmeticParticle.
     */
    public static int setCosmeticLocation(ServerPlayer actor, String location) {
        Nebula nebula = membership(actor);
        if (nebula == null || nebula.level() < 5 || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_SETTINGS)) {
            return fail(actor, "Level 5 leadership is required to configure Nebula cosmetics.");
        }
        String id = Nebula.normalize(location);
        if (!Set.of("head", "core", "feet").contains(id)) return fail(actor, "Cosmetic location must be head, core or feet.");
        nebula.cosmeticLocation = id;
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "cosmetic_location", id);
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Edits one identity field for a role with MANAGE_SETTINGS. Name and tag follow the creation
     * rules but ignore this Nebula when checking uniqueness; colours fall back to the current
     * value on bad input; a tag change resyncs online members' team prefixes.
     */
    public static int setIdentity(ServerPlayer actor, String field, String value) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_SETTINGS)) {
            return fail(actor, "Your role cannot edit the Nebula identity.");
        }
        String key = Nebula.normalize(field);
        String text = value == null ? "" : value.trim();
        // Formatting is checked on the trimmed raw text, before cleanText could turn a section
        // sign into a space.
        if (containsFormatting(text)) {
            return fail(actor, "Nebula identity text may not use formatting codes.");
        }
        switch (key) {
            case "name" -> {
                int minimum = NebulaConfig.minimumNameLength();
                int maximum = NebulaConfig.maximumNameLength();
                String cleaned = cleanText(text, maximum + 1);
                // As in create, cutting to maximum + 1 keeps too-long names rejectable instead of
                // silently shortened.
                if (cleaned.length() < minimum || cleaned.length() > maximum
                        || data(actor.getServer()).nebulas().stream()
                        .anyMatch(other -> !other.id().equals(nebula.id())
                                && other.name().equalsIgnoreCase(cleaned))) {
                    return fail(actor, "Choose a unique " + minimum + "-" + maximum
                            + " character Nebula name.");
                }
                String lowered = cleaned.toLowerCase(Locale.ROOT);
                if (NebulaConfig.bannedNames().stream().anyMatch(lowered::contains)) {
                    return fail(actor, "That name is blocked by the Nebula name rules.");
                }
                nebula.name = cleaned;
            }
            case "tag" -> {
                String cleaned = cleanTag(text);
                if (cleaned.length() < 2 || cleaned.length() > 8
                        || data(actor.getServer()).nebulas().stream()
                        .anyMatch(other -> !other.id().equals(nebula.id())
                                && other.shortTag().equalsIgnoreCase(cleaned))) {
                    return fail(actor, "Choose a unique 2-8 character Nebula tag.");
                }
                nebula.shortTag = cleaned;
            }
            case "description" -> nebula.description = cleanText(text, 160);
            case "emblem" -> nebula.emblem = validEmblem(text);
            // An unparsable colour keeps the current value rather than resetting to a default.
            case "primary", "primary_color" -> nebula.primaryColor = parseColor(text, nebula.primaryColor);
            case "secondary", "secondary_color" -> nebula.secondaryColor = parseColor(text, nebula.secondaryColor);
            case "alignment" -> nebula.alignment = Nebula.Alignment.parse(text);
            default -> {
                return fail(actor, "Identity field must be name, tag, description, emblem, primary, secondary or alignment.");
            }
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "identity_setting", key + "=" + cleanText(text, 80));
        data(actor.getServer()).setDirty();
        // Only the tag affects the team prefix, so only a tag change resyncs online members.
        if (key.equals("tag")) forOnlineMembers(actor.getServer(), nebula, NebulaManager::syncVisibleTag);
        return 1;
    }

    /**
     * Login handling. With the feature off the managed team is removed; otherwise a remaining
     * deserter cooldown is announced, non-members lose the managed team and any marked shared
     * skill, and members get their name refreshed, pending Coins paid, a login task event, the
     * shared skill, the announcement and a tag sync.
     */
    public static void onLogin(ServerPlayer player) {
        if (!enabled()) { removeManagedNameTag(player); return; }
        long deserter = deserterUntil(player);
        if (deserter > System.currentTimeMillis()) {
            player.sendSystemMessage(Component.literal("Deserter cooldown: "
                    + ((deserter - System.currentTimeMillis() + 999L) / 1000L) + " seconds.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        Nebula nebula = membership(player);
        if (nebula == null) {
            removeManagedNameTag(player);
            // A shared Extra Skill outlives no membership that ended while its holder was offline
            for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
                // Any marker counts here whatever Nebula id it holds, since the player belongs to
                // no Nebula; the list copy lets skills be forgotten while iterating.
                if (instance.getTag() != null && instance.getTag().contains(EXTRA_SKILL_MARKER)) {
                    SkillAPI.getSkillsFrom(player).forgetSkill(instance.getSkillId(), Component.literal("Nebula Authority ended"));
                }
            }
            return;
        }
        Nebula.Member member = nebula.member(player.getUUID());
        member.lastKnownName = player.getGameProfile().getName();
        // Pending rewards are zeroed before payment so they are paid once.
        if (member.pendingCoinRewards > 0L) {
            long reward = member.pendingCoinRewards;
            member.pendingCoinRewards = 0L;
            CoinManager.add(player, reward);
            player.sendSystemMessage(Component.literal("Offline Nebula rewards received: " + reward + " Coins.")
                    .withStyle(ChatFormatting.GOLD));
        }
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.MEMBER_LOGIN, 1.0D);
        ensureSharedExtraSkill(player, nebula);
        if (!nebula.announcement.isBlank()) {
            player.sendSystemMessage(Component.literal("[" + nebula.shortTag() + " Announcement] " + nebula.announcement)
                    .withStyle(ChatFormatting.GOLD));
        }
        syncVisibleTag(player);
        data(player.getServer()).setDirty();
    }

    /**
     * Clears per-member combat and objective state after a character reset and removes the player
     * from scenario combat participation.
     */
    public static void onCharacterReset(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return;
        Nebula.Member member = nebula.member(player.getUUID());
        member.activeCombatUntil = 0L;
        member.carryingObjective = false;
        NebulaScenarioManager.removeCombatParticipation(player);
        data(player.getServer()).setDirty();
    }

    public static void onRegression(ServerPlayer player) {
        onCharacterReset(player);
    }

    /**
     * Nebula-wide work once per second: scenario and war ticks, then for each Nebula restoring
     * headquarters exit blocks, ending war recovery, and for online members the shared skill,
     * weekly donations, headquarters time, distance travelled and Level 5 particles. Requires the
     * feature and an active paid service.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || !enabled() || !PaidServiceManager.isActive(server)) return;
        long tick = server.overworld().getGameTime();
        // Repeated calls in the same game tick return here, so the work runs at most once per
        // tick.
        if (lastSecondTick == tick) return;
        // Only game times divisible by 20 proceed, which is once per second at 20 ticks per
        // second.
        if (tick % 20L != 0L) return;
        lastSecondTick = tick;
        NebulaSavedData saved = data(server);
        NebulaScenarioManager.tick(server);
        NebulaWarManager.tick(server);
        // Weekly donations use the same seven-day index as the prestige and task windows.
        long week = System.currentTimeMillis() / 604_800_000L;
        for (Nebula nebula : saved.nebulas()) {
            // Exit blocks are restored only where the headquarters' level is loaded on the server.
            for (Nebula.Headquarters base : nebula.headquarters.values()) {
                ServerLevel level = server.getLevel(base.dimension().key());
                if (level != null) ensureHeadquartersExitBlock(level, base);
            }
            // When recovery expires, every RECOVERY relation becomes RIVAL again, letting wars be
            // declared.
            if (nebula.recoveryUntilMillis > 0L && nebula.recoveryUntilMillis <= System.currentTimeMillis()) {
                nebula.recoveryUntilMillis = 0L;
                nebula.diplomacy.replaceAll((other, state) -> state == Nebula.DiplomacyState.RECOVERY
                        ? Nebula.DiplomacyState.RIVAL : state);
                nebula.log(System.currentTimeMillis(), null, "war_recovery_ended", "War declarations are available again.");
            }
            for (Nebula.Member member : nebula.members.values()) {
                ServerPlayer player = server.getPlayerList().getPlayer(member.playerId());
                if (player == null) continue;
                ensureSharedExtraSkill(player, nebula);
                // A weekly donation is taken once per week index and only if the player can pay; a
                // failed take leaves the week unmarked and is retried every second.
                if (member.weeklyCoinDonation > 0L && member.lastWeeklyDonationEpoch != week
                        && CoinManager.take(player, member.weeklyCoinDonation)) {
                    member.lastWeeklyDonationEpoch = week;
                    nebula.coins = safeAdd(nebula.coins, member.weeklyCoinDonation);
                    member.coinsDonated = safeAdd(member.coinsDonated, member.weeklyCoinDonation);
                    recordTaskEvent(server, nebula, NebulaTasks.Event.COINS_DONATED, member.weeklyCoinDonation);
                    nebula.log(System.currentTimeMillis(), member.playerId(), "weekly_donation", member.weeklyCoinDonation + " Coins");
                }
                // Each second spent inside the Nebula's own headquarters adds one to the
                // HEADQUARTERS_TIME task.
                if (NebulaProtectionManager.insideOwnHeadquarters(player, nebula)) {
                    recordTaskEvent(server, nebula, NebulaTasks.Event.HEADQUARTERS_TIME, 1.0D);
                    // The headquarters announcement is shown in the action bar once a minute, at
                    // game times divisible by 1,200.
                    if (!nebula.announcement.isBlank() && tick % 1200L == 0L) {
                        player.displayClientMessage(Component.literal("[HQ] " + nebula.announcement)
                                .withStyle(ChatFormatting.GOLD), true);
                    }
                }
                // Distance uses the previous second's sample and counts only when both samples
                // share a dimension.
                String currentDimension = player.level().dimension().location().toString();
                if (member.movementPrimed && member.lastTrackedDimension.equals(currentDimension)) {
                    double dx = player.getX() - member.lastTrackedX;
                    double dy = player.getY() - member.lastTrackedY;
                    double dz = player.getZ() - member.lastTrackedZ;
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Steps under 0.05 blocks, treated as standing still, and over 64 blocks, such
                    // as teleports, are ignored.
                    if (distance >= 0.05D && distance <= 64.0D) {
                        recordTaskEvent(server, nebula, NebulaTasks.Event.DISTANCE, distance);
                    }
                }
                // The sample is refreshed every second, so the first tick after login or a
                // dimension change only primes tracking.
                member.movementPrimed = true;
                member.lastTrackedDimension = currentDimension;
                member.lastTrackedX = player.getX();
                member.lastTrackedY = player.getY();
                member.lastTrackedZ = player.getZ();
                if (nebula.level() >= 5 && tick % 10L == 0L) spawnCosmeticParticle(player, nebula, tick);
            }
        }
        saved.setDirty();
    }

    /**
     * Per-player tick: every 200 ticks the name tag is resynced, every 20 ticks terrain and
     * boundary checks run and the exit block of the plot the player stands in is restored, and
     * boundary and war rules are enforced every tick.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (!enabled() || player == null) return;
        if (player.tickCount % 200 == 0) syncVisibleTag(player);
        if (player.tickCount % 20 == 0) {
            NebulaProtectionManager.tickTerrainAndBoundary(player);
            NebulaProtectionManager.ProtectedPlot plot =
                    NebulaProtectionManager.plotAt(player.level(), player.blockPosition());
            if (plot != null && player.level() instanceof ServerLevel level) {
                ensureHeadquartersExitBlock(level, plot.headquarters());
            }
        }
        // Boundary and war enforcement run every tick, outside the 20-tick block.
        NebulaProtectionManager.enforceBoundary(player);
        NebulaWarManager.enforceWarPlayer(player);
    }

    public static void onPlayerDeath(ServerPlayer player) {
        NebulaWarManager.onPlayerDeath(player);
    }

    public static void onRespawn(ServerPlayer player) {
        NebulaWarManager.onRespawn(player);
    }

    /**
     * Carries Nebula data to a respawned or cloned player: all Coins, the deserter deadline and
     * headquarters return point, and the war manager's own keys, written to the clone in a single
     * save.
     */
    public static void copyPlayerData(ServerPlayer original, ServerPlayer clone) {
        CoinManager.copyAll(original, clone);
        CompoundTag oldData = persisted(original);
        CompoundTag newData = persisted(clone);
        // Only these two keys are copied here; pending Assemble requests and Authority deadlines
        // are not.
        for (String key : List.of(DESERTER_UNTIL, HEADQUARTERS_RETURN)) {
            if (oldData.contains(key)) newData.put(key, oldData.get(key).copy());
        }
        NebulaWarManager.copyPlayerData(oldData, newData);
        savePersisted(clone, newData);
    }

    /**
     * Dissolves the Nebula for a role with DELETE_NEBULA after an exact confirmation, outside of
     * war. A backup is written first, online members lose the shared skill and team, diplomacy and
     * portals are removed, and the Nebula leaves the saved data.
     */
    public static int delete(ServerPlayer actor, String confirmation) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.DELETE_NEBULA)) {
            return fail(actor, "Only the Founder may delete this Nebula.");
        }
        // The confirmation is case-sensitive, so "confirm" is refused.
        if (!"CONFIRM".equals(confirmation)) return fail(actor, "Repeat with the exact confirmation CONFIRM.");
        if (nebula.hasActiveWarState()) return fail(actor, "A Nebula cannot be deleted during war.");
        // The backup snapshot is taken before any cleanup, so it still contains the Nebula.
        backup(actor.getServer(), "deletion_" + nebula.id(), nebula.id());
        // Offline members are cleaned up on their next login, when they have no membership.
        forOnlineMembers(actor.getServer(), nebula, member -> removeSharedExtraSkill(member, nebula));
        forOnlineMembers(actor.getServer(), nebula, NebulaManager::removeManagedNameTag);
        NebulaDiplomacyManager.removeAllRelations(actor.getServer(), nebula);
        NebulaPortalManager.removeNebulaPortals(actor.getServer(), nebula.id());
        data(actor.getServer()).remove(nebula.id());
        actor.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                "The Nebula " + nebula.name() + " has been dissolved.").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Writes a backup snapshot and then returns whatever count the saved data's repair reports.
     */
    public static int repair(MinecraftServer server) {
        backup(server, "repair", null);
        return data(server).repair();
    }

    /**
     * Sorts visible Nebulas for a leaderboard by the named category, highest first, defaulting to
     * prestige; ties fall back to name, case-insensitively, and HIDDEN Nebulas are left out.
     */
    public static List<Nebula> rankings(MinecraftServer server, String category) {
        Comparator<Nebula> comparator = switch (Nebula.normalize(category)) {
            case "authority", "story_authority" -> Comparator.comparingLong(Nebula::storyAuthority).reversed();
            case "scenarios" -> Comparator.comparingInt((Nebula value) -> value.completedScenarios).reversed();
            case "stories" -> Comparator.comparingInt((Nebula value) -> value.unlockedStories.size()).reversed();
            case "wars" -> Comparator.comparingInt((Nebula value) -> value.warVictories).reversed();
            case "contribution" -> Comparator.comparingLong(NebulaManager::contributionTotal).reversed();
            case "headquarters" -> Comparator.comparingInt((Nebula value) -> value.level()).reversed();
            case "alliances", "longest_alliance" -> Comparator.comparingLong(NebulaManager::longestAllianceMillis).reversed();
            case "rivalry", "rivalries" -> Comparator.comparingInt((Nebula value) ->
                    (int) value.diplomacy.values().stream().filter(state -> state == Nebula.DiplomacyState.RIVAL).count()).reversed()
                    .thenComparing(Comparator.comparingInt((Nebula value) -> value.warVictories).reversed());
            default -> Comparator.comparingLong(Nebula::prestige).reversed();
        };
        // The name tie-breaker makes the order stable for equal scores; rivalry ties are first
        // broken by war victories.
        return data(server).nebulas().stream()
                .filter(value -> value.recruitmentMode() != Nebula.RecruitmentMode.HIDDEN)
                .sorted(comparator.thenComparing(Nebula::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Sums each member's contribution score for the "contribution" ranking.
     */
    private static long contributionTotal(Nebula nebula) {
        return nebula.members.values().stream().mapToLong(Nebula.Member::contributionScore).sum();
    }

    /**
     * Age of the Nebula's oldest current alliance in milliseconds, or 0 when it has none.
     */
    private static long longestAllianceMillis(Nebula nebula) {
        // The current-time fallback only covers an empty map, which the next line already answers
        // with 0.
        long oldest = nebula.allianceSince.values().stream().mapToLong(Long::longValue).min().orElse(System.currentTimeMillis());
        return nebula.allianceSince.isEmpty() ? 0L : Math.max(0L, System.currentTimeMillis() - oldest);
    }

    /**
     * Sends a message to every online member; offline members do not see it later.
     */
    static void broadcast(Nebula nebula, MinecraftServer server, Component message) {
        if (nebula == null || server == null || message == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (nebula.member(player.getUUID()) != null) player.sendSystemMessage(message);
        }
    }

    /**
     * Runs an action for every online member; offline members are skipped.
     */
    static void forOnlineMembers(MinecraftServer server, Nebula nebula, Consumer<ServerPlayer> action) {
        if (server == null || nebula == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (nebula.member(player.getUUID()) != null) action.accept(player);
        }
    }

    /**
     * Assigns the next free plot in a dimension, builds its marker and applies current-level
     * upgrades. Returns false when headquarters are disabled, the Nebula already has one in that
     * dimension, or, for an additional base, it is below Level 4 or already has two.
     */
    static boolean establishHeadquarters(MinecraftServer server, Nebula nebula, Nebula.Dimension dimension,
                                         UUID actor, boolean additional) {
        if (!NebulaConfig.headquartersEnabled() || server == null || nebula == null
                || nebula.headquarters(dimension) != null) {
            return false;
        }
        // The slot limit applies only to additional bases; founding and relocation pass false.
        if (additional && (nebula.level() < 4 || nebula.headquarters.size() >= 2)) return false;
        // Plot numbers come from the saved data per dimension, so Nebulas do not share a plot.
        int plot = data(server).nextPlot(dimension);
        int spacing = NebulaConfig.plotSpacing();
        // Plots fill a grid eight wide: plot 11 with a spacing of 512 sits at x = 3 × 512 = 1,536
        // and z = 1 × 512 = 512.
        int x = (plot % 8) * spacing;
        int z = (plot / 8) * spacing;
        // The stored y of 66 is the teleport height, above the marker built at y 64.
        Nebula.Headquarters headquarters = new Nebula.Headquarters(dimension, plot, x, 66, z, System.currentTimeMillis());
        nebula.headquarters.put(dimension, headquarters);
        nebula.log(System.currentTimeMillis(), actor,
                additional ? "second_headquarters" : "headquarters_established", dimension.display() + " plot " + plot);
        ServerLevel level = server.getLevel(dimension.key());
        if (level != null) buildHeadquartersMarker(level, headquarters, dimension);
        // A Nebula above Level 1 gets its upgrade structures on a new base at once.
        if (nebula.level() > 1) applyHeadquartersUpgrades(server, nebula);
        data(server).setDirty();
        return true;
    }

    static boolean adminEstablishHeadquarters(MinecraftServer server, Nebula nebula, Nebula.Dimension dimension, UUID actor) {
        return establishHeadquarters(server, nebula, dimension, actor, false);
    }

    /**
     * Adds a second headquarters in another dimension for a role with MANAGE_HEADQUARTERS;
     * establishHeadquarters enforces the Level 4 and two-base limits.
     */
    public static int addSecondHeadquarters(ServerPlayer actor, String dimension) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_HEADQUARTERS)) {
            return fail(actor, "Your role cannot establish headquarters.");
        }
        Nebula.Dimension parsed = Nebula.Dimension.parse(dimension);
        if (!establishHeadquarters(actor.getServer(), nebula, parsed, actor.getUUID(), true)) {
            return fail(actor, "A second headquarters needs Level 4, an unused dimension and an available base slot.");
        }
        return 1;
    }

    /**
     * Moves a headquarters to an unused dimension when relocation is enabled and no war involves
     * the Nebula or its allies, writing a backup first and restoring the old assignment if the new
     * one cannot be made.
     */
    public static int relocateHeadquarters(ServerPlayer actor, String fromRaw, String toRaw) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.RELOCATE_HEADQUARTERS)) {
            return fail(actor, "Your role cannot relocate headquarters.");
        }
        if (!NebulaConfig.allowRelocation() || NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), nebula) != null) {
            return fail(actor, "Headquarters relocation is disabled or locked by a preparing/active war.");
        }
        Nebula.Dimension from = Nebula.Dimension.parse(fromRaw);
        Nebula.Dimension to = Nebula.Dimension.parse(toRaw);
        Nebula.Headquarters original = nebula.headquarters(from);
        if (original == null || from == to || nebula.headquarters(to) != null) {
            return fail(actor, "Choose an existing headquarters and an unused Nebula dimension.");
        }
        // The backup holds the original assignment in case the move needs to be undone by hand.
        backup(actor.getServer(), "headquarters_relocation_" + nebula.id(), nebula.id());
        // The old entry is removed before establishing so the Nebula holds only the new base on
        // success; blocks at the old plot are left in the world.
        nebula.headquarters.remove(from);
        if (!establishHeadquarters(actor.getServer(), nebula, to, actor.getUUID(), false)) {
            nebula.headquarters.put(from, original);
            data(actor.getServer()).setDirty();
            return fail(actor, "The headquarters could not be relocated; the original base assignment was restored.");
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "headquarters_relocated", from.display() + " -> " + to.display());
        data(actor.getServer()).setDirty();
        return 1;
    }

    /**
     * Grants or revokes headquarters guest access for an online non-member and tells them the
     * outcome.
     */
    public static int setHeadquartersAccess(ServerPlayer actor, ServerPlayer target, boolean allow) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_HEADQUARTERS)) {
            return fail(actor, "Your role cannot manage headquarters access.");
        }
        // Members are refused, since guest access only concerns outsiders.
        if (target == null || nebula.member(target.getUUID()) != null) return fail(actor, "Choose an online non-member player.");
        if (allow) nebula.headquartersGuests.add(target.getUUID());
        else nebula.headquartersGuests.remove(target.getUUID());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "headquarters_access", target.getGameProfile().getName() + "=" + (allow ? "allowed" : "removed"));
        data(actor.getServer()).setDirty();
        target.sendSystemMessage(Component.literal("Headquarters access for " + nebula.name() + ": "
                + (allow ? "allowed" : "removed") + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Teleports a member to a headquarters, the first in the map's iteration order when no
     * dimension is given, after saving their return point and restoring the exit block.
     */
    public static int home(ServerPlayer player, String dimension) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.Headquarters headquarters = dimension == null || dimension.isBlank()
                ? nebula.headquarters.values().stream().findFirst().orElse(null)
                : nebula.headquarters(Nebula.Dimension.parse(dimension));
        if (headquarters == null) return fail(player, "Your Nebula has no headquarters in that dimension.");
        ServerLevel level = player.getServer().getLevel(headquarters.dimension().key());
        if (level == null) return fail(player, "That Nebula dimension is unavailable.");
        // The return point is saved before teleporting, while the player is still at their
        // original position.
        rememberHeadquartersReturn(player);
        ensureHeadquartersExitBlock(level, headquarters);
        // The player lands in the centre of the plot's block at least at y 66, above the marker.
        player.teleportTo(level, headquarters.x() + 0.5D, Math.max(66.0D, headquarters.y()), headquarters.z() + 0.5D,
                player.getYRot(), player.getXRot());
        return 1;
    }

    /**
     * Saves where the player is before entering a headquarters; nothing is saved inside a Nebula
     * dimension, so hopping between headquarters keeps the original outside location.
     */
    public static void rememberHeadquartersReturn(ServerPlayer player) {
        if (player == null || isNebulaDimension(player.level())) return;
        CompoundTag persisted = persisted(player);
        CompoundTag position = new CompoundTag();
        position.putString("Dimension", player.level().dimension().location().toString());
        position.putDouble("X", player.getX());
        position.putDouble("Y", player.getY());
        position.putDouble("Z", player.getZ());
        position.putFloat("Yaw", player.getYRot());
        position.putFloat("Pitch", player.getXRot());
        persisted.put(HEADQUARTERS_RETURN, position);
        savePersisted(player, persisted);
    }

    public static void clearHeadquartersReturn(ServerPlayer player) {
        if (player == null) return;
        CompoundTag persisted = persisted(player);
        persisted.remove(HEADQUARTERS_RETURN);
        savePersisted(player, persisted);
    }

    /**
     * Returns a player in a Nebula dimension to the saved return point and then clears it; fails
     * if nothing was saved or the saved dimension is gone.
     */
    public static int exitHeadquarters(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 0;
        if (!isNebulaDimension(player.level())) {
            return fail(player, "You are not inside a Nebula headquarters dimension.");
        }
        CompoundTag persisted = persisted(player);
        if (!persisted.contains(HEADQUARTERS_RETURN, Tag.TAG_COMPOUND)) {
            return fail(player, "No location was saved before entering this headquarters.");
        }
        CompoundTag position = persisted.getCompound(HEADQUARTERS_RETURN);
        ResourceLocation dimensionId = ResourceLocation.tryParse(position.getString("Dimension"));
        if (dimensionId == null) return fail(player, "Your saved return dimension is invalid.");
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        ServerLevel level = player.getServer().getLevel(dimension);
        if (level == null) return fail(player, "Your saved return dimension is unavailable.");
        player.teleportTo(level, position.getDouble("X"), position.getDouble("Y"), position.getDouble("Z"),
                position.getFloat("Yaw"), position.getFloat("Pitch"));
        // The return point is cleared only after a successful teleport, so a failed exit can be
        // retried.
        clearHeadquartersReturn(player);
        // Fall distance is reset so the drop into the saved position does no fall damage.
        player.fallDistance = 0.0F;
        return 1;
    }

    /**
     * Builds the initial marker: a 9 × 9 floor at y 64 whose block depends on the dimension, a
     * beacon at the centre and the exit block above it, then initialises protection for the plot.
     */
    private static void buildHeadquartersMarker(ServerLevel level, Nebula.Headquarters hq, Nebula.Dimension dimension) {
        Block foundation = switch (dimension) {
            case EARTH -> Blocks.SMOOTH_STONE;
            case NETHER -> Blocks.POLISHED_BLACKSTONE;
            case END -> Blocks.PURPUR_BLOCK;
        };
        // The marker ignores the stored y and is built at a fixed height of 64.
        BlockPos center = new BlockPos(hq.x(), 64, hq.z());
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                level.setBlock(center.offset(x, 0, z), foundation.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // The beacon replaces the floor block at the centre.
        level.setBlock(center, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(center.above(), ModBlocks.NEBULA_EXIT.get().defaultBlockState(), Block.UPDATE_ALL);
        NebulaProtectionManager.initializeHeadquarters(level, hq, dimension);
    }

    /**
     * Restores the beacon and exit block if either was removed or replaced, writing only the
     * missing one.
     */
    private static void ensureHeadquartersExitBlock(ServerLevel level, Nebula.Headquarters hq) {
        BlockPos center = new BlockPos(hq.x(), 64, hq.z());
        if (!level.getBlockState(center).is(Blocks.BEACON)) {
            level.setBlock(center, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (!level.getBlockState(center.above()).is(ModBlocks.NEBULA_EXIT.get())) {
            level.setBlock(center.above(), ModBlocks.NEBULA_EXIT.get().defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Places cumulative upgrade structures on every loaded headquarters according to the current
     * level; only air is filled, so player-built blocks are never overwritten and repeated calls
     * are harmless.
     */
    static void applyHeadquartersUpgrades(MinecraftServer server, Nebula nebula) {
        if (server == null || nebula == null || !NebulaConfig.headquartersEnabled()) return;
        for (Nebula.Headquarters hq : nebula.headquarters.values()) {
            ServerLevel level = server.getLevel(hq.dimension().key());
            if (level == null) continue;
            BlockPos center = new BlockPos(hq.x(), 64, hq.z());
            // Level 2: four 3-block deepslate pillars at the (±5, ±5) corners just outside the 9 ×
            // 9 floor.
            if (nebula.level() >= 2) {
                for (int x : new int[]{-5, 5}) for (int z : new int[]{-5, 5}) {
                    for (int y = 0; y <= 2; y++) placeUpgradeBlock(level, center.offset(x, y, z), Blocks.POLISHED_DEEPSLATE);
                }
            }
            // Level 3: lodestones one block above the centre of each floor edge, four blocks from
            // the centre.
            if (nebula.level() >= 3) {
                for (BlockPos pos : List.of(center.offset(4, 1, 0), center.offset(-4, 1, 0),
                        center.offset(0, 1, 4), center.offset(0, 1, -4))) {
                    placeUpgradeBlock(level, pos, Blocks.LODESTONE);
                }
            }
            // Level 4: 5-block obsidian columns at x ±6 in line with the centre.
            if (nebula.level() >= 4) {
                for (int side : new int[]{-6, 6}) for (int y = 0; y <= 4; y++) {
                    placeUpgradeBlock(level, center.offset(side, y, 0), Blocks.OBSIDIAN);
                }
            }
            // Level 5: seven-block rows of magenta and cyan glass three blocks up at z −3 and z
            // +3.
            if (nebula.level() >= 5) {
                for (int x = -3; x <= 3; x++) {
                    placeUpgradeBlock(level, center.offset(x, 3, -3), Blocks.MAGENTA_STAINED_GLASS);
                    placeUpgradeBlock(level, center.offset(x, 3, 3), Blocks.CYAN_STAINED_GLASS);
                }
            }
        }
    }

    /**
     * Writes the block only into air, leaving anything already there.
     */
    private static void placeUpgradeBlock(ServerLevel level, BlockPos pos, Block block) {
        if (level.getBlockState(pos).isAir()) level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Emits two particles per call at the configured height, picking the primary or secondary
     * colour by the parity of tick / 10 and the particle type from that colour.
     */
    private static void spawnCosmeticParticle(ServerPlayer player, Nebula nebula, long tick) {
        int color = (tick / 10L) % 2L == 0L ? nebula.primaryColor() : nebula.secondaryColor();
        SimpleParticleType particle = dominantParticle(color);
        // "head" sits 0.3 above the bounding box, "feet" 0.1 above the feet, and anything else,
        // "core" included, at mid-height.
        double height = switch (Nebula.normalize(nebula.cosmeticLocation)) {
            case "head" -> player.getY() + player.getBbHeight() + 0.30D;
            case "feet" -> player.getY() + 0.10D;
            default -> player.getY() + player.getBbHeight() * 0.50D;
        };
        player.serverLevel().sendParticles(particle, player.getX(), height, player.getZ(), 2, 0.25D, 0.25D, 0.25D, 0.01D);
    }

    /**
     * Maps an RGB colour to a particle by its dominant channel, checked red, green, blue, then a
     * red-and-blue pair, with END_ROD as the fallback.
     */
    private static SimpleParticleType dominantParticle(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Example: 0x6D4CFF (109, 76, 255) fails the red and green tests, but blue exceeds 1.2 ×
        // 109 and 1.1 × 76, giving SOUL_FIRE_FLAME.
        if (red > green * 1.4D && red > blue * 1.4D) return ParticleTypes.FLAME;
        if (green > red * 1.3D && green > blue * 1.2D) return ParticleTypes.HAPPY_VILLAGER;
        if (blue > red * 1.2D && blue > green * 1.1D) return ParticleTypes.SOUL_FIRE_FLAME;
        // A strong red and blue pair without a single dominant channel, such as 0xFF00FF, becomes
        // WITCH.
        if (red > 150 && blue > 150) return ParticleTypes.WITCH;
        return ParticleTypes.END_ROD;
    }

    /**
     * Writes an SNBT snapshot of all Nebula data into a backups folder under the world's data
     * directory, named by time, cleaned reason and optional related id. I/O errors are swallowed.
     */
    static void backup(MinecraftServer server, String reason, UUID relatedId) {
        if (server == null) return;
        try {
            Path directory = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("jeremis_tensura_nebula_backups");
            Files.createDirectories(directory);
            // Characters outside letters, digits, underscore, dot and dash become underscores, so
            // the reason is usable as a file name.
            String safeReason = cleanText(reason, 80).replaceAll("[^A-Za-z0-9_.-]", "_");
            Path file = directory.resolve(System.currentTimeMillis() + "_" + safeReason
                    + (relatedId == null ? "" : "_" + relatedId) + ".snbt");
            Files.writeString(file, data(server).snapshot().toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Backups are best-effort and must never break an administrative action.
        }
    }

    /**
     * Adds with saturation instead of wrapping: Long.MAX_VALUE − 5 plus 10 gives Long.MAX_VALUE,
     * and the same clamp applies toward Long.MIN_VALUE.
     */
    static long safeAdd(long current, long delta) {
        if (delta > 0L && current > Long.MAX_VALUE - delta) return Long.MAX_VALUE;
        if (delta < 0L && current < Long.MIN_VALUE - delta) return Long.MIN_VALUE;
        return current + delta;
    }

    /**
     * Gives an item, dropping what does not fit in the inventory at the player's position.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /**
     * True only for a non-null player with the Nebula feature on and an active paid service;
     * requireActive may itself message the player.
     */
    private static boolean requireAvailable(ServerPlayer player, String feature) {
        return player != null && FeatureConfig.nebulasEnabled() && PaidServiceManager.requireActive(player, feature);
    }

    /**
     * Sends the message in red if there is a player and returns 0, so callers can write "return
     * fail(...)" as a command result.
     */
    static int fail(ServerPlayer player, String message) {
        if (player != null) {
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        }
        return 0;
    }

    /**
     * Affordability test with a tolerance of at least one unit or one part in a billion of the
     * cost, whichever is larger: a cost of 500 passes with 499.5 available. Costs of 0 or less
     * always pass and a non-finite balance never does.
     */
    private static boolean meetsResource(double available, double required) {
        if (required <= 0.0D) return true;
        double tolerance = Math.max(1.0D, Math.abs(required) * 1.0E-9D);
        return Double.isFinite(available) && available + tolerance >= required;
    }

    /**
     * Whole values print with thousands separators and no decimals, such as "1,234,567"; others
     * with two decimals, so 2.5 prints "2.50".
     */
    static String format(double value) {
        if (Math.rint(value) == value) return String.format(Locale.ROOT, "%,.0f", value);
        return String.format(Locale.ROOT, "%,.2f", value);
    }
    /**
     * Null becomes an empty string. Section signs and control characters other than newline and
     * tab become spaces, the result is trimmed and then cut to maxLength.
     */
    static String cleanText(String value, int maxLength) {
        if (value == null) return "";
        String cleaned = value.replace('\u00A7', ' ').replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", " ").trim();
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength);
    }

    /**
     * Keeps only ASCII letters and digits, upper-cased; null gives an empty string, which fails
     * every length check.
     */
    private static String cleanTag(String value) {
        if (value == null) return "";
        return value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * True when the text contains a section sign or an ampersand followed by a colour or format
     * code, matched case-insensitively: "&a" and "&L" count, "&z" does not.
     */
    private static boolean containsFormatting(String value) {
        return value != null && (value.indexOf('\u00A7') >= 0
                || value.toLowerCase(Locale.ROOT).matches(".*&[0-9a-fk-or].*"));
    }

    /**
     * Parses a hex colour after removing "#" and "0x" and keeps the low 24 bits: "#FF8800" gives
     * 0xFF8800, "12345678" gives 0x345678, and "FFFFFFFF" overflows int parsing and returns the
     * fallback.
     */
    static int parseColor(String value, int fallback) {
        if (value == null) return fallback;
        String cleaned = value.trim().replace("#", "").replace("0x", "");
        try {
            return Integer.parseInt(cleaned, 16) & 0xFFFFFF;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Keeps an emblem only if it parses as an id registered in the item registry; anything else
     * becomes "minecraft:nether_star".
     */
    private static String validEmblem(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value == null ? "" : value);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? id.toString() : "minecraft:nether_star";
    }

    /**
     * A missing key reads as 0 and negative values are clamped to 0, so a player without the key
     * has no cooldown.
     */
    private static long deserterUntil(ServerPlayer player) {
        return Math.max(0L, persisted(player).getLong(DESERTER_UNTIL));
    }

    private static void setDeserterUntil(ServerPlayer player, long expiresAt) {
        putPersistentLong(player, DESERTER_UNTIL, expiresAt);
    }

    /**
     * Read-modify-write of the copied compound, since persisted never returns the live tag.
     */
    private static void putPersistentLong(ServerPlayer player, String key, long value) {
        CompoundTag persisted = persisted(player);
        persisted.putLong(key, value);
        savePersisted(player, persisted);
    }

    /**
     * Returns a copy of the player's compound, or a fresh empty one when missing or of the wrong
     * type; edits are lost unless passed to savePersisted.
     */
    static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
    }

    /**
     * Replaces the whole stored compound, so it must be given a copy holding every key to keep.
     */
    static void savePersisted(ServerPlayer player, CompoundTag persisted) {
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    /**
     * Removes all three pending-Assemble keys together so a partial request never remains.
     */
    private static void clearAssemble(CompoundTag data) {
        data.remove(PENDING_ASSEMBLE_NEBULA);
        data.remove(PENDING_ASSEMBLE_LEADER);
        data.remove(PENDING_ASSEMBLE_UNTIL);
    }
}
