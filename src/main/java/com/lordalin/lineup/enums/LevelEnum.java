package com.lordalin.lineup.enums;

/**
 * Level groups in declaration order; getByOrdinal maps an index back to its constant.
 */
public enum LevelEnum {
    BEGINNER,
    INTERMEDIATE,
    ADVANCED,
    EXPERT;
    
    /**
     * Returns null for an ordinal outside 0..3 instead of throwing.
     */
    public static LevelEnum getByOrdinal(int sec){
        LevelEnum l = null;
        for(LevelEnum le : values())
            if(le.ordinal() == sec){
                l = le;
                break;
            }
        return l;
    }
}
