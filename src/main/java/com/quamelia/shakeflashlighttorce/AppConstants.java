/*
 * Holds two billing strings, a public key and the product id that unlocks advanced settings. Each
 * has a static getter, and Companion offers the same getters, which simply forward to the static
 * ones so that both call styles read the same fields.
 */
package com.quamelia.shakeflashlighttorce;

public final class AppConstants {
    @org.jetbrains.annotations.NotNull()
    private static java.lang.String publicKey = "YOUR_BILLING_PUBLIC_KEY";
    @org.jetbrains.annotations.NotNull()
    private static java.lang.String unlockAdvSettingsSku = "unlock_adv_settings";
    public static final AppConstants.Companion Companion = new AppConstants.Companion();
    
    public AppConstants() {
        super();
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String getPublicKey() {
        return publicKey;
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String getAdvSettingsSku() {
        return unlockAdvSettingsSku;
    }
    
    public static final class Companion {
        
        private Companion() {
            super();
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getPublicKey() {
            // Forwards to the static getter, so both call styles read one shared field.
            return AppConstants.getPublicKey();
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getAdvSettingsSku() {
            return AppConstants.getAdvSettingsSku();
        }
    }
}
