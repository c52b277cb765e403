/*
 * Keeps each player's NPC Sponsor record as a CompoundTag under NpcSponsor inside
 * ConstellationData. It is driven by tick (acting once per 20 player ticks), by onDeath and by
 * command methods. Before a sponsor is chosen, tick counts HandTicks and draws a hand of
 * constellation offers when EP passes the next of three thresholds. Accepting an offer stores
 * Sponsor, starts Favor at zero and grants the first Stigma. From then on tick issues timed kill
 * or survive scenarios, which finish() settles with Favor, rewards and completion counters that
 * ManifestationManager reads. Each change reads the record through data() and writes it back whole
 * through save().
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.ScenarioStatRewardHelper;
import com.jz.jeremistensura.skill.ConstellationStigmaSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventDispatcher;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** NPC Sponsor offers, contracts, Favor and Sponsor scenarios. */
public final class NpcSponsorManager {
    /**
     * Name of the player's sponsor subtag inside ConstellationData; reset() removes it entirely.
     */
    private static final String KEY = "NpcSponsor";
    private static final String FILE = "jeremis_tensura_npc_sponsors";
    /**
     * Builds the server-wide Settings: Settings::new when no saved file exists yet, Settings::load
     * otherwise.
     */
    private static final SavedData.Factory<Settings> FACTORY = new SavedData.Factory<>(Settings::new, Settings::load);
    /**
     * Indexed by the Hands counter: the first hand needs 100,000 EP, the second 200,000 and the
     * third 400,000, after which no more are drawn.
     */
    private static final double[] HAND_THRESHOLDS = {100_000.0D, 200_000.0D, 400_000.0D};
    /**
     * Below this EP the automatic personal scenario timer is frozen, not reset.
     */
    private static final double AUTOMATIC_SCENARIO_EP = 100_000.0D;
    /**
     * The index is the difficulty level that selects entries in newScenario's tables. "normal" is
     * level 0 and is reachable only through tick and giveScenario, because requestScenario accepts
     * only the other three.
     */
    private static final List<String> DIFFICULTIES = List.of("normal", "historical", "narrative", "mythical");
    /**
     * In seconds: ten minutes between automatic scenarios and three minutes between manual
     * requests.
     */
    private static final int DEFAULT_SCENARIO_COOLDOWN = 10 * 60;
    private static final int DEFAULT_REQUEST_COOLDOWN = 3 * 60;
    private static final int GIFT_COST = 250;
    private static final int SECONDARY_COST = 100;
    private static final int INTERVENTION_COST = 200;
    private static final int STIGMA_FAVOR = 500;
    /**
     * GIFT_TIERS and GIFT_WEIGHTS pair by index, and the weights sum to 100 to match the
     * nextInt(100) roll in gift().
     */
    private static final String[] GIFT_TIERS = {"low_magisteel_", "high_magisteel_", "mithril_", "orichalcum_"};
    private static final int[] GIFT_WEIGHTS = {40, 30, 20, 10};

    private NpcSponsorManager() {}

    private static final class Settings extends SavedData {
        /**
         * These defaults apply only to a fresh Settings; load() reads missing keys as 0, and the
         * getters turn any non-positive value back into the default.
         */
        int scenarioCooldown = DEFAULT_SCENARIO_COOLDOWN;
        int requestCooldown = DEFAULT_REQUEST_COOLDOWN;

        private static Settings load(CompoundTag tag, HolderLookup.Provider registries) {
            Settings settings = new Settings();
            // A saved tag lacking these keys yields 0 here, which scenarioCooldownSeconds and
            // requestCooldownSeconds treat as "use the default".
            settings.scenarioCooldown = tag.getInt("ScenarioCooldown");
            settings.requestCooldown = tag.getInt("RequestCooldown");
            return settings;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("ScenarioCooldown", scenarioCooldown);
            tag.putInt("RequestCooldown", requestCooldown);
            return tag;
        }
    }

    private static Settings settings(MinecraftServer server) {
        // Stored in the overworld's data storage, so one pair of cooldowns applies to every player
        // and dimension.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    private static CompoundTag data(ServerPlayer player) {
        // A missing record comes back as a new empty compound, so callers must pass the tag to
        // save() for any change to persist.
        return ConstellationData.data(player).getCompound(KEY);
    }

    private static void save(ServerPlayer player, CompoundTag npc) {
        CompoundTag data = ConstellationData.data(player);
        // Replaces the whole subtag, so a caller holding an older copy overwrites anything saved
        // in between.
        data.put(KEY, npc);
        ConstellationData.save(player, data);
    }

    public static Optional<NpcConstellation> sponsor(ServerPlayer player) {
        // A missing Sponsor key reads as an empty string, which byId matches to no constellation,
        // so the player counts as unsponsored.
        return NpcConstellation.byId(data(player).getString("Sponsor"));
    }

    public static boolean hasSponsor(ServerPlayer player) {
        return sponsor(player).isPresent();
    }

    public static int status(ServerPlayer player) {
        NpcConstellation sponsor = sponsor(player).orElse(null);
        if (sponsor == null) return fail(player, "You do not have an NPC Sponsor.");
        CompoundTag data = data(player);
        send(player, "NPC Sponsor: " + sponsor.displayName(), ChatFormatting.GOLD);
        send(player, "Favor: " + data.getInt("Favor"), ChatFormatting.AQUA);
        send(player, "Completed Sponsor scenarios: " + data.getInt("Completed") + " (Narrative "
                + data.getInt("CompletedNarrative") + ", Mythical " + data.getInt("CompletedMythical") + ")", ChatFormatting.AQUA);
        CompoundTag scenario = data.getCompound("Scenario");
        // The interval is read through scenarioCooldownSeconds, so a non-positive stored setting
        // shows as the 600-second default.
        int interval = scenarioCooldownSeconds(player.getServer());
        if (!scenario.isEmpty()) {
            send(player, "Sponsor scenario: " + scenario.getString("State") + " " + scenario.getString("Difficulty")
                    + " — " + condition(scenario), ChatFormatting.AQUA);
        } else {
            // ScenarioTicks counts game ticks, so dividing by 20 gives seconds: with interval 600
            // and 2,400 ticks banked this shows 480, and max() stops it going below 0.
            send(player, "Next personal scenario in " + Math.max(0, interval - data.getInt("ScenarioTicks") / 20)
                    + " seconds (every " + interval + " seconds of play).", ChatFormatting.AQUA);
        }
        // requestWait gives 0 when no request was ever made or a new Minecraft day has begun, so
        // either case prints "ready".
        int wait = requestWait(player, data);
        send(player, wait <= 0 ? "Manual scenario request: ready."
                : "Manual scenario request recharges in " + wait + " seconds or at the next Minecraft day.", ChatFormatting.AQUA);
        return 1;
    }

    public static int listOffers(ServerPlayer player) {
        if (!PaidServiceManager.requireActive(player, "Sponsors")) return 0;
        // NPC offers come from the player's record, while player-constellation contract offers
        // come from RegressorCommand; both are listed together.
        List<String> hand = strings(data(player).getList("Offers", Tag.TAG_STRING));
        List<String> contracts = RegressorCommand.contractOfferNames(player);
        if (hand.isEmpty() && contracts.isEmpty()) {
            send(player, "No Sponsor offers are pending.", ChatFormatting.GRAY);
            return 1;
        }
        send(player, "Sponsor offers:", ChatFormatting.GOLD);
        for (String id : hand) {
            // An id that names no constellation is shown raw rather than dropped.
            String name = NpcConstellation.byId(id).map(NpcConstellation::displayName).orElse(id);
            player.sendSystemMessage(offerLine(name, id));
        }
        // Player contract offers use the constellation name as the command argument. viewOffer,
        // acceptOffer and declineOffer route such names to playerOffer when no NPC offer matches.
        for (String name : contracts) player.sendSystemMessage(offerLine("Player Constellation " + name, name));
        return 1;
    }

    private static MutableComponent offerLine(String label, String id) {
        return Component.literal(label).withStyle(ChatFormatting.AQUA)
                .append(button(" [VIEW]", ChatFormatting.YELLOW, "/jeremistensura sponsor view " + id))
                .append(button(" [ACCEPT]", ChatFormatting.GREEN, "/jeremistensura sponsor accept " + id))
                .append(button(" [DECLINE]", ChatFormatting.RED, "/jeremistensura sponsor decline " + id));
    }

    private static NpcConstellation pendingOffer(ServerPlayer player, String constellation) {
        NpcConstellation offered = NpcConstellation.byId(constellation).orElse(null);
        // Returns a constellation only when the id names one and it is in the current hand, so a
        // known id no longer in the hand falls through to player contract offers.
        return offered != null && strings(data(player).getList("Offers", Tag.TAG_STRING)).contains(offered.id()) ? offered : null;
    }

    public static int viewOffer(ServerPlayer player, String constellation) {
        if (!PaidServiceManager.requireActive(player, "Sponsors")) return 0;
        NpcConstellation offered = pendingOffer(player, constellation);
        if (offered == null) return playerOffer(player, constellation, "view");
        List<ResourceLocation> stigmas = stigmas(offered);
        send(player, offered.displayName() + " offers to become your permanent Sponsor.", ChatFormatting.GOLD);
        // Requires at least one Stigma kind for this constellation, since get(0) throws on an
        // empty list; the extra-Stigma clause appears only when the constellation has more than
        // one.
        send(player, "Accepting grants the Stigma " + stigmas.get(0) + ", Favor progression, personal scenarios, "
                + (stigmas.size() > 1 ? "a further Stigma at " + STIGMA_FAVOR + " Favor, " : "")
                + "reactions and eventual manifestation access.", ChatFormatting.AQUA);
        player.sendSystemMessage(offerLine(offered.displayName(), offered.id()));
        return 1;
    }

    public static int acceptOffer(ServerPlayer player, String constellation) {
        if (!PaidServiceManager.requireActive(player, "Sponsors")) return 0;
        NpcConstellation offered = pendingOffer(player, constellation);
        if (offered == null) return playerOffer(player, constellation, "accept");
        // Having a permanent player-constellation Sponsor blocks accepting an NPC one; the NPC
        // offer stays pending.
        if (RegressorCommand.permanentSponsorOf(player).isPresent()) {
            return fail(player, "You already have a permanent Sponsor.");
        }
        CompoundTag data = data(player);
        data.putString("Sponsor", offered.id());
        data.putInt("Favor", 0);
        // Accepting discards the rest of the hand. Hands and HandTicks are left as they are, but
        // tick no longer draws hands once hasSponsor is true.
        data.remove("Offers");
        // Zeroing ScenarioTicks makes the first personal scenario wait a full interval from
        // acceptance.
        data.putInt("ScenarioTicks", 0);
        // Saved before grant() because grant re-reads the record and saves it with Granted
        // appended; saving this copy afterwards would erase that entry.
        save(player, data);
        ResourceLocation initial = stigmas(offered).get(0);
        grant(player, initial);
        send(player, offered.displayName() + " is now your Sponsor. Initial ability granted: " + initial + ".", ChatFormatting.GOLD);
        StoryEventDispatcher.complete(player, "chosen_by_a_constellation");
        return 1;
    }

    public static int declineOffer(ServerPlayer player, String constellation) {
        if (!PaidServiceManager.requireActive(player, "Sponsors")) return 0;
        NpcConstellation offered = pendingOffer(player, constellation);
        if (offered == null) return playerOffer(player, constellation, "decline");
        CompoundTag data = data(player);
        List<String> hand = strings(data.getList("Offers", Tag.TAG_STRING));
        hand.remove(offered.id());
        data.put("Offers", stringList(hand));
        send(player, "You declined " + offered.displayName() + ".", ChatFormatting.YELLOW);
        // After the last offer is declined, Offers is empty, so tick resumes counting HandTicks
        // toward the next hand from zero.
        if (hand.isEmpty()) {
            // The earning time of the next hand is counted from here.
            data.putInt("HandTicks", 0);
            int hands = data.getInt("Hands");
            // Hands was incremented when this hand was drawn, so it already indexes the next
            // threshold: after the first hand it is 1 and the message names 200,000 EP.
            send(player, hands < HAND_THRESHOLDS.length
                    ? "Every offer in this hand was declined. The next hand appears at " + number(HAND_THRESHOLDS[hands]) + " EP."
                    : "Every offer was declined. No further Sponsor hands will appear.", ChatFormatting.GRAY);
        }
        save(player, data);
        return 1;
    }

    private static int playerOffer(ServerPlayer player, String name, String action) {
        int result = RegressorCommand.contractOffer(player, name, action);
        // A negative result from contractOffer means no player offer has that name; any other
        // value is returned as the command result.
        return result >= 0 ? result : fail(player, "No pending Sponsor offer named " + name + ".");
    }

    public static CompletableFuture<Suggestions> suggestPending(ServerPlayer player, SuggestionsBuilder builder) {
        List<String> pending = strings(data(player).getList("Offers", Tag.TAG_STRING));
        // Suggestions mix NPC constellation ids with player-constellation names, matching what the
        // offer commands accept.
        pending.addAll(RegressorCommand.contractOfferNames(player));
        return SharedSuggestionProvider.suggest(pending, builder);
    }

    public static int viewScenario(ServerPlayer player) {
        CompoundTag scenario = data(player).getCompound("Scenario");
        if (scenario.isEmpty()) return fail(player, "You have no offered or active Sponsor scenario.");
        showScenario(player, scenario);
        return 1;
    }

    public static int acceptScenario(ServerPlayer player) {
        CompoundTag data = data(player);
        CompoundTag scenario = data.getCompound("Scenario");
        // Only an offered scenario can be accepted; an active one, a missing one or any other
        // state is refused.
        if (!"offered".equals(scenario.getString("State"))) return fail(player, "You have no offered Sponsor scenario.");
        scenario.putString("State", "active");
        // Ticks is the countdown tick() lowers by 20 per call, starting from the full limit, e.g.
        // 18,000 for a 15-minute historical scenario.
        scenario.putInt("Ticks", scenario.getInt("Limit"));
        data.put("Scenario", scenario);
        save(player, data);
        send(player, "Sponsor scenario accepted: " + condition(scenario) + ".", ChatFormatting.GREEN);
        return 1;
    }

    public static int declineScenario(ServerPlayer player) {
        CompoundTag data = data(player);
        if (!"offered".equals(data.getCompound("Scenario").getString("State"))) {
            return fail(player, "You have no offered Sponsor scenario.");
        }
        // Declining removes the scenario with no Favor penalty and does not touch the automatic
        // timer.
        data.remove("Scenario");
        save(player, data);
        send(player, "You declined the Sponsor scenario.", ChatFormatting.YELLOW);
        return 1;
    }

    public static int requestScenario(ServerPlayer player, String difficulty, String reward) {
        if (!PaidServiceManager.requireActive(player, "Sponsor scenarios")) return 0;
        if (!hasSponsor(player)) return fail(player, "You do not have an NPC Sponsor.");
        CompoundTag data = data(player);
        // Only one offered or active scenario may exist at a time, whether it was automatic,
        // requested or given.
        if (!data.getCompound("Scenario").isEmpty()) return fail(player, "You already have an offered or active Sponsor scenario.");
        int wait = requestWait(player, data);
        if (wait > 0) {
            return fail(player, "Your Sponsor will answer again in " + wait + " seconds or at the next Minecraft day.");
        }
        String grade = difficulty.toLowerCase(Locale.ROOT);
        if (grade.equals("auto")) {
            int favor = data.getInt("Favor");
            // "auto" picks by Favor: 1,000 or more is mythical, 600 to 999 narrative, and anything
            // lower, including negative Favor, historical.
            grade = favor >= 1_000 ? "mythical" : favor >= 600 ? "narrative" : "historical";
        }
        if (!List.of("historical", "narrative", "mythical").contains(grade)) {
            return fail(player, "Choose historical, narrative or mythical.");
        }
        // An empty request makes newScenario draw a random EP, MP or Probability reward instead.
        String requested = "";
        if (reward != null && !reward.isBlank()) {
            requested = requestedReward(player, reward.trim());
            // requestedReward has already told the player why the reward was refused, so this
            // returns 0 without a second message.
            if (requested.isEmpty()) return 0;
        }
        data.put("Scenario", newScenario(player, grade, requested));
        // RequestTime drives the seconds cooldown, and RequestDay (day time divided by 24,000)
        // lets a new Minecraft day end the cooldown early.
        data.putLong("RequestTime", player.level().getGameTime());
        data.putLong("RequestDay", player.level().getDayTime() / 24_000L);
        save(player, data);
        showScenario(player, data.getCompound("Scenario"));
        return 1;
    }

    /** The typed reward as stored ("item:id" or "skill:id"), or "" after telling the player why it is refused. */
    private static String requestedReward(ServerPlayer player, String reward) {
        // Splits at the first colon, so "item:minecraft:diamond" gives type "item" and id
        // "minecraft:diamond"; input without a colon gets an empty type and falls to the usage
        // message.
        int separator = reward.indexOf(':');
        String type = separator < 0 ? "" : reward.substring(0, separator).toLowerCase(Locale.ROOT);
        ResourceLocation id = separator < 0 ? null : ResourceLocation.tryParse(reward.substring(separator + 1));
        if (id != null) id = RegressorCommand.abilityId(id);
        if (type.equals("item")) {
            if (!player.getServer().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) {
                fail(player, "Item requests are disabled by gamerule sponsorItemRequests.");
                return "";
            }
            // An item must parse, exist in the item registry and pass ConstellationItemWhitelist.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || !ConstellationItemWhitelist.isAllowed(id)) {
                fail(player, "That item can't be requested.");
                return "";
            }
            return "item:" + id;
        }
        if (type.equals("skill")) {
            if (id == null || !requestableSkill(player, id)) {
                fail(player, "That Skill can't be requested.");
                return "";
            }
            return "skill:" + id;
        }
        fail(player, "Use item:<namespace:id> or skill:<namespace:id>.");
        return "";
    }

    private static boolean requestableSkill(ServerPlayer player, ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // Unknown ids, Stigma skills and skills the player already holds are never requestable.
        if (skill == null || skill instanceof ConstellationStigmaSkill
                || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) return false;
        // Unique and Ultimate Tensura skills need the extra gamerule; any other skill passing the
        // checks above is allowed.
        boolean uniqueOrUltimate = skill instanceof Skill tensura
                && (tensura.getType() == Skill.SkillType.UNIQUE || tensura.getType() == Skill.SkillType.ULTIMATE);
        return !uniqueOrUltimate || player.getServer().getGameRules().getBoolean(ModGameRules.SPONSOR_UNIQUE_ULTIMATE_REQUESTS);
    }

    public static CompletableFuture<Suggestions> suggestRewards(ServerPlayer player, SuggestionsBuilder builder) {
        List<String> rewards = new ArrayList<>();
        if (player.getServer().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) {
            // Scans the whole item registry on every suggestion request, keeping only whitelisted
            // items.
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                if (ConstellationItemWhitelist.isAllowed(id)) rewards.add("item:" + id);
            }
        }
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (requestableSkill(player, id)) rewards.add("skill:" + id);
        }
        return SharedSuggestionProvider.suggest(rewards, builder);
    }

    public static int requestFavor(ServerPlayer player, String favor) {
        if (!PaidServiceManager.requireActive(player, "Sponsors")) return 0;
        NpcConstellation sponsor = sponsor(player).orElse(null);
        if (sponsor == null) return fail(player, "You do not have an NPC Sponsor.");
        int current = favor(player);
        switch (favor.toLowerCase(Locale.ROOT)) {
            case "status" -> {
                send(player, sponsor.displayName() + " — Favor " + current, ChatFormatting.GOLD);
                send(player, "Gift: " + GIFT_COST + " Favor. Secondary blessing: " + SECONDARY_COST
                        + " Favor. Intervention: " + INTERVENTION_COST + " Favor. Further Stigmas unlock at "
                        + STIGMA_FAVOR + " Favor. Manifestations need 300, 600 or 1,000 Favor.", ChatFormatting.AQUA);
                return 1;
            }
            case "message" -> {
                // Mood bands: negative Favor is displeased, 0 to 299 interested, 300 or more
                // delighted.
                String mood = current < 0 ? "is displeased with you." : current < 300 ? "is watching your story with interest."
                        : "is delighted by your story.";
                send(player, "[" + sponsor.displayName() + "] " + mood, ChatFormatting.LIGHT_PURPLE);
                return 1;
            }
            case "gift" -> {
                // The cost is checked before the roll, and Favor is deducted only after an item is
                // delivered, so an empty pool costs nothing.
                if (current < GIFT_COST) return fail(player, "A gift costs " + GIFT_COST + " Favor.");
                Item gift = gift(player);
                if (gift == null) return fail(player, sponsor.displayName() + " found no gear to send.");
                ItemStack stack = new ItemStack(gift);
                // If the inventory cannot take the stack it is dropped at the player instead.
                if (!player.getInventory().add(stack)) player.drop(stack, false);
                addFavor(player, -GIFT_COST, false);
                send(player, sponsor.displayName() + " sent you " + BuiltInRegistries.ITEM.getKey(gift) + ".", ChatFormatting.GOLD);
                return 1;
            }
            case "secondary" -> {
                if (current < SECONDARY_COST) return fail(player, "A secondary blessing costs " + SECONDARY_COST + " Favor.");
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * 300, 1));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 300, 0));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 300, 0));
                addFavor(player, -SECONDARY_COST, false);
                send(player, sponsor.displayName() + " bestowed a secondary blessing for five minutes.", ChatFormatting.GOLD);
                return 1;
            }
            case "intervention" -> {
                if (current < INTERVENTION_COST) return fail(player, "An intervention costs " + INTERVENTION_COST + " Favor.");
                player.heal(player.getMaxHealth());
                // Amplifier 2 is Resistance III, lasting 30 seconds.
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 30, 2));
                // Every living entity within 12 blocks of the player's bounding box that is not
                // the player and not allied takes 40 magic damage.
                for (LivingEntity enemy : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(12.0D),
                        target -> target != player && target.isAlive() && !player.isAlliedTo(target))) {
                    enemy.hurt(enemy.damageSources().magic(), 40.0F);
                }
                addFavor(player, -INTERVENTION_COST, false);
                send(player, sponsor.displayName() + " intervened on your behalf.", ChatFormatting.GOLD);
                return 1;
            }
            case "stigma" -> {
                // Picks the first Stigma in stigmas() order that the player lacks. Unlike the
                // other favors, this one does not spend Favor; it only requires 500.
                ResourceLocation next = stigmas(sponsor).stream()
                        .filter(id -> SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty()).findFirst().orElse(null);
                if (next == null) return fail(player, "You already hold every Stigma of " + sponsor.displayName() + ".");
                if (current < STIGMA_FAVOR) return fail(player, "The next Stigma unlocks at " + STIGMA_FAVOR + " Favor.");
                grant(player, next);
                send(player, sponsor.displayName() + " bestowed the Stigma " + next + ".", ChatFormatting.GOLD);
                return 1;
            }
            default -> {
                return fail(player, "Choose status, message, gift, secondary, intervention or stigma.");
            }
        }
    }

    /** Random gear of the weighted tier among Tensura's registered items, or null when none is registered. */
    private static Item gift(ServerPlayer player) {
        // Weighted pick: a roll of 75 exceeds 40, leaving 35, then exceeds 30, leaving 5, which is
        // under 20, so tier 2 (mithril_) is chosen. The loop stays in range because the weights
        // sum to 100.
        int roll = player.getRandom().nextInt(100);
        int tier = 0;
        while (roll >= GIFT_WEIGHTS[tier]) roll -= GIFT_WEIGHTS[tier++];
        List<Item> pool = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.get(id);
            // Gear means tensura-namespace items whose path starts with the tier prefix and whose
            // default stack size is 1.
            if (id.getNamespace().equals("tensura") && id.getPath().startsWith(GIFT_TIERS[tier])
                    && item.getDefaultMaxStackSize() == 1) pool.add(item);
        }
        return pool.isEmpty() ? null : pool.get(player.getRandom().nextInt(pool.size()));
    }

    public static int reset(ServerPlayer player) {
        // Order: remove the manifestation, forget every skill listed in Granted, then drop the
        // whole record, including Hands, so offers start again from the first threshold.
        ManifestationManager.remove(player);
        // Only skills recorded by grant() are forgotten; skills the player gained another way are
        // kept.
        for (String id : strings(data(player).getList("Granted", Tag.TAG_STRING))) {
            ResourceLocation skill = ResourceLocation.tryParse(id);
            if (skill != null) SkillAPI.getSkillsFrom(player).forgetSkill(skill);
        }
        CompoundTag data = ConstellationData.data(player);
        data.remove(KEY);
        ConstellationData.save(player, data);
        send(player, "Your NPC Sponsor record was reset.", ChatFormatting.YELLOW);
        return 1;
    }

    public static int giveScenario(ServerPlayer player, String difficulty) {
        if (!hasSponsor(player)) return fail(player, "You do not have an NPC Sponsor.");
        CompoundTag data = data(player);
        if (!data.getCompound("Scenario").isEmpty()) return fail(player, "You already have an offered or active Sponsor scenario.");
        String grade = difficulty.toLowerCase(Locale.ROOT);
        // Unlike requestScenario, this accepts "normal" and skips the paid-service check and the
        // request cooldown.
        if (!DIFFICULTIES.contains(grade)) return fail(player, "Choose normal, historical, narrative or mythical.");
        data.put("Scenario", newScenario(player, grade, ""));
        save(player, data);
        showScenario(player, data.getCompound("Scenario"));
        return 1;
    }

    public static int favor(ServerPlayer player) {
        return data(player).getInt("Favor");
    }

    /**
     * Stores the value without clamping, so Favor can go negative.
     */
    public static void setFavor(ServerPlayer player, int amount, boolean notify) {
        CompoundTag data = data(player);
        data.putInt("Favor", amount);
        save(player, data);
        if (notify) send(player, "Your Sponsor Favor is now " + amount + ".", ChatFormatting.LIGHT_PURPLE);
    }

    public static void addFavor(ServerPlayer player, int amount, boolean notify) {
        // Read, add, write: 260 Favor minus a 250 gift cost leaves 10.
        setFavor(player, favor(player) + amount, notify);
    }

    public static int scenarioCooldownSeconds(MinecraftServer server) {
        int seconds = settings(server).scenarioCooldown;
        // A non-positive stored value, including a missing setting read as 0, falls back to 600
        // seconds.
        return seconds > 0 ? seconds : DEFAULT_SCENARIO_COOLDOWN;
    }

    public static int setScenarioCooldown(MinecraftServer server, int seconds) {
        Settings settings = settings(server);
        // Stores the value as given; a non-positive one takes effect as the default through
        // scenarioCooldownSeconds.
        settings.scenarioCooldown = seconds;
        settings.setDirty();
        return seconds;
    }

    public static int resetScenarioCooldown(MinecraftServer server) {
        return setScenarioCooldown(server, DEFAULT_SCENARIO_COOLDOWN);
    }

    public static int requestCooldownSeconds(MinecraftServer server) {
        int seconds = settings(server).requestCooldown;
        return seconds > 0 ? seconds : DEFAULT_REQUEST_COOLDOWN;
    }

    public static int setRequestCooldown(MinecraftServer server, int seconds) {
        Settings settings = settings(server);
        settings.requestCooldown = seconds;
        settings.setDirty();
        return seconds;
    }

    public static int resetRequestCooldown(MinecraftServer server) {
        return setRequestCooldown(server, DEFAULT_REQUEST_COOLDOWN);
    }

    public static int completedScenarios(ServerPlayer player) {
        return data(player).getInt("Completed");
    }

    public static int completedNarrativeScenarios(ServerPlayer player) {
        return data(player).getInt("CompletedNarrative");
    }

    public static int completedMythicalScenarios(ServerPlayer player) {
        return data(player).getInt("CompletedMythical");
    }

    public static int setScenarioCount(ServerPlayer player, String type, int amount, boolean add) {
        // Any type other than narrative or mythical updates the total Completed counter.
        String key = switch (type.toLowerCase(Locale.ROOT)) {
            case "narrative" -> "CompletedNarrative";
            case "mythical" -> "CompletedMythical";
            default -> "Completed";
        };
        CompoundTag data = data(player);
        // Clamped at zero: adding -5 to 3 stores 0.
        int updated = Math.max(0, add ? data.getInt(key) + amount : amount);
        data.putInt(key, updated);
        save(player, data);
        return updated;
    }

    /** Every second of play: Sponsor hands for sponsorless players, personal scenario timers for sponsored ones. */
    public static void tick(ServerPlayer player) {
        // Acts only on every 20th player tick and only while the paid service is active, so every
        // counter below advances by 20 ticks per call.
        if (player.tickCount % 20 != 0 || !PaidServiceManager.isActive(player.getServer())) return;
        CompoundTag data = data(player);
        double ep = TensuraStorages.getExistenceFrom(player).getEP();
        if (!hasSponsor(player)) {
            int hands = data.getInt("Hands");
            // Stops after three hands have been drawn, or while a hand is still pending.
            if (hands >= HAND_THRESHOLDS.length || !data.getList("Offers", Tag.TAG_STRING).isEmpty()) return;
            // HandTicks keeps growing even while EP is below the threshold, so a longer wait means
            // a smaller hand in drawHand.
            int handTicks = data.getInt("HandTicks") + 20;
            data.putInt("HandTicks", handTicks);
            // A hand also needs no permanent player-constellation Sponsor; otherwise only the
            // timer advances.
            if (ep >= HAND_THRESHOLDS[hands] && RegressorCommand.permanentSponsorOf(player).isEmpty()) {
                drawHand(player, data, handTicks);
            }
            save(player, data);
            return;
        }
        CompoundTag scenario = data.getCompound("Scenario");
        if (scenario.isEmpty()) {
            // Below 100,000 EP nothing is saved, so ScenarioTicks keeps its value until EP
            // recovers.
            if (ep < AUTOMATIC_SCENARIO_EP) return;
            int ticks = data.getInt("ScenarioTicks") + 20;
            // Seconds times 20 gives ticks: the default 600 seconds is 12,000 ticks, about 600
            // calls of this method.
            if (ticks >= scenarioCooldownSeconds(player.getServer()) * 20) {
                ticks = 0;
                data.put("Scenario", newScenario(player, "normal", ""));
                send(player, "Your Sponsor issued a personal scenario. Use /jeremistensura sponsor scenario view.", ChatFormatting.AQUA);
            }
            data.putInt("ScenarioTicks", ticks);
            save(player, data);
        } else if ("active".equals(scenario.getString("State"))) {
            int left = scenario.getInt("Ticks") - 20;
            scenario.putInt("Ticks", left);
            // For survive objectives progress is elapsed seconds: a Limit of 18,000 with 6,000
            // ticks left gives 600.
            if (scenario.getString("Objective").equals("survive")) scenario.putInt("Progress", (scenario.getInt("Limit") - left) / 20);
            data.put("Scenario", scenario);
            save(player, data);
            // Saved before finish() because finish re-reads the record. Running out of time clears
            // a survive scenario and fails a kill scenario.
            if (left <= 0) finish(player, scenario.getString("Objective").equals("survive"));
        }
    }

    private static void drawHand(ServerPlayer player, CompoundTag data, int handTicks) {
        int minutes = handTicks / 1200;
        // Hand size shrinks with whole minutes waited: up to 15 gives 5 offers, up to 30 gives 4,
        // up to 60 gives 3, and longer gives 2; 45 minutes yields 3.
        int size = minutes <= 15 ? 5 : minutes <= 30 ? 4 : minutes <= 60 ? 3 : 2;
        // Drawn constellations are removed from the pool, so a hand holds distinct offers; at most
        // 5 are drawn from 10.
        List<NpcConstellation> pool = new ArrayList<>(List.of(NpcConstellation.values()));
        List<String> hand = new ArrayList<>();
        while (hand.size() < size) hand.add(pool.remove(player.getRandom().nextInt(pool.size())).id());
        data.put("Offers", stringList(hand));
        data.putInt("Hands", data.getInt("Hands") + 1);
        send(player, "A new Sponsor hand appeared. Open Sponsors & Constellations or use /jeremistensura sponsor offers.",
                ChatFormatting.LIGHT_PURPLE);
    }

    /** Kill credit for the killer's active defeat scenario, and failure of a dying player's survival scenario. */
    public static void onDeath(LivingEntity victim, DamageSource source) {
        // Any living entity a player kills, other than the player, counts toward that player's
        // active kill scenario.
        if (source.getEntity() instanceof ServerPlayer killer && killer != victim) {
            CompoundTag data = data(killer);
            CompoundTag scenario = data.getCompound("Scenario");
            if ("active".equals(scenario.getString("State")) && scenario.getString("Objective").equals("kill")) {
                int progress = scenario.getInt("Progress") + 1;
                scenario.putInt("Progress", progress);
                data.put("Scenario", scenario);
                save(killer, data);
                // Saved first because finish() re-reads the record from storage.
                if (progress >= scenario.getInt("Target")) finish(killer, true);
            }
        }
        // Re-reads the victim's record, so a scenario the kill credit above just finished is
        // already gone.
        if (victim instanceof ServerPlayer player
                && "active".equals(data(player).getCompound("Scenario").getString("State"))
                && data(player).getCompound("Scenario").getString("Objective").equals("survive")) {
            finish(player, false);
        }
    }

    private static CompoundTag newScenario(ServerPlayer player, String difficulty, String reward) {
        // difficulty must be one of DIFFICULTIES, which every caller checks before reaching here.
        int level = DIFFICULTIES.indexOf(difficulty);
        // scale multiplies the random stat reward: 1, 5, 25 or 100 from normal to mythical.
        int scale = new int[]{1, 5, 25, 100}[level];
        int minutes = new int[]{10, 15, 20, 30}[level];
        // Objectives alternate: defeat, then survive.
        boolean survive = completedScenarios(player) % 2 == 1;
        // Objectives alternate on the Completed count: even gives kill and odd gives survive, so
        // failed or declined scenarios do not advance the alternation.
        CompoundTag scenario = new CompoundTag();
        scenario.putString("State", "offered");
        scenario.putString("Difficulty", difficulty);
        scenario.putString("Objective", survive ? "survive" : "kill");
        // A survive target is in seconds, e.g. 900 for historical; a kill target is 10, 25, 50 or
        // 100 entities.
        scenario.putInt("Target", survive ? minutes * 60 : new int[]{10, 25, 50, 100}[level]);
        // Limit is in ticks at 1,200 per minute, e.g. 12,000 for normal.
        scenario.putInt("Limit", minutes * 1200);
        // Favor gained is 20, 40, 60 or 80 and Favor lost is 10, 20, 30 or 40, by difficulty
        // level.
        scenario.putInt("Favor", 20 * (level + 1));
        scenario.putInt("FavorLoss", 10 * (level + 1));
        if (reward.isEmpty()) {
            reward = switch (player.getRandom().nextInt(3)) {
                // At narrative scale 25 this gives 500,000 EP, 250,000 MP or 25,000 Probability.
                case 0 -> "ep:" + 20_000 * scale;
                case 1 -> "mp:" + 10_000 * scale;
                default -> "probability:" + 1_000 * scale;
            };
        }
        scenario.putString("Reward", reward);
        return scenario;
    }

    private static void showScenario(ServerPlayer player, CompoundTag scenario) {
        boolean offered = "offered".equals(scenario.getString("State"));
        String sponsor = sponsor(player).map(NpcConstellation::displayName).orElse("your Sponsor");
        send(player, "[Sponsor Scenario — " + capitalize(scenario.getString("Difficulty")) + "] "
                + (offered ? "Offered" : "Active"), ChatFormatting.AQUA);
        send(player, "Category: Personal, issued by " + sponsor, ChatFormatting.GRAY);
        send(player, "Clear condition: " + condition(scenario), ChatFormatting.WHITE);
        // Remaining seconds appear only once the scenario is active and Ticks has been set.
        send(player, "Time limit: " + scenario.getInt("Limit") / 1200 + " minutes"
                + (offered ? "" : " (" + scenario.getInt("Ticks") / 20 + " seconds left)"), ChatFormatting.WHITE);
        send(player, "Reward: " + rewardText(scenario.getString("Reward")) + ", +" + scenario.getInt("Favor") + " Favor", ChatFormatting.GREEN);
        send(player, "Failure: Weakness and -" + scenario.getInt("FavorLoss") + " Favor", ChatFormatting.RED);
        if (offered) {
            player.sendSystemMessage(button("[ACCEPT]", ChatFormatting.GREEN, "/jeremistensura sponsor scenario accept")
                    .append(button(" [DECLINE]", ChatFormatting.RED, "/jeremistensura sponsor scenario decline")));
        }
    }

    private static String condition(CompoundTag scenario) {
        // The survive line shows the target divided by 60 as minutes, plus progress in seconds.
        return scenario.getString("Objective").equals("survive")
                ? "Survive for " + scenario.getInt("Target") / 60 + " minutes (" + scenario.getInt("Progress") + "/" + scenario.getInt("Target") + " s)"
                : "Defeat " + scenario.getInt("Target") + " living entities (" + scenario.getInt("Progress") + "/" + scenario.getInt("Target") + ")";
    }

    private static String rewardText(String reward) {
        int separator = reward.indexOf(':');
        // Expects a colon in the reward; every value stored by newScenario and requestedReward has
        // one.
        String type = reward.substring(0, separator);
        String value = reward.substring(separator + 1);
        return switch (type) {
            case "ep" -> number(Double.parseDouble(value)) + " EP";
            case "mp" -> number(Double.parseDouble(value)) + " maximum MP";
            case "probability" -> number(Double.parseDouble(value)) + " Probability";
            case "item" -> "the item " + value;
            // The default branch covers "skill:" rewards.
            default -> "the Skill " + value;
        };
    }

    private static void finish(ServerPlayer player, boolean success) {
        CompoundTag data = data(player);
        CompoundTag scenario = data.getCompound("Scenario");
        // The scenario is removed from this copy before either branch saves, so success and
        // failure both clear it.
        data.remove("Scenario");
        String difficulty = scenario.getString("Difficulty");
        if (!success) {
            // Failure subtracts FavorLoss without clamping, applies Weakness II for five minutes
            // and advances no completion counter.
            data.putInt("Favor", data.getInt("Favor") - scenario.getInt("FavorLoss"));
            save(player, data);
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 300, 1));
            send(player, "[Sponsor Scenario failed] You lost " + scenario.getInt("FavorLoss") + " Favor.", ChatFormatting.RED);
            return;
        }
        // Success adds Favor and advances Completed, plus the Narrative or Mythical counter that
        // ManifestationManager's tiers check.
        data.putInt("Favor", data.getInt("Favor") + scenario.getInt("Favor"));
        data.putInt("Completed", data.getInt("Completed") + 1);
        if (difficulty.equals("narrative")) data.putInt("CompletedNarrative", data.getInt("CompletedNarrative") + 1);
        if (difficulty.equals("mythical")) data.putInt("CompletedMythical", data.getInt("CompletedMythical") + 1);
        // Saved before the reward, because a skill reward runs grant(), which re-reads and saves
        // the record.
        save(player, data);
        String reward = scenario.getString("Reward");
        // Splitting at the first colon keeps an item or skill id's namespace, e.g.
        // "item:minecraft:diamond" leaves "minecraft:diamond".
        String value = reward.substring(reward.indexOf(':') + 1);
        switch (reward.substring(0, reward.indexOf(':'))) {
            case "ep" -> ScenarioStatRewardHelper.addExistencePoints(player, Double.parseDouble(value));
            case "mp" -> ScenarioStatRewardHelper.addToMaximum(player, "magicule", Double.parseDouble(value));
            case "probability" -> ConstellationData.addProbability(player, Double.parseDouble(value));
            case "item" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(value)));
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            default -> grant(player, ResourceLocation.tryParse(value));
        }
        // Clearing restores HP, current MP and Aura.
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
        // The coin grade depends on difficulty: historical B, narrative A, mythical S, normal D.
        CoinManager.add(player, CoinManager.scenarioReward(switch (difficulty) {
            case "historical" -> "B";
            case "narrative" -> "A";
            case "mythical" -> "S";
            default -> "D";
        }));
        send(player, "[Sponsor Scenario cleared] Reward: " + rewardText(reward) + ", +" + scenario.getInt("Favor") + " Favor.",
                ChatFormatting.GOLD);
    }

    private static int requestWait(ServerPlayer player, CompoundTag data) {
        // A player who never made a request can request at once.
        if (!data.contains("RequestTime")) return 0;
        // A new day index since the request ends the wait regardless of seconds elapsed.
        if (player.level().getDayTime() / 24_000L > data.getLong("RequestDay")) return 0;
        long elapsed = player.level().getGameTime() - data.getLong("RequestTime");
        // Remaining seconds equal the cooldown minus elapsed seconds: 180 − 50 = 130, never below
        // 0.
        return (int) Math.max(0L, requestCooldownSeconds(player.getServer()) - elapsed / 20L);
    }

    /** The Stigma skills of a constellation, in order. */
    private static List<ResourceLocation> stigmas(NpcConstellation constellation) {
        List<ResourceLocation> ids = new ArrayList<>();
        // Ids follow the declaration order of Kind, so the first one matching this constellation
        // is the initial Stigma granted on acceptance.
        for (ConstellationStigmaSkill.Kind kind : ConstellationStigmaSkill.Kind.values()) {
            if (kind.sponsor() == constellation) {
                ids.add(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "stigma_" + kind.name().toLowerCase(Locale.ROOT)));
            }
        }
        return ids;
    }

    /** Grants a Sponsor-bestowed ability directly and records it, so that a reset can revoke it. */
    private static void grant(ServerPlayer player, ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // When the skill is unknown or learnSkill reports failure, nothing is recorded, so reset()
        // never forgets a skill this method did not add.
        if (skill == null || !SkillAPI.getSkillsFrom(player).learnSkill(skill)) return;
        SkillAPI.getSkillsFrom(player).markDirty();
        CompoundTag data = data(player);
        // getList gives a new empty list when Granted is missing, so the list is put back on the
        // record before saving.
        ListTag granted = data.getList("Granted", Tag.TAG_STRING);
        granted.add(StringTag.valueOf(id.toString()));
        data.put("Granted", granted);
        save(player, data);
    }

    private static List<String> strings(ListTag list) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) values.add(list.getString(i));
        return values;
    }

    private static ListTag stringList(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        return list;
    }

    private static MutableComponent button(String label, ChatFormatting color, String command) {
        // Clicking the text runs the command as the clicking player.
        return Component.literal(label).withStyle(style -> style.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String number(double value) {
        // Rounds to the nearest whole number and groups thousands in the root locale, e.g.
        // 2500000.4 becomes 2,500,000.
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    private static void send(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
