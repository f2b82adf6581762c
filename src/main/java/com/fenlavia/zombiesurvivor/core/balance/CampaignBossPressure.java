/*
 * Estimates, for one Boss attack plan, how likely a player of a given skill is to be hit by each
 * attack family and what each hit costs. hitDamage gives per-hit damage and rawOpportunityWeight
 * sizes how strongly a family threatens the player. hitChance scales the chosen family's weight by
 * a pressure-adjusted 18-point projectile hit divided by the whole plan's weighted damage.
 * expectedDamagePerAttack sums chance times damage over all four families.
 */
package com.fenlavia.zombiesurvivor.core.balance;

/** Estimates hit chance and damage of Boss attack plans per skill profile. */
public final class CampaignBossPressure {
    private CampaignBossPressure() {}
    /**
     * Example for reed-locked-shot, AIMED, STANDARD, projectileDamageScale 1: weight .68, window
     * damage 12.24, multiplier .914, accepted 18 × .914 / 12.24 ≈ 1.344, so chance .10 × .68 ×
     * 1.344 ≈ .091.
     */
    public static float hitChance(CampaignBossPatterns.AttackPlan plan,
                                  CampaignBossPatterns.AttackFamily family,
                                  CampaignBalanceSimulator.SkillProfile skill,
                                  CampaignBalance.BossProfile profile) {
        // An absent family scores 0, so expectedDamagePerAttack adds nothing for it whatever
        // hitDamage returns.
        if (!plan.hasFamily(family)) return 0f;
        float selected = rawOpportunityWeight(plan, family);
        float expectedDamagePerWindow = 0f;
        for (CampaignBossPatterns.AttackFamily f
                : CampaignBossPatterns.AttackFamily.values()) {
            if (plan.hasFamily(f)) expectedDamagePerWindow += rawOpportunityWeight(plan, f)
                * hitDamage(plan, f, profile);
        }
        // The .001 floor keeps the division finite when the window damage sums to zero.
        float acceptedDamagePerDodge = profile.projectileDamageScale * 18f
            * patternPressureMultiplier(plan) / Math.max(.001f, expectedDamagePerWindow);
        // Caps any single family at a 60% hit chance.
        return Math.min(.60f, baseDodgeFailure(skill) * selected * acceptedDamagePerDodge);
    }

    public static float hitDamage(CampaignBossPatterns.AttackPlan plan,
                                  CampaignBossPatterns.AttackFamily family,
                                  CampaignBalance.BossProfile profile) {
        switch (family) {
        case AIMED:
            // Each aimed lane beyond the first adds 8%, counting at most four extra lanes, so the
            // five-lane station fan hits for 1.32 times the base.
            return profile.projectileDamageScale * 18f
                * (1f + Math.min(4, plan.aimedLaneCount() - 1) * .08f);
        case RADIAL:
            return profile.projectileDamageScale * 18f;
        case HAZARD:
            // Hazard damage ignores the Boss profile.
            return 20f;
        case CHARGE:
            return profile.contactDamageScale * 10f;
        default: throw new IllegalArgumentException("Unknown attack family " + family);
        }
    }

    /** Expected damage of one attack, summed over its families after dodging. */
    public static float expectedDamagePerAttack(
        CampaignBossPatterns.AttackPlan plan, CampaignBalanceSimulator.SkillProfile skill,
        CampaignBalance.BossProfile profile) {
        float damage = 0f;
        for (CampaignBossPatterns.AttackFamily family
                : CampaignBossPatterns.AttackFamily.values())
            damage += hitChance(plan, family, skill, profile) * hitDamage(plan, family, profile);
        return damage;
    }

    private static float rawOpportunityWeight(
        CampaignBossPatterns.AttackPlan plan, CampaignBossPatterns.AttackFamily family) {
        switch (family) {
        case AIMED:
            return (.68f + Math.min(4, plan.aimedLaneCount() - 1) * .03f)
                * (.80f + averageAimedSpeed(plan) * .20f);
        case RADIAL:
            return (.42f + plan.radialProjectileCount * .025f)
                * (.90f + plan.radialSpeedScale * .10f);
        case HAZARD:
            return .10f + plan.groundHazardCount * .008f;
        case CHARGE:
            return .18f + plan.chargeSeconds * .08f;
        default: throw new IllegalArgumentException("Unknown attack family " + family);
        }
    }

    /**
     * Grows with the number of families and the payload size; charge attacks
     * and plans with three or more families get a reduction.
     */
    private static float patternPressureMultiplier(
        CampaignBossPatterns.AttackPlan plan) {
        // Example for priest-burning-choir: three families and 11 projectiles plus 12 hazards,
        // capped at 14, give .85 + .18 + .056 = 1.086, then the three-family cut leaves .906.
        int families = 0;
        for (CampaignBossPatterns.AttackFamily family
                : CampaignBossPatterns.AttackFamily.values())
            if (plan.hasFamily(family)) families++;
        float multiplier = .85f + families * .06f
            + Math.min(14, plan.totalProjectileCount()
                + plan.groundHazardCount) * .004f;
        if (plan.hasCharge()) multiplier -= .03f;
        if (families >= 3) multiplier -= .18f;
        return multiplier;
    }

    private static float averageAimedSpeed(
        CampaignBossPatterns.AttackPlan plan) {
        // Returning 0 for no lanes avoids a division by zero.
        if (plan.aimedLaneCount() == 0) return 0f;
        float total = 0f;
        for (int lane = 0; lane < plan.aimedLaneCount(); lane++)
            total += plan.aimedSpeedScale(lane);
        return total / plan.aimedLaneCount();
    }

    private static float baseDodgeFailure(
        CampaignBalanceSimulator.SkillProfile skill) {
        switch (skill) {
        case NOVICE: return .16f;
        case STANDARD: return .10f;
        case EXPERT: return .06f;
        default: throw new IllegalArgumentException("Unknown skill " + skill);
        }
    }
}
