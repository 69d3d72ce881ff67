/*
 * Holds a set of ignored integer entries together with the best candidate found so far and its
 * mass difference, where a smaller difference is better. compareAndset scores one candidate at a
 * time, and merge folds another model's ignored entries and best candidate into this one by the
 * same rule. Candidate 0 stands for no candidate, and massDiff starts at Double.MAX_VALUE so the
 * first real score replaces it.
 */
package edu.fennotor.bayesgrouptesting.accelerators.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class IgnoredSetModel implements Serializable {
    private Set<Integer> ignoredSet;
    private int candidate;
    private double massDiff;

    public IgnoredSetModel() {
        ignoredSet = new HashSet<>();
        candidate = 0;
        massDiff = Double.MAX_VALUE;
    }

    public Set<Integer> getIgoredList() {
        return ignoredSet;
    }

    public int getCandidate() {
        return candidate;
    }

    public double getMassDiff() {
        return massDiff;
    }

    /**
     * Stores the given set itself, so later add, addAll and merge calls change the caller's set
     * too.
     */
    public void setIgnoredSet(Set<Integer> newSet) {
        ignoredSet = newSet;
    }

    public void setCandidate(int newCandidate) {
        candidate = newCandidate;
    }

    public void setMassDiff(double newVal) {
        massDiff = newVal;
    }
    
    /**
     * Not synchronized, unlike the BitSet-based model. On a rounded tie only the candidate can
     * change: with massDiff 0.1234564, a new value of 0.1234561 also rounds to 0.123456, so the
     * larger candidate is kept and massDiff stays 0.1234564.
     */
    public void compareAndset(int newCandidate, double newVal) {
        // select the one with smaller massDiff, 
        // if the tie happens (to 6 decimal places), the higher candidate wins
        if(round(getMassDiff(), 6) == round(newVal, 6)) {
            setCandidate(getCandidate() < newCandidate ? newCandidate : getCandidate());
        } else if(getMassDiff() > newVal){
            setCandidate(newCandidate);
            setMassDiff(newVal);
        }
    }

    public void add(int i) {
        ignoredSet.add(i);
    }

    public void addAll(ArrayList<Integer> all) {
        ignoredSet.addAll(all);
    }

    public boolean contains(int i) {
        return ignoredSet.contains(i);
    }

    public void merge(IgnoredSetModel model) {
        // Adds into this model's own set, which may be one handed in through setIgnoredSet. A model
        // with no candidate still hands on its ignored entries; only its candidate is skipped.
        getIgoredList().addAll(model.getIgoredList());
        if(model.getCandidate() == 0) return;

        if(round(getMassDiff(), 6) == round(model.getMassDiff(), 6)) {
            setCandidate(getCandidate() < model.getCandidate() ? model.getCandidate() : getCandidate());
        } else if(getMassDiff() > model.getMassDiff()){
            setCandidate(model.getCandidate());
            setMassDiff(model.getMassDiff());
        }
    }

    /**
     * Rounds the Double.toString text with HALF_UP, so 0.0000005 becomes 0.000001.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
    
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
      }
}
