package com.lordalin.lineup.enums;

/**
 * Names the help topics; no data or behavior is attached.
 */
public enum Help {
    INITIAL, 
    BENDING,
    REPEAT,
    COLOR_REPEAT,
    EXTRA_SEQUENCE,
    NO_TIME,
    COLOR_CHANGES,
    WILDCARD, 
    SEQ_DISAPPEARS;
}
