/*
 * Lists the box colors, with WILDCARD last, and picks random colors by rejection. Each picker
 * draws an index in 0..max-1 with MathUtils.random, whose upper bound is inclusive. If the color
 * drawn is WILDCARD, the avoided color, or one already in the box matrix, the picker recurses to
 * draw again. Callers must keep max between 1 and values().length, and at least one color in that
 * range must be acceptable, or the recursion never stops.
 */
package com.lordalin.lineup.enums;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.model.Level;

public enum ColorBox {
    BROWN,
    AQUAMARIN,
    BLUE,
    PURPLE,
    CREAM,
    GREEN,
    MAGENTA,
    ORANGE,
    RED,
    YELLOW,
    WILDCARD;
    
    public static ColorBox getRandomColor(Level pLevel){
        // With maxColors 3, random(2) yields 0, 1 or 2, which maps to BROWN, AQUAMARIN or BLUE.
        int random = MathUtils.random(pLevel.maxColors-1);
        ColorBox colorBox = ColorBox.values()[random];
        // WILDCARD is index 10, so it can only be drawn when the limit is 11, and it is then drawn
        // again.
        if(colorBox.equals(WILDCARD))
            colorBox = getRandomColor(pLevel);
        return colorBox;
    }
    
    public static ColorBox getRandomColor(int max){
        int random = MathUtils.random(max-1);
        ColorBox colorBox = ColorBox.values()[random];
        if(colorBox.equals(WILDCARD))
            colorBox = getRandomColor(max);
        return colorBox;
    }

    public static ColorBox getRandomColor(Level pLevel, ColorBox avoidColor){
        int random = MathUtils.random(pLevel.maxColors-1);
        ColorBox colorBox = ColorBox.values()[random];
        
        // With maxColors 3 and avoidColor BLUE, only BROWN or AQUAMARIN can be returned.
        if(colorBox.equals(avoidColor) || colorBox.equals(WILDCARD))
            colorBox = getRandomColor(pLevel, avoidColor);
        return colorBox;
    }
    
    public static ColorBox getNonRepeatableRandomColor(int maxColors, Box[][] pBoxMatrix, ColorBox avoidColor){
        int random = MathUtils.random(maxColors-1);
        ColorBox colorBox = ColorBox.values()[random];
        
        // A color already in the matrix is always drawn again; a color not in it is still drawn
        // again if it is avoidColor or WILDCARD.
        if(existsInMatrix(colorBox, pBoxMatrix) == false ){
            if(colorBox.equals(avoidColor) || colorBox.equals(WILDCARD)){
                colorBox = getNonRepeatableRandomColor(maxColors, pBoxMatrix, avoidColor);
            } 
        } else{
            colorBox = getNonRepeatableRandomColor(maxColors, pBoxMatrix, avoidColor);
        }
        
        return colorBox;
    }
    
    public static ColorBox getNonRepeatableRandomColor(int maxColors, Box[][] pBoxMatrix){
        int random = MathUtils.random(maxColors-1);
        ColorBox colorBox = ColorBox.values()[random];
        
        if(existsInMatrix(colorBox, pBoxMatrix) || colorBox.equals(WILDCARD))
            colorBox = getNonRepeatableRandomColor(maxColors, pBoxMatrix);
        return colorBox;
    }
    
    public static boolean existsInMatrix(ColorBox colorBox, Box[][] pBoxMatrix){
        for(int i = 0; i < pBoxMatrix.length; i++)
            for(int j = 0; j < pBoxMatrix[i].length; j++){
                Box b = pBoxMatrix[i][j];
                // Null cells are treated as empty and skipped, but a non-null box must carry a
                // non-null colorBox, since equals is called on it.
                if(b != null && b.colorBox.equals(colorBox))
                    return true;
            }
        return false;
    }
}
