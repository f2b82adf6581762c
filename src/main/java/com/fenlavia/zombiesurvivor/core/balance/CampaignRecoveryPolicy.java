package com.fenlavia.zombiesurvivor.core.balance;

/**
 * Selects at most one automatic pickup for a living, idle survivor. When both
 * health and ammo are below their thresholds, the larger relative need wins and
 * ties go to health.
 */
public final class CampaignRecoveryPolicy {

    private CampaignRecoveryPolicy() {}

    public enum Decision {NONE, HEALTH, AMMO}

    public static Decision evaluate(boolean alive, boolean active, float health, float ammo,
            float healthThreshold, float ammoThreshold) {
        // An active or dead survivor never receives a pickup.
        if (!alive || active) return Decision.NONE;
        float safeHealth = clampRatio(health);
        float safeAmmo = clampRatio(ammo);
        boolean needsHealth = safeHealth < clampRatio(healthThreshold);
        boolean needsAmmo = safeAmmo < clampRatio(ammoThreshold);
        if (!needsHealth && !needsAmmo) return Decision.NONE;
        if (!needsHealth) return Decision.AMMO;
        if (!needsAmmo) return Decision.HEALTH;

        // Need is relative to the threshold. Health 0.2 of 0.5 gives 0.6; ammo 0.05 of 0.25 gives
        // 0.8, so ammo wins. The 0.01 floor avoids dividing by zero.
        float healthNeed = (healthThreshold - safeHealth)
                / Math.max(0.01f, healthThreshold);
        float ammoNeed = (ammoThreshold - safeAmmo)
                / Math.max(0.01f, ammoThreshold);
        return healthNeed >= ammoNeed ? Decision.HEALTH : Decision.AMMO;
    }

    private static float clampRatio(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
