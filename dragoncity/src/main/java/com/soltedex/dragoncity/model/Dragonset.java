package com.soltedex.dragoncity.model;

import com.soltedex.dragoncity.Utils;

import java.util.List;

/**
 * One breeding combination: the average time, the target percentage and the parent pairs that
 * produce it.
 */
public class Dragonset {
	
	int avgTime;
	
	double targetPct;
	
	List<Pair<Dragon, Dragon>> pairs;
	
	public Dragonset() {
	}

	/**
	 * @param avgTime
	 * @param targetPct
	 * @param pairs
	 */
	public Dragonset(int avgTime, double targetPct,
			List<Pair<Dragon, Dragon>> pairs) {
		super();
		this.avgTime = avgTime;
		this.targetPct = targetPct;
		this.pairs = pairs;
	}

	/**
	 * @return the avgTime
	 */
	public int getAvgTime() {
		return avgTime;
	}

	/**
	 * @param avgTime the avgTime to set
	 */
	public void setAvgTime(int avgTime) {
		this.avgTime = avgTime;
	}

	/**
	 * @param upgraded
	 * @return the formatted avg time
	 */
	public String getFormattedAvgTime(boolean upgraded) {
		int time = this.avgTime;
		if(upgraded) {
			// The upgrade cuts the time by 20%, and the cast truncates toward zero. For example,
			// 3600 gives 2880 and 99 gives 79.
			time = (int) (this.avgTime * 0.80);
		}
		return Utils.formatTime(time);
	}
	
	/**
	 * @return the targetPct
	 */
	public double getTargetPct() {
		return targetPct;
	}

	/**
	 * @param targetPct the targetPct to set
	 */
	public void setTargetPct(double targetPct) {
		this.targetPct = targetPct;
	}

	/**
	 * @return the pairs
	 */
	public List<Pair<Dragon, Dragon>> getPairs() {
		return pairs;
	}

	/**
	 * @param pairs the pairs to set
	 */
	public void setPairs(List<Pair<Dragon, Dragon>> pairs) {
		this.pairs = pairs;
	}

}
