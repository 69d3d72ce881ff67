package edu.fennotor.bayesgrouptesting.lattices;

import java.util.ArrayList;

/**
 * Halving algorithms for arbitrary classification problems. A halving
 * algorithm finds a set of experiments in each iteration that would
 * result all probable cases to be halved evenly in its next context, 
 * which would lead to a balanced tree for creating a decision tree. 
 */
public interface InterLatticeParallelism {
    /**
     * Greedy look-ahead: runs k rounds, each handing the experiments chosen so far to
     * getBestHalvingResult and keeping its result. A k of 0 or less returns an empty list.
     */
    default ArrayList<Integer> kLookAheadhalvingAlgorithm(int k) {
        ArrayList<Integer> ret = new ArrayList<>();
        for(int i = 0; i < k; i++) {
            ret = getBestHalvingResult(ret);
        }
        return ret;
    }

    int findHalvingState(double probability);

    /**
     * Uses 0.5, the even split that halving aims for.
     */
    default int findHalvingState() {
        return findHalvingState(0.5);
    }

    ArrayList<Integer> getBestHalvingResult(ArrayList<Integer> experiments);

    double computeResponseProbabilityUsingTrueState(int experiment, int trueState);

    int setGroupIndex(int index, ArrayList<Integer> group);
}
