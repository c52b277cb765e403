/*
 * Handles player Constellations: becoming one, their EP grade and alias, contracts that bestow an
 * ability on an incarnation, and the Regressor contract tied to The Oldest Dream. All contract
 * state lives in per-player CompoundTags read with ConstellationData.data and written back with
 * ConstellationData.save, so each change reads the tag, edits it and saves it. A contract with
 * another player is first stored as an offer on the incarnation and bound only when contractOffer
 * accepts it, while the self Regressor contract binds at once. bind records the sponsor on the
 * incarnation and the incarnation on the sponsor's roster, and endContract undoes both sides;
 * other classes query grade and sponsorship through the public helpers.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.ConstellationStigmaSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Player-Constellation contracts, grades and aliases, including the Regressor contract. */
public final class RegressorCommand {
    // Kept in ConstellationData: the sponsor's side (awakening, alias, roster) and the incarnation's side.
    private static final String PD_CONSTELLATION = "Constellation";
    private static final String PD_ALIAS = "Alias";
    private static final String PD_INCARNATIONS = "Incarnations";
    /**
     * Incarnation-side keys: the sponsor's UUID, the sponsor's display name at binding time (shown
     * while the sponsor is offline) and the list of bestowed ability ids.
     */
    private static final String PD_SPONSOR = "PermanentSponsor";
    private static final String PD_SPONSOR_NAME = "PermanentSponsorName";
    private static final String PD_BESTOWED = "Bestowed";
    /**
     * Each offer is a compound with Sponsor (UUID), Name and Ability; contract replaces an earlier
     * offer from the same sponsor, so there is at most one per sponsor.
     */
    private static final String PD_OFFERS = "ContractOffers";
    /**
     * EP a sponsor needs to contract Regressor, also checked by obtainRegressor.
     */
    private static final double REGRESSOR_EP = 20_000_000.0D;
    /**
     * Indexed by constellationGrade's result, 0 to 3, so the order must match that method.
     */
    private static final String[] GRADES = {"none", "Historical", "Narrative", "Mythical"};

    private RegressorCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Brigadier merges registrations that share a literal, so this class adds its own branches
        // under the shared jeremistensura root.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("contract")
                        .then(Commands.literal("self")
                                .then(Commands.argument("ability", ResourceLocationArgument.id())
                                        .executes(ctx -> contractSelf(ctx.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(ctx, "ability")))))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("ability", ResourceLocationArgument.id())
                                        .executes(ctx -> contract(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(ctx, "player"), ResourceLocationArgument.getId(ctx, "ability"))))))
                .then(Commands.literal("constellation")
                        .then(Commands.literal("status")
                                .executes(ctx -> constellationStatus(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("nick")
                        .then(Commands.argument("alias", StringArgumentType.greedyString())
                                .executes(ctx -> setAlias(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "alias")))))
                .then(Commands.literal("incarnation")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("contract")
                                        .then(Commands.literal("end")
                                                .executes(ctx -> endContract(ctx.getSource().getPlayerOrException(),
                                                        EntityArgument.getPlayer(ctx, "player"))))))));
    }

    /**
     * Reports the Regressor conditions and returns 1 when they allow a contract, which it only
     * explains rather than performs; the sponsorless line is shown but does not affect the result,
     * since it only matters for the self-contract.
     */
    public static int obtainRegressor(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.REGRESSOR.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already possess Regressor.").withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        boolean oldest = storage.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent();
        double ep = ep(player);
        boolean sponsorless = !hasAnySponsor(player);
        player.sendSystemMessage(Component.literal("Regressor acquisition progress:").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(requirement("Hold The Oldest Dream", oldest));
        player.sendSystemMessage(requirement("Reach 20,000,000 EP (" + number(ep) + ")", ep >= REGRESSOR_EP));
        player.sendSystemMessage(requirement("Have no Sponsor (for the self-contract)", sponsorless));
        // Returns 0 when either the dream or the EP is missing, e.g. 19,500,000 EP gives 0 even
        // with The Oldest Dream.
        if (!oldest || ep < REGRESSOR_EP) return 0;
        player.sendSystemMessage(Component.literal("Regressor is bestowed through its contract: /jeremistensura contract self "
                + "jeremistensura:regressor, or /jeremistensura contract <player> jeremistensura:regressor. "
                + "The contract sacrifices half of your current EP.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Sends the sponsor clickable buttons that run projection commands naming the incarnation; the
     * manifest button appears only for a Mythical sponsor. Fails when there is no permanent
     * sponsor or the sponsor is offline.
     */
    public static int requestPlayerSponsorSummon(ServerPlayer incarnation) {
        UUID sponsorId = permanentSponsorOf(incarnation).orElse(null);
        if (sponsorId == null) return fail(incarnation, "You do not have a Sponsor.");
        ServerPlayer sponsor = incarnation.getServer().getPlayerList().getPlayer(sponsorId);
        if (sponsor == null) return fail(incarnation, "Your Sponsor must be online to answer a summon.");
        String name = incarnation.getGameProfile().getName();
        MutableComponent request = Component.literal(name + " asks you to descend beside them.").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(button(" [PROJECT]", ChatFormatting.GREEN, "/jeremistensura projection start " + name));
        if (isMythical(sponsor)) request.append(button(" [MANIFEST]", ChatFormatting.GOLD, "/jeremistensura projection manifest " + name));
        sponsor.sendSystemMessage(request);
        incarnation.sendSystemMessage(Component.literal("Your summon request reached " + sponsorDisplay(sponsor) + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int playerSponsorStatus(ServerPlayer incarnation) {
        UUID sponsorId = permanentSponsorOf(incarnation).orElse(null);
        if (sponsorId == null) return fail(incarnation, "You do not have a Sponsor.");
        CompoundTag data = ConstellationData.data(incarnation);
        ServerPlayer sponsor = incarnation.getServer().getPlayerList().getPlayer(sponsorId);
        // An online sponsor is shown with its live alias and grade; an offline one falls back to
        // the name stored when the contract was bound.
        incarnation.sendSystemMessage(Component.literal("Sponsor: " + (sponsor != null
                ? sponsorDisplay(sponsor) + " (" + GRADES[constellationGrade(sponsor)] + "-grade, online)"
                : data.getString(PD_SPONSOR_NAME) + " (offline)")).withStyle(ChatFormatting.GOLD));
        incarnation.sendSystemMessage(Component.literal("Bestowed through the contract: "
                + String.join(", ", strings(data.getList(PD_BESTOWED, Tag.TAG_STRING)))).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /** 0 = none, 1/2/3 = Historical/Narrative/Mythical: the EP grade of a player who has become a Constellation. */
    public static int constellationGrade(ServerPlayer sponsor) {
        // The Constellation flag must be set first; after that the grade follows current EP, so a
        // Constellation whose EP falls below its threshold reads 0 again.
        if (!ConstellationData.data(sponsor).getBoolean(PD_CONSTELLATION)) return 0;
        return epGrade(sponsor);
    }

    /**
     * 25,000,000 EP gives 3, 10,000,000 gives 2 and the historical threshold gives 1; e.g.
     * 12,000,000 gives 2, and 6,000,000 gives 1 only without an NPC sponsor.
     */
    private static int epGrade(ServerPlayer player) {
        double ep = ep(player);
        if (ep >= 25_000_000.0D) return 3;
        if (ep >= 10_000_000.0D) return 2;
        return ep >= historicalThreshold(player) ? 1 : 0;
    }

    private static double historicalThreshold(ServerPlayer player) {
        // A player with an NPC sponsor needs 7,500,000 instead of 5,000,000 EP for Historical
        // grade.
        return NpcSponsorManager.hasSponsor(player) ? 7_500_000.0D : 5_000_000.0D;
    }

    public static boolean isMythical(ServerPlayer sponsor) {
        return constellationGrade(sponsor) >= 3;
    }

    public static Optional<UUID> permanentSponsorOf(ServerPlayer incarnation) {
        CompoundTag data = ConstellationData.data(incarnation);
        // A missing UUID key means no permanent sponsor.
        return data.hasUUID(PD_SPONSOR) ? Optional.of(data.getUUID(PD_SPONSOR)) : Optional.empty();
    }

    public static boolean isSponsorOf(ServerPlayer sponsor, ServerPlayer incarnation) {
        // False when the incarnation has no permanent sponsor.
        return permanentSponsorOf(incarnation).map(sponsor.getUUID()::equals).orElse(false);
    }

    public static String sponsorDisplay(ServerPlayer sponsor) {
        String alias = ConstellationData.data(sponsor).getString(PD_ALIAS);
        // A blank alias, including one never set, falls back to the account name.
        return alias.isBlank() ? sponsor.getGameProfile().getName() : alias;
    }

    public static boolean isUltimateAbility(ResourceLocation id) {
        // Unknown ids and registry entries that are not Tensura Skills are not ultimate.
        return SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    public static void addSponsorEp(ServerPlayer sponsor, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
        // Adds without any bound, unlike deductSponsorEp, which checks the balance.
        existence.setEP(existence.getEP() + amount);
        existence.markDirty();
    }

    public static boolean deductSponsorEp(ServerPlayer sponsor, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
        // Refuses without change when EP is short, so EP never drops below zero through this
        // method.
        if (existence.getEP() < amount) return false;
        existence.setEP(existence.getEP() - amount);
        existence.markDirty();
        return true;
    }

    /** The guidebook writes the mod's namespace as "jeremistensura"; its registry id is "jeremis_tensura". */
    public static ResourceLocation abilityId(ResourceLocation id) {
        // Only the guidebook spelling is rewritten, e.g. jeremistensura:regressor becomes
        // jeremis_tensura:regressor; any other namespace passes through unchanged.
        return id.getNamespace().equals("jeremistensura") ? ResourceLocation.fromNamespaceAndPath("jeremis_tensura", id.getPath()) : id;
    }

    /** The names of the player Constellations whose contract offers wait for this incarnation. */
    public static List<String> contractOfferNames(ServerPlayer incarnation) {
        List<String> names = new ArrayList<>();
        // Names come in stored order, i.e. the order offers were made, with a resent offer moved
        // to the end.
        ListTag offers = ConstellationData.data(incarnation).getList(PD_OFFERS, Tag.TAG_COMPOUND);
        for (int i = 0; i < offers.size(); i++) names.add(offers.getCompound(i).getString("Name"));
        return names;
    }

    /** Views, accepts or declines the contract offer of the named player Constellation; -1 when there is none. */
    public static int contractOffer(ServerPlayer incarnation, String name, String action) {
        CompoundTag data = ConstellationData.data(incarnation);
        ListTag offers = data.getList(PD_OFFERS, Tag.TAG_COMPOUND);
        int index = -1;
        // Names compare ignoring case; if several match, the last one wins because the loop never
        // stops early.
        for (int i = 0; i < offers.size(); i++) {
            if (offers.getCompound(i).getString("Name").equalsIgnoreCase(name)) index = i;
        }
        if (index < 0) return -1;
        CompoundTag offer = offers.getCompound(index);
        // ability is null when the stored string is not a valid id; contractRefusal turns that
        // into an unknown-ability refusal.
        ResourceLocation ability = ResourceLocation.tryParse(offer.getString("Ability"));
        // The sponsor is looked up among online players; view and decline work while it is
        // offline, but accepting needs it online.
        ServerPlayer sponsor = incarnation.getServer().getPlayerList().getPlayer(offer.getUUID("Sponsor"));
        if (action.equals("view")) {
            incarnation.sendSystemMessage(Component.literal("Player Constellation " + offer.getString("Name")
                    + " offers a permanent contract bestowing " + ability + ".").withStyle(ChatFormatting.GOLD));
            return 1;
        }
        // Declining removes and saves the offer and tells the sponsor only if they are online.
        if (action.equals("decline")) {
            offers.remove(index);
            data.put(PD_OFFERS, offers);
            ConstellationData.save(incarnation, data);
            incarnation.sendSystemMessage(Component.literal("You declined the contract of " + offer.getString("Name") + ".")
                    .withStyle(ChatFormatting.YELLOW));
            if (sponsor != null) sponsor.sendSystemMessage(Component.literal(incarnation.getGameProfile().getName()
                    + " declined your contract.").withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        // Acceptance reruns the sponsor checks, since the sponsor's EP, skills or grade may have
        // changed since the offer was made.
        if (sponsor == null) return fail(incarnation, "That Sponsor must be online to form the contract.");
        if (hasAnySponsor(incarnation)) return fail(incarnation, "You already have a Sponsor.");
        String refusal = contractRefusal(sponsor, incarnation, ability);
        if (refusal != null) return fail(incarnation, refusal);
        // The Regressor contract costs the sponsor half of current EP, taken before binding; e.g.
        // 24,000,000 EP drops to 12,000,000.
        if (ability.equals(ModSkills.REGRESSOR.get().getRegistryName())) deductSponsorEp(sponsor, ep(sponsor) / 2.0D);
        // The offer list is saved before bind, which reads the incarnation's data again.
        offers.remove(index);
        data.put(PD_OFFERS, offers);
        ConstellationData.save(incarnation, data);
        bind(sponsor, incarnation, ability);
        sponsor.sendSystemMessage(Component.literal(incarnation.getGameProfile().getName() + " accepted your contract and received "
                + ability + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static boolean hasAnySponsor(ServerPlayer player) {
        // Either a player sponsor or an NPC sponsor blocks a new contract.
        return permanentSponsorOf(player).isPresent() || NpcSponsorManager.hasSponsor(player);
    }

    /** Why the sponsor can't bestow the ability on the incarnation, or null when they can. */
    private static String contractRefusal(ServerPlayer sponsor, ServerPlayer incarnation, ResourceLocation ability) {
        // A null ability, from an unparsable stored id, is treated as unknown.
        ManasSkill skill = ability == null ? null : SkillAPI.getSkillRegistry().get(ability);
        if (skill == null) return "Unknown ability " + ability + ". Use its exact namespaced ID.";
        // Regressor skips the grade, stigma and ownership checks and instead needs The Oldest
        // Dream and 20,000,000 EP.
        if (skill == ModSkills.REGRESSOR.get()) {
            if (SkillAPI.getSkillsFrom(sponsor).getSkill(ModSkills.THE_OLDEST_DREAM.get()).isEmpty()) {
                return "Only a holder of The Oldest Dream can contract Regressor.";
            }
            if (ep(sponsor) < REGRESSOR_EP) return "The Regressor contract requires 20,000,000 EP.";
        } else {
            // Any other ability needs a sponsor of at least Historical grade, must not be a stigma
            // and must be owned by the sponsor.
            if (constellationGrade(sponsor) < 1) return "You need to be a Constellation Sponsor to form contracts.";
            if (skill instanceof ConstellationStigmaSkill) return "Stigmas can't be player-bestowed.";
            if (SkillAPI.getSkillsFrom(sponsor).getSkill(skill).isEmpty()) return "A Sponsor can only bestow abilities they own.";
        }
        // In the self-contract sponsor and incarnation are the same player, so this refuses a
        // sponsor who already holds Regressor.
        if (SkillAPI.getSkillsFrom(incarnation).getSkill(skill).isPresent()) {
            return incarnation.getGameProfile().getName() + " already has " + ability + ".";
        }
        return null;
    }

    /** Grants the ability and records the permanent contract on both sides. */
    private static void bind(ServerPlayer sponsor, ServerPlayer incarnation, ResourceLocation ability) {
        // The ability is learned first; then the incarnation gets the sponsor fields and the
        // ability appended to its bestowed list, and the sponsor's roster gets an Id/Name entry.
        SkillStorage storage = SkillAPI.getSkillsFrom(incarnation);
        storage.learnSkill(SkillAPI.getSkillRegistry().get(ability));
        storage.markDirty();
        CompoundTag data = ConstellationData.data(incarnation);
        data.putUUID(PD_SPONSOR, sponsor.getUUID());
        // The display name is copied here so status can show an offline sponsor; it does not
        // follow an alias chosen later.
        data.putString(PD_SPONSOR_NAME, sponsorDisplay(sponsor));
        ListTag bestowed = data.getList(PD_BESTOWED, Tag.TAG_STRING);
        // Bestowed is appended to, not replaced; endContract later forgets every id listed here.
        bestowed.add(StringTag.valueOf(ability.toString()));
        data.put(PD_BESTOWED, bestowed);
        ConstellationData.save(incarnation, data);
        // The sponsor's data is read after the incarnation's save; in a self-contract both are the
        // same player.
        CompoundTag sponsorData = ConstellationData.data(sponsor);
        ListTag roster = sponsorData.getList(PD_INCARNATIONS, Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Id", incarnation.getUUID());
        entry.putString("Name", incarnation.getGameProfile().getName());
        roster.add(entry);
        sponsorData.put(PD_INCARNATIONS, roster);
        ConstellationData.save(sponsor, sponsorData);
        incarnation.sendSystemMessage(Component.literal(sponsorDisplay(sponsor) + " is now your permanent Sponsor. Bestowed: "
                + ability + ".").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Self-contract is for Regressor only and only without any sponsor. EP is halved and The
     * Oldest Dream relinquished only after every check passes, and before binding, since
     * contractRefusal requires both the dream and 20,000,000 EP.
     */
    private static int contractSelf(ServerPlayer sponsor, ResourceLocation ability) {
        if (!PaidServiceManager.requireActive(sponsor, "Constellations")) return 0;
        // abilityId lets the guidebook spelling name Regressor.
        ResourceLocation id = abilityId(ability);
        if (!id.equals(ModSkills.REGRESSOR.get().getRegistryName())) {
            return fail(sponsor, "Only Regressor can be contracted to yourself.");
        }
        if (hasAnySponsor(sponsor)) return fail(sponsor, "Only a sponsorless holder of The Oldest Dream can sponsor themselves.");
        String refusal = contractRefusal(sponsor, sponsor, id);
        if (refusal != null) return fail(sponsor, refusal);
        // E.g. 30,000,000 EP becomes 15,000,000 before binding.
        deductSponsorEp(sponsor, ep(sponsor) / 2.0D);
        TheOldestDreamSkill.relinquish(sponsor, Component.literal("Relinquished for the Regressor contract"));
        bind(sponsor, sponsor, id);
        return 1;
    }

    private static int contract(ServerPlayer sponsor, ServerPlayer incarnation, ResourceLocation ability) {
        if (!PaidServiceManager.requireActive(sponsor, "Constellations")) return 0;
        // Targeting oneself is sent to contractSelf so the self-contract rules apply.
        if (sponsor == incarnation) return fail(sponsor, "Use /jeremistensura contract self <ability> to contract yourself.");
        ResourceLocation id = abilityId(ability);
        if (hasAnySponsor(incarnation)) return fail(sponsor, incarnation.getGameProfile().getName() + " already has a Sponsor.");
        String refusal = contractRefusal(sponsor, incarnation, id);
        if (refusal != null) return fail(sponsor, refusal);
        CompoundTag data = ConstellationData.data(incarnation);
        ListTag offers = data.getList(PD_OFFERS, Tag.TAG_COMPOUND);
        String name = sponsor.getGameProfile().getName();
        // Any earlier offer from the same sponsor is dropped, keeping one offer per sponsor.
        offers.removeIf(offer -> ((CompoundTag) offer).getUUID("Sponsor").equals(sponsor.getUUID()));
        CompoundTag offer = new CompoundTag();
        offer.putUUID("Sponsor", sponsor.getUUID());
        // The offer stores the account name, not the alias, because the buttons below and
        // contractOffer's lookup use that name.
        offer.putString("Name", name);
        offer.putString("Ability", id.toString());
        offers.add(offer);
        data.put(PD_OFFERS, offers);
        ConstellationData.save(incarnation, data);
        // Each button runs a sponsor subcommand carrying the sponsor's account name, the same Name
        // stored in the offer.
        incarnation.sendSystemMessage(Component.literal(sponsorDisplay(sponsor) + " offers you a permanent contract bestowing "
                + id + ".").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(button(" [VIEW]", ChatFormatting.YELLOW, "/jeremistensura sponsor view " + name))
                .append(button(" [ACCEPT]", ChatFormatting.GREEN, "/jeremistensura sponsor accept " + name))
                .append(button(" [DECLINE]", ChatFormatting.RED, "/jeremistensura sponsor decline " + name)));
        sponsor.sendSystemMessage(Component.literal("Contract offer sent to " + incarnation.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private static int constellationStatus(ServerPlayer player) {
        // Viewing status also promotes: a player not yet a Constellation who meets the EP
        // threshold and the story requirement becomes one here and is saved.
        if (!PaidServiceManager.requireActive(player, "Constellations")) return 0;
        CompoundTag data = ConstellationData.data(player);
        if (!data.getBoolean(PD_CONSTELLATION)) {
            double ep = ep(player);
            double threshold = historicalThreshold(player);
            player.sendSystemMessage(Component.literal("Constellation progress:").withStyle(ChatFormatting.GOLD));
            // The threshold depends on NPC sponsorship, e.g. 7,500,000 EP with an NPC sponsor.
            player.sendSystemMessage(requirement("Reach " + number(threshold) + " EP (" + number(ep) + ")", ep >= threshold));
            // storyRequirement is evaluated first so its lines always print; still-short players
            // get 1 because the report itself succeeded.
            if (!storyRequirement(player) || ep < threshold) return 1;
            data.putBoolean(PD_CONSTELLATION, true);
            ConstellationData.save(player, data);
            player.sendSystemMessage(Component.literal("You have become a Constellation.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Possession is granted to any Constellation lacking it on each status call, not only at
        // promotion; the message is sent only when learnSkill succeeds.
        if (storage.getSkill(IntrinsicSkills.POSSESSION.get()).isEmpty() && storage.learnSkill(IntrinsicSkills.POSSESSION.get())) {
            storage.markDirty();
            player.sendSystemMessage(Component.literal("The Historical-grade Possession authority was granted.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // The grade is recomputed from EP, so a Constellation below its threshold is shown as
        // dormant.
        int grade = constellationGrade(player);
        player.sendSystemMessage(Component.literal("Constellation " + sponsorDisplay(player) + ": "
                + (grade > 0 ? GRADES[grade] + "-grade" : "dormant below " + number(historicalThreshold(player)) + " EP")
                + (grade > 0 && grade < 3 ? " (next grade at " + (grade == 1 ? "10,000,000" : "25,000,000") + " EP)" : ""))
                .withStyle(ChatFormatting.GOLD));
        List<String> roster = new ArrayList<>();
        // Read again from ConstellationData after any save above.
        ListTag incarnations = ConstellationData.data(player).getList(PD_INCARNATIONS, Tag.TAG_COMPOUND);
        for (int i = 0; i < incarnations.size(); i++) roster.add(incarnations.getCompound(i).getString("Name"));
        player.sendSystemMessage(Component.literal("Incarnations: " + (roster.isEmpty() ? "none" : String.join(", ", roster)))
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /** Ten completed Stories with two Quasi-Mythical or higher, or one awakened Giant Story. */
    private static boolean storyRequirement(ServerPlayer player) {
        // One awakened Giant Story suffices and skips the other story lines.
        PlayerStoryData stories = PlayerStoryData.get(player);
        if (!stories.awakenedGiantStories().isEmpty()) {
            player.sendSystemMessage(requirement("Awaken a Giant Story", true));
            return true;
        }
        Set<ResourceLocation> completed = stories.completedStories();
        // Completed ids missing from StoryRegistry are left out of the high count but still count
        // toward ten.
        long high = completed.stream().map(StoryRegistry::get).flatMap(Optional::stream)
                .filter(story -> story.grade().power() >= StoryGrade.QUASI_MYTHICAL.power()).count();
        player.sendSystemMessage(requirement("Complete ten Stories (" + completed.size() + ")", completed.size() >= 10));
        player.sendSystemMessage(requirement("Two of them Quasi-Mythical or higher (" + high + ")", high >= 2));
        // E.g. 12 completed with one Quasi-Mythical fails; 10 with two passes.
        return completed.size() >= 10 && high >= 2;
    }

    private static int setAlias(ServerPlayer sponsor, String alias) {
        CompoundTag data = ConstellationData.data(sponsor);
        // Only a Constellation may set an alias, and only once; a stored non-blank alias can't be
        // changed here.
        if (!data.getBoolean(PD_CONSTELLATION)) return fail(sponsor, "Only a Constellation can choose an alias.");
        if (!data.getString(PD_ALIAS).isBlank()) {
            return fail(sponsor, "Your Constellation alias is permanent: " + data.getString(PD_ALIAS) + ".");
        }
        String trimmed = alias.trim();
        // Length is measured after trimming, so "  Star  " stores "Star" and whitespace alone is
        // refused.
        if (trimmed.isEmpty() || trimmed.length() > 48) return fail(sponsor, "An alias has 1 to 48 characters.");
        data.putString(PD_ALIAS, trimmed);
        ConstellationData.save(sponsor, data);
        sponsor.sendSystemMessage(Component.literal("You are now known as " + trimmed + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static int endContract(ServerPlayer sponsor, ServerPlayer incarnation) {
        // Only the recorded sponsor can end the contract.
        if (!isSponsorOf(sponsor, incarnation)) return fail(sponsor, "That player is not your incarnation.");
        CompoundTag data = ConstellationData.data(incarnation);
        SkillStorage storage = SkillAPI.getSkillsFrom(incarnation);
        // Every id in the bestowed list is forgotten; unparsable ids are skipped.
        for (String id : strings(data.getList(PD_BESTOWED, Tag.TAG_STRING))) {
            ResourceLocation ability = ResourceLocation.tryParse(id);
            if (ability != null) storage.forgetSkill(ability);
        }
        storage.markDirty();
        // All three incarnation-side keys are removed, so permanentSponsorOf reads empty and a new
        // contract becomes possible.
        data.remove(PD_SPONSOR);
        data.remove(PD_SPONSOR_NAME);
        data.remove(PD_BESTOWED);
        ConstellationData.save(incarnation, data);
        CompoundTag sponsorData = ConstellationData.data(sponsor);
        ListTag roster = sponsorData.getList(PD_INCARNATIONS, Tag.TAG_COMPOUND);
        // Roster entries are matched by UUID, so every entry for this incarnation is removed.
        roster.removeIf(entry -> ((CompoundTag) entry).getUUID("Id").equals(incarnation.getUUID()));
        sponsorData.put(PD_INCARNATIONS, roster);
        ConstellationData.save(sponsor, sponsorData);
        String name = incarnation.getGameProfile().getName();
        sponsor.sendSystemMessage(Component.literal("Ended the contract with " + name + "; bestowed abilities were revoked.")
                .withStyle(ChatFormatting.YELLOW));
        incarnation.sendSystemMessage(Component.literal(sponsorDisplay(sponsor) + " ended your contract.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Current EP, as opposed to the maximum EP that EvolutionProgress compares against.
     */
    private static double ep(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).getEP();
    }

    private static List<String> strings(ListTag list) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) values.add(list.getString(i));
        return values;
    }

    private static Component requirement(String text, boolean complete) {
        // Green for complete, red for incomplete, with the same bracketed prefix on every
        // condition line.
        return Component.literal((complete ? "[Complete] " : "[Incomplete] ") + text)
                .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private static MutableComponent button(String label, ChatFormatting color, String command) {
        // RUN_COMMAND makes the click run the command as the clicking player.
        return Component.literal(label).withStyle(style -> style.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    private static String number(double value) {
        // Rounds to the nearest whole number and groups digits, e.g. 7499999.6 prints 7,500,000.
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    private static int fail(ServerPlayer player, String message) {
        // Returns 0 so callers can return fail(...) directly as the command result.
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
