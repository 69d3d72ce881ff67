/*
 * Holds search state: per-index sets of string lists, one candidate list and a mass difference.
 * The size constructor starts with no candidate and the largest double, so any real difference
 * compares smaller. Getters hand back the stored references, so callers share them.
 */
package edu.fennotor.bayesgrouptesting.accelerators.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BalancedIgnoredSetModel implements Serializable {

	private ArrayList<Set<ArrayList<String>>> ignoredSetList;
	private ArrayList<String> candidate = null;
	private double massDiff;

	public BalancedIgnoredSetModel(int listSize) {
		this.ignoredSetList = new ArrayList<>();
		// The bound uses <=, giving listSize + 1 empty sets; listSize 3 yields indices 0 through
		// 3.
		for (int i = 0; i <= listSize; ++i)
			ignoredSetList.add(new HashSet<>());
		this.candidate = null;
		this.massDiff = Double.MAX_VALUE;
	}

	public BalancedIgnoredSetModel(ArrayList<Set<ArrayList<String>>> ignoredSetList, ArrayList<String> candidate,
			double massDiff) {
		// Arguments are stored as given, with no copy or null check.
		this.ignoredSetList = ignoredSetList;
		this.candidate = candidate;
		this.massDiff = massDiff;
	}

	public ArrayList<Set<ArrayList<String>>> getCheckedSet() {
		return ignoredSetList;
	}

	public ArrayList<String> getCandidate() {
		return candidate;
	}

	public double getMassDiff() {
		return massDiff;
	}

	public void setIgoredSetList(ArrayList<Set<ArrayList<String>>> newList) {
		this.ignoredSetList = newList;
	}

	public void setCandidate(ArrayList<String> newCandidate) {
		this.candidate = newCandidate;
	}

	public void setMassDiff(double newVal) {
		this.massDiff = newVal;
	}

}
