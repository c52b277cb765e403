// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.skill.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One entity's copy of a skill: mastery, toggle, a cooldown in seconds per mode, a remove time in ticks (-1 for a
 * permanent skill) and a free-form tag.
 */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private CompoundTag tag;
    private double mastery;
    private boolean toggled;
    private List<Integer> cooldowns = new ArrayList<>();
    private int removeTime = -1;
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() { return skill; }
    public ResourceLocation getSkillId() { return skill.getRegistryName(); }
    public CompoundTag getTag() { return tag; }
    public void setTag(CompoundTag value) { tag = value; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    public double getMastery() { return mastery; }
    public void setMastery(double value) { mastery = value; markDirty(); }
    public int getMaxMastery() { return skill.getMaxMastery(); }
    public boolean isSubInstance() { return false; }
    public boolean isMastered(LivingEntity entity) { return mastery >= skill.getMaxMastery(); }

    public void addMasteryPoint(LivingEntity entity) {
        if (isMastered(entity)) return;
        mastery++;
        markDirty();
        if (isMastered(entity)) skill.onSkillMastered(this, entity);
    }

    public boolean isToggled() { return toggled; }
    public void setToggled(boolean value) { toggled = value; markDirty(); }

    public int getCoolDown(int mode) { return mode >= 0 && mode < cooldowns.size() ? cooldowns.get(mode) : 0; }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }

    public void setCoolDown(int seconds, int mode) {
        while (cooldowns.size() <= mode) cooldowns.add(0);
        cooldowns.set(mode, Math.max(0, seconds));
        markDirty();
    }

    /** Sets every mode's cooldown. */
    public void setCoolDowns(int seconds) {
        for (int mode = 0; mode < Math.max(skill.getModes(this), cooldowns.size()); mode++) setCoolDown(seconds, mode);
    }

    public List<Integer> getCooldownList() { return new ArrayList<>(cooldowns); }
    public void setCoolDownList(List<Integer> list) { cooldowns = new ArrayList<>(list); markDirty(); }

    /** One second of cooldown passes for every mode. */
    public void decreaseCoolDowns() {
        for (int mode = 0; mode < cooldowns.size(); mode++) if (cooldowns.get(mode) > 0) cooldowns.set(mode, cooldowns.get(mode) - 1);
    }

    public int getRemoveTime() { return removeTime; }
    public void setRemoveTime(int ticks) { removeTime = ticks; markDirty(); }
    public boolean isTemporarySkill() { return removeTime >= 0; }

    public MutableComponent getDisplayName() { return skill.getName(); }
    public MutableComponent getChatDisplayName(boolean withBrackets) { return skill.getChatDisplayName(withBrackets); }

    public int getModes() { return skill.getModes(this); }
    public boolean canInteractSkill(LivingEntity entity) { return skill.canInteractSkill(this, entity); }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }

    public ManasSkillInstance copy() {
        return fromNBT(toNBT());
    }

    public CompoundTag toNBT() {
        CompoundTag out = new CompoundTag();
        out.putString("skill", String.valueOf(getSkillId()));
        out.putDouble("Mastery", mastery);
        out.putBoolean("Toggled", toggled);
        out.putInt("RemoveTime", removeTime);
        out.putIntArray("CoolDowns", cooldowns.stream().mapToInt(Integer::intValue).toArray());
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }

    public static ManasSkillInstance fromNBT(CompoundTag in) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(in.getString("skill")));
        if (skill == null) throw new IllegalArgumentException("Unknown skill " + in.getString("skill"));
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.mastery = in.getDouble("Mastery");
        instance.toggled = in.getBoolean("Toggled");
        instance.removeTime = in.contains("RemoveTime") ? in.getInt("RemoveTime") : -1;
        for (int value : in.getIntArray("CoolDowns")) instance.cooldowns.add(value);
        if (in.contains("tag")) instance.tag = in.getCompound("tag").copy();
        return instance;
    }
}
