/*
 * Runs wars between two Nebulas that both have a headquarters in the same Nebula dimension. A
 * declaration or an admin start schedules a NebulaWar in NebulaManager's saved war list. tick
 * activates it once preparation ends, and finishes it when its time runs out. While a war is
 * active, commands and event hooks feed it: delivered war cores and deaths add side points, deaths
 * drain the side's shared lives, and damage, healing and revives raise each participant's
 * contribution score. finish and cancel both remove the war from the list; only finish pays
 * rewards and puts both principals into recovery.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Scheduled, objective-based Nebula wars. */
public final class NebulaWarManager {
    /**
     * Key in the player's persisted tag that holds the inventory kept at a war death until
     * onRespawn restores it.
     */
    private static final String WAR_RESPAWN = "JeremisNebulaWarRespawn";
    private static final int DEFAULT_DURATION_MINUTES = 60;
    /**
     * Lives are pooled per side: a principal with 4 members plus an ally with 2 starts with 3 × 6
     * = 18 shared lives.
     */
    private static final int LIVES_PER_MEMBER = 3;
    private static final int OBJECTIVE_POINTS = 100;
    private static final int KILL_POINTS = 10;
    /**
     * A side reaches this with three delivered cores (3 × 100), but only objective checks the
     * total against it.
     */
    private static final int VICTORY_POINTS = 300;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, set on both principals by finish; declare refuses while
     * either is still inside it.
     */
    private static final long RECOVERY_MILLIS = 24L * 60L * 60L * 1000L;
    private static final long VICTORY_PRESTIGE = 5000L;
    /**
     * Base payout per participant in finish, with a tenth of the contribution score added, capped
     * at 5000. A winner with score 12,345 gets 1000 + round(1234.5) = 2235 Coins.
     */
    private static final long VICTOR_COINS = 1000L;
    private static final long DEFEATED_COINS = 250L;

    private NebulaWarManager() {}

    /**
     * Uses the 60-minute default duration.
     */
    public static int declare(ServerPlayer actor, String target, int preparationHours) {
        return declare(actor, target, preparationHours, DEFAULT_DURATION_MINUTES);
    }

    /**
     * The checks run in order, and the first one that fails sends its message and returns that
     * result. The order is: role, Nebula level, a distinct enemy, no running war on either side,
     * no alliance, no recovery, then a shared dimension.
     */
    public static int declare(ServerPlayer actor, String target, int preparationHours, int durationMinutes) {
        Nebula own = NebulaManager.membership(actor);
        if (own == null || !own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR)) {
            return NebulaManager.fail(actor, "Your role cannot declare war.");
        }
        if (own.level() < 4) return NebulaManager.fail(actor, "Nebula wars unlock at Nebula Level 4.");
        MinecraftServer server = actor.getServer();
        Nebula enemy = NebulaManager.find(server, target);
        if (enemy == null || enemy == own) return NebulaManager.fail(actor, "Unknown enemy Nebula.");
        // Any war not yet ended that involves either Nebula blocks the declaration, including wars
        // still in preparation.
        if (activeForNebulaOrAlly(server, own) != null || activeForNebulaOrAlly(server, enemy) != null) {
            return NebulaManager.fail(actor, "One of the Nebulas is already preparing for or fighting a war.");
        }
        Nebula.DiplomacyState relation = own.diplomacy(enemy.id());
        if (relation == Nebula.DiplomacyState.ALLIED || relation == Nebula.DiplomacyState.ALLIANCE_PENDING) {
            return NebulaManager.fail(actor, "Break the alliance before declaring war.");
        }
        long now = System.currentTimeMillis();
        // Recovery is checked both through the mutual diplomacy state and through each Nebula's
        // own timestamp.
        if (relation == Nebula.DiplomacyState.RECOVERY || own.recoveryUntilMillis > now || enemy.recoveryUntilMillis > now) {
            return NebulaManager.fail(actor, "A Nebula recovering from a war cannot be drawn into another yet.");
        }
        Nebula.Dimension dimension = sharedDimension(own, enemy);
        if (dimension == null) {
            return NebulaManager.fail(actor, "Both Nebulas must have a headquarters in the same Nebula dimension.");
        }
        // The int hours are widened to long before multiplying, so 2 hours become 7,200,000 ms.
        // Zero or negative hours make schedule start the war at once.
        schedule(server, own, enemy, dimension, preparationHours * 3_600_000L, durationMinutes);
        own.log(now, actor.getUUID(), "war_declared", enemy.name() + " in " + dimension.display());
        return 1;
    }

    /**
     * Joining makes the player a participant, the only kind of player who can take objectives,
     * costs shared lives or earns contribution.
     */
    public static int join(ServerPlayer player) {
        Nebula own = NebulaManager.membership(player);
        // The null check on own prevents a dereference for players without a Nebula.
        NebulaWar war = own == null ? null : activeForNebulaOrAlly(player.getServer(), own);
        if (war == null) return NebulaManager.fail(player, "Your Nebula is not in a war.");
        if (war.participants.containsKey(player.getUUID())) return NebulaManager.fail(player, "You already joined this war.");
        // A contribution score starts at zero and is rejected on a second join, so the score is
        // never reset.
        war.participants.put(player.getUUID(), 0.0D);
        NebulaManager.data(player.getServer()).setDirty();
        tell(player.getServer(), war, Component.literal(player.getGameProfile().getName() + " joined the war for "
                + (war.attackerSide(own.id()) ? "the attackers" : "the defenders") + ".").withStyle(ChatFormatting.RED));
        return 1;
    }

    public static int joinAsAlly(ServerPlayer actor, String principal) {
        Nebula own = NebulaManager.membership(actor);
        // && binds tighter than ||, so this fails for a missing Nebula or for a role lacking both
        // permissions.
        if (own == null || !own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR)
                && !own.hasPermission(actor.getUUID(), Nebula.Permission.APPROVE_WAR)) {
            return NebulaManager.fail(actor, "Your role cannot commit your Nebula to a war.");
        }
        MinecraftServer server = actor.getServer();
        Nebula ally = NebulaManager.find(server, principal);
        NebulaWar war = ally == null ? null : activeForNebulaOrAlly(server, ally);
        // The war found for the named Nebula may be one it only joined as an ally. This rejects
        // that case, so allies attach only to an attacker or defender.
        if (war == null || !war.attacker.equals(ally.id()) && !war.defender.equals(ally.id())) {
            return NebulaManager.fail(actor, "That Nebula is not a principal of a war.");
        }
        if (own.diplomacy(ally.id()) != Nebula.DiplomacyState.ALLIED) return NebulaManager.fail(actor, "Only allies may join a war.");
        if (activeForNebulaOrAlly(server, own) != null) return NebulaManager.fail(actor, "Your Nebula is already in a war.");
        if (own.headquarters(war.dimension()) == null) {
            return NebulaManager.fail(actor, "Allies must own a headquarters in " + war.dimension().display() + ".");
        }
        (war.attacker.equals(ally.id()) ? war.attackerAllies : war.defenderAllies).add(own.id());
        own.log(System.currentTimeMillis(), actor.getUUID(), "war_ally", "Joined the war on the side of " + ally.name());
        NebulaManager.data(server).setDirty();
        tell(server, war, Component.literal(own.name() + " joined the war as an ally of " + ally.name() + ".").withStyle(ChatFormatting.RED));
        return 1;
    }

    /** Seizes the enemy's war core inside their headquarters, or delivers the carried core inside one's own. */
    public static int objective(ServerPlayer player) {
        Nebula own = NebulaManager.membership(player);
        // own is non-null whenever war is, because activeForNebulaOrAlly returns null for a null
        // Nebula.
        NebulaWar war = activeForPlayer(player);
        if (war == null || war.state() != NebulaWar.State.ACTIVE || !war.participants.containsKey(player.getUUID())) {
            return NebulaManager.fail(player, "Objectives can only be taken by participants of an active war.");
        }
        NebulaProtectionManager.ProtectedPlot plot = NebulaProtectionManager.fieldAt(player.level(), player.blockPosition());
        Nebula.Member member = own.member(player.getUUID());
        boolean attacker = war.attackerSide(own.id());
        MinecraftServer server = player.getServer();
        // Seizing phase: the player must stand in a plot of a Nebula in this war on the opposite
        // side.
        if (!member.carryingObjective) {
            if (plot == null || !war.involves(plot.nebula().id()) || war.attackerSide(plot.nebula().id()) == attacker) {
                return NebulaManager.fail(player, "Stand inside an enemy headquarters to seize its war core.");
            }
            member.carryingObjective = true;
            NebulaManager.data(server).setDirty();
            tell(server, war, Component.literal(player.getGameProfile().getName() + " seized the war core of "
                    + plot.nebula().name() + "!").withStyle(ChatFormatting.GOLD));
            return 1;
        }
        // Delivery phase: the plot must belong to a Nebula in this war on the player's own side.
        if (plot == null || !war.involves(plot.nebula().id()) || war.attackerSide(plot.nebula().id()) != attacker) {
            return NebulaManager.fail(player, "Carry the war core into one of your side's headquarters.");
        }
        member.carryingObjective = false;
        member.objectives++;
        // addPoints returns the side's new total. A third delivery goes 200 → 300 and ends the war
        // with this side as winner.
        int points = addPoints(server, war, attacker, OBJECTIVE_POINTS);
        NebulaManager.recordTaskEvent(server, own, NebulaTasks.Event.OBJECTIVE, 1.0D);
        tell(server, war, Component.literal(player.getGameProfile().getName() + " delivered a war core: "
                + points + "/" + VICTORY_POINTS + " war points.").withStyle(ChatFormatting.GOLD));
        if (points >= VICTORY_POINTS) finish(server, war, attacker, "objectives");
        return 1;
    }

    public static int setSurrenderTerms(ServerPlayer actor, long coins) {
        Nebula own = NebulaManager.membership(actor);
        NebulaWar war = own == null ? null : activeForNebulaOrAlly(actor.getServer(), own);
        // Only the attacking principal itself qualifies; allies on the attacking side are
        // rejected.
        if (war == null || !war.attacker.equals(own.id()) || !own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR)) {
            return NebulaManager.fail(actor, "Only the attacking Nebula's war leaders may propose surrender terms.");
        }
        if (war.state() != NebulaWar.State.PREPARING) return NebulaManager.fail(actor, "Surrender terms are proposed during preparation.");
        // Setting terms again overwrites earlier ones. Terms of zero or less are ignored by
        // surrender, which then just ends the war.
        war.surrenderCoins = coins;
        NebulaManager.data(actor.getServer()).setDirty();
        Nebula defender = NebulaManager.data(actor.getServer()).byId(war.defender);
        NebulaManager.broadcast(defender, actor.getServer(), Component.literal(own.name() + " offers to end the war for "
                + coins + " treasury Coins. Use /jeremistensura nebula war surrender to accept.").withStyle(ChatFormatting.GOLD));
        actor.sendSystemMessage(Component.literal("Surrender terms proposed: " + coins + " Coins.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /** Yields the war; a defender during preparation accepts the attacker's exact Coin terms, paid from its treasury. */
    public static int surrender(ServerPlayer actor) {
        Nebula own = NebulaManager.membership(actor);
        NebulaWar war = own == null ? null : activeForNebulaOrAlly(actor.getServer(), own);
        // Precedence again: the war must exist and the Nebula must be its attacker or defender,
        // not an ally.
        if (war == null || !war.attacker.equals(own.id()) && !war.defender.equals(own.id())) {
            return NebulaManager.fail(actor, "Only a principal Nebula of a war can surrender.");
        }
        if (!own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR) && !own.hasPermission(actor.getUUID(), Nebula.Permission.APPROVE_WAR)) {
            return NebulaManager.fail(actor, "Your role cannot surrender for your Nebula.");
        }
        MinecraftServer server = actor.getServer();
        // finish takes attackerWon, so passing defender gives the win to the other side. A
        // defender surrendering hands victory to the attacker, and an attacker surrendering hands
        // it to the defender.
        boolean defender = war.defender.equals(own.id());
        // Terms are paid only by a defender during preparation. Too small a treasury aborts the
        // whole surrender, so the war goes on.
        if (defender && war.state() == NebulaWar.State.PREPARING && war.surrenderCoins > 0L) {
            if (own.coins < war.surrenderCoins) {
                return NebulaManager.fail(actor, "The treasury cannot pay the " + war.surrenderCoins + " Coin terms.");
            }
            Nebula attacker = NebulaManager.data(server).byId(war.attacker);
            own.coins -= war.surrenderCoins;
            // safeAdd is used on the receiving treasury; the payer's balance was just checked to
            // cover the amount.
            attacker.coins = NebulaManager.safeAdd(attacker.coins, war.surrenderCoins);
            own.log(System.currentTimeMillis(), actor.getUUID(), "war_terms_paid", war.surrenderCoins + " Coins to " + attacker.name());
        }
        own.log(System.currentTimeMillis(), actor.getUUID(), "war_surrender", "Surrendered.");
        finish(server, war, defender, "surrender");
        return 1;
    }

    /**
     * Unlike declare, this skips role, level, alliance and recovery checks; it only needs distinct
     * Nebulas, no running war and a shared dimension.
     */
    public static int adminStart(MinecraftServer server, ServerPlayer admin, String attacker, String defender, boolean immediate) {
        Nebula first = NebulaManager.find(server, attacker);
        Nebula second = NebulaManager.find(server, defender);
        if (first == null || second == null || first == second) return NebulaManager.fail(admin, "Choose two different Nebulas.");
        if (activeForNebulaOrAlly(server, first) != null || activeForNebulaOrAlly(server, second) != null) {
            return NebulaManager.fail(admin, "One of the Nebulas is already in a war.");
        }
        Nebula.Dimension dimension = sharedDimension(first, second);
        if (dimension == null) return NebulaManager.fail(admin, "Both Nebulas need a headquarters in the same Nebula dimension.");
        // immediate passes zero preparation, so schedule activates the war in the same call.
        schedule(server, first, second, dimension, immediate ? 0L : NebulaConfig.preparationHours() * 3_600_000L, DEFAULT_DURATION_MINUTES);
        return 1;
    }

    public static int adminStop(MinecraftServer server, String first, String second) {
        Nebula one = NebulaManager.find(server, first);
        Nebula other = NebulaManager.find(server, second);
        if (one == null || other == null) return 0;
        // The loop walks a copy of the list because cancel removes the war from it. Only the first
        // war that involves both Nebulas is stopped.
        for (NebulaWar war : new ArrayList<>(NebulaManager.data(server).wars())) {
            if (war.involves(one.id()) && war.involves(other.id())) {
                cancel(server, war, "stopped by an administrator");
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns the first war in list order that is not ENDED and involves the Nebula. It returns
     * null for a missing server or Nebula, so callers may pass an unresolved membership.
     */
    public static NebulaWar activeForNebulaOrAlly(MinecraftServer server, Nebula nebula) {
        if (server == null || nebula == null) return null;
        for (NebulaWar war : NebulaManager.data(server).wars()) {
            if (war.state() != NebulaWar.State.ENDED && war.involves(nebula.id())) return war;
        }
        return null;
    }

    public static NebulaWar activeForPlayer(ServerPlayer player) {
        return player == null ? null : activeForNebulaOrAlly(player.getServer(), NebulaManager.membership(player));
    }

    /** Only a participant of an active war, in its dimension, may enter the headquarters of the other side. */
    public static boolean canEnterEnemyHeadquarters(ServerPlayer player, Nebula nebula, Nebula.Dimension dimension) {
        NebulaWar war = activeForPlayer(player);
        Nebula own = NebulaManager.membership(player);
        // Short-circuiting reaches own.id() only after war is non-null, and a non-null war implies
        // the player has a Nebula.
        return war != null && nebula != null && war.state() == NebulaWar.State.ACTIVE && war.dimension() == dimension
                && war.participants.containsKey(player.getUUID()) && war.involves(nebula.id())
                && war.attackerSide(nebula.id()) != war.attackerSide(own.id());
    }

    /** Last Stand: the side's shared lives are down to a quarter, or an enemy participant stands in its headquarters. */
    public static boolean lastStandEligible(ServerPlayer player, Nebula nebula) {
        NebulaWar war = activeForNebulaOrAlly(player.getServer(), nebula);
        if (war == null || war.state() != NebulaWar.State.ACTIVE) return false;
        boolean attacker = war.attackerSide(nebula.id());
        // The quarter test multiplies by 4 instead of dividing. With 6 members the maximum is 18:
        // 4 lives (16 ≤ 18) qualify, 5 lives (20) do not. Membership is counted now, not at
        // activation.
        if ((attacker ? war.attackerLives : war.defenderLives) * 4 <= LIVES_PER_MEMBER * sideMembers(NebulaManager.data(player.getServer()), war, attacker)) return true;
        // Only online enemy participants are looked up; offline ones count as absent.
        for (UUID participant : war.participants.keySet()) {
            ServerPlayer enemy = player.getServer().getPlayerList().getPlayer(participant);
            Nebula theirs = enemy == null ? null : NebulaManager.membership(enemy);
            if (theirs != null && war.attackerSide(theirs.id()) != attacker
                    && NebulaProtectionManager.insideOwnHeadquarters(enemy, nebula)) return true;
        }
        return false;
    }

    /** Starts prepared wars, ends timed-out ones and cancels a war whose principals lost their base in its dimension. */
    public static void tick(MinecraftServer server) {
        NebulaSavedData data = NebulaManager.data(server);
        long now = System.currentTimeMillis();
        // The loop iterates a copy because cancel and finish remove wars from the saved list.
        for (NebulaWar war : new ArrayList<>(data.wars())) {
            Nebula attacker = data.byId(war.attacker);
            Nebula defender = data.byId(war.defender);
            // A lost headquarters cancels the war in any state, before the timing checks run.
            if (attacker == null || defender == null || attacker.headquarters(war.dimension()) == null
                    || defender.headquarters(war.dimension()) == null) {
                cancel(server, war, "a required headquarters was lost");
            } else if (war.state() == NebulaWar.State.PREPARING && now >= war.startsAt) {
                activate(server, war);
            } else if (war.state() == NebulaWar.State.ACTIVE && now >= war.endsAt) {
                // Equal points pass null for a draw; otherwise the attackers win when ahead, so
                // 120 to 90 passes true.
                finish(server, war, war.attackerPoints == war.defenderPoints ? null : war.attackerPoints > war.defenderPoints, "time");
            }
        }
    }

    /** Forgets a carried war core once the player's war is over. */
    public static void enforceWarPlayer(ServerPlayer player) {
        // Runs once every 20 ticks of the player, which is once a second at the normal tick rate.
        if (player.tickCount % 20 != 0) return;
        Nebula own = NebulaManager.membership(player);
        Nebula.Member member = own == null ? null : own.member(player.getUUID());
        if (member != null && member.carryingObjective && activeForPlayer(player) == null) {
            member.carryingObjective = false;
            NebulaManager.data(player.getServer()).setDirty();
        }
    }

    /** A participant who falls in an active war keeps the inventory for the respawn and costs the side a shared life. */
    public static void onPlayerDeath(ServerPlayer player) {
        NebulaWar war = activeForPlayer(player);
        if (war == null || war.state() != NebulaWar.State.ACTIVE || !war.participants.containsKey(player.getUUID())) return;
        ListTag items = new ListTag();
        // Every non-empty stack is stored with its slot index, and its slot is emptied so the
        // death cannot drop it.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // The pattern match keeps only stacks whose saved form is a CompoundTag, which the
            // slot number can be written into.
            if (stack.isEmpty() || !(stack.save(player.registryAccess()) instanceof CompoundTag saved)) continue;
            saved.putInt("Slot", slot);
            items.add(saved);
            player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        CompoundTag persisted = NebulaManager.persisted(player);
        // Storing the list replaces any list still pending from an earlier war death.
        persisted.put(WAR_RESPAWN, items);
        NebulaManager.savePersisted(player, persisted);
        Nebula own = NebulaManager.membership(player);
        MinecraftServer server = player.getServer();
        // Dying drops a carried war core, so the player has to seize it again.
        own.member(player.getUUID()).carryingObjective = false;
        boolean attacker = war.attackerSide(own.id());
        // Pre-decrement yields the side's remaining lives. The message clamps at 0, and reaching 0
        // or below ends the war for the other side.
        int lives = attacker ? --war.attackerLives : --war.defenderLives;
        // Any death of a participant credits the other side with kill points, whatever caused it.
        addPoints(server, war, !attacker, KILL_POINTS);
        tell(server, war, Component.literal(player.getGameProfile().getName() + " fell: " + Math.max(0, lives)
                + " shared lives left for " + (attacker ? "the attackers" : "the defenders") + ".").withStyle(ChatFormatting.RED));
        if (lives <= 0) finish(server, war, !attacker, "shared lives");
    }

    /** Gives back the inventory kept at a war death and sends a participant of a running war to its own headquarters. */
    public static void onRespawn(ServerPlayer player) {
        CompoundTag persisted = NebulaManager.persisted(player);
        // Nothing is restored unless a list was saved at a war death.
        if (persisted.contains(WAR_RESPAWN, Tag.TAG_LIST)) {
            ListTag items = persisted.getList(WAR_RESPAWN, Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag entry = items.getCompound(i);
                ItemStack stack = ItemStack.parseOptional(player.registryAccess(), entry);
                // Items go back to their old slot if it is empty, otherwise to any free slot, and
                // are dropped at the player when the inventory is full.
                if (player.getInventory().getItem(entry.getInt("Slot")).isEmpty()) player.getInventory().setItem(entry.getInt("Slot"), stack);
                else if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            // The key is removed after restoring so the items cannot be handed out twice.
            persisted.remove(WAR_RESPAWN);
            NebulaManager.savePersisted(player, persisted);
        }
        NebulaWar war = activeForPlayer(player);
        Nebula own = NebulaManager.membership(player);
        // Only participants of a running war are sent back to base; others respawn normally.
        if (war != null && war.state() == NebulaWar.State.ACTIVE && war.participants.containsKey(player.getUUID())) {
            Nebula.Headquarters base = own.headquarters(war.dimension());
            var level = player.getServer().getLevel(war.dimension().key());
            if (base != null && level != null) {
                NebulaManager.rememberHeadquartersReturn(player);
                // The player is placed at the centre of the headquarters' x/z block at a fixed
                // height of 66.
                player.teleportTo(level, base.x() + 0.5D, 66.0D, base.z() + 0.5D, player.getYRot(), player.getXRot());
            }
        }
    }

    public static void copyPlayerData(CompoundTag original, CompoundTag clone) {
        // NBT copy() is deep, so the two tags do not share one item list.
        if (original.contains(WAR_RESPAWN)) clone.put(WAR_RESPAWN, original.get(WAR_RESPAWN).copy());
    }

    public static void recordDamage(ServerPlayer attacker, LivingEntity target, double amount) {
        // Only damage to an enemy participant counts, at 35%: 20 damage adds 7 to the score.
        if (target instanceof ServerPlayer victim && enemies(attacker, victim)) contribute(attacker, amount * 0.35D);
    }

    public static void recordHealing(ServerPlayer player, double amount) {
        contribute(player, amount * 0.80D);
    }

    public static void recordPrevented(ServerPlayer player, double amount) {
        contribute(player, amount * 0.70D);
    }

    /**
     * A flat 3000 per revive, worth 300 extra Coins through the tenth taken in finish.
     */
    public static void recordRevive(ServerPlayer player) {
        contribute(player, 3000.0D);
    }

    private static boolean enemies(ServerPlayer first, ServerPlayer second) {
        NebulaWar war = activeForPlayer(first);
        Nebula theirs = NebulaManager.membership(second);
        // The victim must be a participant whose Nebula is on the other side of the attacker's
        // war.
        return war != null && theirs != null && war.participants.containsKey(second.getUUID()) && war.involves(theirs.id())
                && war.attackerSide(theirs.id()) != war.attackerSide(NebulaManager.membership(first).id());
    }

    private static void contribute(ServerPlayer player, double amount) {
        NebulaWar war = activeForPlayer(player);
        // Scores only grow for participants of an active war; preparation and non-participants are
        // ignored.
        if (war == null || war.state() != NebulaWar.State.ACTIVE || !war.participants.containsKey(player.getUUID())) return;
        // merge adds to the existing score, which join set to 0.0.
        war.participants.merge(player.getUUID(), amount, Double::sum);
        NebulaManager.data(player.getServer()).setDirty();
    }

    private static Nebula.Dimension sharedDimension(Nebula first, Nebula second) {
        // Returns the first dimension in enum declaration order where both Nebulas have a
        // headquarters.
        for (Nebula.Dimension dimension : Nebula.Dimension.values()) {
            if (first.headquarters(dimension) != null && second.headquarters(dimension) != null) return dimension;
        }
        return null;
    }

    private static void schedule(MinecraftServer server, Nebula attacker, Nebula defender, Nebula.Dimension dimension,
                                 long preparationMillis, int durationMinutes) {
        NebulaWar war = new NebulaWar(dimension);
        war.attacker = attacker.id();
        war.defender = defender.id();
        // Negative preparation is clamped so the start is never in the past relative to now.
        war.startsAt = System.currentTimeMillis() + Math.max(0L, preparationMillis);
        war.durationMinutes = durationMinutes;
        NebulaManager.data(server).wars().add(war);
        // Both Nebulas record WAR_PREPARING for each other until activation switches them to
        // AT_WAR.
        setRelation(attacker, defender, Nebula.DiplomacyState.WAR_PREPARING);
        NebulaManager.data(server).setDirty();
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Star Stream] " + attacker.name() + " declared war on "
                + defender.name() + " in " + dimension.display() + "."
                + (preparationMillis > 0L ? " Preparation: " + preparationMillis / 3_600_000L + " hour(s)." : ""))
                .withStyle(ChatFormatting.RED), false);
        // With no preparation the war is activated right away instead of waiting for the next
        // tick.
        if (preparationMillis <= 0L) activate(server, war);
    }

    private static void activate(MinecraftServer server, NebulaWar war) {
        NebulaSavedData data = NebulaManager.data(server);
        Nebula attacker = data.byId(war.attacker);
        Nebula defender = data.byId(war.defender);
        war.setState(NebulaWar.State.ACTIVE);
        // The end time counts from activation, not declaration: 60 minutes gives 3,600,000 ms.
        war.endsAt = System.currentTimeMillis() + war.durationMinutes * 60_000L;
        // Lives come from the member counts at activation, allies included.
        war.attackerLives = LIVES_PER_MEMBER * sideMembers(data, war, true);
        war.defenderLives = LIVES_PER_MEMBER * sideMembers(data, war, false);
        // startingLives holds the larger side's pool.
        war.startingLives = Math.max(war.attackerLives, war.defenderLives);
        setRelation(attacker, defender, Nebula.DiplomacyState.AT_WAR);
        data.setDirty();
        tell(server, war, Component.literal("The war between " + attacker.name() + " and " + defender.name()
                + " has begun in " + war.dimension().display() + " (" + war.durationMinutes + " minutes).").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    private static int sideMembers(NebulaSavedData data, NebulaWar war, boolean attacker) {
        // The principal is looked up without a null check; an ally that no longer resolves is
        // skipped.
        int count = data.byId(attacker ? war.attacker : war.defender).members.size();
        for (UUID ally : attacker ? war.attackerAllies : war.defenderAllies) {
            Nebula nebula = data.byId(ally);
            if (nebula != null) count += nebula.members.size();
        }
        return count;
    }

    private static int addPoints(MinecraftServer server, NebulaWar war, boolean attacker, int points) {
        // The compound assignment inside the ternary updates the chosen side and yields its new
        // total.
        int total = attacker ? (war.attackerPoints += points) : (war.defenderPoints += points);
        // The task event credits only the principal of the scoring side, not its allies.
        NebulaManager.recordTaskEvent(server, NebulaManager.data(server).byId(attacker ? war.attacker : war.defender), NebulaTasks.Event.WAR_POINTS, points);
        return total;
    }

    /** Ends the war: the winning side (null for a draw) gains a victory, both principals enter recovery. */
    private static void finish(MinecraftServer server, NebulaWar war, Boolean attackerWon, String reason) {
        NebulaSavedData data = NebulaManager.data(server);
        Nebula attacker = data.byId(war.attacker);
        Nebula defender = data.byId(war.defender);
        war.setState(NebulaWar.State.ENDED);
        // The war leaves the saved list before rewards are paid, so lookups during payout no
        // longer find it.
        data.wars().remove(war);
        long now = System.currentTimeMillis();
        if (attackerWon != null) {
            Nebula winner = attackerWon ? attacker : defender;
            Nebula loser = attackerWon ? defender : attacker;
            winner.warVictories++;
            loser.warDefeats++;
            NebulaManager.recordStoryTrigger(server, winner, NebulaStories.Trigger.WAR_VICTORIES, 1);
            NebulaManager.recordStoryTrigger(server, loser, NebulaStories.Trigger.SURVIVED_DEFEATS, 1);
            NebulaManager.addPrestige(server, winner, VICTORY_PRESTIGE, false, "war victory over " + loser.name());
        }
        for (Map.Entry<UUID, Double> participant : war.participants.entrySet()) {
            Nebula nebula = data.membership(participant.getKey());
            // Participants whose current Nebula is no longer part of this war get nothing.
            if (nebula == null || !war.involves(nebula.id())) continue;
            Nebula.Member member = nebula.member(participant.getKey());
            member.carryingObjective = false;
            // In a draw nobody counts as a winner, so every participant gets the defeated payout
            // plus contribution.
            boolean won = attackerWon != null && war.attackerSide(nebula.id()) == attackerWon;
            if (won) member.warVictories++;
            long coins = (won ? VICTOR_COINS : DEFEATED_COINS) + Math.min(5000L, Math.round(participant.getValue() / 10.0D));
            ServerPlayer online = server.getPlayerList().getPlayer(participant.getKey());
            // Offline participants have the Coins added to pendingCoinRewards instead.
            if (online != null) CoinManager.add(online, coins);
            else member.pendingCoinRewards = NebulaManager.safeAdd(member.pendingCoinRewards, coins);
        }
        setRelation(attacker, defender, Nebula.DiplomacyState.RECOVERY);
        attacker.recoveryUntilMillis = now + RECOVERY_MILLIS;
        defender.recoveryUntilMillis = now + RECOVERY_MILLIS;
        String result = attackerWon == null ? "ended in a draw" : "was won by " + (attackerWon ? attacker : defender).name() + " (" + reason + ")";
        attacker.log(now, null, "war_ended", result);
        defender.log(now, null, "war_ended", result);
        data.setDirty();
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Star Stream] The war between " + attacker.name()
                + " and " + defender.name() + " " + result + ".").withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Unlike finish, this grants no victory, rewards or recovery, and leaves both principals as
     * RIVAL.
     */
    private static void cancel(MinecraftServer server, NebulaWar war, String reason) {
        NebulaSavedData data = NebulaManager.data(server);
        war.setState(NebulaWar.State.ENDED);
        data.wars().remove(war);
        Nebula attacker = data.byId(war.attacker);
        Nebula defender = data.byId(war.defender);
        // Relations are set only when both principals still exist, since a vanished Nebula cannot
        // be updated.
        if (attacker != null && defender != null) setRelation(attacker, defender, Nebula.DiplomacyState.RIVAL);
        for (UUID participant : war.participants.keySet()) {
            Nebula nebula = data.membership(participant);
            if (nebula != null) nebula.member(participant).carryingObjective = false;
        }
        data.setDirty();
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Star Stream] The war between "
                + (attacker == null ? "a vanished Nebula" : attacker.name()) + " and "
                + (defender == null ? "a vanished Nebula" : defender.name()) + " was cancelled: " + reason + ".")
                .withStyle(ChatFormatting.GRAY), false);
    }

    private static void setRelation(Nebula first, Nebula second, Nebula.DiplomacyState state) {
        // Relations are stored on both sides so either Nebula sees the same state for the other.
        first.diplomacy.put(second.id(), state);
        second.diplomacy.put(first.id(), state);
    }

    private static void tell(MinecraftServer server, NebulaWar war, Component message) {
        // Messages go to every Nebula the war involves, which is all members of each side.
        for (Nebula nebula : NebulaManager.all(server)) {
            if (war.involves(nebula.id())) NebulaManager.broadcast(nebula, server, message);
        }
    }
}
