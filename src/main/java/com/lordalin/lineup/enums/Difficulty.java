package com.lordalin.lineup.enums;

/**
 * Three difficulty settings, whose ordinals run from EASY to HARD.
 */
public enum Difficulty {
    EASY,
    MEDIUM,
    HARD;
}
