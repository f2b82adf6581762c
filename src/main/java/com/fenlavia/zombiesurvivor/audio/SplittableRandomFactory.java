/*
 * Wraps seeded SplittableRandom construction; noOp has an empty body.
 */
package com.fenlavia.zombiesurvivor.audio;

import java.util.SplittableRandom;

public final class SplittableRandomFactory {
    public static SplittableRandom create(long seed) {
        return new SplittableRandom(seed);
    }

    public static void noOp() {
    }
}
