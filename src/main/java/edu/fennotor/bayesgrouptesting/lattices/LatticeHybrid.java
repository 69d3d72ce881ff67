/*
 * Chooses, on each update, between the dilution likelihood and a fixed 0.99/0.01 test model,
 * switching to the fixed model once there are more than 12 atoms. In the fixed-model path, the
 * halving search stores the upset mass of the state it picks in candidateUpsetProbMassValue. The
 * posterior update then uses that stored mass in its denominator instead of summing it again. For
 * this reason findHalvingState must run for a pool before updatePosteriorProbability is called
 * with that pool; otherwise the denominator describes another pool or the default 0.
 */
package edu.fennotor.bayesgrouptesting.lattices;

import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Dynamically switches between dilution model and non-dilution model
 * depends on atom size.
 */
public class LatticeHybrid extends LatticeDilution {

    /**
     * Holds the upset mass of the last state picked by findHalvingState above the cutoff. The copy
     * constructor copies it, and only the fixed-model update reads it.
     */
    protected double candidateUpsetProbMassValue;

    // Above this atom count the non-dilution model is used
    private static final int cutoff = 12;

    public LatticeHybrid(ArrayList<String> atoms, HashMap<String, Double> pi0) {
        super(atoms, pi0);
    }

    public LatticeHybrid(ArrayList<String> atoms, HashMap<String, Double> pi0, int loadPosterior) {
        super(atoms, pi0, loadPosterior);
    }

    public LatticeHybrid(LatticeHybrid otherModel, int readIdx) {
        super(otherModel, readIdx);
        candidateUpsetProbMassValue = otherModel.candidateUpsetProbMassValue;
    }

    /**
     * Same as <code>updatePosteriorProbability</code> in <code>LatticeBase</code>
     * with <code>calculatePosteriorProbabilities</code> that chooses different model for
     * difference atom configuration.
     *
     * @param S the tested pool
     * @param outcome the test outcome, 1 or 0
     */
    @Override
    public void updatePosteriorProbability(ArrayList<String> S, int outcome, double upsetThresholdUp, double upsetThresholdLo) {
        // The classification thresholds here are fixed per model, 0.0001 above the cutoff and
        // 0.005 otherwise, and the passed upsetThresholdUp is not used.
        if (atoms.size() > cutoff) {
            posteriorProbabilityMap = calculatePosteriorProbabilities(S, outcome, false);
            updateClassifiedAtomsAndClassifiedState(0.0001, upsetThresholdLo);
        } else {
            posteriorProbabilityMap = calculatePosteriorProbabilities(S, outcome, true);
            updateClassifiedAtomsAndClassifiedState(0.005, upsetThresholdLo);
        }
        // Counts every processed test, whichever model handled it.
        testCounter++;
    }

    public Map<ArrayList<String>, Double> calculatePosteriorProbabilities(ArrayList<String> state, int index, boolean diluion) {
        HashMap<ArrayList<String>, Double> ret = new HashMap<>();

        if (!diluion) {
            double denominator;
            Map<ArrayList<String>, Double> priorProbabilities = posteriorProbabilityMap;
            if (index == 1) {
                // With stored upset mass m, P(positive) = 0.99m + 0.01(1 - m). For m = 0.5 this
                // gives 0.5, so a prior of 0.2 on a state containing the pool becomes 0.99·0.2/0.5
                // = 0.396.
                denominator = (candidateUpsetProbMassValue) * 0.99 + (1 - candidateUpsetProbMassValue) * (0.01);
                for (ArrayList<String> e : E) {
                    // A state is treated as positive for the pool when it contains every atom of
                    // the pool.
                    ret.put(e, (e.containsAll(state) ? 0.99 : 0.01) * priorProbabilities.get(e) / denominator);
                }
            } else if (index == 0) {
                denominator = (candidateUpsetProbMassValue) * 0.01 + (1 - candidateUpsetProbMassValue) * (0.99);
                for (ArrayList<String> e : E) {
                    ret.put(e, (e.containsAll(state) ? 0.01 : 0.99) * priorProbabilities.get(e) / denominator);
                }
            }
            // Any index other than 0 or 1 returns an empty map.
            return ret;
        }

        Map<ArrayList<String>, Double> priorProbabilities = posteriorProbabilityMap;

        // In the dilution path the first loop accumulates the denominator over all of E, so every
        // posterior in the second loop is divided by the complete sum.
        double denominator = 0.0;
        if (index == 1) {
            for (ArrayList<String> e : E) {
                denominator += (computeDilutionResponseProb(e, state)) * priorProbabilities.get(e);
            }
            for (ArrayList<String> e : E) {
                double numerator = computeDilutionResponseProb(e, state) * priorProbabilities.get(e);
                ret.put(e, numerator / denominator);
            }
        } else if (index == 0) {
            for (ArrayList<String> e : E) {
                denominator += (1 - computeDilutionResponseProb(e, state)) * priorProbabilities.get(e);
            }
            for (ArrayList<String> e : E) {
                double numerator = (1 - computeDilutionResponseProb(e, state)) * priorProbabilities.get(e);
                ret.put(e, numerator / denominator);
            }
        }

        return ret;
    }

    /**
     * A version of <code>findHalvingState()</code> in <code>LatticeDilution</code>.
     *
     * @param prob target halving probability
     * @return the state closest to halving
     */
    @Override
    public ArrayList<String> findHalvingState(double prob) {
        ArrayList<String> ret = new ArrayList<>();

        // thres starts at 1, so only a state whose distance to prob is under 1 can be picked. If
        // no state qualifies, the empty list is returned.
        double val, thres = 1;
        int size = E.size();

        if (atoms.size() > cutoff) {

            // Runs the same pruned search as the dilution path below, but also records the chosen
            // state's upset mass for the next fixed-model update.
            if (atoms.size() > 6) {
                Set<ArrayList<String>> checkedSet = new HashSet<>();
                for (int i = 1; i < size; i++) {
                    if (!checkedSet.contains(E.get(i))) {
                        val = getUpSetProbabilityMass(E.get(i));
                        // Upset mass never grows from a state to its supersets. If E(i) is already
                        // below prob, its whole upset is at least as far away; if it is above, all
                        // its subsets are. Marking them checked skips them without losing a closer
                        // state.
                        if (val < prob) {
                            checkedSet.addAll(getUpSet(E.get(i)));
                        } else if (val > prob) {
                            checkedSet.addAll(Utility.generatePowerSet(E.get(i)));
                        }
                        double temp = Math.abs((val) - (prob));
                        // Because the comparison is a strict <, the lowest index wins a tie.
                        if (temp < thres) {
                            candidateUpsetProbMassValue = val;
                            thres = temp;
                            ret = E.get(i);
                        }
                    }
                }
            } else {
                for (int i = 1; i < size; i++) {
                    val = getUpSetProbabilityMass(E.get(i));
                    double temp = Math.abs((val) - (prob));
                    if (temp < thres) {
                        candidateUpsetProbMassValue = val;
                        thres = temp;
                        ret = E.get(i);
                    }
                }
            }
            return ret;
        }

        if (atoms.size() > 6) {
            Set<ArrayList<String>> checkedSet = new HashSet<>();
            for (int i = 1; i < size; i++) {
                if (!checkedSet.contains(E.get(i))) {
                    val = getUpSetProbabilityMass(E.get(i));
                    if (val < prob) {
                        checkedSet.addAll(getUpSet(E.get(i)));
                    } else if (val > prob) {
                        checkedSet.addAll(Utility.generatePowerSet(E.get(i)));
                    }
                    double temp = Math.abs((val) - (prob));
                    if (temp < thres) {
                        thres = temp;
                        ret = E.get(i);
                    }
                }
            }
        } else {
            for (int i = 1; i < size; i++) {
                double temp = Math.abs((getUpSetProbabilityMass(E.get(i))) - (prob));
                if (temp < thres) {
                    thres = temp;
                    ret = E.get(i);
                }
            }
        }

        return ret;

    }

    /**
     * When atom size is below threshold, return response probability using dilution model.
     *
     * @param experiment the tested pool
     * @param trueState the true state
     * @return response probability using given true state.
     */
    @Override
    public double computeResponseProbabilityUsingTrueState(ArrayList<String> experiment, ArrayList<String> trueState) {

        if (atoms.size() > cutoff) {
            // Above the cutoff the dilution matrix is bypassed. The result is 0.99 when
            // numberOfElementContained returns zero and 0.01 otherwise.
            return (Utility.numberOfElementContained(experiment, trueState) == 0) ? 0.99 : 0.01;
        }

        // The row is the pool size minus one and the column is the count. For example, a 3-atom
        // pool with a count of 1 reads row 2, column 1.
        return (dilutionMatrix.get(experiment.size() - 1).get(Utility.numberOfElementContained(experiment, trueState)));
    }
}
