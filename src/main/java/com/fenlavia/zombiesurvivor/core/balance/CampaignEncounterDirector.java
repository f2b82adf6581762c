/*
 * Sequences the waves of one campaign objective and is polled once per frame through update, which
 * returns one Action per call. A change in chapter or objective index clears all per-objective
 * state. Wave 0 is then released once it is allowed and fits under the active cap. After that,
 * either the clear-waves path starts the next wave when the field empties and an intermission runs
 * out, or the timed-defense path releases waves on an elapsed-time schedule. Each objective yields
 * at most one recovery window and one completion. After completion, update returns NONE until the
 * objective changes or reset is called.
 */
package com.fenlavia.zombiesurvivor.core.balance;

/**
 * Deterministic wave sequencer for one campaign objective. Gameplay reports alive enemy count and
 * applies the returned action.
 */
public final class CampaignEncounterDirector {
    public enum ActionType { NONE, RECOVERY_WINDOW, START_WAVE, COMPLETE_OBJECTIVE }

    /**
     * Immutable result of update. waveIndex is -1 for NONE and completion, the wave to spawn for
     * START_WAVE, and the upcoming wave for RECOVERY_WINDOW.
     */
    public static final class Action {
        public static final Action NONE = new Action(ActionType.NONE, -1);
        public final ActionType type;
        public final int waveIndex;

        private Action(ActionType type, int waveIndex) {
            this.type = type;
            this.waveIndex = waveIndex;
        }

        private static Action startWave(int index) {
            return new Action(ActionType.START_WAVE, index);
        }

        private static Action recoveryWindow(int nextWaveIndex) {
            return new Action(ActionType.RECOVERY_WINDOW, nextWaveIndex);
        }

        private static Action complete() {
            return new Action(ActionType.COMPLETE_OBJECTIVE, -1);
        }
    }

    /**
     * The -1 indices mean no objective is tracked, so the accessors that look up a plan return
     * their defaults.
     */
    private int chapterIndex = -1;
    private int objectiveIndex = -1;
    private int currentWaveIndex = -1;
    /**
     * Used only by the timed path: the index of the next scheduled wave not yet released.
     */
    private int nextTimedWaveIndex;
    private boolean started;
    private boolean completionEmitted;
    private boolean recoveryWindowEmitted;
    /**
     * Zero means no intermission countdown is armed.
     */
    private float intermissionRemaining;
    private float defenseElapsed;
    private float recoveryOpportunityRemaining;

    /**
     * Forgets the tracked objective, so the next update re-initializes even if it passes the same
     * indices as before.
     */
    public void reset() {
        chapterIndex = -1;
        objectiveIndex = -1;
        resetObjectiveState();
    }

    /**
     * @param aliveEnemies the current enemy population before the next wave is released.
     * @param allowNextWave whether the first wave of the objective may be released.
     */
    public Action update(int chapter, int objective, boolean allowNextWave,
                         int aliveEnemies, float delta) {
        if (chapter != chapterIndex || objective != objectiveIndex) {
            chapterIndex = chapter;
            objectiveIndex = objective;
            resetObjectiveState();
        }
        CampaignBalance.ObjectivePlan plan = CampaignBalance.objective(chapter, objective);
        if (plan == null || completionEmitted) return Action.NONE;
        if (!started) {
            if (!allowNextWave) return Action.NONE;
            GameBalance.EncounterSpec first = plan.wave(0);
            // Example: 4 alive plus a 10-enemy first wave against activeCap 12 gives 14 > 12, so
            // NONE is returned and the check repeats next frame.
            if (first == null || aliveEnemies + first.totalEnemies() > plan.activeCap) return Action.NONE;
            started = true;
            currentWaveIndex = 0;
            // Wave 0 was just released here, so the timed schedule resumes at wave 1.
            nextTimedWaveIndex = 1;
            return Action.startWave(0);
        }
        if (plan.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE) {
            return updateTimedDefense(plan, aliveEnemies, delta);
        }
        return updateClearWaves(plan, aliveEnemies, delta);
    }

    private Action updateClearWaves(CampaignBalance.ObjectivePlan plan,
                                    int aliveEnemies, float delta) {
        // Any living enemy cancels the countdown, so a full intermission always follows a complete
        // clear.
        if (aliveEnemies > 0) {
            intermissionRemaining = 0f;
            return Action.NONE;
        }
        if (currentWaveIndex + 1 >= plan.waveCount()) {
            completionEmitted = true;
            return Action.complete();
        }
        // The recovery window comes after the recovery wave is cleared and before the
        // intermission. It announces the following wave.
        if (!recoveryWindowEmitted && currentWaveIndex == plan.recoveryWaveIndex) {
            recoveryWindowEmitted = true;
            return Action.recoveryWindow(currentWaveIndex + 1);
        }
        // The first empty frame only arms the timer. With intermissionSeconds 5 and delta 1, the
        // timer reads 4, 3, 2, 1 and then 0 on the next five frames, and the wave starts on the
        // fifth.
        if (intermissionRemaining <= 0f) {
            intermissionRemaining = plan.intermissionSeconds;
            return Action.NONE;
        }
        intermissionRemaining -= Math.max(0f, delta);
        if (intermissionRemaining > 0f) return Action.NONE;
        return Action.startWave(++currentWaveIndex);
    }

    private Action updateTimedDefense(CampaignBalance.ObjectivePlan plan,
                                      int aliveEnemies, float delta) {
        // The defense clock advances on every call, even while a wave is held back by the cap.
        float dt = Math.max(0f, delta);
        defenseElapsed += dt;
        // The opportunity drains only after the window has been emitted and while the recovery
        // wave is still pending.
        if (recoveryWindowEmitted && nextTimedWaveIndex == plan.recoveryWaveIndex
                && recoveryOpportunityRemaining > 0f) {
            recoveryOpportunityRemaining = Math.max(0f, recoveryOpportunityRemaining - dt);
        }
        if (nextTimedWaveIndex < plan.waveCount()) {
            CampaignBalance.WaveSpec next = plan.waves[nextTimedWaveIndex];
            // The window opens recoveryLeadSeconds early. With startSeconds 60 and lead 10, it
            // fires at elapsed 50 and holds the wave for about 10 more seconds.
            if (!recoveryWindowEmitted && nextTimedWaveIndex == plan.recoveryWaveIndex
                    && defenseElapsed >= next.startSeconds - plan.recoveryLeadSeconds) {
                recoveryWindowEmitted = true;
                recoveryOpportunityRemaining = plan.recoveryLeadSeconds;
                return Action.recoveryWindow(nextTimedWaveIndex);
            }
            if (defenseElapsed >= next.startSeconds) {
                // Hold the recovery wave until the recovery opportunity has run out.
                if (nextTimedWaveIndex == plan.recoveryWaveIndex
                        && recoveryOpportunityRemaining > 0f) return Action.NONE;
                // A full field delays the wave, and the check repeats every frame, so waves can
                // start later than scheduled.
                if (aliveEnemies + next.encounter.totalEnemies() <= plan.activeCap) {
                    // Post-increment records the released wave and advances the schedule in one
                    // step.
                    currentWaveIndex = nextTimedWaveIndex++;
                    return Action.startWave(currentWaveIndex);
                }
            }
        }
        // Completion needs all three: the duration has passed, every wave has been released, and
        // no enemy is alive.
        if (defenseElapsed >= plan.defenseDurationSeconds
                && nextTimedWaveIndex >= plan.waveCount() && aliveEnemies <= 0) {
            completionEmitted = true;
            return Action.complete();
        }
        return Action.NONE;
    }

    private void resetObjectiveState() {
        currentWaveIndex = -1;
        nextTimedWaveIndex = 0;
        started = false;
        completionEmitted = false;
        recoveryWindowEmitted = false;
        intermissionRemaining = 0f;
        defenseElapsed = 0f;
        recoveryOpportunityRemaining = 0f;
    }

    public boolean isStarted() { return started; }
    public float intermissionRemaining() { return intermissionRemaining; }
    /**
     * Reports 0 for clear-wave plans or when no objective is tracked, and never goes negative.
     */
    public float defenseRemaining() {
        CampaignBalance.ObjectivePlan plan =
                chapterIndex >= 0 && objectiveIndex >= 0
                ? CampaignBalance.objective(chapterIndex, objectiveIndex) : null;
        return plan != null && plan.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                ? Math.max(0f, plan.defenseDurationSeconds - defenseElapsed) : 0f;
    }
    /**
     * Unlike completion, this ignores alive enemies, so it can be true while stragglers remain.
     */
    public boolean isFinalClear() {
        CampaignBalance.ObjectivePlan plan =
                chapterIndex >= 0 && objectiveIndex >= 0
                ? CampaignBalance.objective(chapterIndex, objectiveIndex) : null;
        return plan != null && plan.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                && defenseElapsed >= plan.defenseDurationSeconds
                && nextTimedWaveIndex >= plan.waveCount();
    }
    public int currentWaveIndex() { return currentWaveIndex; }
    public boolean recoveryWindowEmitted() { return recoveryWindowEmitted; }
    public float recoveryOpportunityRemaining() { return recoveryOpportunityRemaining; }
}
