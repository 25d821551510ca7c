package com.lordalin.lineup.interfaces;

import com.lordalin.lineup.enums.LevelEnum;
import com.lordalin.lineup.model.Level;

import java.util.ArrayList;

public interface IXmlParser {
    /** Parses the levels of the given level group.*/
    public ArrayList<Level> parseLevel(LevelEnum pLevel);
    
    /** Parses all levels.*/
    public ArrayList<Level> parseLevels();
}
