package edu.fennotor.bayesgrouptesting.accelerators.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Keeps ignored states as one bit per state index, plus the candidate with the smallest massDiff
 * seen so far.
 */
public class BitSetIgnoredSetModel implements Serializable {
    private BitSet ignoredSet;
    private int candidate;
    private double massDiff;

    public BitSetIgnoredSetModel(int poolSize) {
        // One bit per subset of poolSize items, so poolSize 20 gives 1 << 20 = 1,048,576 bits.
        // poolSize must stay below 31, because 1 << 31 is negative and BitSet rejects a negative
        // size.
        ignoredSet = new BitSet(1 << poolSize);
        candidate = 0;
        // MAX_VALUE lets the first real value win. Candidate 0 means none has been chosen yet.
        massDiff = Double.MAX_VALUE;
    }

    public BitSet getIgoredList() {
        return ignoredSet;
    }

    public int getCandidate() {
        return candidate;
    }

    public double getMassDiff() {
        return massDiff;
    }

    public void setIgnoredSet(BitSet newSet) {
        ignoredSet = newSet;
    }

    public void setCandidate(int newCandidate) {
        candidate = newCandidate;
    }

    public void setMassDiff(double newVal) {
        massDiff = newVal;
    }
    
    // Synchronized, as the parallel streams of IntraLatticeParallelism score states into one model.
    public synchronized void compareAndset(int newCandidate, double newVal) {
        // select the one with smaller massDiff, 
        // if the tie happens (to 6 decimal places), the higher candidate wins
        if(round(getMassDiff(), 6) == round(newVal, 6)) {
            // On a tie, massDiff keeps its current value and only the candidate may change.
            setCandidate(getCandidate() < newCandidate ? newCandidate : getCandidate());
        } else if(getMassDiff() > newVal){
            setCandidate(newCandidate);
            setMassDiff(newVal);
        }
    }

    public void set(int i) {
        ignoredSet.set(i);
    }

    public void setAll(ArrayList<Integer> all) {
        for(int i : all) {
            set(i);
        }
    }

    public boolean contains(int i) {
        return ignoredSet.get(i);
    }

    public void merge(BitSetIgnoredSetModel model) {
        // The or() changes this model's BitSet in place. A model with no candidate (a partition
        // that checked state 0 alone) still hands on its ignored bits; only its candidate is
        // skipped.
        getIgoredList().or(model.getIgoredList());
        if(model.getCandidate() == 0) return;

        if(round(getMassDiff(), 6) == round(model.getMassDiff(), 6)) {
            setCandidate(getCandidate() < model.getCandidate() ? model.getCandidate() : getCandidate());
        } else if(getMassDiff() > model.getMassDiff()){
            setCandidate(model.getCandidate());
            setMassDiff(model.getMassDiff());
        }
    }

    public void clear() {
        ignoredSet.clear();
    }

    /**
     * Rounds through the decimal string, so 0.1234565 becomes 0.123457 under HALF_UP. NaN or
     * infinite values throw NumberFormatException.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
    
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
      }
}
