/*
 * Holds the saved state of one nebula, a player group: its identity and colors, members and the
 * roles that grant them permissions, a treasury, one headquarters per dimension, relations to
 * other nebulae, story and task progress, and a capped activity log. The nested enums turn loose
 * text into constants. Each nested data type has a save/load pair, and the outer save and load
 * call these to write or read one CompoundTag. A new nebula comes from create, which adds the
 * founder as a member and installs the default roles. load rebuilds a nebula from a tag, clamps
 * negative counters and runs installDefaultRoles again after restoring the saved roles. Fields are
 * package-private, while the public accessors return copies or unmodifiable lists of the
 * collections.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class Nebula {
	/**
	 * Recruitment policy of a nebula; save writes name() and load reads it back through parse.
	 */
	public enum RecruitmentMode {
		CLOSED("Closed"), APPLICATION("Application"), OPEN("Open"), HIDDEN("Hidden");

		private final String display;

		RecruitmentMode(final String display) {
			this.display = display;
		}

		public String display() {
			return this.display;
		}

		/**
		 * Matches the normalized text against a few aliases for each mode, so "Invite Only"
		 * becomes "invite_only" and yields CLOSED, and the saved name "APPLICATION" lowercases to
		 * "application". Any other text, including the empty string from a missing tag key, falls
		 * back to CLOSED.
		 */
		public static RecruitmentMode parse(final String raw) {
			final var value = Nebula.normalize(raw);
			if (value.equals("invite") || value.equals("invite_only") || value.equals("closed")) return CLOSED;
			if (value.equals("applications") || value.equals("open_applications") || value.equals("application")) return APPLICATION;
			if (value.equals("public") || value.equals("open")) return OPEN;
			if (value.equals("hidden")) return HIDDEN;
			return CLOSED;
		}
	}

	/**
	 * Side a nebula belongs to; stored by name and read back through parse.
	 */
	public enum Alignment {
		CONSTELLATIONS("Constellations"), DEMON_LORDS("Demon Lords");

		private final String display;

		Alignment(final String display) {
			this.display = display;
		}

		public String display() {
			return this.display;
		}

		/**
		 * Looks for the substring "demon" anywhere in the normalized text, so "DEMON_LORDS",
		 * "demon" and "Demon Lords" all give DEMON_LORDS; everything else, empty text included,
		 * gives CONSTELLATIONS.
		 */
		public static Alignment parse(final String raw) {
			final var value = Nebula.normalize(raw);
			return value.contains("demon") ? DEMON_LORDS : CONSTELLATIONS;
		}
	}

	/**
	 * The three nebula dimensions; id forms the path of the level key, so EARTH maps to
	 * nebula_earth.
	 */
	public enum Dimension {
		EARTH("earth", "Nebula-Earth"), NETHER("nether", "Nebula-Nether"), END("end", "Nebula-End");

		private final String id;
		private final String display;

		Dimension(final String id, final String display) {
			this.id = id;
			this.display = display;
		}

			public String id() {
				return this.id;
			}

			public String display() {
				return this.display;
			}

		/**
		 * Builds a new key on each call in the jeremis_tensura namespace, for example
		 * jeremis_tensura:nebula_nether for NETHER.
		 */
		public ResourceKey<Level> key() {
			return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "nebula_" + this.id));
		}

		/**
		 * The substring tests run in order, nether before end, so text containing both resolves to
		 * NETHER. Text matching neither, including empty text, resolves to EARTH. The saved names
		 * EARTH, NETHER and END round-trip through this method.
		 */
		public static Dimension parse(final String raw) {
			final var value = Nebula.normalize(raw);
			if (value.contains("nether")) return NETHER;
			if (value.contains("end")) return END;
			return EARTH;
		}

		/**
		 * Compares only the path of the key, which makes it the inverse of key(). A null key or
		 * any other dimension gives null, so callers must handle null.
		 */
		public static Dimension fromKey(final ResourceKey<Level> key) {
			if (key == null) return null;
			final var path = key.location().getPath();
			if (path.equals("nebula_nether")) return NETHER;
			if (path.equals("nebula_end")) return END;
			if (path.equals("nebula_earth")) return EARTH;
			return null;
		}
	}

	/**
	 * Actions a role may grant; a Role holds a set of these and hasPermission checks whether the
	 * set contains one.
	 */
	public enum Permission {
		INVITE, MANAGE_APPLICATIONS, KICK_MEMBERS, MANAGE_ROLES, MANAGE_TREASURY, WITHDRAW_TREASURY,
		MANAGE_HEADQUARTERS, RELOCATE_HEADQUARTERS, START_SCENARIOS, MANAGE_STORIES, MANAGE_DIPLOMACY,
		DECLARE_WAR, APPROVE_WAR, MANAGE_ANNOUNCEMENT, MODERATE_CHAT, MANAGE_SETTINGS, BUY_PORTALS,
		TRANSFER_LEADERSHIP, DELETE_NEBULA;

		/**
		 * Normalizes the text and then upper-cases it, so "kick-members" becomes "KICK_MEMBERS". A
		 * few short aliases such as "HQ" or "WAR" are first expanded to a full name. Unknown names
		 * return null instead of throwing, and Role.load drops those nulls.
		 */
		public static Permission parse(final String raw) {
			var value = Nebula.normalize(raw).toUpperCase(Locale.ROOT);
			if (value.equals("KICK")) value = "KICK_MEMBERS";
			if (value.equals("TREASURY")) value = "MANAGE_TREASURY";
			if (value.equals("HQ")) value = "MANAGE_HEADQUARTERS";
			if (value.equals("SCENARIOS")) value = "START_SCENARIOS";
			if (value.equals("STORIES")) value = "MANAGE_STORIES";
			if (value.equals("DIPLOMACY")) value = "MANAGE_DIPLOMACY";
			if (value.equals("WAR")) value = "DECLARE_WAR";
			try {
				return Permission.valueOf(value);
			} catch (final IllegalArgumentException ignored) {
				return null;
			}
		}
	}

	/**
	 * Relation of this nebula toward another one, stored under the other nebula's UUID.
	 */
	public enum DiplomacyState {
		NEUTRAL, ALLIANCE_PENDING, ALLIED, RIVAL, WAR_PREPARING, AT_WAR, RECOVERY;

		/**
		 * Upper-cases the text without normalizing it, so only exact constant names, in any case,
		 * match. Null text gives NEUTRAL directly; empty or unknown text also gives NEUTRAL
		 * because valueOf throws IllegalArgumentException for it.
		 */
		public static DiplomacyState parse(final String raw) {
			try {
				return DiplomacyState.valueOf(raw == null ? "NEUTRAL" : raw.toUpperCase(Locale.ROOT));
			} catch (final IllegalArgumentException ignored) {
				return NEUTRAL;
			}
		}
	}

	public enum ChatMode {
		PUBLIC, NEBULA, ALLIANCE, OFFICER;

		/**
		 * Works the same way as DiplomacyState.parse: a missing tag key reads as the empty string,
		 * valueOf rejects it and PUBLIC is returned.
		 */
		public static ChatMode parse(final String raw) {
			try {
				return ChatMode.valueOf(raw == null ? "PUBLIC" : raw.toUpperCase(Locale.ROOT));
			} catch (final IllegalArgumentException ignored) {
				return PUBLIC;
			}
		}
	}

	/**
	 * A named rank. id is the normalized key used in the nebula's roles map and in Member.role,
	 * priority orders the roles, and permissions is a mutable EnumSet owned by the role.
	 */
	public static final class Role {
		String id;
		String display;
		int priority;
		final EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);

		Role(final String id, final String display, final int priority, final Collection<Permission> permissions) {
			this.id = Nebula.normalize(id);
			// A null or blank display falls back to a prettified id, for example id "vice_captain"
			// gives "Vice captain".
			this.display = display == null || display.isBlank() ? Nebula.pretty(this.id) : display;
			this.priority = priority;
			// Copies the given permissions, so later changes to the caller's collection do not
			// affect the role; null means no permissions.
			if (permissions != null) this.permissions.addAll(permissions);
		}

		public String id() {
			return this.id;
		}

		public String display() {
			return this.display;
		}

		public int priority() {
			return this.priority;
		}

		/**
		 * Returns an immutable snapshot; the code in this file that edits or tests permissions
		 * uses the field directly.
		 */
		public Set<Permission> permissions() {
			return Set.copyOf(this.permissions);
		}

		CompoundTag save() {
			final var tag = new CompoundTag();
			tag.putString("Id", this.id);
			tag.putString("Display", this.display);
			tag.putInt("Priority", this.priority);
			final var list = new ListTag();
			// Writes permissions by name in alphabetical order, so the same set always produces
			// the same list.
			this.permissions.stream().sorted(Comparator.comparing(Enum::name)).forEach(permission -> list.add(StringTag.valueOf(permission.name())));
			tag.put("Permissions", list);
			return tag;
		}

		/**
		 * Skips names that Permission.parse rejects. The constructor normalizes the id, and a role
		 * with an empty id is left for Nebula.load to discard.
		 */
		static Role load(final CompoundTag tag) {
			final var permissions = EnumSet.noneOf(Permission.class);
			final var list = tag.getList("Permissions", Tag.TAG_STRING);
			for (var index = 0; index < list.size(); index++) {
				final var permission = Permission.parse(list.getString(index));
				if (permission != null) permissions.add(permission);
			}
			return new Role(tag.getString("Id"), tag.getString("Display"), tag.getInt("Priority"), permissions);
		}
	}

	/**
	 * Per-player record inside a nebula: identity, role, chat and display settings, timers,
	 * contribution counters that feed contributionScore, and donation and withdrawal bookkeeping.
	 */
	public static final class Member {
		final UUID playerId;
		String lastKnownName;
		/**
		 * Normalized role id. hasPermission and rolePriority look it up in the roles map, and an
		 * id with no matching role grants nothing.
		 */
		String role;
		long joinedAt;
		boolean tagVisible = true;
		ChatMode chatMode = ChatMode.PUBLIC;
		long deserterUntilMillis;
		long mutedUntilMillis;
		boolean carryingObjective;
		long activeCombatUntil;
		double damageContribution;
		double healingContribution;
		double preventionContribution;
		int objectives;
		int revives;
		int scenarios;
		int stories;
		int bossKills;
		int warVictories;
		long coinsDonated;
		long pendingCoinRewards;
		int itemsDonated;
		int fragmentsDonated;
		int scenarioRewardPercent;
		long weeklyCoinDonation;
		/**
		 * Epoch markers start at Long.MIN_VALUE, which is below any real epoch value, until
		 * something stores one.
		 */
		long lastWeeklyDonationEpoch = Long.MIN_VALUE;
		long withdrawalEpoch = Long.MIN_VALUE;
		long coinsWithdrawnToday;
		/**
		 * save skips the transient fields, so after load they hold their defaults and movement
		 * tracking starts fresh.
		 */
		transient boolean movementPrimed;
		transient double lastTrackedX;
		transient double lastTrackedY;
		transient double lastTrackedZ;
		transient String lastTrackedDimension = "";

		Member(final UUID playerId, final String name, final String role, final long joinedAt) {
			this.playerId = playerId;
			// A null name falls back to the UUID text, so this constructor never stores a null
			// name.
			this.lastKnownName = name == null ? playerId.toString() : name;
			this.role = Nebula.normalize(role);
			this.joinedAt = joinedAt;
		}

		public UUID playerId() {
			return this.playerId;
		}

		public String lastKnownName() {
			return this.lastKnownName;
		}

		public String role() {
			return this.role;
		}

		public long joinedAt() {
			return this.joinedAt;
		}

		public boolean tagVisible() {
			return this.tagVisible;
		}

		public ChatMode chatMode() {
			return this.chatMode;
		}

		// Weighted sum of all tracked contributions, never negative.
		public long contributionScore() {
			// Example: 1000 damage gives 350, 2 revives give 6000 and 100 donated coins give 100,
			// for a total of 6450. Math.round rounds the double sum before the floor of zero is
			// applied.
			return Math.max(0L, Math.round(this.damageContribution * 0.35D + this.healingContribution * 0.80D + this.preventionContribution * 0.70D
					+ this.objectives * 2000D + this.revives * 3000D + this.scenarios * 2500D + this.stories * 5000D + this.bossKills * 4000D
					+ this.warVictories * 10000D + this.coinsDonated + this.itemsDonated * 50L + this.fragmentsDonated * 250L));
		}

		/**
		 * Writes every non-transient field under a fixed key; load reads the same keys back.
		 */
		CompoundTag save() {
			final var tag = new CompoundTag();
			tag.putUUID("Player", this.playerId);
			tag.putString("Name", this.lastKnownName);
			tag.putString("Role", this.role);
			tag.putLong("JoinedAt", this.joinedAt);
			tag.putBoolean("TagVisible", this.tagVisible);
			tag.putString("ChatMode", this.chatMode.name());
			tag.putLong("DeserterUntil", this.deserterUntilMillis);
			tag.putLong("MutedUntil", this.mutedUntilMillis);
			tag.putBoolean("CarryingObjective", this.carryingObjective);
			tag.putLong("ActiveCombatUntil", this.activeCombatUntil);
			tag.putDouble("Damage", this.damageContribution);
			tag.putDouble("Healing", this.healingContribution);
			tag.putDouble("Prevention", this.preventionContribution);
			tag.putInt("Objectives", this.objectives);
			tag.putInt("Revives", this.revives);
			tag.putInt("Scenarios", this.scenarios);
			tag.putInt("Stories", this.stories);
			tag.putInt("BossKills", this.bossKills);
			tag.putInt("WarVictories", this.warVictories);
			tag.putLong("CoinsDonated", this.coinsDonated);
			tag.putLong("PendingCoinRewards", this.pendingCoinRewards);
			tag.putInt("ItemsDonated", this.itemsDonated);
			tag.putInt("FragmentsDonated", this.fragmentsDonated);
			tag.putInt("ScenarioRewardPercent", this.scenarioRewardPercent);
			tag.putLong("WeeklyCoinDonation", this.weeklyCoinDonation);
			tag.putLong("LastWeeklyDonationEpoch", this.lastWeeklyDonationEpoch);
			tag.putLong("WithdrawalEpoch", this.withdrawalEpoch);
			tag.putLong("CoinsWithdrawnToday", this.coinsWithdrawnToday);
			return tag;
		}

		static Member load(final CompoundTag tag) {
			// A compound without a Player UUID is rejected with null, and Nebula.load skips it.
			if (!tag.hasUUID("Player")) return null;
			final var member = new Member(tag.getUUID("Player"), tag.getString("Name"), tag.getString("Role"), tag.getLong("JoinedAt"));
			// A missing TagVisible key keeps the default of true instead of the false that
			// getBoolean returns for an absent key.
			member.tagVisible = !tag.contains("TagVisible") || tag.getBoolean("TagVisible");
			member.chatMode = ChatMode.parse(tag.getString("ChatMode"));
			member.deserterUntilMillis = tag.getLong("DeserterUntil");
			// Timers and counters that must not be negative are clamped at zero, so a corrupt tag
			// cannot produce a negative score.
			member.mutedUntilMillis = Math.max(0L, tag.getLong("MutedUntil"));
			member.carryingObjective = tag.getBoolean("CarryingObjective");
			member.activeCombatUntil = tag.getLong("ActiveCombatUntil");
			member.damageContribution = Math.max(0D, tag.getDouble("Damage"));
			member.healingContribution = Math.max(0D, tag.getDouble("Healing"));
			member.preventionContribution = Math.max(0D, tag.getDouble("Prevention"));
			member.objectives = Math.max(0, tag.getInt("Objectives"));
			member.revives = Math.max(0, tag.getInt("Revives"));
			member.scenarios = Math.max(0, tag.getInt("Scenarios"));
			member.stories = Math.max(0, tag.getInt("Stories"));
			member.bossKills = Math.max(0, tag.getInt("BossKills"));
			member.warVictories = Math.max(0, tag.getInt("WarVictories"));
			member.coinsDonated = Math.max(0L, tag.getLong("CoinsDonated"));
			member.pendingCoinRewards = Math.max(0L, tag.getLong("PendingCoinRewards"));
			member.itemsDonated = Math.max(0, tag.getInt("ItemsDonated"));
			member.fragmentsDonated = Math.max(0, tag.getInt("FragmentsDonated"));
			// Clamped to 0..100, so a stored 150 loads as 100 and a stored -5 loads as 0.
			member.scenarioRewardPercent = Math.max(0, Math.min(100, tag.getInt("ScenarioRewardPercent")));
			member.weeklyCoinDonation = Math.max(0L, tag.getLong("WeeklyCoinDonation"));
			// The epoch fields are read without clamping, so the Long.MIN_VALUE start value
			// survives a round trip; a tag without these keys reads as 0 instead.
			member.lastWeeklyDonationEpoch = tag.getLong("LastWeeklyDonationEpoch");
			member.withdrawalEpoch = tag.getLong("WithdrawalEpoch");
			member.coinsWithdrawnToday = Math.max(0L, tag.getLong("CoinsWithdrawnToday"));
			return member;
		}
	}

	/**
	 * Location of the nebula's base in one dimension; Nebula keeps at most one per Dimension.
	 */
	public static final class Headquarters {
		final Dimension dimension;
		int plot;
		int x;
		int y;
		int z;
		long establishedAt;

		Headquarters(final Dimension dimension, final int plot, final int x, final int y, final int z, final long establishedAt) {
			this.dimension = dimension;
			// Negative plot numbers are raised to zero.
			this.plot = Math.max(0, plot);
			this.x = x;
			this.y = y;
			this.z = z;
			this.establishedAt = establishedAt;
		}

			public Dimension dimension() {
				return this.dimension;
			}

			public int plot() {
				return this.plot;
			}

			public int x() {
				return this.x;
			}

			public int y() {
				return this.y;
			}

			public int z() {
				return this.z;
			}

		CompoundTag save() {
			final var tag = new CompoundTag();
			tag.putString("Dimension", this.dimension.name());
			tag.putInt("Plot", this.plot);
			tag.putInt("X", this.x);
			tag.putInt("Y", this.y);
			tag.putInt("Z", this.z);
			tag.putLong("EstablishedAt", this.establishedAt);
			return tag;
		}

		/**
		 * Reads the dimension through Dimension.parse, so a missing or unknown name loads as
		 * EARTH.
		 */
		static Headquarters load(final CompoundTag tag) {
			return new Headquarters(Dimension.parse(tag.getString("Dimension")), tag.getInt("Plot"), tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"),
					tag.getLong("EstablishedAt"));
		}
	}

	/**
	 * One logged event; actor may be null for an event without a player.
	 */
	public record Activity(long time, UUID actor, String action, String detail) {
		CompoundTag save() {
			final var tag = new CompoundTag();
			tag.putLong("Time", this.time);
			// A null actor leaves out the Actor key, and load turns the missing key back into
			// null. Null texts are stored as empty strings.
			if (this.actor != null) tag.putUUID("Actor", this.actor);
			tag.putString("Action", this.action == null ? "" : this.action);
			tag.putString("Detail", this.detail == null ? "" : this.detail);
			return tag;
		}

		static Activity load(final CompoundTag tag) {
			return new Activity(tag.getLong("Time"), tag.hasUUID("Actor") ? tag.getUUID("Actor") : null, tag.getString("Action"), tag.getString("Detail"));
		}
	}

	/**
	 * Progress on one task for a given epoch, with a flag that records whether its reward was
	 * granted.
	 */
	public static final class TaskProgress {
		long epoch;
		double progress;
		boolean rewarded;

		TaskProgress(final long epoch, final double progress, final boolean rewarded) {
			this.epoch = epoch;
			// Negative progress is raised to zero.
			this.progress = Math.max(0D, progress);
			this.rewarded = rewarded;
		}

		/**
		 * The task id is the map key in Nebula, so it is passed in and written into the entry;
		 * load uses it to rebuild the map.
		 */
		CompoundTag save(final String id) {
			final var tag = new CompoundTag();
			tag.putString("Id", id);
			tag.putLong("Epoch", this.epoch);
			tag.putDouble("Progress", this.progress);
			tag.putBoolean("Rewarded", this.rewarded);
			return tag;
		}
	}

	final UUID id;
	String name;
	String shortTag;
	String description;
	String emblem;
	/**
	 * Colors are held as 24-bit RGB; the constructor masks off the top byte.
	 */
	int primaryColor;
	int secondaryColor;
	RecruitmentMode recruitmentMode;
	Alignment alignment;
	final UUID founder;
	UUID leader;
	final long creationDate;
	int level = 1;
	long prestige;
	long storyAuthority;
	int completedScenarios;
	int warVictories;
	int warDefeats;
	int headquartersUpgrades;
	String announcement = "";
	String sharedExtraSkill = "";
	String cosmeticLocation = "core";
	long coins;
	long treasuryDailyWithdrawalLimit;
	long treasuryCoinReserve;
	double treasuryEp;
	double treasuryMp;
	int treasuryProbability;
	/**
	 * Treasury contents are kept as raw compound tags and are copied on save and on load.
	 */
	final ListTag treasuryItems = new ListTag();
	final ListTag treasuryFragments = new ListTag();
	final Set<String> lockedTreasuryCategories = new LinkedHashSet<>();
	/**
	 * Keyed by player UUID. The linked maps and sets here keep insertion order and save writes
	 * them in that order, so the founder added by create stays first.
	 */
	final Map<UUID, Member> members = new LinkedHashMap<>();
	/**
	 * Keyed by normalized role id, the same value stored in Member.role.
	 */
	final Map<String, Role> roles = new LinkedHashMap<>();
	final Map<UUID, String> applications = new LinkedHashMap<>();
	final Set<UUID> invites = new LinkedHashSet<>();
	final Map<Dimension, Headquarters> headquarters = new LinkedHashMap<>();
	final Set<UUID> headquartersGuests = new LinkedHashSet<>();
	final Map<UUID, DiplomacyState> diplomacy = new LinkedHashMap<>();
	final Set<UUID> incomingAllianceRequests = new LinkedHashSet<>();
	final Map<UUID, Long> allianceSince = new LinkedHashMap<>();
	final Map<String, Integer> storyProgress = new LinkedHashMap<>();
	final Set<String> unlockedStories = new LinkedHashSet<>();
	final Set<String> equippedStories = new LinkedHashSet<>();
	final Map<String, Set<UUID>> storyContributors = new LinkedHashMap<>();
	final Map<String, TaskProgress> taskProgress = new LinkedHashMap<>();
	final Map<String, Long> authorityCooldowns = new LinkedHashMap<>();
	/**
	 * Holds the oldest entry first; log trims the list to 256 entries.
	 */
	final List<Activity> activity = new ArrayList<>();
	long lastAssembleMillis;
	long recoveryUntilMillis;
	/**
	 * The prestige and kill epochs start at Long.MIN_VALUE, like the Member epochs.
	 */
	long dailyPrestigeEpoch = Long.MIN_VALUE;
	long dailyPrestigeEarned;
	long weeklyPrestigeEpoch = Long.MIN_VALUE;
	long weeklyPrestigeEarned;
	long repeatedKillEpoch = Long.MIN_VALUE;
	final Map<String, Integer> repeatedKillCounts = new LinkedHashMap<>();

	/**
	 * The leader starts as the founder and the five default roles are installed. A nebula being
	 * loaded therefore has these roles until load replaces the roles map.
	 */
	private Nebula(final UUID id, final String name, final String shortTag, final String description, final String emblem, final int primaryColor,
			final int secondaryColor, final RecruitmentMode recruitmentMode, final Alignment alignment, final UUID founder, final long creationDate) {
		this.id = id;
		this.name = name;
		this.shortTag = shortTag;
		this.description = description;
		this.emblem = emblem;
		// Masking keeps only the low 24 bits, for example 0xFF123456 becomes 0x123456.
		this.primaryColor = primaryColor & 0xFFFFFF;
		this.secondaryColor = secondaryColor & 0xFFFFFF;
		this.recruitmentMode = recruitmentMode;
		this.alignment = alignment;
		this.founder = founder;
		this.leader = founder;
		this.creationDate = creationDate;
		this.installDefaultRoles();
	}

	/**
	 * Draws a fresh random UUID and adds the founder as the first member with role id "founder",
	 * which installDefaultRoles has just created with every permission. It then logs the founding.
	 */
	public static Nebula create(final String name, final String shortTag, final String description, final String emblem, final int primaryColor,
			final int secondaryColor, final RecruitmentMode mode, final Alignment alignment, final UUID founder, final String founderName, final long now) {
		final var nebula = new Nebula(UUID.randomUUID(), name, shortTag, description, emblem, primaryColor, secondaryColor, mode, alignment, founder, now);
		nebula.members.put(founder, new Member(founder, founderName, "founder", now));
		nebula.log(now, founder, "created", "Nebula founded in the Star Stream.");
		return nebula;
	}

	public UUID id() {
		return this.id;
	}

	public String name() {
		return this.name;
	}

	public String shortTag() {
		return this.shortTag;
	}

	public String description() {
		return this.description;
	}

	public String emblem() {
		return this.emblem;
	}

	public int primaryColor() {
		return this.primaryColor;
	}

	public int secondaryColor() {
		return this.secondaryColor;
	}

	public RecruitmentMode recruitmentMode() {
		return this.recruitmentMode;
	}

	public Alignment alignment() {
		return this.alignment;
	}

	public UUID founder() {
		return this.founder;
	}

	public UUID leader() {
		return this.leader;
	}

	public long creationDate() {
		return this.creationDate;
	}

	public int level() {
		return this.level;
	}

	public long prestige() {
		return this.prestige;
	}

	public long storyAuthority() {
		return this.storyAuthority;
	}

	public long coins() {
		return this.coins;
	}

	public double treasuryEp() {
		return this.treasuryEp;
	}

	public double treasuryMp() {
		return this.treasuryMp;
	}

	public int treasuryProbability() {
		return this.treasuryProbability;
	}

	/**
	 * The copy gives callers a snapshot in insertion order that does not change when members join
	 * or leave.
	 */
	public Collection<Member> members() {
		return List.copyOf(this.members.values());
	}

	/**
	 * Returns the highest priority first, so the defaults come out as founder 100, leader 90,
	 * executive 60, member 20 and recruit 10. The sort is stable, so roles with equal priority
	 * keep map order, and the result is unmodifiable.
	 */
	public Collection<Role> roles() {
		return this.roles.values().stream().sorted(Comparator.comparingInt(Role::priority).reversed()).toList();
	}

	public Collection<Headquarters> headquarters() {
		return List.copyOf(this.headquarters.values());
	}

	public List<Activity> activity() {
		return List.copyOf(this.activity);
	}

	public Set<String> unlockedStories() {
		return Set.copyOf(this.unlockedStories);
	}

	public Set<String> equippedStories() {
		return Set.copyOf(this.equippedStories);
	}

	public String announcement() {
		return this.announcement;
	}

	public String sharedExtraSkill() {
		return this.sharedExtraSkill;
	}

	public String cosmeticLocation() {
		return this.cosmeticLocation;
	}

	/**
	 * Returns null for a player who is not a member.
	 */
	public Member member(final UUID playerId) {
		return this.members.get(playerId);
	}

	/**
	 * Normalizes the lookup, so "Vice Captain" finds the role stored as "vice_captain".
	 */
	public Role role(final String id) {
		return this.roles.get(Nebula.normalize(id));
	}

	public Headquarters headquarters(final Dimension dimension) {
		return this.headquarters.get(dimension);
	}

	/**
	 * A nebula with no stored relation counts as NEUTRAL.
	 */
	public DiplomacyState diplomacy(final UUID other) {
		return this.diplomacy.getOrDefault(other, DiplomacyState.NEUTRAL);
	}

	/**
	 * Returns false for non-members and for members whose role id no longer exists in the roles
	 * map.
	 */
	public boolean hasPermission(final UUID playerId, final Permission permission) {
		final var member = this.members.get(playerId);
		final var role = member == null ? null : this.roles.get(member.role);
		return role != null && role.permissions.contains(permission);
	}

	/**
	 * Non-members and members with a missing role get Integer.MIN_VALUE, so they rank below every
	 * real role in comparisons.
	 */
	public int rolePriority(final UUID playerId) {
		final var member = this.members.get(playerId);
		final var role = member == null ? null : this.roles.get(member.role);
		return role == null ? Integer.MIN_VALUE : role.priority;
	}

	/**
	 * Passes the current level to NebulaConfig; load keeps the level within 1..5.
	 */
	public int memberLimit() {
		return NebulaConfig.memberLimit(this.level);
	}

	/**
	 * Uses >=, so a nebula at exactly its limit already counts as full.
	 */
	public boolean isFull() {
		return this.members.size() >= this.memberLimit();
	}

	/**
	 * Returns true if any relation is AT_WAR or WAR_PREPARING; ALLIED, RIVAL and the other states
	 * do not count.
	 */
	public boolean hasActiveWarState() {
		return this.diplomacy.values().stream().anyMatch(value -> value == DiplomacyState.AT_WAR || value == DiplomacyState.WAR_PREPARING);
	}

	// Keeps only the newest 256 activity entries.
	void log(final long time, final UUID actor, final String action, final String detail) {
		// New entries go at the end, so removing index 0 drops the oldest one; adding a 257th
		// entry removes the first.
		this.activity.add(new Activity(time, actor, action, detail));
		while (this.activity.size() > 256) this.activity.remove(0);
	}

	void installDefaultRoles() {
		// putIfAbsent keeps any saved role with the same id, so a customized role keeps its
		// display, priority and permissions and only missing defaults are added. After these calls
		// founder, leader and executive always exist, so the get calls below never return null.
		this.roles.putIfAbsent("founder", new Role("founder", "Founder", 100, EnumSet.allOf(Permission.class)));
		// complementOf gives the leader every permission except DELETE_NEBULA.
		this.roles.putIfAbsent("leader", new Role("leader", "Leader", 90, EnumSet.complementOf(EnumSet.of(Permission.DELETE_NEBULA))));
		this.roles.putIfAbsent("executive", new Role("executive", "Executive", 60, EnumSet.of(Permission.INVITE, Permission.MANAGE_APPLICATIONS,
				Permission.KICK_MEMBERS, Permission.MANAGE_TREASURY, Permission.START_SCENARIOS, Permission.MANAGE_STORIES, Permission.MANAGE_ANNOUNCEMENT,
				Permission.MODERATE_CHAT, Permission.BUY_PORTALS)));
		this.roles.putIfAbsent("member", new Role("member", "Member", 20, EnumSet.noneOf(Permission.class)));
		this.roles.putIfAbsent("recruit", new Role("recruit", "Recruit", 10, EnumSet.noneOf(Permission.class)));
		// Roles that already existed also receive BUY_PORTALS.
		this.roles.get("founder").permissions.add(Permission.BUY_PORTALS);
		this.roles.get("leader").permissions.add(Permission.BUY_PORTALS);
		this.roles.get("executive").permissions.add(Permission.BUY_PORTALS);
	}

	/**
	 * Writes all persistent state into one compound. Collections are stored as lists or nested
	 * compounds in their iteration order, and load reads them back.
	 */
	CompoundTag save() {
		final var tag = new CompoundTag();
		tag.putUUID("Id", this.id);
		tag.putString("Name", this.name);
		tag.putString("ShortTag", this.shortTag);
		tag.putString("Description", this.description);
		tag.putString("Emblem", this.emblem);
		tag.putInt("PrimaryColor", this.primaryColor);
		tag.putInt("SecondaryColor", this.secondaryColor);
		tag.putString("RecruitmentMode", this.recruitmentMode.name());
		tag.putString("Alignment", this.alignment.name());
		tag.putUUID("Founder", this.founder);
		tag.putUUID("Leader", this.leader);
		tag.putLong("CreationDate", this.creationDate);
		tag.putInt("Level", this.level);
		tag.putLong("Prestige", this.prestige);
		tag.putLong("StoryAuthority", this.storyAuthority);
		tag.putInt("CompletedScenarios", this.completedScenarios);
		tag.putInt("WarVictories", this.warVictories);
		tag.putInt("WarDefeats", this.warDefeats);
		tag.putInt("HeadquartersUpgrades", this.headquartersUpgrades);
		tag.putString("Announcement", this.announcement);
		tag.putString("SharedExtraSkill", this.sharedExtraSkill);
		tag.putString("CosmeticLocation", this.cosmeticLocation);
		tag.putLong("Coins", this.coins);
		tag.putLong("TreasuryDailyWithdrawalLimit", this.treasuryDailyWithdrawalLimit);
		tag.putLong("TreasuryCoinReserve", this.treasuryCoinReserve);
		// Non-finite or negative pools are written as zero, so NaN or infinity never reaches the
		// tag.
		tag.putDouble("TreasuryEP", Nebula.finiteNonNegative(this.treasuryEp));
		tag.putDouble("TreasuryMP", Nebula.finiteNonNegative(this.treasuryMp));
		tag.putInt("TreasuryProbability", Math.max(0, this.treasuryProbability));
		// The copies keep the returned tag from sharing list objects with the live treasury.
		tag.put("TreasuryItems", this.treasuryItems.copy());
		tag.put("TreasuryFragments", this.treasuryFragments.copy());
		tag.put("LockedTreasuryCategories", Nebula.stringList(this.lockedTreasuryCategories));
		tag.putLong("LastAssembleMillis", this.lastAssembleMillis);
		tag.putLong("RecoveryUntilMillis", this.recoveryUntilMillis);
		tag.putLong("DailyPrestigeEpoch", this.dailyPrestigeEpoch);
		tag.putLong("DailyPrestigeEarned", this.dailyPrestigeEarned);
		tag.putLong("WeeklyPrestigeEpoch", this.weeklyPrestigeEpoch);
		tag.putLong("WeeklyPrestigeEarned", this.weeklyPrestigeEarned);
		tag.putLong("RepeatedKillEpoch", this.repeatedKillEpoch);
		final var repeatedKills = new CompoundTag();
		// Each map key becomes a key of the nested compound; story progress and cooldowns below
		// use the same pattern.
		this.repeatedKillCounts.forEach(repeatedKills::putInt);
		tag.put("RepeatedKillCounts", repeatedKills);
		final var memberList = new ListTag();
		this.members.values().forEach(member -> memberList.add(member.save()));
		tag.put("Members", memberList);
		final var roleList = new ListTag();
		this.roles.values().forEach(role -> roleList.add(role.save()));
		tag.put("Roles", roleList);
		final var applicationList = new ListTag();
		// Each application is written as an entry holding the player UUID and the message text.
		this.applications.forEach((player, message) -> {
			final var entry = new CompoundTag();
			entry.putUUID("Player", player);
			entry.putString("Message", message);
			applicationList.add(entry);
		});
		tag.put("Applications", applicationList);
		// UUID collections are written as lists of compounds with one Id key each, the format
		// readUuids expects.
		tag.put("Invites", Nebula.uuidList(this.invites));
		final var baseList = new ListTag();
		this.headquarters.values().forEach(base -> baseList.add(base.save()));
		tag.put("Headquarters", baseList);
		tag.put("HeadquartersGuests", Nebula.uuidList(this.headquartersGuests));
		final var diplomacyList = new ListTag();
		this.diplomacy.forEach((other, state) -> {
			final var entry = new CompoundTag();
			entry.putUUID("Other", other);
			entry.putString("State", state.name());
			diplomacyList.add(entry);
		});
		tag.put("Diplomacy", diplomacyList);
		tag.put("IncomingAllianceRequests", Nebula.uuidList(this.incomingAllianceRequests));
		final var allianceDates = new ListTag();
		this.allianceSince.forEach((other, since) -> {
			final var entry = new CompoundTag();
			entry.putUUID("Other", other);
			entry.putLong("Since", since);
			allianceDates.add(entry);
		});
		tag.put("AllianceSince", allianceDates);
		tag.put("UnlockedStories", Nebula.stringList(this.unlockedStories));
		tag.put("EquippedStories", Nebula.stringList(this.equippedStories));
		final var progressTag = new CompoundTag();
		this.storyProgress.forEach(progressTag::putInt);
		tag.put("StoryProgress", progressTag);
		final var contributors = new ListTag();
		// Contributors are stored per story as an entry holding the story name and its player
		// list.
		this.storyContributors.forEach((story, players) -> {
			final var entry = new CompoundTag();
			entry.putString("Story", story);
			entry.put("Players", Nebula.uuidList(players));
			contributors.add(entry);
		});
		tag.put("StoryContributors", contributors);
		final var tasks = new ListTag();
		// Each entry carries its own task id, because a list has no keys.
		this.taskProgress.forEach((taskId, progress) -> tasks.add(progress.save(taskId)));
		tag.put("TaskProgress", tasks);
		final var cooldowns = new CompoundTag();
		this.authorityCooldowns.forEach(cooldowns::putLong);
		tag.put("AuthorityCooldowns", cooldowns);
		final var logs = new ListTag();
		this.activity.forEach(entry -> logs.add(entry.save()));
		tag.put("Activity", logs);
		return tag;
	}

	/**
	 * Maps NaN and both infinities to 0 and raises negative values to 0; other values pass through
	 * unchanged.
	 */
	private static double finiteNonNegative(final double value) {
		return Double.isFinite(value) ? Math.max(0D, value) : 0D;
	}

	/**
	 * Returns null when Id or Founder is missing, because the constructor needs both. Every other
	 * missing key falls back to the zero, empty or default value of its reader.
	 */
	static Nebula load(final CompoundTag tag) {
		if (!tag.hasUUID("Id") || !tag.hasUUID("Founder")) return null;
		final var nebula = new Nebula(tag.getUUID("Id"), tag.getString("Name"), tag.getString("ShortTag"), tag.getString("Description"),
				tag.getString("Emblem"), tag.getInt("PrimaryColor"), tag.getInt("SecondaryColor"), RecruitmentMode.parse(tag.getString("RecruitmentMode")),
				Alignment.parse(tag.getString("Alignment")), tag.getUUID("Founder"), tag.getLong("CreationDate"));
		// A missing leader falls back to the founder.
		nebula.leader = tag.hasUUID("Leader") ? tag.getUUID("Leader") : nebula.founder;
		// Clamps the level to 1..5, so a missing key, which reads as 0, loads as 1.
		nebula.level = Math.max(1, Math.min(5, tag.getInt("Level")));
		nebula.prestige = Math.max(0L, tag.getLong("Prestige"));
		nebula.storyAuthority = Math.max(0L, tag.getLong("StoryAuthority"));
		nebula.completedScenarios = Math.max(0, tag.getInt("CompletedScenarios"));
		nebula.warVictories = Math.max(0, tag.getInt("WarVictories"));
		nebula.warDefeats = Math.max(0, tag.getInt("WarDefeats"));
		nebula.headquartersUpgrades = Math.max(0, tag.getInt("HeadquartersUpgrades"));
		nebula.announcement = tag.getString("Announcement");
		nebula.sharedExtraSkill = tag.getString("SharedExtraSkill");
		// A missing key reads as an empty string, not the field's "core" default.
		nebula.cosmeticLocation = tag.getString("CosmeticLocation");
		nebula.coins = Math.max(0L, tag.getLong("Coins"));
		nebula.treasuryDailyWithdrawalLimit = Math.max(0L, tag.getLong("TreasuryDailyWithdrawalLimit"));
		nebula.treasuryCoinReserve = Math.max(0L, tag.getLong("TreasuryCoinReserve"));
		nebula.treasuryEp = Nebula.finiteNonNegative(tag.getDouble("TreasuryEP"));
		nebula.treasuryMp = Nebula.finiteNonNegative(tag.getDouble("TreasuryMP"));
		nebula.treasuryProbability = Math.max(0, tag.getInt("TreasuryProbability"));
		// getList returns an empty list when the key is missing or holds another tag type, so in
		// that case these reads add nothing.
		Nebula.copyList(tag.getList("TreasuryItems", Tag.TAG_COMPOUND), nebula.treasuryItems);
		Nebula.copyList(tag.getList("TreasuryFragments", Tag.TAG_COMPOUND), nebula.treasuryFragments);
		nebula.lockedTreasuryCategories.addAll(Nebula.readStrings(tag.getList("LockedTreasuryCategories", Tag.TAG_STRING)));
		nebula.lastAssembleMillis = tag.getLong("LastAssembleMillis");
		nebula.recoveryUntilMillis = tag.getLong("RecoveryUntilMillis");
		nebula.dailyPrestigeEpoch = tag.getLong("DailyPrestigeEpoch");
		nebula.dailyPrestigeEarned = Math.max(0L, tag.getLong("DailyPrestigeEarned"));
		nebula.weeklyPrestigeEpoch = tag.getLong("WeeklyPrestigeEpoch");
		nebula.weeklyPrestigeEarned = Math.max(0L, tag.getLong("WeeklyPrestigeEarned"));
		nebula.repeatedKillEpoch = tag.getLong("RepeatedKillEpoch");
		final var repeatedKills = tag.getCompound("RepeatedKillCounts");
		// Counts of zero or below are dropped, so the map holds only positive counts.
		for (final var key : repeatedKills.getAllKeys()) {
			final var count = Math.max(0, repeatedKills.getInt(key));
			if (count > 0) nebula.repeatedKillCounts.put(key, count);
		}
		nebula.members.clear();
		final var members = tag.getList("Members", Tag.TAG_COMPOUND);
		for (var index = 0; index < members.size(); index++) {
			final var member = Member.load(members.getCompound(index));
			// If a player UUID appears twice in the list, the later entry replaces the earlier
			// one.
			if (member != null) nebula.members.put(member.playerId, member);
		}
		// Discards the defaults the constructor installed, so saved roles, including edited
		// defaults, come back exactly as saved. installDefaultRoles then adds any default that is
		// missing and gives BUY_PORTALS to founder, leader and executive.
		nebula.roles.clear();
		final var roles = tag.getList("Roles", Tag.TAG_COMPOUND);
		for (var index = 0; index < roles.size(); index++) {
			final var role = Role.load(roles.getCompound(index));
			// Roles whose normalized id is blank are skipped.
			if (!role.id.isBlank()) nebula.roles.put(role.id, role);
		}
		nebula.installDefaultRoles();
		final var applications = tag.getList("Applications", Tag.TAG_COMPOUND);
		for (var index = 0; index < applications.size(); index++) {
			final var entry = applications.getCompound(index);
			if (entry.hasUUID("Player")) nebula.applications.put(entry.getUUID("Player"), entry.getString("Message"));
		}
		nebula.invites.addAll(Nebula.readUuids(tag.getList("Invites", Tag.TAG_COMPOUND)));
		final var bases = tag.getList("Headquarters", Tag.TAG_COMPOUND);
		for (var index = 0; index < bases.size(); index++) {
			final var base = Headquarters.load(bases.getCompound(index));
			// The map is keyed by dimension, so a later entry for the same dimension replaces an
			// earlier one.
			nebula.headquarters.put(base.dimension, base);
		}
		nebula.headquartersGuests.addAll(Nebula.readUuids(tag.getList("HeadquartersGuests", Tag.TAG_COMPOUND)));
		final var diplomacy = tag.getList("Diplomacy", Tag.TAG_COMPOUND);
		for (var index = 0; index < diplomacy.size(); index++) {
			final var entry = diplomacy.getCompound(index);
			// Unknown state names load as NEUTRAL.
			if (entry.hasUUID("Other")) nebula.diplomacy.put(entry.getUUID("Other"), DiplomacyState.parse(entry.getString("State")));
		}
		nebula.incomingAllianceRequests.addAll(Nebula.readUuids(tag.getList("IncomingAllianceRequests", Tag.TAG_COMPOUND)));
		final var allianceDates = tag.getList("AllianceSince", Tag.TAG_COMPOUND);
		for (var index = 0; index < allianceDates.size(); index++) {
			final var entry = allianceDates.getCompound(index);
			// Negative alliance timestamps are raised to zero.
			if (entry.hasUUID("Other")) nebula.allianceSince.put(entry.getUUID("Other"), Math.max(0L, entry.getLong("Since")));
		}
		nebula.unlockedStories.addAll(Nebula.readStrings(tag.getList("UnlockedStories", Tag.TAG_STRING)));
		nebula.equippedStories.addAll(Nebula.readStrings(tag.getList("EquippedStories", Tag.TAG_STRING)));
		final var storyProgress = tag.getCompound("StoryProgress");
		// Unlike the kill counts, entries with zero progress are kept; only negative values are
		// raised to zero.
		for (final var key : storyProgress.getAllKeys()) nebula.storyProgress.put(key, Math.max(0, storyProgress.getInt(key)));
		final var contributors = tag.getList("StoryContributors", Tag.TAG_COMPOUND);
		for (var index = 0; index < contributors.size(); index++) {
			final var entry = contributors.getCompound(index);
			// An entry without a Story key is stored under the empty string.
			nebula.storyContributors.put(entry.getString("Story"), Nebula.readUuids(entry.getList("Players", Tag.TAG_COMPOUND)));
		}
		final var tasks = tag.getList("TaskProgress", Tag.TAG_COMPOUND);
		for (var index = 0; index < tasks.size(); index++) {
			final var entry = tasks.getCompound(index);
			// The TaskProgress constructor clamps negative progress.
			nebula.taskProgress.put(entry.getString("Id"),
					new TaskProgress(entry.getLong("Epoch"), entry.getDouble("Progress"), entry.getBoolean("Rewarded")));
		}
		final var cooldowns = tag.getCompound("AuthorityCooldowns");
		for (final var key : cooldowns.getAllKeys()) nebula.authorityCooldowns.put(key, Math.max(0L, cooldowns.getLong(key)));
		final var logs = tag.getList("Activity", Tag.TAG_COMPOUND);
		// The activity list is read without the 256 cap; the next log call trims it back down.
		for (var index = 0; index < logs.size(); index++) nebula.activity.add(Activity.load(logs.getCompound(index)));
		return nebula;
	}

	private static ListTag uuidList(final Collection<UUID> values) {
		final var list = new ListTag();
		for (final var value : values) {
			final var entry = new CompoundTag();
			entry.putUUID("Id", value);
			list.add(entry);
		}
		return list;
	}

	/**
	 * Skips entries without an Id and collapses duplicates, keeping the order in which UUIDs first
	 * appear.
	 */
	private static Set<UUID> readUuids(final ListTag list) {
		final var result = new LinkedHashSet<UUID>();
		for (var index = 0; index < list.size(); index++) if (list.getCompound(index).hasUUID("Id")) result.add(list.getCompound(index).getUUID("Id"));
		return result;
	}

	/**
	 * Leaves null and blank strings out of the list.
	 */
	private static ListTag stringList(final Collection<String> values) {
		final var list = new ListTag();
		for (final var value : values) if (value != null && !value.isBlank()) list.add(StringTag.valueOf(value));
		return list;
	}

	/**
	 * Skips blank strings, so a saved list never brings back empty ids.
	 */
	private static Set<String> readStrings(final ListTag list) {
		final var result = new LinkedHashSet<String>();
		for (var index = 0; index < list.size(); index++) if (!list.getString(index).isBlank()) result.add(list.getString(index));
		return result;
	}

	/**
	 * Copies each compound, so the target shares no objects with the source tag.
	 */
	private static void copyList(final ListTag source, final ListTag target) {
		for (var index = 0; index < source.size(); index++) target.add(source.getCompound(index).copy());
	}

	/**
	 * Trims the text, lower-cases it with the root locale and turns hyphens and spaces into
	 * underscores, so " Vice-Captain " becomes "vice_captain"; null becomes the empty string.
	 */
	static String normalize(final String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
	}

	/**
	 * Turns underscores back into spaces and capitalizes only the first letter, so "VICE_CAPTAIN"
	 * gives "Vice captain"; blank input gives "Role".
	 */
	static String pretty(final String value) {
		final var normalized = Nebula.normalize(value).replace('_', ' ');
		if (normalized.isBlank()) return "Role";
		return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
	}
}
