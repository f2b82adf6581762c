/*
 * Turns an encounter's enemy counts into timed spawn arrivals. enqueue orders the enemies with
 * roleOrder, splits them into groups of the plan's burst size, and gives each enemy a countdown to
 * release. Each advanceUpdate call lowers every countdown, warns at most one unwarned group inside
 * its warning window, and releases at most one warned group whose countdown has reached zero. A
 * group is keyed by reservation id plus group index, so groups from different enqueue calls never
 * merge. The pending list is the shared state, and maxReserved records its largest size until
 * clear.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pollable arrival queue for campaign encounters.
 *
 * <p>Enqueueing immediately reserves every declared enemy. Warning notifications
 * are returned when a cadence wave enters its telegraph window; enemies are
 * released later by repeatedly calling {@link #advance(float)}.</p>
 */
public final class CampaignArrivalQueue {

    /**
     * One scheduled enemy; arrivalId keeps counting up across enqueue calls until clear resets it.
     */
    public static final class Arrival {
        public final long arrivalId;
        public final GameBalance.EnemyId enemy;
        public final CampaignArrivalPlans.SpawnLane lane;
        public final String planId;
        public final int groupIndex;

        private Arrival(long arrivalId, GameBalance.EnemyId enemy,
                        CampaignArrivalPlans.SpawnLane lane,
                        String planId, int groupIndex) {
            this.arrivalId = arrivalId;
            this.enemy = enemy;
            this.lane = lane;
            this.planId = planId;
            this.groupIndex = groupIndex;
        }
    }

    public static final class Warning {
        public final String planId;
        public final int groupIndex;
        public final float warningSeconds;
        public final List<Arrival> arrivals;

        private Warning(String planId, int groupIndex, float warningSeconds,
                        List<Arrival> arrivals) {
            this.planId = planId;
            this.groupIndex = groupIndex;
            this.warningSeconds = warningSeconds;
            // The wrapped list is a fresh list built in advanceUpdate for this warning alone.
            this.arrivals = Collections.unmodifiableList(arrivals);
        }
    }

    /**
     * One poll result: at most one newly warned group and at most one released
     * group. A group warned in a poll is never released in that same poll.
     */
    public static final class Update {
        /**
         * Shared instance returned for any poll that neither warns nor releases.
         */
        private static final Update EMPTY =
                new Update(null, Collections.<Arrival>emptyList());

        public final Warning warning;
        public final List<Arrival> released;

        private Update(Warning warning, List<Arrival> released) {
            this.warning = warning;
            this.released = Collections.unmodifiableList(released);
        }

        public boolean isEmpty() {
            return warning == null && released.isEmpty();
        }
    }

    /**
     * Per-enemy countdown state; reservationId tells which enqueue call made it, and warned is set
     * once its group has been announced.
     */
    private static final class Pending {
        private final Arrival arrival;
        private final int reservationId;
        private final float warningSeconds;
        private float remainingSeconds;
        private boolean warned;

        private Pending(Arrival arrival, int reservationId, float warningSeconds,
                        float remainingSeconds) {
            this.arrival = arrival;
            this.reservationId = reservationId;
            this.warningSeconds = warningSeconds;
            this.remainingSeconds = remainingSeconds;
        }
    }

    private final List<Pending> pending = new ArrayList<>();
    /**
     * Largest pending size seen since the last clear, over all enqueue calls together.
     */
    private int maxReserved;
    private int nextReservationId;
    private long nextArrivalId;

    public void enqueue(GameBalance.EncounterSpec encounter,
                        CampaignArrivalPlans.ArrivalPlan plan) {
        if (encounter == null || plan == null) {
            throw new IllegalArgumentException("Encounter and arrival plan are required");
        }
        List<GameBalance.EnemyId> order = roleOrder(encounter);
        // Every entry from this call shares one reservation id, which keeps its groups apart from
        // other encounters' groups with the same index.
        int reservationId = nextReservationId++;
        for (int i = 0; i < order.size(); i++) {
            // With burstSize 3, enemies 0 to 2 form group 0 and enemies 3 to 5 form group 1.
            int groupIndex = i / plan.burstSize;
            // With initial delay 1, warning 2 and cadence 4, group 0 releases at 3 seconds and
            // group 1 at 7; group 0 enters its window once remaining drops to 2, at 1 second
            // elapsed.
            float release = plan.initialDelaySeconds + plan.warningSeconds
                    + groupIndex * plan.cadenceSeconds;
            pending.add(new Pending(
                    new Arrival(nextArrivalId++, order.get(i), plan.laneForEnemy(i),
                            plan.id, groupIndex),
                    reservationId, plan.warningSeconds, release));
        }
        maxReserved = Math.max(maxReserved, pending.size());
    }

    public Update advanceUpdate(float deltaSeconds) {
        // Negative deltas are clamped so a countdown can never go back up.
        float dt = Math.max(0f, deltaSeconds);
        for (Pending entry : pending) {
            entry.remainingSeconds -= dt;
        }
        Pending warningSource = null;
        // Only the first matching entry in list order picks the group, so several groups entering
        // their windows together are warned one per poll.
        for (Pending entry : pending) {
            if (!entry.warned && entry.remainingSeconds <= entry.warningSeconds) {
                warningSource = entry;
                break;
            }
        }
        int warningReservation = -1;
        int warningGroup = -1;
        Warning warning = null;
        if (warningSource != null) {
            warningReservation = warningSource.reservationId;
            warningGroup = warningSource.arrival.groupIndex;
            List<Arrival> warningArrivals = new ArrayList<>();
            // All members of the chosen group are marked, so the group is warned only once.
            for (Pending entry : pending) {
                if (entry.reservationId == warningReservation
                        && entry.arrival.groupIndex == warningGroup) {
                    entry.warned = true;
                    warningArrivals.add(entry.arrival);
                }
            }
            warning = new Warning(warningSource.arrival.planId, warningGroup,
                    warningSource.warningSeconds, warningArrivals);
        }

        Pending releaseSource = null;
        // Release needs the warned flag, so a single large delta that jumps past the whole window
        // still warns in this poll and releases no sooner than the next.
        for (Pending entry : pending) {
            if (entry.warned && entry.remainingSeconds <= 0f) {
                // The group warned in this poll is held back until a later poll.
                if (entry.reservationId == warningReservation
                        && entry.arrival.groupIndex == warningGroup) {
                    continue;
                }
                releaseSource = entry;
                break;
            }
        }
        if (releaseSource == null) {
            return warning == null ? Update.EMPTY
                    : new Update(warning, Collections.<Arrival>emptyList());
        }
        int releaseReservation = releaseSource.reservationId;
        int releaseGroup = releaseSource.arrival.groupIndex;
        List<Arrival> arrivals = new ArrayList<>();
        // The index only advances when nothing is removed, so the entry shifted into slot i is
        // checked too.
        for (int i = 0; i < pending.size();) {
            Pending entry = pending.get(i);
            if (entry.reservationId == releaseReservation
                    && entry.arrival.groupIndex == releaseGroup
                    && entry.remainingSeconds <= 0f) {
                arrivals.add(entry.arrival);
                pending.remove(i);
            } else {
                i++;
            }
        }
        // Released entries leave the pending list, which lowers reservedCount but not maxReserved.
        return new Update(warning, arrivals);
    }

    /** Advances active warnings and returns enemies that became ready to spawn. */
    public List<Arrival> advance(float deltaSeconds) {
        // Any warning from this poll is dropped; callers that need warnings should use
        // advanceUpdate.
        return advanceUpdate(deltaSeconds).released;
    }

    public int reservedCount() { return pending.size(); }
    public int maxReserved() { return maxReserved; }
    public boolean isEmpty() { return pending.isEmpty(); }

    /**
     * Ids restart at zero, so arrival ids are unique only between clears.
     */
    public void clear() {
        pending.clear();
        maxReserved = 0;
        nextReservationId = 0;
        nextArrivalId = 0L;
    }

    /**
     * Produces a deterministic role sequence that spreads each role evenly over
     * the encounter. On equal scores the role with the lower
     * {@link GameBalance.EnemyId#ordinal()} wins.
     */
    public static List<GameBalance.EnemyId> roleOrder(GameBalance.EncounterSpec encounter) {
        if (encounter == null) {
            throw new IllegalArgumentException("encounter required");
        }
        int total = encounter.totalEnemies();
        if (total <= 0) {
            return Collections.emptyList();
        }
        // Per-role count of enemies already placed, indexed by ordinal.
        int[] emitted = new int[GameBalance.EnemyId.values().length];
        List<GameBalance.EnemyId> order = new ArrayList<>(total);
        for (int slot = 0; slot < total; slot++) {
            GameBalance.EnemyId best = null;
            float bestScore = Float.NEGATIVE_INFINITY;
            for (GameBalance.EnemyId role : GameBalance.EnemyId.values()) {
                int count = encounter.count(role);
                // Roles whose count is used up are skipped, which keeps the final composition
                // equal to the counts.
                if (emitted[role.ordinal()] >= count) continue;
                // Score is the role's fair share by this slot minus what it has already had.
                // Counts A=2, B=1, total 3: slot 0 gives A 0.67 and B 0.33, so A; slot 1 gives A
                // 0.33 and B 0.67, so B; slot 2 has only A left, so the order is A, B, A.
                float score = (float) ((slot + 1) * count) / total - emitted[role.ordinal()];
                // A later role must beat the best by more than the tolerance, so near-ties keep
                // the earlier ordinal.
                if (score > bestScore + 1e-5f) {
                    bestScore = score;
                    best = role;
                }
            }
            // Reached when total is larger than the sum of the per-role counts, since no role has
            // any left.
            if (best == null) {
                throw new IllegalStateException("Unable to preserve encounter composition");
            }
            emitted[best.ordinal()]++;
            order.add(best);
        }
        return Collections.unmodifiableList(order);
    }
}
