/*
 * Runs the dilution lattice's sums and halving searches as parallel streams over the inherited
 * state list E and posteriorProbabilityMap. Posterior updates make two passes: the first sums the
 * normalising denominator, and the second writes each normalised posterior into a concurrent map.
 * The halving searches share a best score and a best index across threads. Both are updated inside
 * one synchronized block, so they stay paired.
 */
package edu.fennotor.bayesgrouptesting.lattices;

import com.google.common.util.concurrent.AtomicDouble;

import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Multi-thread based <code>LatticeDilution</code>. It is recommended to use
 * <code>LatticeDilutionConcurrent</code> instead of <code>LatticeDilution</code> when
 * the atom size is at least 8.
 */
public class LatticeDilutionConcurrent extends LatticeDilution {
    public LatticeDilutionConcurrent() {
        super();
    }

    public LatticeDilutionConcurrent(ArrayList<String> atoms, HashMap<String, Double> pi0) {
        super(atoms, pi0);
    }

    public LatticeDilutionConcurrent(ArrayList<String> atoms, HashMap<String, Double> pi0, int loadPosterior) {
        super(atoms, pi0, loadPosterior);
    }

    public LatticeDilutionConcurrent(LatticeDilutionConcurrent otherModel, int readIdx) {
        super(otherModel, readIdx);
    }

    @Override
    public ArrayList<ArrayList<String>> generateE() {
        return Utility.generatePowerSetConcurrent(atoms);
    }

    /**
     * A parallel implementation of <code>getUpSetProbabilityMass</code>.
     *
     * @param state State whose upset probability mass is summed.
     * @return Upset probability mass
     */
    public double getUpSetProbabilityMassParallel(ArrayList<String> state) {
        // Adds the posterior of every state that contains all atoms of state. Double::sum merges
        // the per-thread partial sums, which is why the identity must stay 0.0.
        return E.parallelStream()
                .reduce(0.0,
                        (partialSum, e) -> partialSum + (e.containsAll(state) ? posteriorProbabilityMap.get(e) : 0), Double::sum);
    }

    @Override
    public Map<ArrayList<String>, Double> calculatePosteriorProbabilities(ArrayList<String> state, int index) {
        // A concurrent map is required because the parallel forEach below writes to it from
        // several threads at once.
        ConcurrentHashMap<ArrayList<String>, Double> ret = new ConcurrentHashMap<>();
        Map<ArrayList<String>, Double> priorProbabilities = posteriorProbabilityMap;

        if (index == 1) {
            // For a positive outcome the denominator is the sum, over all of E, of response
            // probability times prior, so the written posteriors add up to 1. The second pass
            // recomputes each response probability.
            double denominator = E.parallelStream()
                    .reduce(0.0,
                            (partialSum, e) ->
                                    partialSum + computeDilutionResponseProb(e, state) * priorProbabilities.get(e), Double::sum);
            E.parallelStream()
                    .forEach(e ->
                            ret.put(e, computeDilutionResponseProb(e, state) * priorProbabilities.get(e) / denominator));
        } else if (index == 0) {
            // A negative outcome uses 1 minus the response probability as the likelihood. Any
            // index other than 0 or 1 returns the map empty.
            double denominator = E.parallelStream()
                    .reduce(0.0,
                            (partialSum, e) ->
                                    partialSum + (1 - computeDilutionResponseProb(e, state)) * priorProbabilities.get(e), Double::sum);
            E.parallelStream()
                    .forEach(e ->
                            ret.put(e, (1 - computeDilutionResponseProb(e, state)) * priorProbabilities.get(e) / denominator));
        }
        return ret;
    }

    @Override
    public ArrayList<String> findHalvingState(double prob) {
        AtomicInteger index = new AtomicInteger(1);
        // index starts at 1, so E.get(0) is never chosen and is the fallback when no distance
        // beats the initial 3.
        AtomicDouble min = new AtomicDouble(3);

        int size = E.size();
        if (atoms.size() > 6) {
            ConcurrentHashMap.KeySetView<ArrayList<String>, Boolean> checkedSet =
                    ConcurrentHashMap.newKeySet();

            IntStream.range(1, size).parallel().forEach(i -> {
                if (!checkedSet.contains(E.get(i))) {
                    double val = getUpSetProbabilityMass(E.get(i));
                    // Upset mass never grows from a state to its supersets. If E(i) is below prob,
                    // every superset is at least as far away; if it is above, every subset is.
                    // Marking those states checked skips them without losing a closer one, and a
                    // state evaluated before its pruner finishes only costs extra work.
                    if (val < prob) {
                        checkedSet.addAll(getUpSet(E.get(i)));
                    } else if (val > prob) {
                        checkedSet.addAll(Utility.generatePowerSet(E.get(i)));
                    }
                    double temp = Math.abs(val - prob);
                    // The compare and both writes share one lock so min and index describe the
                    // same state. With equal distances, the strict < keeps whichever thread got
                    // there first.
                    synchronized (min) {
                        if (temp < min.get()) {
                            min.set(temp);
                            index.set(i);
                        }
                    }
                }
            });
        } else {
            IntStream.range(1, size).parallel().forEach(
                    i -> {
                        double val = Math.abs(getUpSetProbabilityMass(E.get(i)) - prob);
                        synchronized (min) {
                            if (val < min.get()) {
                                min.set(val);
                                index.set(i);
                            }
                        }
                    });
        }

        return E.get(index.get());
    }

    @Override
    public ArrayList<ArrayList<String>> getBestHalvingResult(ArrayList<ArrayList<String>> candidates) {
        // The caller's list is mutated and returned in both paths.
        if (candidates.isEmpty()) {
            candidates.add(findHalvingState());
            return candidates;
        }
        // This is the target mass for each region formed by the candidates plus one new state. For
        // example, two candidates give 0.5^3 = 0.125.
        double val = Math.pow(0.5, candidates.size() + 1);
        AtomicDouble min = new AtomicDouble(1000);
        AtomicInteger index = new AtomicInteger(0);
        int size = E.size();
        IntStream.range(1, size).parallel().forEach(i -> {
            ArrayList<ArrayList<String>> allCandidates = new ArrayList<>(candidates);
            allCandidates.add(E.get(i));
            ArrayList<ArrayList<ArrayList<String>>> sets = setsIntersection(allCandidates);
            double sum = 0;
            double totalPosteriorProbabilitySum = 0;
            for (ArrayList<ArrayList<String>> set : sets) {
                double posteriorProbabilitySum = 0;
                for (ArrayList<String> s : set) {
                    posteriorProbabilitySum += getPosteriorProbabilityMap().get(s);
                }
                totalPosteriorProbabilitySum += posteriorProbabilitySum;
                sum += Math.abs(posteriorProbabilitySum - val);
                // This unlocked read is only a shortcut. Once the partial score exceeds min, the
                // non-negative leftover term cannot bring it back under, so stopping cannot drop
                // the winner.
                if (sum > min.get()) {
                    break;
                }
            }
            // Mass outside every returned group is scored as one more region against the same
            // target.
            sum += Math.abs(1 - totalPosteriorProbabilitySum - val);
            synchronized (min) {
                if (sum < min.get()) {
                    min.set(sum);
                    index.set(i);
                }
            }
        });
        candidates.add(getE().get(index.get()));
        return candidates;
    }

    @Override
    public double getUpSetProbabilityMass(ArrayList<String> state) {
        // Every state contains the empty state, so 1.0 is returned directly instead of summing all
        // of E.
        if(state.size() == 0){
            return 1.0;
        }
        return
                E.parallelStream().reduce(0.0,
                        (partialSum, e) ->
                                partialSum  + (e.containsAll(state) ?  posteriorProbabilityMap.get(e): 0), Double::sum);
    }
}
