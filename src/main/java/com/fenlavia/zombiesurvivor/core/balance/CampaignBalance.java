/*
 * Holds a fixed table of five campaign chapters, built once when the class loads, plus small
 * formulas for recovery ammo and survival-mode threat. Each chapter plan bundles a starting
 * loadout, an opening encounter, two objective plans, two reward specs and a boss profile, all
 * assembled by the private factory helpers below. Callers reach the table through chapter,
 * objective and reward: a bad chapter index throws, while a bad objective or reward index returns
 * null. The plan objects hand out the table's own arrays, so writing into one changes it for every
 * later caller.
 */
package com.fenlavia.zombiesurvivor.core.balance;

/**
 * Fixed campaign table and deterministic threat formulas.
 */
public final class CampaignBalance {
  /**
   * Private so the class is never instantiated; everything is reached statically.
   */
  private CampaignBalance() {
  }

  public static final int MAX_SALVAGE = 999;

  /**
   * Each gadget carries a display label, a craft cost, the charges it starts with and a charge
   * cap; for example GRENADE costs 7, starts with 2 charges and caps at 80.
   */
  public enum GadgetId {
    BARREL("\u6cb9\u6876\u84dd\u56fe", 5, 2, 8),
    BARRICADE("\u8def\u969c\u84dd\u56fe", 6, 3, 12),
    GRENADE("\u624b\u96f7\u84dd\u56fe", 7, 2, 80),
    SENTRY("\u673a\u67aa\u5854\u84dd\u56fe", 18, 1, 8),
    MORTAR("\u8feb\u51fb\u70ae\u84dd\u56fe", 24, 1, 8),
    ROCKET_TURRET("\u706b\u7bad\u5854\u84dd\u56fe", 30, 1, 8),
    AIRSTRIKE("\u7a7a\u88ad\u84dd\u56fe", 36, 1, 6);

    public final String label;
    public final int craftCost;
    public final int starterCharges;
    public final int maxCharges;

    GadgetId(String label, int craftCost, int starterCharges, int maxCharges) {
      this.label = label;
      this.craftCost = craftCost;
      this.starterCharges = starterCharges;
      this.maxCharges = maxCharges;
    }
  }

  /**
   * The mode decides which timing fields of an ObjectivePlan matter: clear plans set
   * intermissionSeconds and leave defenseDurationSeconds at 0, defense plans do the reverse.
   */
  public enum ObjectiveMode {
    CLEAR_WAVES,
    TIMED_DEFENSE
  }

  /**
   * Clear-mode waves are always built with a start of 0; defense tables give real times in
   * ascending order, such as 0, 8, 17, 27 and 36 within chapter three's 42-second defense.
   */
  public static final class WaveSpec {
    public final float startSeconds;
    public final GameBalance.EncounterSpec encounter;

    private WaveSpec(float startSeconds, GameBalance.EncounterSpec encounter) {
      this.startSeconds = startSeconds;
      this.encounter = encounter;
    }
  }

  /**
   * recoveryLeadSeconds equals intermissionSeconds for every clear plan, because clear() passes
   * the same value for both.
   */
  public static final class ObjectivePlan {
    public final ObjectiveMode mode;
    public final WaveSpec[] waves;
    public final float intermissionSeconds;
    public final float defenseDurationSeconds;
    public final int activeCap;
    public final int recoveryWaveIndex;
    public final float recoveryLeadSeconds;
    public final float recoveryHealthRatio;
    public final float recoveryAmmoRatio;

    private ObjectivePlan(ObjectiveMode mode, WaveSpec[] waves, float intermissionSeconds,
        float defenseDurationSeconds, int activeCap, int recoveryWaveIndex, float recoveryLeadSeconds,
        float recoveryHealthRatio, float recoveryAmmoRatio) {
      this.mode = mode;
      this.waves = waves;
      this.intermissionSeconds = intermissionSeconds;
      this.defenseDurationSeconds = defenseDurationSeconds;
      this.activeCap = activeCap;
      this.recoveryWaveIndex = recoveryWaveIndex;
      this.recoveryLeadSeconds = recoveryLeadSeconds;
      this.recoveryHealthRatio = recoveryHealthRatio;
      this.recoveryAmmoRatio = recoveryAmmoRatio;
    }

    public int waveCount() { return waves.length; }
    /**
     * Out-of-range indices yield null instead of throwing, so asking for wave 3 of a three-wave
     * plan returns null.
     */
    public GameBalance.EncounterSpec wave(int index) {
      return index < 0 || index >= waves.length ? null : waves[index].encounter;
    }
    /**
     * Clear plans shift the recovery index one wave later, while defense plans use it unchanged:
     * chapter one's first objective stores 0 and reports 1, and chapter three's defense stores 2
     * and reports 2.
     */
    public int recoveryPressureWaveIndex() {
      return mode == ObjectiveMode.CLEAR_WAVES ? recoveryWaveIndex + 1 : recoveryWaveIndex;
    }
  }

  public static final class RewardSpec {
    public final GameBalance.WeaponId[] weapons;
    public final GadgetId[] gadgets;
    public final int salvage;
    public final float recoveryHealth;
    public final float ammoRecoveryRatio;

    private RewardSpec(GameBalance.WeaponId[] weapons, GadgetId[] gadgets, int salvage,
        float recoveryHealth, float ammoRecoveryRatio) {
      this.weapons = weapons;
      this.gadgets = gadgets;
      this.salvage = salvage;
      this.recoveryHealth = recoveryHealth;
      this.ammoRecoveryRatio = ammoRecoveryRatio;
    }

    /**
     * Each weapon and each gadget counts as one cache, and salvage, health and ammo together add
     * at most one more when any of them is positive. Chapter four's second reward gives 2 weapons
     * + 1 gadget + 1 shared = 4; chapter one's second gives 1 + 0 + 1 = 2.
     */
    public int cacheCount() {
      int shared = salvage > 0 || recoveryHealth > 0f || ammoRecoveryRatio > 0f ? 1 : 0;
      return weapons.length + gadgets.length + shared;
    }
  }

  /**
   * The per-stage arrays are read through stageIndex, so each must hold at least three entries;
   * stages() and every adds() call in the table supply exactly three.
   */
  public static final class BossProfile {
    public final float health;
    public final float movementScale;
    public final float contactDamageScale;
    public final float projectileDamageScale;
    public final float shieldedDamageScale;
    public final float exposedDamageScale;
    public final float transitionSeconds;
    public final float[] attackIntervals;
    public final float[] exposureSeconds;
    public final GameBalance.EncounterSpec[] phaseAdds;
    public final int maxActiveAdds;
    public final float targetTtkMin;
    public final float targetTtkMax;

    private BossProfile(float health, float movementScale, float contactDamageScale,
        float projectileDamageScale, float shieldedDamageScale, float exposedDamageScale,
        float transitionSeconds, float[] attackIntervals, float[] exposureSeconds,
        GameBalance.EncounterSpec[] phaseAdds, int maxActiveAdds, float targetTtkMin, float targetTtkMax) {
      this.health = health;
      this.movementScale = movementScale;
      this.contactDamageScale = contactDamageScale;
      this.projectileDamageScale = projectileDamageScale;
      this.shieldedDamageScale = shieldedDamageScale;
      this.exposedDamageScale = exposedDamageScale;
      this.transitionSeconds = transitionSeconds;
      this.attackIntervals = attackIntervals;
      this.exposureSeconds = exposureSeconds;
      this.phaseAdds = phaseAdds;
      this.maxActiveAdds = maxActiveAdds;
      this.targetTtkMin = targetTtkMin;
      this.targetTtkMax = targetTtkMax;
    }

    /**
     * Stages are counted from 1, so stage 1 reads index 0.
     */
    public float attackInterval(int stage) { return attackIntervals[stageIndex(stage)]; }
    public float exposureSeconds(int stage) { return exposureSeconds[stageIndex(stage)]; }
    public GameBalance.EncounterSpec addsForStage(int stage) { return phaseAdds[stageIndex(stage)]; }
    /**
     * Clamps to 0..2: stage 0 or below reads the first entry, and stage 4 or higher reads the
     * third. For example, stage 5 becomes min(2, 4) = 2.
     */
    private int stageIndex(int stage) { return Math.max(0, Math.min(2, stage - 1)); }
  }

  public static final class ChapterPlan {
    public final GameBalance.WeaponId[] startingWeapons;
    public final GadgetId[] startingGadgets;
    public final int startingSalvage;
    public final GameBalance.EncounterSpec openingEncounter;
    public final ObjectivePlan[] objectives;
    public final RewardSpec[] rewards;
    public final BossProfile boss;

    private ChapterPlan(GameBalance.WeaponId[] startingWeapons, GadgetId[] startingGadgets,
        int startingSalvage, GameBalance.EncounterSpec openingEncounter, ObjectivePlan[] objectives,
        RewardSpec[] rewards, BossProfile boss) {
      this.startingWeapons = startingWeapons;
      this.startingGadgets = startingGadgets;
      this.startingSalvage = startingSalvage;
      this.openingEncounter = openingEncounter;
      this.objectives = objectives;
      this.rewards = rewards;
      this.boss = boss;
    }

    /**
     * Enum constants are singletons, so an identity comparison is enough; a null id matches only
     * if the array holds a null.
     */
    public boolean startsWith(GameBalance.WeaponId id) {
      for (GameBalance.WeaponId weapon : startingWeapons) if (weapon == id) return true;
      return false;
    }

    public boolean startsWith(GadgetId id) {
      for (GadgetId gadget : startingGadgets) if (gadget == id) return true;
      return false;
    }
  }

  /**
   * Static fields initialize in text order, so this array must stay above CHAPTERS; if it moved
   * below, chapter one would receive null as its starting gadgets.
   */
  private static final GadgetId[] BASIC_GADGETS = {
      GadgetId.BARREL, GadgetId.BARRICADE, GadgetId.GRENADE
  };

  /**
   * Array order is campaign order, with index 0 as the first chapter. Arguments follow chapter():
   * weapons, gadgets, salvage, opening encounter, objectives, rewards, boss. Boss arguments follow
   * boss(): health, four damage or movement scales, exposed scale, transition time, attack
   * intervals, exposure times, per-stage adds, max active adds, and the min and max target
   * time-to-kill. Every boss lists an all-zero encounter as its stage-one adds. Only chapter one's
   * second reward passes an explicit ammo ratio (0.62); the rest default to 0.
   */
  private static final ChapterPlan[] CHAPTERS = {
      chapter(weapons(GameBalance.WeaponId.PISTOL), BASIC_GADGETS, 8,
          encounter(4, 0, 0, 0, 0),
          objectives(
              clear(2.4f, 9, 0, 0.55f, 0.30f,
                  encounter(5, 1, 0, 0, 0),
                  encounter(4, 2, 0, 0, 0),
                  encounter(5, 2, 1, 0, 0)),
              clear(2.5f, 11, 1, 0.52f, 0.28f,
                  encounter(4, 2, 1, 0, 0),
                  encounter(5, 2, 2, 0, 0),
                  encounter(4, 3, 2, 0, 0),
                  encounter(6, 3, 2, 0, 0))),
          rewards(
              reward(weapons(GameBalance.WeaponId.SMG), gadgets(GadgetId.SENTRY), 8, 15f),
              reward(weapons(GameBalance.WeaponId.SHOTGUN), gadgets(), 12, 25f, 0.62f)),
          boss(110f, 0.92f, 1.00f, 0.75f, 0.14f, 1.35f, 1.20f,
              stages(3.1f, 2.5f, 2.0f), stages(2.7f, 2.3f, 1.9f),
              adds(encounter(0, 0, 0, 0, 0), encounter(2, 1, 0, 0, 0), encounter(2, 2, 1, 0, 0)), 6, 30f, 75f)),
      chapter(weapons(GameBalance.WeaponId.PISTOL, GameBalance.WeaponId.SMG),
          gadgets(GadgetId.BARREL, GadgetId.BARRICADE, GadgetId.GRENADE, GadgetId.SENTRY), 12,
          encounter(5, 2, 0, 0, 0),
          objectives(
              clear(2.4f, 12, 1, 0.50f, 0.26f,
                  encounter(5, 2, 1, 0, 0),
                  encounter(4, 3, 1, 1, 0),
                  encounter(5, 2, 2, 1, 0),
                  encounter(6, 3, 2, 1, 0)),
              clear(2.5f, 15, 1, 0.48f, 0.24f,
                  encounter(4, 3, 2, 1, 0),
                  encounter(5, 4, 2, 1, 0),
                  encounter(4, 3, 3, 2, 0),
                  encounter(6, 4, 3, 2, 0))),
          rewards(
              reward(weapons(GameBalance.WeaponId.RIFLE), gadgets(GadgetId.MORTAR), 14, 18f),
              reward(weapons(GameBalance.WeaponId.SHOTGUN), gadgets(), 16, 30f)),
          boss(165f, 0.95f, 1.05f, 0.70f, 0.13f, 1.36f, 1.15f,
              stages(2.9f, 2.25f, 1.75f), stages(2.5f, 2.1f, 1.7f),
              adds(encounter(0, 0, 0, 0, 0), encounter(2, 2, 0, 1, 0), encounter(0, 2, 1, 2, 0)), 7, 35f, 85f)),
      chapter(weapons(GameBalance.WeaponId.PISTOL, GameBalance.WeaponId.SHOTGUN, GameBalance.WeaponId.RIFLE),
          gadgets(GadgetId.BARREL, GadgetId.BARRICADE, GadgetId.GRENADE, GadgetId.SENTRY), 16,
          encounter(5, 2, 1, 0, 0),
          objectives(
              clear(2.3f, 15, 1, 0.46f, 0.23f,
                  encounter(5, 3, 2, 1, 0),
                  encounter(4, 4, 2, 1, 0),
                  encounter(5, 3, 3, 1, 1),
                  encounter(6, 4, 3, 2, 0)),
              defense(42f, 14, 2, 4.0f, 0.48f, 0.24f,
                  at(0f, encounter(5, 2, 1, 0, 0)),
                  at(8f, encounter(4, 3, 1, 1, 0)),
                  at(17f, encounter(5, 2, 2, 1, 0)),
                  at(27f, encounter(4, 3, 2, 1, 1)),
                  at(36f, encounter(6, 3, 3, 2, 0)))),
          rewards(
              reward(weapons(GameBalance.WeaponId.ROCKET), gadgets(GadgetId.MORTAR), 16, 18f),
              reward(weapons(GameBalance.WeaponId.SMG), gadgets(GadgetId.ROCKET_TURRET), 20, 28f)),
          boss(185f, 1.08f, 1.12f, 0.88f, 0.12f, 1.38f, 1.10f,
              stages(2.7f, 2.05f, 1.55f), stages(2.35f, 1.95f, 1.55f),
              adds(encounter(0, 0, 0, 0, 0), encounter(0, 2, 2, 0, 0), encounter(0, 2, 2, 0, 1)), 8, 40f, 95f)),
      chapter(weapons(GameBalance.WeaponId.PISTOL, GameBalance.WeaponId.SMG, GameBalance.WeaponId.RIFLE),
          gadgets(GadgetId.BARREL, GadgetId.BARRICADE, GadgetId.GRENADE, GadgetId.SENTRY, GadgetId.MORTAR), 20,
          encounter(5, 3, 1, 1, 0),
          objectives(
              defense(60f, 16, 2, 4.0f, 0.44f, 0.22f,
                  at(0f, encounter(4, 3, 2, 1, 0)),
                  at(9f, encounter(3, 3, 2, 2, 0)),
                  at(18f, encounter(4, 2, 3, 2, 0)),
                  at(28f, encounter(3, 3, 2, 2, 1)),
                  at(38f, encounter(5, 3, 3, 2, 1))),
              clear(2.2f, 17, 2, 0.42f, 0.20f,
                  encounter(4, 3, 2, 2, 0),
                  encounter(5, 3, 3, 2, 0),
                  encounter(4, 4, 3, 2, 1),
                  encounter(5, 3, 3, 3, 1),
                  encounter(6, 4, 3, 3, 1))),
          rewards(
              reward(weapons(GameBalance.WeaponId.LASER), gadgets(GadgetId.ROCKET_TURRET), 18, 20f),
              reward(weapons(GameBalance.WeaponId.SHOTGUN, GameBalance.WeaponId.ROCKET), gadgets(GadgetId.AIRSTRIKE), 24, 30f)),
          boss(230f, 1.12f, 1.18f, 0.94f, 0.11f, 1.40f, 1.05f,
              stages(2.5f, 1.90f, 1.40f), stages(2.2f, 1.80f, 1.45f),
              adds(encounter(0, 0, 0, 0, 0), encounter(0, 0, 2, 2, 0), encounter(0, 2, 0, 2, 1)), 9, 45f, 105f)),
      chapter(weapons(GameBalance.WeaponId.PISTOL, GameBalance.WeaponId.SHOTGUN, GameBalance.WeaponId.RIFLE),
          gadgets(GadgetId.BARREL, GadgetId.BARRICADE, GadgetId.GRENADE, GadgetId.SENTRY,
              GadgetId.MORTAR, GadgetId.ROCKET_TURRET), 24,
          encounter(6, 3, 2, 1, 0),
          objectives(
              clear(2.1f, 18, 2, 0.40f, 0.18f,
                  encounter(5, 3, 2, 2, 0),
                  encounter(4, 4, 3, 2, 1),
                  encounter(5, 3, 3, 3, 1),
                  encounter(4, 4, 4, 3, 1),
                  encounter(6, 4, 4, 3, 1)),
              defense(78f, 18, 3, 4.0f, 0.42f, 0.20f,
                  at(0f, encounter(5, 3, 2, 2, 0)),
                  at(10f, encounter(4, 4, 3, 2, 1)),
                  at(20f, encounter(5, 3, 3, 3, 1)),
                  at(31f, encounter(4, 4, 4, 3, 1)),
                  at(42f, encounter(5, 4, 4, 3, 2)))),
          rewards(
              reward(weapons(GameBalance.WeaponId.SMG, GameBalance.WeaponId.LASER), gadgets(GadgetId.AIRSTRIKE), 24, 22f),
              reward(weapons(GameBalance.WeaponId.MINIGUN, GameBalance.WeaponId.ROCKET), gadgets(), 30, 35f)),
          boss(285f, 1.16f, 1.25f, 1.00f, 0.10f, 1.42f, 1.00f,
              stages(2.30f, 1.70f, 1.25f), stages(2.05f, 1.65f, 1.35f),
              adds(encounter(0, 0, 0, 0, 0), encounter(0, 2, 1, 2, 0), encounter(0, 2, 2, 2, 1)), 10, 50f, 120f))
  };

  private static ChapterPlan chapter(GameBalance.WeaponId[] startingWeapons,
      GadgetId[] startingGadgets, int startingSalvage, GameBalance.EncounterSpec openingEncounter,
      ObjectivePlan[] objectives, RewardSpec[] rewards, BossProfile boss) {
    return new ChapterPlan(startingWeapons, startingGadgets, startingSalvage, openingEncounter,
        objectives, rewards, boss);
  }

  /**
   * Wraps each encounter as a wave starting at 0 and sets the defense duration to 0.
   */
  private static ObjectivePlan clear(float intermissionSeconds, int activeCap, int recoveryWaveIndex,
      float recoveryHealthRatio, float recoveryAmmoRatio, GameBalance.EncounterSpec... encounters) {
    WaveSpec[] waves = new WaveSpec[encounters.length];
    for (int index = 0; index < encounters.length; index++) waves[index] = at(0f, encounters[index]);
    // Clear-wave objectives use the intermission as the recovery lead time.
    return new ObjectivePlan(ObjectiveMode.CLEAR_WAVES, waves, intermissionSeconds, 0f,
        activeCap, recoveryWaveIndex, intermissionSeconds, recoveryHealthRatio, recoveryAmmoRatio);
  }

  /**
   * Waves arrive already timed through at(), and intermission is fixed at 0. The varargs array
   * becomes the plan's waves array as is.
   */
  private static ObjectivePlan defense(float durationSeconds, int activeCap, int recoveryWaveIndex,
      float recoveryLeadSeconds, float recoveryHealthRatio, float recoveryAmmoRatio, WaveSpec... waves) {
    return new ObjectivePlan(ObjectiveMode.TIMED_DEFENSE, waves, 0f, durationSeconds,
        activeCap, recoveryWaveIndex, recoveryLeadSeconds, recoveryHealthRatio, recoveryAmmoRatio);
  }

  private static WaveSpec at(float startSeconds, GameBalance.EncounterSpec encounter) {
    return new WaveSpec(startSeconds, encounter);
  }

  /**
   * Defaults the ammo ratio to 0, so such a reward adds a shared cache only through salvage or
   * health.
   */
  private static RewardSpec reward(GameBalance.WeaponId[] weapons, GadgetId[] gadgets, int salvage,
      float recoveryHealth) {
    return reward(weapons, gadgets, salvage, recoveryHealth, 0f);
  }

  private static RewardSpec reward(GameBalance.WeaponId[] weapons, GadgetId[] gadgets, int salvage,
      float recoveryHealth, float ammoRecoveryRatio) {
    return new RewardSpec(weapons, gadgets, salvage, recoveryHealth, ammoRecoveryRatio);
  }

  private static BossProfile boss(float health, float movementScale, float contactDamageScale,
      float projectileDamageScale, float shieldedDamageScale, float exposedDamageScale,
      float transitionSeconds, float[] attackIntervals, float[] exposureSeconds,
      GameBalance.EncounterSpec[] phaseAdds, int maxActiveAdds, float targetTtkMin, float targetTtkMax) {
    return new BossProfile(health, movementScale, contactDamageScale, projectileDamageScale,
        shieldedDamageScale, exposedDamageScale, transitionSeconds, attackIntervals, exposureSeconds,
        phaseAdds, maxActiveAdds, targetTtkMin, targetTtkMax);
  }

  /**
   * Always exactly three values, matching the 0..2 clamp in BossProfile.stageIndex.
   */
  private static float[] stages(float stage1, float stage2, float stage3) {
    return new float[] { stage1, stage2, stage3 };
  }

  /**
   * Passes the five counts unchanged, in the order zombie, runner, brute, breaker, spitter.
   */
  private static GameBalance.EncounterSpec encounter(int zombie, int runner, int brute,
      int breaker, int spitter) {
    return GameBalance.encounter(zombie, runner, brute, breaker, spitter);
  }

  /**
   * These varargs helpers return the array Java builds for the call, so the nested table above
   * reads as plain calls. The returned array is the one stored in the plans.
   */
  private static GameBalance.EncounterSpec[] adds(GameBalance.EncounterSpec... encounters) {
    return encounters;
  }

  private static GadgetId[] gadgets(GadgetId... values) { return values; }

  private static ObjectivePlan[] objectives(ObjectivePlan... values) { return values; }

  private static RewardSpec[] rewards(RewardSpec... values) { return values; }

  private static GameBalance.WeaponId[] weapons(GameBalance.WeaponId... values) { return values; }

  /**
   * Always 5, the number of entries in CHAPTERS.
   */
  public static int chapterCount() { return CHAPTERS.length; }

  /**
   * Throws for bad indices instead of clamping, so a caller stepping past the last chapter fails
   * immediately.
   */
  public static ChapterPlan chapter(int index) {
    if (index < 0 || index >= CHAPTERS.length) {
      throw new IllegalArgumentException("Unknown chapter index " + index);
    }
    return CHAPTERS[index];
  }

  /**
   * An invalid chapter still throws through chapter(int); only an invalid objective index returns
   * null.
   */
  public static ObjectivePlan objective(int chapter, int objective) {
    ChapterPlan plan = chapter(chapter);
    return objective < 0 || objective >= plan.objectives.length ? null : plan.objectives[objective];
  }

  /**
   * Follows the same rule as objective: throws on a bad chapter and returns null on a bad reward
   * index.
   */
  public static RewardSpec reward(int chapter, int reward) {
    ChapterPlan plan = chapter(chapter);
    return reward < 0 || reward >= plan.rewards.length ? null : plan.rewards[reward];
  }

  /**
   * Returns 0 when max ammo is not positive or the ratio is NaN, infinite, zero or negative.
   * Ratios above 1 clamp to 1, and the result rounds up. For example, 30 ammo at 0.24 gives 7.2,
   * rounded up to 8; 30 at 1.5 gives 30.
   */
  public static int ammoRecoveryFloor(int maxAmmo, float ammoRecoveryRatio) {
    if (maxAmmo <= 0 || !Float.isFinite(ammoRecoveryRatio) || ammoRecoveryRatio <= 0f) return 0;
    float normalized = Math.max(0f, Math.min(1f, ammoRecoveryRatio));
    return (int) Math.ceil(maxAmmo * normalized);
  }

  /**
   * Clamps the chapter to 0..4, then maps it to 2, 4, 6, 8 or 10. An index of 9 gives 10, and -3
   * gives 2.
   */
  public static int storyThreatLevel(int chapter) {
    return Math.max(0, Math.min(CHAPTERS.length - 1, chapter)) * 2 + 2;
  }

  /**
   * Threat below 1 counts as 1, so threat 0 gives 32 + 6 = 38 and threat 10 gives 32 + 60 = 92.
   */
  public static float survivalBossHealth(int threatLevel) {
    return 32f + Math.max(1, threatLevel) * 6f;
  }

  /**
   * Threat 1 or lower gives 1.0, and each level above 1 adds 0.045. Threat 10 gives 1.405 and
   * threat 13 gives 1.54; from threat 14 on (1.585 unclamped) the result is capped at 1.55.
   */
  public static float survivalBossSpeedScale(int threatLevel) {
    return Math.min(1.55f, 1f + Math.max(0, threatLevel - 1) * 0.045f);
  }
}
