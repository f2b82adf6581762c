package com.fenlavia.zombiesurvivor.core;

/** D8/R8 backport stub. */
public final class ZombieSiegeGame$$ExternalSyntheticBackport0 {}
