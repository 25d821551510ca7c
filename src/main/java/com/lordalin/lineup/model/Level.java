/*
 * Plain settings for one level: grid size, color and sequence limits, time and help. Every int
 * count defaults to zero, while linearPercentage is an Integer and stays null unless set.
 */
package com.lordalin.lineup.model;

import com.lordalin.lineup.enums.Help;
import com.lordalin.lineup.enums.LevelEnum;

public class Level {

	public LevelEnum levelEnum;
	
	public int number;
	
	public int currentScore;

	public int cols;

	public int rows;

	public int maxColors;

	public int maxBoxesSize;

	public int maxSequencesLength;
	
	public boolean maxSequencesLengthVariable;
	
	public int sequencesObjective;

	public int colorChanges;

	public int time;

	public int colorRepetitions;

	public int sequenceBends;

	public Integer linearPercentage;

	public boolean sequenceRepeats;

	public boolean sequenceTime;

	public boolean sequenceDisappears;

	public int wildcard;

	public Help help;
	
	@Override
	public String toString() {
		return "Level "+this.number+"| Cols: "+this.cols+" Rows: "+this.rows;
	}
	
}
