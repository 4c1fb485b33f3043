/*
 * Holds one breeding combination built by Dragon.getDragonsets: its average time, its target
 * percentage and the parent pairs that produce it.
 */
package com.soltedex.dvguide.model;

import com.soltedex.dvguide.Utils;

import java.util.List;

public class Dragonset {

	int avgTime;
	double targetPct;
	List<Pair<Dragon, Dragon>> pairs;

	public Dragonset() {

	}

	public Dragonset(int avgTime, double targetPct, List<Pair<Dragon, Dragon>> pairs) {
		this.avgTime = avgTime;
		this.targetPct = targetPct;
		this.pairs = pairs;
	}

	public int getAvgTime() {
		return avgTime;
	}

	public void setAvgTime(int avgTime) {
		this.avgTime = avgTime;
	}

	public String getFormattedAvgTime(boolean upgraded) {
		int time = this.avgTime;

		// Uses the same truncating 80% reduction as Dragon's upgraded incubation time, so 100
		// becomes 80.
		if(upgraded) time = (int) (this.avgTime * .8);
		return Utils.formatTime(time);
	}

	public double getTargetPct() {
		return targetPct;
	}

	public void setTargetPct(double targetPct) {
		this.targetPct = targetPct;
	}

	public List<Pair<Dragon, Dragon>> getPairs() {
		return pairs;
	}

	public void setPairs(List<Pair<Dragon, Dragon>> pairs) {
		this.pairs = pairs;
	}	
}
