// Stand-in for Minecraft (net.minecraft.world.damagesource), written for this project.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;

/** Where damage comes from: its type, the entity that dealt it directly and the one that caused it. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    /**
     * Tag membership is read from the type's own tag set here, while Minecraft reads it from the
     * damage type tags loaded into the registry.
     */
    public boolean is(TagKey<DamageType> tag) { return type.value().tags().contains(tag.location()); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean isDirect() { return directEntity == causingEntity; }
    public Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
