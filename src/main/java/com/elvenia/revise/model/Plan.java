package com.elvenia.revise.model;

/**
 * An enum class used to store plan types.
 */
public enum Plan {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    TRIAL,
    STUDENT,
    FAMILY,
    CHILD
}
