/*
 * Updates the posterior with a fixed test model that ignores dilution. It returns positive with
 * probability 0.99 for a state containing the whole pool and 0.01 otherwise. The pool's upset mass
 * is computed from the current posterior on each update, so no earlier search has to run first.
 */
package edu.fennotor.bayesgrouptesting.lattices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A lattice that updates posterior probabilities with fixed
 * true positive rate and true negative rate.
 */
public class LatticeMisspecification extends LatticeDilution {

    public LatticeMisspecification(ArrayList<String> atoms, HashMap<String, Double> pi0) {
        super(atoms, pi0);
    }

    public LatticeMisspecification(ArrayList<String> atoms, HashMap<String, Double> pi0, int loadPosterior) {
        super(atoms, pi0, loadPosterior);
    }

    public LatticeMisspecification(LatticeMisspecification otherModel, int readIdx) {
        super(otherModel, readIdx);
    }


    @Override
    public void updatePosteriorProbability(ArrayList<String> S, int outcome, double upsetThresholdUp, double upsetThresholdLo) {
        posteriorProbabilityMap = calculatePosteriorProbabilities(S, outcome);
        // The caller's thresholds go straight to classification, and the test is counted
        // afterwards.
        updateClassifiedAtomsAndClassifiedState(upsetThresholdUp, upsetThresholdLo);
        testCounter++;
    }


    @Override
    public Map<ArrayList<String>, Double> calculatePosteriorProbabilities(ArrayList<String> S, int index) {

        Map<ArrayList<String>, Double> priorProbabilities = posteriorProbabilityMap;
        HashMap<ArrayList<String>, Double> ret = new HashMap<>();

        // The upset mass m of S gives the normaliser P(positive) = 0.99m + 0.01(1 - m). For
        // example, m = 0.3 gives 0.304 for a positive result and 0.696 for a negative one.
        double candidateUpsetProbMassValue = getUpSetProbabilityMass(S);
        double denominator = 0.0;

        // Sensitivity and specificity are both fixed at 0.99
        if (index == 1) {

            denominator = (candidateUpsetProbMassValue) * 0.99 + (1 - candidateUpsetProbMassValue) * (0.01);

            for (ArrayList<String> e : E) {

                ret.put(e, (e.containsAll(S) ? 0.99 : 0.01) * priorProbabilities.get(e) / denominator);
            }
        } else if (index == 0) {
            denominator = (candidateUpsetProbMassValue) * 0.01 + (1 - candidateUpsetProbMassValue) * (0.99);

            for (ArrayList<String> e : E) {
                ret.put(e, (e.containsAll(S) ? 0.01 : 0.99) * priorProbabilities.get(e) / denominator);
            }
        }

        // Any index other than 0 or 1 yields an empty map.
        return ret;
    }

}
