/*
 * Holds a single boxed Boolean flag, fixed to false.
 */
package com.quamelia.shakeflashlighttorce;

public final class FeatureFlags {
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.Boolean enabled = false;
}
