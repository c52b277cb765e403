/*
 * Kinds of story events whose triggers in StoryRegistry count toward Story progress.
 */
package com.jz.jeremistensura.story;

public enum StoryEventType {
    APPRAISAL_USED,
    HIDDEN_STAT_REVEALED,
    INVISIBLE_ENTITY_DETECTED
}
