/*
 * Immutable record of one Story's id, display name, grade and categories.
 */
package com.jz.jeremistensura.story;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record StoryDefinition(ResourceLocation id, String name, StoryGrade grade, Set<StoryCategory> categories) {}
