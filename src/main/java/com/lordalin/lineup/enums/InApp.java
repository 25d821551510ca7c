package com.lordalin.lineup.enums;

/**
 * Outcomes reported to in-app purchase callbacks, such as PURCHASE or ERROR.
 */
public enum InApp {
    RESTORE,
    PURCHASE,
    CANCEL,
    ERROR,
    ALREADY_PURCHASED
    
}
