/*
 * Runs the Deadly Sentencing skill's two halves on the server: owner-bound judicial weapons, and a
 * court that judges a defendant's recorded crimes. Crimes are gathered from hits and killings into
 * the offender's persistent data. openCourt turns them into 3 or 5 charges. The server tick
 * re-offers menus, and handleGui moves each charge through a plea prediction, an evidence ruling,
 * an optional vote and a verdict, earning Sentence Points. pronounce looks up a punishment row by
 * those points. A Death Penalty is kept in SENTENCES, which keeps the caster's weapon as the
 * Executioner's Sword until tick finds the sentence over. COURTS and SENTENCES are static maps
 * that exist only in memory, and init's skill listener reads them to block skills in court.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

/**
 * Deadly Sentencing: the owner-bound judicial weapons and the court (guidebook I.3.DS / I.3.DL).
 */
public final class DeadlySentencingManager {

    private DeadlySentencingManager() {}

    /**
     * Custom data key holding the owner's UUID on a manifested weapon; isAuthorizedWeapon and
     * ownedBy compare it to the player.
     */
    private static final String TAG_OWNER = "JeremisJudicialOwner";
    /**
     * Marks a weapon stack as created by manifest; stacks without it are never treated as judicial
     * manifestations.
     */
    private static final String TAG_MANIFESTED = "JeremisJudicialManifested";
    /**
     * Persistent-data list of crime strings on the offender, kept without duplicates and capped at
     * 16 by recordCrime.
     */
    private static final String PD_CRIMES = "JeremisRecordedCrimes";
    /**
     * The array index is the choice number in court|predict and court|plea actions, so CONFESS and
     * SILENCE must keep matching indices 0 and 1.
     */
    private static final String[] PLEAS = {"Confess", "Silence", "Deny"};
    private static final String[] PLEA_DETAILS = {"The defendant admits the charge", "The defendant refuses to answer", "The defendant denies the charge"};
    /**
     * Index order matches the evidence codes in Court.evidence: 0 proves, 1 is inconclusive, 2
     * does not prove.
     */
    private static final String[] EVIDENCE = {"Proves the Case", "Inconclusive", "Does Not Prove the Case"};
    private static final int CONFESS = 0;
    private static final int SILENCE = 1;
    /**
     * Court stages in order. tickCourt treats any stage other than the first three as the verdict
     * screen.
     */
    private static final int CHOICE = 0;
    private static final int EVIDENCE_STAGE = 1;
    private static final int VOTE = 2;
    private static final int VERDICT = 3;
    // Punishment by Sentence Points: {confiscation seconds, Death Sentence seconds (-1 unlimited), required hits, caster regeneration seconds}.
    private static final int[][] UNIQUE_TABLE = {
            {0, 0, 0, 0}, {10, 0, 0, 0}, {20, 0, 0, 0}, {0, 30, 5, 0}, {0, 45, 5, 0}, {20, 30, 5, 0}, {30, 45, 5, 0},
            {30, 45, 5, 0}, {30, 45, 3, 0}, {30, 45, 3, 0}, {30, 60, 3, 0}, {30, 60, 3, 0}, {45, 60, 3, 0}};
    /**
     * Rows are indexed by final Sentence Points and capped at the last row. A Divine Law court
     * scores at most 2 points on each of 5 charges, or 20 when doubled by a retrial, which is
     * exactly the last index. For example, 6 points doubled to 12 gives 60s of confiscation, a 90s
     * 4-hit Death Sentence and 10s of regeneration.
     */
    private static final int[][] DIVINE_LAW_TABLE = {
            {0, 0, 0, 0}, {15, 0, 0, 0}, {30, 0, 0, 0}, {60, 0, 0, 0}, {0, 30, 5, 0}, {0, 60, 5, 0}, {0, 90, 5, 0},
            {45, 60, 5, 0}, {60, 90, 5, 0}, {60, 60, 4, 0}, {60, 90, 4, 0}, {60, 90, 4, 0}, {60, 90, 4, 10}, {60, 90, 4, 10},
            {60, 90, 4, 15}, {60, 90, 4, 15}, {60, 90, 3, 15}, {60, 90, 3, 15}, {60, -1, 3, 15}, {60, -1, 3, 15}, {60, -1, 1, 15}};

    /**
     * Keyed by the caster's UUID, so a caster runs at most one court at a time.
     */
    private static final Map<UUID, Court> COURTS = new HashMap<>();
    /**
     * Keyed by the defendant's UUID, so a new sentence on the same target replaces the earlier one
     * and its strike count.
     */
    private static final Map<UUID, Sentence> SENTENCES = new HashMap<>();

    private static final class Sentence {
        final UUID caster;
        /**
         * Strikes still needed. handleIncomingDamage counts it down, and the strike that reaches 0
         * is the killing one.
         */
        int hits;

        Sentence(UUID caster, int hits) {
            this.caster = caster;
            this.hits = hits;
        }
    }

    /**
     * Mutable state of one hearing, changed only by handleGui, tickCourt and the helpers they
     * call.
     */
    private static final class Court {
        final UUID caster;
        final UUID defendant;
        final boolean divineLaw;
        final ManasSkillInstance instance;
        /**
         * Insertion-ordered with no duplicates. It holds every living entity caught in the domain
         * plus the defendant, but never the caster.
         */
        final Set<UUID> participants = new LinkedHashSet<>();
        final List<String> charges = new ArrayList<>();
        /**
         * One evidence code per charge: the answer the caster must pick to earn the evidence
         * point.
         */
        final List<Integer> evidence = new ArrayList<>();
        /**
         * 0 means Guilty and 1 means Not Guilty. Offline and non-player participants get random
         * votes.
         */
        final Map<UUID, Integer> votes = new HashMap<>();
        int charge;
        int stage = CHOICE;
        /**
         * -1 means the caster hasn't predicted yet. prediction and plea together both decide when
         * the charge moves on.
         */
        int prediction = -1;
        int plea = -1;
        int points;
        /**
         * Game time before which tickCourt offers nothing and handleGui refuses every action.
         */
        long waitUntil;
        /**
         * Set once the current stage's screens have been offered. After that, tickCourt re-offers
         * only once per second.
         */
        boolean shown;
        boolean retrial;
        /**
         * Set by a binding admission. Together with retrial, it hides and refuses the Retrial
         * option.
         */
        boolean retrialForbidden;

        Court(ServerPlayer caster, LivingEntity defendant, boolean divineLaw, ManasSkillInstance instance) {
            this.caster = caster.getUUID();
            this.defendant = defendant.getUUID();
            this.divineLaw = divineLaw;
            this.instance = instance;
        }
    }

    public static void init() {
        // Every server-side skill activation passes through this listener, and interruptFalse
        // stops the activation.
        SkillEvents.ACTIVATE_SKILL.register((selected, actor, key, mode) -> {
            if (actor == null || actor.level().isClientSide()) return EventResult.pass();
            // Confiscation blocks every skill, with no exception for Deadly Sentencing.
            if (actor.hasEffect(ModEffects.JUDICIAL_CONFISCATION)) {
                NewSkillSupport.send(actor, "[JUDGEMAN] Your Skills are confiscated.", ChatFormatting.GOLD);
                return EventResult.interruptFalse();
            }
            Court court = courtOf(actor);
            // Inside a court, only the caster's own Deadly Sentencing goes through, which lets a
            // second activation reach openCourt and adjourn.
            if (court != null && !(court.caster.equals(actor.getUUID()) && selected.get().getSkill() instanceof DeadlySentencingSkill)) {
                NewSkillSupport.send(actor, "[JUDGEMAN] Skills are prohibited in court.", ChatFormatting.GOLD);
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    // ---------------------------------------------------------------- weapons

    public static void summonWeapon(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // The cooldown is checked before MP is taken, so a summon on cooldown costs nothing.
        if (instance.onCoolDown(mode)) return;
        if (!NewSkillSupport.consumeMagicules(player, 5_000.0D)) {
            NewSkillSupport.send(player, "Summon Gavel needs 5,000 MP.", ChatFormatting.RED);
            return;
        }
        // Earlier manifestations are cleared first, so only the new weapon is left in the
        // inventory.
        removeManifested(player);
        JudicialWeaponItem.Kind kind = hasActiveSentence(player) ? JudicialWeaponItem.Kind.EXECUTIONERS_SWORD : JudicialWeaponItem.Kind.GAVEL;
        // When the inventory has no room, the 5,000 MP is put back and the cooldown is left unset.
        if (!player.getInventory().add(manifest(player, kind))) {
            refund(player, 5_000.0D);
            NewSkillSupport.send(player, "There is no room for the Gavel.", ChatFormatting.RED);
            return;
        }
        instance.setCoolDown(1, mode);
        instance.addMasteryPoint(player);
        NewSkillSupport.send(player, kind == JudicialWeaponItem.Kind.GAVEL ? "[JUDGEMAN] The Gavel answers your summons."
                : "[JUDGEMAN] A Death Penalty stands: the Executioner's Sword answers.", ChatFormatting.GOLD);
    }

    public static boolean isManifestedWeapon(ItemStack stack) {
        // Only JudicialWeaponItem stacks carrying the manifested flag count; any other stack, or
        // null, is false.
        return stack != null && stack.getItem() instanceof JudicialWeaponItem && data(stack).getBoolean(TAG_MANIFESTED);
    }

    public static boolean isAuthorizedWeapon(ServerPlayer player, ItemStack stack, JudicialWeaponItem.Kind kind) {
        CompoundTag data = data(stack);
        // The owner must match and still hold the skill. The Executioner's Sword also needs one of
        // the caster's sentences to be live.
        return isManifestedWeapon(stack) && data.hasUUID(TAG_OWNER) && data.getUUID(TAG_OWNER).equals(player.getUUID())
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DEADLY_SENTENCING.get()).isPresent()
                && (kind != JudicialWeaponItem.Kind.EXECUTIONERS_SWORD || hasActiveSentence(player));
    }

    /** True while a Death Penalty of this caster is live on some target. */
    public static boolean hasActiveSentence(ServerPlayer player) {
        for (Map.Entry<UUID, Sentence> entry : SENTENCES.entrySet()) {
            if (!entry.getValue().caster.equals(player.getUUID())) continue;
            LivingEntity target = living(player.getServer(), entry.getKey());
            // A sentence counts only while its target is loaded, alive and still under
            // DEATH_PENALTY.
            if (target != null && target.isAlive() && target.hasEffect(ModEffects.DEATH_PENALTY)) return true;
        }
        return false;
    }

    /** Swaps Gavel and Long Gavel in the hand. */
    public static void transformGavel(ServerPlayer player, InteractionHand hand, JudicialWeaponItem.Kind kind) {
        // Any kind other than GAVEL, the Executioner's Sword included, turns into a plain Gavel.
        JudicialWeaponItem.Kind next = kind == JudicialWeaponItem.Kind.GAVEL ? JudicialWeaponItem.Kind.LONG_GAVEL : JudicialWeaponItem.Kind.GAVEL;
        player.setItemInHand(hand, manifest(player, next));
        NewSkillSupport.send(player, next == JudicialWeaponItem.Kind.GAVEL ? "Gavel" : "Long Gavel", ChatFormatting.GOLD);
    }

    private static ItemStack manifest(ServerPlayer owner, JudicialWeaponItem.Kind kind) {
        Item item = switch (kind) {
            case GAVEL -> ModItems.GAVEL.get();
            case LONG_GAVEL -> ModItems.LARGE_GAVEL.get();
            case EXECUTIONERS_SWORD -> ModItems.EXECUTIONERS_SWORD.get();
        };
        ItemStack stack = new ItemStack(item);
        CompoundTag data = new CompoundTag();
        data.putUUID(TAG_OWNER, owner.getUUID());
        data.putBoolean(TAG_MANIFESTED, true);
        // Owner and flag live in CUSTOM_DATA, which is what data reads back.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    private static CompoundTag data(ItemStack stack) {
        // copyTag returns a copy, so changing the result never writes back to the stack.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static boolean ownedBy(ItemStack stack, ServerPlayer player) {
        return isManifestedWeapon(stack) && data(stack).hasUUID(TAG_OWNER) && data(stack).getUUID(TAG_OWNER).equals(player.getUUID());
    }

    private static void removeManifested(ServerPlayer player) {
        // Walks every slot of the inventory container and clears each stack this player owns.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (ownedBy(player.getInventory().getItem(slot), player)) player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
    }

    /** A Death Penalty forces the manifestation into the Executioner's Sword; its end turns it back into the Gavel. */
    private static void reshape(ServerPlayer player, boolean sword) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!ownedBy(stack, player)) continue;
            // Only stacks of the wrong shape are replaced. A Long Gavel stays when sword is false,
            // but becomes the sword when sword is true.
            boolean isSword = ((JudicialWeaponItem) stack.getItem()).kind() == JudicialWeaponItem.Kind.EXECUTIONERS_SWORD;
            if (isSword != sword) player.getInventory().setItem(slot, manifest(player, sword ? JudicialWeaponItem.Kind.EXECUTIONERS_SWORD : JudicialWeaponItem.Kind.GAVEL));
        }
    }

    // ---------------------------------------------------------------- crimes, strikes, ticking

    /** Records crimes and counts Executioner's Sword strikes; true cancels the hit (violence in court, Certain Death). */
    public static boolean handleIncomingDamage(LivingEntity victim, DamageSource source) {
        // Ignores the client, damage without a living source and self-inflicted damage.
        if (victim.level().isClientSide() || !(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) return false;
        // Any hit where either side is in a court is cancelled, whatever its source.
        if (courtOf(victim) != null || courtOf(attacker) != null) {
            NewSkillSupport.send(attacker, "[JUDGEMAN] Violence is prohibited in court.", ChatFormatting.GOLD);
            return true;
        }
        // Only hits on players are recorded as Assault, and recordCrime skips a repeat of the same
        // charge text.
        if (victim instanceof Player target) recordCrime(attacker, "Assault on " + target.getGameProfile().getName());
        Sentence sentence = SENTENCES.get(victim.getUUID());
        // Strikes count only from the sentencing caster, on a target still under DEATH_PENALTY,
        // with an authorized sword in the main hand.
        if (sentence == null || !(attacker instanceof ServerPlayer caster) || !sentence.caster.equals(caster.getUUID())
                || !victim.hasEffect(ModEffects.DEATH_PENALTY)
                || !isAuthorizedWeapon(caster, caster.getMainHandItem(), JudicialWeaponItem.Kind.EXECUTIONERS_SWORD)) return false;
        // Example: with 3 hits, the first two strikes leave 2 and then 1 and land normally, and
        // the third runs the execution.
        if (--sentence.hits > 0) {
            NewSkillSupport.send(caster, "Death Sentence: " + sentence.hits + (sentence.hits == 1 ? " strike remains." : " strikes remain."), ChatFormatting.DARK_RED);
            return false;
        }
        // The effect is removed before kill, so tick drops the sentence on its next pass and can
        // reshape the sword back.
        victim.removeEffect(ModEffects.DEATH_PENALTY);
        caster.getServer().getPlayerList().broadcastSystemMessage(Component.literal("[JUDGEMAN] Certain Death: the sentence on "
                + victim.getName().getString() + " is carried out.").withStyle(ChatFormatting.DARK_RED), false);
        victim.kill();
        // Returning true cancels this hit, since kill has already ended the target.
        return true;
    }

    public static void onDeath(LivingEntity entity, DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity killer) || killer == entity) return;
        // Killing a player is Murder, killing a non-player outside the MONSTER category is
        // Unlawful killing, and killing a monster records nothing.
        if (entity instanceof Player player) recordCrime(killer, "Murder of " + player.getGameProfile().getName());
        else if (entity.getType().getCategory() != MobCategory.MONSTER) recordCrime(killer, "Unlawful killing of " + entity.getName().getString());
    }

    private static void recordCrime(LivingEntity offender, String crime) {
        ListTag crimes = offender.getPersistentData().getList(PD_CRIMES, Tag.TAG_STRING);
        // A crime text already on the list is not added again.
        for (int i = 0; i < crimes.size(); i++) if (crimes.getString(i).equals(crime)) return;
        crimes.add(StringTag.valueOf(crime));
        while (crimes.size() > 16) crimes.remove(0);
        // The list is put back because getList does not hand back the stored list when the key is
        // missing.
        offender.getPersistentData().put(PD_CRIMES, crimes);
    }

    public static void tick(MinecraftServer server) {
        // Overworld time is the clock for every court wait, whatever dimension the court is in.
        long now = server.overworld().getGameTime();
        Iterator<Map.Entry<UUID, Sentence>> sentences = SENTENCES.entrySet().iterator();
        while (sentences.hasNext()) {
            Map.Entry<UUID, Sentence> entry = sentences.next();
            LivingEntity target = living(server, entry.getKey());
            // A sentence also ends when its target is unloaded, since living then returns null.
            if (target != null && target.isAlive() && target.hasEffect(ModEffects.DEATH_PENALTY)) continue;
            sentences.remove();
            ServerPlayer caster = server.getPlayerList().getPlayer(entry.getValue().caster);
            // The caster's sword turns back into a Gavel only when none of their other sentences
            // is still live.
            if (caster != null && !hasActiveSentence(caster)) reshape(caster, false);
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Every 20 ticks, Judicial Regeneration heals 2.5% of max health, for example 1 health
            // out of 40.
            if (now % 20L == 0L && player.hasEffect(ModEffects.JUDICIAL_REGENERATION)) player.heal(player.getMaxHealth() * 0.025F);
        }
        // Iterates over a copy because tickCourt, countVotes and guilty can remove courts from
        // COURTS.
        for (Court court : new ArrayList<>(COURTS.values())) tickCourt(server, court, now);
    }

    // ---------------------------------------------------------------- the court

    /** Opens the court; {@code divineLaw} false is the Unique's 3-charge court. */
    public static void openCourt(ServerPlayer player, boolean divineLaw, ManasSkillInstance instance) {
        // A second activation while the caster's court runs never opens a new one. A Divine Law
        // court adjourns, and the Unique court only resets shown so its screens reappear.
        Court open = COURTS.get(player.getUUID());
        if (open != null) {
            if (open.divineLaw) adjourn(player, open);
            else {
                NewSkillSupport.send(player, "[JUDGEMAN] The court is in session and cannot be adjourned.", ChatFormatting.GOLD);
                open.shown = false;
            }
            return;
        }
        // The court uses cooldown slot 1 and returns silently while it is cooling.
        if (instance.onCoolDown(1)) return;
        LivingEntity defendant = NewSkillSupport.target(player, 24.0D);
        // A defendant already in any court, as caster or participant, can't be tried again.
        if (defendant == null || courtOf(defendant) != null) {
            NewSkillSupport.send(player, "Deadly Sentencing needs a defendant within 24 blocks.", ChatFormatting.RED);
            return;
        }
        ListTag crimes = defendant.getPersistentData().getList(PD_CRIMES, Tag.TAG_STRING);
        // A defendant with no recorded crimes fails before MP is spent.
        if (crimes.isEmpty()) {
            NewSkillSupport.send(player, "[JUDGEMAN] " + defendant.getName().getString() + " has committed no crime. The Domain collapses.", ChatFormatting.GOLD);
            return;
        }
        // Divine Law costs 150,000 MP and the Unique court 100,000.
        double cost = divineLaw ? 150_000.0D : 100_000.0D;
        if (!NewSkillSupport.consumeMagicules(player, cost)) {
            NewSkillSupport.send(player, "Deadly Sentencing needs " + String.format("%,d", (long) cost) + " MP.", ChatFormatting.RED);
            return;
        }
        Court court = new Court(player, defendant, divineLaw, instance);
        // The domain is a 50 by 25 by 50 box centred on the caster. Every living entity inside it
        // except the caster becomes a participant, bound by the court's bans and, for players, its
        // votes.
        AABB domain = AABB.ofSize(player.position(), 50.0D, 25.0D, 50.0D);
        for (LivingEntity trapped : player.level().getEntitiesOfClass(LivingEntity.class, domain, entity -> entity != player && entity.isAlive())) {
            court.participants.add(trapped.getUUID());
        }
        // The defendant is added even when it stands outside the box, since it can be up to 24
        // blocks away.
        court.participants.add(defendant.getUUID());
        hearCharges(player, court, crimes);
        // The court is registered only after hearCharges has filled it, and only then is the
        // cooldown set.
        COURTS.put(player.getUUID(), court);
        instance.setCoolDown(120, 1);
        instance.addMasteryPoint(player);
        announce(player.getServer(), court, "[JUDGEMAN] The court is in session. Defendant: " + defendant.getName().getString()
                + ". Charges: " + court.charges.size() + ".");
    }

    private static void hearCharges(ServerPlayer caster, Court court, ListTag crimes) {
        List<String> recorded = new ArrayList<>();
        for (int i = 0; i < crimes.size(); i++) recorded.add(crimes.getString(i));
        // Both shuffles draw their seed from the caster's random source.
        Collections.shuffle(recorded, new Random(caster.getRandom().nextLong()));
        int count = court.divineLaw ? 5 : 3;
        court.charges.clear();
        court.evidence.clear();
        for (int i = 0; i < count; i++) {
            // With fewer crimes than charges, the list repeats. For example, 2 crimes in a Divine
            // Law court give A, B, A, B, A.
            court.charges.add(recorded.get(i % recorded.size()));
            // The first three codes are 0, 1 and 2, so each ruling appears at least once. Any
            // further codes are random, and the shuffle below spreads them across the charges.
            court.evidence.add(i < 3 ? i : caster.getRandom().nextInt(3));
        }
        Collections.shuffle(court.evidence, new Random(caster.getRandom().nextLong()));
        // The charge index and points are reset, which a retrial relies on to start from zero.
        court.charge = 0;
        court.points = 0;
        beginCharge(caster.getServer(), court);
    }

    private static void beginCharge(MinecraftServer server, Court court) {
        court.stage = CHOICE;
        court.prediction = -1;
        LivingEntity defendant = living(server, court.defendant);
        // A player defendant must choose a plea. Any other defendant pleads at random here, so
        // only the caster's prediction is awaited.
        court.plea = defendant instanceof ServerPlayer ? -1 : server.overworld().getRandom().nextInt(3);
        court.shown = false;
    }

    private static void tickCourt(MinecraftServer server, Court court, long now) {
        ServerPlayer caster = server.getPlayerList().getPlayer(court.caster);
        LivingEntity defendant = living(server, court.defendant);
        // If the caster is offline or dead, or the defendant is unloaded or dead, the court ends
        // with no sentence.
        if (caster == null || !caster.isAlive() || defendant == null || !defendant.isAlive()) {
            COURTS.remove(court.caster);
            announce(server, court, "[JUDGEMAN] The court collapses.");
            return;
        }
        // No menus are offered while the pause after a step runs.
        if (court.waitUntil > now) return;
        // Once the screens are shown, a re-offer happens only every 20 ticks, for players who
        // closed them.
        if (court.shown && now % 20L != 0L) return;
        // Offers each unanswered screen again when it was closed.
        if (court.stage == CHOICE) {
            // The two offers are independent, so the caster and a player defendant can answer in
            // either order.
            if (court.prediction < 0) offer(caster, court, "Charge " + (court.charge + 1) + "/" + court.charges.size() + ": " + court.charges.get(court.charge),
                    "Predict the plea of " + defendant.getName().getString(), choices("predict", PLEAS, PLEA_DETAILS));
            if (court.plea < 0 && defendant instanceof ServerPlayer accused) offer(accused, court, "Charge " + (court.charge + 1) + "/" + court.charges.size()
                    + ": " + court.charges.get(court.charge), "Enter your plea", choices("plea", PLEAS, PLEA_DETAILS));
        } else if (court.stage == EVIDENCE_STAGE) {
            offer(caster, court, evidenceText(court, defendant), "Does this evidence prove the charge of "
                    + court.charges.get(court.charge) + "?", choices("evidence", EVIDENCE, new String[]{
                    "The evidence alone establishes the charge", "It points at the defendant but doesn't establish the charge",
                    "It doesn't connect the defendant to the charge"}));
        } else if (court.stage == VOTE) {
            // A voter who died or left holds up the count no longer.
            countVotes(server, court);
            // countVotes may already have reached a verdict or dismissed the court, so the vote
            // screens are skipped then.
            if (court.stage != VOTE || COURTS.get(court.caster) != court) return;
            for (UUID id : court.participants) {
                ServerPlayer voter = server.getPlayerList().getPlayer(id);
                // Voters who are offline or not players are skipped; finishHearing already gave
                // them random votes.
                if (!court.votes.containsKey(id) && voter != null) {
                    offer(voter, court, "Verdict", "Vote on " + defendant.getName().getString() + " (" + court.points + "P)",
                            choices("vote", new String[]{"Guilty", "Not Guilty"}, new String[]{"The charges are proven", "The charges are not proven"}));
                }
            }
        } else {
            List<TensuraListMenu.Entry> entries = new ArrayList<>();
            entries.add(new TensuraListMenu.Entry("Pronounce the sentence", finalPoints(court) + "P: " + describe(court, finalPoints(court)), "court|verdict|0"));
            // Retrial is offered only once per court, not after a binding admission, and not while
            // the defendant is still marked as recently retried.
            if (!court.retrial && !court.retrialForbidden && !defendant.hasEffect(ModEffects.RECENTLY_RETRIED)) {
                entries.add(new TensuraListMenu.Entry("Demand a Retrial", "A fresh court hears new charges; its score is doubled", "court|verdict|1"));
            }
            offer(caster, court, "Verdict: Guilty", "Sentence Points: " + finalPoints(court), entries);
        }
        court.shown = true;
    }

    /**
     * Doesn't reopen a screen the player still has open, which keeps the once-per-second re-offer
     * from resetting it.
     */
    private static void offer(ServerPlayer player, Court court, String title, String subtitle, List<TensuraListMenu.Entry> entries) {
        if (court.shown && player.containerMenu instanceof TensuraListMenu menu && menu.kind() == TensuraListMenu.Kind.COURT) return;
        TensuraListMenu.open(player, TensuraListMenu.Kind.COURT, title, subtitle, entries);
    }

    private static List<TensuraListMenu.Entry> choices(String verb, String[] labels, String[] details) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Each action reads court|verb|index, which handleGui splits into exactly three parts.
        for (int i = 0; i < labels.length; i++) entries.add(new TensuraListMenu.Entry(labels[i], details[i], "court|" + verb + "|" + i));
        return entries;
    }

    private static String evidenceText(Court court, LivingEntity defendant) {
        String name = defendant.getName().getString();
        String charge = court.charges.get(court.charge);
        // Lower-cases the first letter so the charge reads inside a sentence. For example, "Murder
        // of X" becomes "murder of X".
        String crime = charge.substring(0, 1).toLowerCase(Locale.ROOT) + charge.substring(1);
        String plea = switch (court.plea) {
            case CONFESS -> name + " confessed.";
            case SILENCE -> name + " kept silent.";
            default -> name + " denied the charge.";
        };
        // The text depends on the hidden code for this charge: 0 proves the charge, 1 is
        // inconclusive, and anything else does not prove it.
        return plea + " Evidence: " + switch (court.evidence.get(court.charge)) {
            case 0 -> "Judgeman's record of the " + crime + " shows " + name + "'s own hand.";
            case 1 -> "A witness saw " + name + " near the " + crime + ", but not the act itself.";
            default -> "The record of the " + crime + " holds " + name + "'s name and nothing that ties it to the act.";
        };
    }

    /** Handles a TensuraListMenu Kind.COURT action. */
    public static boolean handleGui(ServerPlayer player, String action) {
        // Action strings other than court|verb|number are not court actions and return false.
        String[] parts = action.split("\\|");
        if (parts.length != 3 || !parts[0].equals("court")) return false;
        int choice;
        try { choice = Integer.parseInt(parts[2]); } catch (NumberFormatException e) { return false; }
        Court court = courtOf(player);
        // A player outside any court, a negative choice, or a click during the pause is refused.
        if (court == null || choice < 0 || court.waitUntil > player.level().getGameTime()) return false;
        boolean caster = court.caster.equals(player.getUUID());
        MinecraftServer server = player.getServer();
        long now = player.level().getGameTime();
        switch (parts[1]) {
            case "predict", "plea" -> {
                boolean predict = parts[1].equals("predict");
                // Only the caster predicts and only the defendant pleads, each once per charge,
                // and only while the stage is CHOICE.
                if (court.stage != CHOICE || choice > 2 || predict != caster || (predict ? court.prediction : court.plea) >= 0
                        || !predict && !court.defendant.equals(player.getUUID())) return false;
                if (predict) court.prediction = choice;
                else court.plea = choice;
                player.closeContainer();
                // Nothing moves on until both the prediction and the plea are set.
                if (court.prediction < 0 || court.plea < 0) return true;
                boolean correct = court.prediction == court.plea;
                // Predicting Silence when the defendant confesses makes the admission binding and
                // rules out a Retrial for this court.
                boolean binding = court.prediction == SILENCE && court.plea == CONFESS;
                if (correct) court.points++;
                if (binding) court.retrialForbidden = true;
                announce(server, court, "[JUDGEMAN] Predicted " + PLEAS[court.prediction] + "; the plea is " + PLEAS[court.plea] + "."
                        + (correct ? " +1P" : "") + (binding ? " The admission is binding: no Retrial." : ""));
                next(court, EVIDENCE_STAGE, now);
            }
            case "evidence" -> {
                if (!caster || court.stage != EVIDENCE_STAGE || choice > 2) return false;
                player.closeContainer();
                // A correct ruling adds a point, so each charge yields at most 2 points.
                boolean correct = court.evidence.get(court.charge) == choice;
                if (correct) court.points++;
                announce(server, court, "[JUDGEMAN] The evidence: " + EVIDENCE[court.evidence.get(court.charge)] + "." + (correct ? " +1P" : "")
                        + " Sentence Points: " + court.points + ".");
                // More charges start after a 60-tick pause. After the last charge, the hearing
                // ends.
                if (++court.charge < court.charges.size()) {
                    beginCharge(server, court);
                    court.waitUntil = now + 60L;
                } else finishHearing(server, court, now);
            }
            case "vote" -> {
                // The caster never votes, and each participant votes once.
                if (court.stage != VOTE || caster || choice > 1 || court.votes.containsKey(player.getUUID())) return false;
                court.votes.put(player.getUUID(), choice);
                player.closeContainer();
                countVotes(server, court);
            }
            case "verdict" -> {
                if (!caster || court.stage != VERDICT || choice > 1) return false;
                player.closeContainer();
                LivingEntity defendant = living(server, court.defendant);
                if (choice == 1) {
                    // These checks are repeated here because the verdict screen may have been
                    // shown before the defendant was marked or a retrial began.
                    if (court.retrial || court.retrialForbidden || defendant.hasEffect(ModEffects.RECENTLY_RETRIED)) return false;
                    court.retrial = true;
                    court.votes.clear();
                    // Marks the defendant for 6000 ticks. While the mark lasts, no court can order
                    // another Retrial against it.
                    defendant.addEffect(new MobEffectInstance(ModEffects.RECENTLY_RETRIED, 6000));
                    announce(server, court, "[JUDGEMAN] Retrial: the verdict is set aside and a fresh court convenes.");
                    // The retried court hears charges drawn again from the defendant's current
                    // crimes, with points reset and doubled at the end by finalPoints;
                    // participants stay the same.
                    hearCharges(player, court, defendant.getPersistentData().getList(PD_CRIMES, Tag.TAG_STRING));
                    court.waitUntil = now + 60L;
                } else pronounce(player, court, defendant);
            }
            default -> { return false; }
        }
        return true;
    }

    private static void next(Court court, int stage, long now) {
        court.stage = stage;
        court.waitUntil = now + 60L;
        court.shown = false;
    }

    private static void finishHearing(MinecraftServer server, Court court, long now) {
        // With the defendant as the only participant, there is no vote, and any points at all mean
        // Guilty.
        if (court.participants.size() < 2) {
            guilty(server, court, court.points > 0, now);
            return;
        }
        next(court, VOTE, now);
        for (UUID id : court.participants) {
            // Participants who aren't online players, mobs included, vote at random immediately.
            if (server.getPlayerList().getPlayer(id) == null) court.votes.put(id, server.overworld().getRandom().nextInt(2));
        }
        countVotes(server, court);
    }

    /** Every player votes, every NPC votes at random; plurality wins and a tie is drawn at random. */
    private static void countVotes(MinecraftServer server, Court court) {
        for (UUID id : court.participants) {
            ServerPlayer voter = server.getPlayerList().getPlayer(id);
            // Counting waits while any online, living participant hasn't voted yet.
            if (!court.votes.containsKey(id) && voter != null && voter.isAlive()) return;
        }
        long guilty = court.votes.values().stream().filter(vote -> vote == 0).count();
        long innocent = court.votes.size() - guilty;
        // A tie is decided by a coin flip. For example, 2 Guilty against 2 Not Guilty goes either
        // way.
        boolean verdict = guilty == innocent ? server.overworld().getRandom().nextBoolean() : guilty > innocent;
        announce(server, court, "[JUDGEMAN] The vote: " + guilty + " Guilty, " + innocent + " Not Guilty.");
        // Even a Guilty vote gives way to an acquittal when the hearing scored no points.
        guilty(server, court, verdict && court.points > 0, server.overworld().getGameTime());
    }

    private static void guilty(MinecraftServer server, Court court, boolean guilty, long now) {
        if (!guilty) {
            COURTS.remove(court.caster);
            announce(server, court, "[JUDGEMAN] Not Guilty. The court is dismissed.");
            return;
        }
        next(court, VERDICT, now);
    }

    private static void adjourn(ServerPlayer caster, Court court) {
        // The cooldown is 10 seconds plus 10 for each charge reached, clamped to between 1 and 4
        // charges. For example, adjourning at charge 0 sets 20 and at charge 3 sets 40.
        court.instance.setCoolDown(10 + 10 * Math.max(1, Math.min(4, court.charge)), 1);
        announce(caster.getServer(), court, "[JUDGEMAN] The court is adjourned at " + court.points + "P.");
        LivingEntity defendant = living(caster.getServer(), court.defendant);
        // An adjourned court with points is sentenced at once on what it has, and one with none is
        // simply dropped.
        if (court.points > 0) pronounce(caster, court, defendant);
        else COURTS.remove(court.caster);
    }

    private static int finalPoints(Court court) {
        // A retrial doubles the points. For example, 4 points become 8.
        return court.retrial ? court.points * 2 : court.points;
    }

    private static int[] punishment(Court court, int points) {
        int[][] table = court.divineLaw ? DIVINE_LAW_TABLE : UNIQUE_TABLE;
        // Points beyond the table use its last row.
        return table[Math.min(points, table.length - 1)];
    }

    private static String describe(Court court, int points) {
        int[] row = punishment(court, points);
        List<String> parts = new ArrayList<>();
        if (row[0] > 0) parts.add("Skills confiscated for " + row[0] + "s");
        // A negative duration reads as an unlimited sentence.
        if (row[1] != 0) parts.add((row[1] < 0 ? "an unlimited" : "a " + row[1] + "s") + " " + row[2] + "-hit Death Sentence");
        if (row[3] > 0) parts.add("Judicial Regeneration for " + row[3] + "s");
        return parts.isEmpty() ? "no punishment" : String.join(", ", parts);
    }

    private static void pronounce(ServerPlayer caster, Court court, LivingEntity defendant) {
        // The court is removed first, so its bans on skills and violence are gone before the
        // punishment lands.
        COURTS.remove(court.caster);
        int points = finalPoints(court);
        int[] row = punishment(court, points);
        // Table values are seconds and are converted to ticks at 20 per second.
        if (row[0] > 0) defendant.addEffect(new MobEffectInstance(ModEffects.JUDICIAL_CONFISCATION, row[0] * 20));
        if (row[1] != 0) {
            // A negative table entry gives an effect of infinite duration.
            defendant.addEffect(new MobEffectInstance(ModEffects.DEATH_PENALTY, row[1] < 0 ? MobEffectInstance.INFINITE_DURATION : row[1] * 20));
            // Registers the strike count for this defendant, replacing any earlier sentence on it.
            SENTENCES.put(defendant.getUUID(), new Sentence(caster.getUUID(), row[2]));
            // The caster's judicial weapons turn into the Executioner's Sword right away.
            reshape(caster, true);
        }
        // Regeneration goes to the caster, not the defendant.
        if (row[3] > 0) caster.addEffect(new MobEffectInstance(ModEffects.JUDICIAL_REGENERATION, row[3] * 20));
        announce(caster.getServer(), court, "[JUDGEMAN] Guilty, " + points + "P: " + describe(court, points) + ".");
    }

    private static void announce(MinecraftServer server, Court court, String text) {
        Component message = Component.literal(text).withStyle(ChatFormatting.GOLD);
        ServerPlayer caster = server.getPlayerList().getPlayer(court.caster);
        // The caster is messaged separately because the participant set never contains the caster.
        if (caster != null) caster.sendSystemMessage(message);
        for (UUID id : court.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) player.sendSystemMessage(message);
        }
    }

    private static Court courtOf(LivingEntity entity) {
        // Returns the first court found in which the entity is caster or participant.
        for (Court court : COURTS.values()) {
            if (court.caster.equals(entity.getUUID()) || court.participants.contains(entity.getUUID())) return court;
        }
        return null;
    }

    private static void refund(ServerPlayer player, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Gives MP back by adding directly to the stored magicule value.
        existence.setMagicule(existence.getMagicule() + amount);
        existence.markDirty();
    }

    private static LivingEntity living(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        // Searches every loaded dimension and returns null when the entity is unloaded or not
        // living.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }
}
