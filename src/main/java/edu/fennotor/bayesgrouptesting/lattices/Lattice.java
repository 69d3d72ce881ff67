/*
 * Declares the operations a lattice offers over the states of a pool: posterior probabilities, up-
 * and down-sets of a state, classification status, test counting and mapping experiments to real
 * ones. It also inherits the halving-search methods and the dilution hooks. It is Serializable, so
 * it can be broadcast through Spark as the benchmark does.
 */
package edu.fennotor.bayesgrouptesting.lattices;

import java.io.Serializable;
import java.util.ArrayList;

public interface Lattice extends InterLatticeParallelism, DilutionEffect, Serializable {
    public int getPoolSize();

    public double[] getPosteriorProbabilityMap();

    public int[] getClassificationStatus();

    public int[] getCurrentClassificationStatus();

    public String intToBit(int state);

    public ArrayList<Integer> getDownSet(int index);

    public double getUpSetProbabilityMass(int index);

    public boolean isClassified();

    public void setToClassified();

    public ArrayList<Integer> getUpSet(int index);

    public double[] regroupAndUpdatePosteriorProbabilityMap(Lattice other);

    public void updatePosteriorProbability(ArrayList<Integer> childExperiments, ArrayList<Integer> results, double upsetThresholdUp, double upsetThresholdLo);

    public double[] calculatePosteriorProbabilities(int maxTests, int maxDepth);

    public void updateClassifiedAtomsAndClassifiedState(double lowerThreshold, double upperThreshold);

    public void resetTestCounter();

    public int getTestCounter();

    public ArrayList<Integer> generateSymmetricTrueStates();

    public ArrayList<Integer> reducedTrueState(double threshold);

    /**
     * Maps each experiment through the single-value overload, keeping order; an empty list gives
     * an empty list.
     */
    default ArrayList<Integer> translateToRealExperiment(ArrayList<Integer> experiments) {
        ArrayList<Integer> ret = new ArrayList<>();

        for(int experiment : experiments) {
            ret.add(translateToRealExperiment(experiment));
        }

        return ret;
    }

    public int translateToRealExperiment(int experiment);

    public boolean isUpSet(int experiment, int state);

    public boolean isDownSet(int experiment, int state);
}
