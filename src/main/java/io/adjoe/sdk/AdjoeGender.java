package io.adjoe.sdk;

/**
 * The user's gender as updateUserProfile sends it; the order matters (0 male, 1 female).
 */
public enum AdjoeGender {
    MALE,
    FEMALE
}
