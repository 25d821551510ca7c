/*
 * Holds one match's scores, rounds, turn, difficulty and opponent data as seen from the local
 * player.
 */
package com.lordalin.lineup.model;

import com.lordalin.lineup.enums.Difficulty;

public class MultiplayerMatch implements Comparable<MultiplayerMatch> {

	public String creator;

	public int myPoints;

	public int opponentPoints;

	public long date;

	public int round;

	public int objective;

	public Profile opponentProfile;

	public int opponentLastRound;

	public int opponentLastPoints;

	public int myLastRound;

	public int myLastPoints;

	public boolean myTurn;
	
	public boolean finished;

	public String resigned;

	public Difficulty difficulty;

	@Override
	public int compareTo(MultiplayerMatch o) {
		return new Long(o.date).compareTo(this.date);  
	}

	@Override
	public String toString() {
		if ( opponentProfile != null ) {
			return "Match againtst "+this.opponentProfile.name+". Round: "+round+". Its my turn: "+myTurn;
		} else {
			return "Round: "+round+". Its my turn: "+myTurn;
		}
	}

}
