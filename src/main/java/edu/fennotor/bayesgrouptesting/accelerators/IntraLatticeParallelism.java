/*
 * Searches the states of a Lattice, numbered 0 to 2^poolSize − 1, for the one whose up-set
 * posterior mass lies closest to a target probability, and builds a k-group selection on top of
 * that search using Spark. Each findHalvingState variant runs rounds on the driver: it picks a
 * batch of unchecked states and ships it to workers. Each partition sums the up-set mass of its
 * states, records the closest one, and marks the state's up set (mass at or below target) or down
 * set (mass above) as ignored. The per-partition models are merged by reduce, the driver marks
 * ignored states as checked, and it tracks the tied best candidates to six decimals.
 * kLookAheadhalvingAlgorithm seeds the first group from findHalvingStateV5_1 with target 0.5, then
 * adds groups with getBestHalvingResult. The selection tables and selectN decide the order in
 * which states enter batches. Every method takes its Spark context from SparkContext.getOrCreate.
 */
package edu.fennotor.bayesgrouptesting.accelerators;

import edu.fennotor.bayesgrouptesting.accelerators.util.BitSetIgnoredSetModel;
import edu.fennotor.bayesgrouptesting.accelerators.util.IgnoredSetModel;
import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.utilities.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;

/**
 * This class collects static methods for accelerating the near-half-posterior-probable Lattice state finding algorithm (L=1 case)
 * and hence the generalized Halving algorithm for arbitrary superset levels (i.e. arbitrary L)
 */
public class IntraLatticeParallelism {
    public static final int triggerThreshold = 17;


    /**
     * Returns up to k states chosen greedily: the first is the state whose up-set mass is nearest
     * 0.5, and each later one is the state that, joined to those already chosen, splits the
     * posterior closest to uniform. k of zero or less returns an empty list, and the RDD of all
     * states is still built.
     */
    public static ArrayList<Integer> kLookAheadhalvingAlgorithm(Lattice lattice, int k, int parallelism) {
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Lattice> broadcastLattice = sc.broadcast(lattice);
        // E lists every lattice state index once, for example 0..1023 when poolSize is 10; it is
        // the search space for every look-ahead round after the first.
        ArrayList<Integer> E = new ArrayList<>(1 << lattice.getPoolSize());
        for (int i = 0; i < 1 << lattice.getPoolSize(); i++) {
            E.add(i);
        }
        // The RDD is cached because the same state list is mapped again in each of the k − 1
        // rounds after the first, and caching avoids re-parallelizing it each time.
        JavaRDD<Integer> rdd = sc.parallelize(E).cache();
        // This list should contain at most k groups
        ArrayList<Integer> ret = new ArrayList<>();
        // Each pass appends one group to ret and hands the same list back in. The first pass uses
        // the halving search and ignores rdd.
        for (int i = 0; i < k; i++) {
            ret = getBestHalvingResult(lattice, ret, broadcastLattice, rdd, parallelism);
        }

        return ret;
    }

    /**
     * Adds the group that best splits the posterior mass together with the current candidates.
     * The candidate list is shared with the workers as a broadcast variable.
     *
     * @param lattice
     * @param candidates
     * @param broadcastLattice
     * @param parallelism      passed on to the halving state search when no candidate exists yet
     * @return the candidate list with the new group appended
     */
    public static ArrayList<Integer> getBestHalvingResult(Lattice lattice, ArrayList<Integer> candidates, Broadcast<Lattice> broadcastLattice, JavaRDD<Integer> rdd, int parallelism) {
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        // With no group chosen yet there is nothing to combine, so the single best halving state
        // for target 0.5 becomes the first group.
        if (candidates.isEmpty()) {
            candidates.add(findHalvingState(broadcastLattice, parallelism));
            return candidates;
        }
        // The candidates are broadcast before the new group is appended, so every worker scores
        // its state against the same earlier groups.
        Broadcast<ArrayList<Integer>> broadcastCandidates = sc.broadcast(candidates);
        Pair<Integer, Double> result = rdd.map(new Function<Integer, Pair<Integer, Double>>() {
            @Override
            public Pair<Integer, Double> call(Integer e) {
                double[] posteriorProbabilityMap = broadcastLattice.value().getPosteriorProbabilityMap();
                // The broadcast value is shared by all tasks on an executor, so each call copies
                // it before appending e; appending to the shared list would leak e into other
                // tasks' scores.
                ArrayList<Integer> allCandidates = new ArrayList<>(broadcastCandidates.value());
                allCandidates.add(e);
                // With m groups, a state falls into one of 2^m cells, so probMass has 2^m slots;
                // for example, two earlier candidates plus e give m = 3 and 8 cells.
                double[] probMass = new double[1 << allCandidates.size()];
                for (int i = 0; i < posteriorProbabilityMap.length; i++) {
                    // setGroupIndex maps each state i to one of the 2^m cells for this group list,
                    // and the state's posterior mass is added to that cell, so the cells partition
                    // the whole posterior.
                    probMass[broadcastLattice.value().setGroupIndex(i, allCandidates)] += posteriorProbabilityMap[i];
                }
                double temp = 0;
                for (double d : probMass) {
                    // temp is the L1 distance of the cell masses from the uniform split 1/2^m. For
                    // m = 2 with masses 0.3, 0.2, 0.25, 0.25, temp is 0.05 + 0.05 + 0 + 0 = 0.1.
                    temp += Math.abs(d - 1.0 / Math.pow(2, allCandidates.size()));
                }
                return new Pair(e, temp);
            }
        }).reduce((Function2<Pair<Integer, Double>, Pair<Integer, Double>, Pair<Integer, Double>> & Serializable) (a, b) -> (a.getSecond() < b.getSecond()) ? a : b);
        // reduce keeps the pair with the smaller distance. On equal distances the right operand
        // wins, so which of several tied states is appended depends on the order in which Spark
        // combines results.
        candidates.add(result.getFirst());
        return candidates;
    }

    /**
     * Java picks this overload when the second argument is an int, as in getBestHalvingResult; a
     * double argument selects the Spark search overload with that target instead.
     */
    public static int findHalvingState(Broadcast<Lattice> broadcastLattice, int parallelism) {
        return findHalvingStateV5_1(broadcastLattice, 0.5, parallelism);
    }

    /**
     * This method uses Spark actions to accelerate the Halving Algorithm
     *
     * @param broadcastLattice The broadcast variable of a lattice
     * @param prob             the probability to generate a successful test
     * @return the Lattice state that minimize the differences between the success probability and the desired probability
     */
    public static int findHalvingState(Broadcast<Lattice> broadcastLattice, double prob) {
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Double> broadcastProb = sc.broadcast(prob);
        // Every state 0 .. 2^poolSize − 1 starts unchecked; the loop below ends only once each has
        // been dropped through an ignored set.
        Set<Integer> checkedSet = new HashSet<>(1 << broadcastLattice.value().getPoolSize());
        for (int i = (1 << broadcastLattice.value().getPoolSize()) - 1; i >= 0; i--) {
            checkedSet.add(i);
        }
        ArrayList<Integer> ret = new ArrayList<>();
        // min starts at 1.0, so the first round's difference is compared against 1.0 after
        // rounding and normally replaces it.
        double min = 1.0;
        while (checkedSet.size() > 0) {
            // Scalability: The executor cores will dynamically change with the desired spark job
            int numExecutorCores = (1 << (broadcastLattice.value().getPoolSize() - 6));
            // The batch is the first states in the HashSet's iteration order, not a random sample.
            ArrayList<Integer> chosen = selectN(checkedSet, numExecutorCores);
            JavaRDD<Integer> rdd = sc.parallelize(chosen);
            // Each partition builds one IgnoredSetModel from its own states, so partitions do not
            // see each other's ignored states until the reduce below.
            IgnoredSetModel result = rdd.mapPartitions(new FlatMapFunction<Iterator<Integer>, IgnoredSetModel>() {
                @Override
                public Iterator<IgnoredSetModel> call(Iterator<Integer> eIter) throws Exception {
                    ArrayList<IgnoredSetModel> ret = new ArrayList<>();
                    Lattice lattice = broadcastLattice.value();
                    double[] posteriorProbabilityMap = lattice.getPosteriorProbabilityMap();
                    IgnoredSetModel ignoredSetModel = new IgnoredSetModel();
                    while (eIter.hasNext()) {
                        int e = eIter.next();
                        // A state already covered by an earlier state's up or down set in this
                        // partition is skipped without computing its mass.
                        if (ignoredSetModel.contains(e)) continue;
                        double val = 0;
                        // val is the posterior mass of e's up set, found by summing the posterior
                        // of each listed state.
                        ArrayList<Integer> upSet = lattice.getUpSet(e);
                        for (int element : upSet) {
                            val += posteriorProbabilityMap[element];
                        }
                        // The model is offered e with its distance from the target; getCandidate
                        // and getMassDiff on the merged model are what the driver reads after the
                        // reduce.
                        ignoredSetModel.compareAndset(e, Math.abs(val - broadcastProb.value()));
                        // At or below the target, e's up set (e included) is marked ignored; above
                        // it, e's down set.
                        if (val <= broadcastProb.value()) {
                            ignoredSetModel.addAll(upSet);
                        } else if (val > broadcastProb.value()) {
                            ignoredSetModel.addAll(lattice.getDownSet(e));
                        }
                    }
                    ret.add(ignoredSetModel);
                    return ret.iterator();
                }
            }).reduce((Function2<IgnoredSetModel, IgnoredSetModel, IgnoredSetModel> & Serializable) (a, b) -> {
                a.merge(b);
                return a;
            });
            // Remove all the ignored elements from the set
            checkedSet.removeAll(result.getIgoredList());
            // Both sides are rounded to six places before comparing, so differences such as
            // 0.1234561 and 0.1234564 both become 0.123456 and count as a tie. A strictly smaller
            // rounded difference resets the tie list, and min keeps the unrounded value.
            if (IntraLatticeParallelism.round(result.getMassDiff(), 6) == IntraLatticeParallelism.round(min, 6))
                ret.add(result.getCandidate());
            else if (IntraLatticeParallelism.round(result.getMassDiff(), 6) < IntraLatticeParallelism.round(min, 6)) {
                ret.clear();     // Clear previous result and add a new minimum
                ret.add(result.getCandidate());
                min = result.getMassDiff();
            }
        }
        // Among tied states the largest index wins. max starts at 0, so an empty tie list returns
        // 0.
        if (ret.size() == 1) return ret.get(0);
        else {
            int max = 0;
            // Indices are never negative, so starting max at 0 does not hide any candidate.
            for (int i : ret) if (i > max) max = i;
            return max;
        }
    }

    // Use LinkedHashSet
    public static int findHalvingStateV2(Broadcast<Lattice> broadcastLattice, double prob) {
        // Works like findHalvingState(Broadcast, double) but takes states in a weight-ordered
        // LinkedHashSet, so batches begin with the extreme bit counts. That set starts at 1, so
        // state 0 is never in a batch.
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Double> broadcastProb = sc.broadcast(prob);
        // Insertion order comes from sophisticatedCheckedSet; for poolSize 3 the states arrive as
        // 7, 1, 2, 4, 3, 5, 6.
        Set<Integer> checkedSet = sophisticatedCheckedSet(broadcastLattice.value().getPoolSize());
        ArrayList<Integer> ret = new ArrayList<>();
        double min = 1.0;
        while (checkedSet.size() > 0) {
            // Scalability: The executor cores will dynamically change with the desired spark job
            int numExecutorCores = (1 << (broadcastLattice.value().getPoolSize() - 6));
            ArrayList<Integer> chosen = selectN(checkedSet, numExecutorCores);
            // Shuffling spreads the weight-ordered batch across partitions, so one partition does
            // not get all states of a single bit count.
            Collections.shuffle(chosen);
            JavaRDD<Integer> rdd = sc.parallelize(chosen);
            IgnoredSetModel result = rdd.mapPartitions(new FlatMapFunction<Iterator<Integer>, IgnoredSetModel>() {
                @Override
                public Iterator<IgnoredSetModel> call(Iterator<Integer> eIter) throws Exception {
                    ArrayList<IgnoredSetModel> ret = new ArrayList<>();
                    Lattice lattice = broadcastLattice.value();
                    double[] posteriorProbabilityMap = lattice.getPosteriorProbabilityMap();
                    IgnoredSetModel ignoredSetModel = new IgnoredSetModel();
                    while (eIter.hasNext()) {
                        int e = eIter.next();

                        if (ignoredSetModel.contains(e)) continue;
                        double val = 0;
                        ArrayList<Integer> upSet = lattice.getUpSet(e);
                        for (int element : upSet) {
                            val += posteriorProbabilityMap[element];
                        }
                        ignoredSetModel.compareAndset(e, Math.abs(val - broadcastProb.value()));
                        // The branch rules match findHalvingState(Broadcast, double): at or below
                        // the target, the up set is ignored; above it, the down set is.
                        if (val <= broadcastProb.value()) {
                            ignoredSetModel.addAll(upSet);

                        } else if (val > broadcastProb.value()) {
                            ignoredSetModel.addAll(lattice.getDownSet(e));

                        }
                    }
                    ret.add(ignoredSetModel);
                    return ret.iterator();
                }
            }).reduce((Function2<IgnoredSetModel, IgnoredSetModel, IgnoredSetModel> & Serializable) (a, b) -> {
                a.merge(b);
                return a;
            });
            // Remove all the ignored elements from the set
            checkedSet.removeAll(result.getIgoredList());
            if (IntraLatticeParallelism.round(result.getMassDiff(), 6) == IntraLatticeParallelism.round(min, 6))
                ret.add(result.getCandidate());
            else if (IntraLatticeParallelism.round(result.getMassDiff(), 6) < IntraLatticeParallelism.round(min, 6)) {
                ret.clear();     // Clear previous result and add a new minimum
                ret.add(result.getCandidate());
                min = result.getMassDiff();
            }
        }
        if (ret.size() == 1) return ret.get(0);
        else {
            int max = 0;
            for (int i : ret) if (i > max) max = i;
            return max;
        }
    }

    /**
     * Same rounds as findHalvingStateV2, but each partition records ignored states in a
     * BitSetIgnoredSetModel sized by poolSize instead of a collection of integers.
     */
    public static int findHalvingStateV3(Broadcast<Lattice> broadcastLattice, double prob) {
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Double> broadcastProb = sc.broadcast(prob);
        Set<Integer> checkedSet = sophisticatedCheckedSet(broadcastLattice.value().getPoolSize());
        ArrayList<Integer> ret = new ArrayList<>();
        double min = 1.0;
        while (checkedSet.size() > 0) {
            // Scalability: The executor cores will dynamically change with the desired spark job
            int numExecutorCores = (1 << (broadcastLattice.value().getPoolSize() - 6));
            ArrayList<Integer> chosen = selectN(checkedSet, numExecutorCores);
            Collections.shuffle(chosen);
            JavaRDD<Integer> rdd = sc.parallelize(chosen);
            BitSetIgnoredSetModel result = rdd.mapPartitions(new FlatMapFunction<Iterator<Integer>, BitSetIgnoredSetModel>() {
                @Override
                public Iterator<BitSetIgnoredSetModel> call(Iterator<Integer> eIter) throws Exception {
                    ArrayList<BitSetIgnoredSetModel> ret = new ArrayList<>();
                    Lattice lattice = broadcastLattice.value();
                    double[] posteriorProbabilityMap = lattice.getPosteriorProbabilityMap();
                    // One bit per state, created fresh for each partition, so the merged bits in
                    // the reduce are the union over partitions.
                    BitSetIgnoredSetModel bitSetIgnoredSetModel = new BitSetIgnoredSetModel(lattice.getPoolSize());
                    while (eIter.hasNext()) {
                        int e = eIter.next();

                        if (bitSetIgnoredSetModel.contains(e)) continue;
                        double val = 0;
                        ArrayList<Integer> upSet = lattice.getUpSet(e);
                        for (int element : upSet) {
                            val += posteriorProbabilityMap[element];
                        }
                        bitSetIgnoredSetModel.compareAndset(e, Math.abs(val - broadcastProb.value()));
                        if (val <= broadcastProb.value()) {
                            bitSetIgnoredSetModel.setAll(upSet);

                        } else if (val > broadcastProb.value()) {
                            bitSetIgnoredSetModel.setAll(lattice.getDownSet(e));

                        }
                    }
                    ret.add(bitSetIgnoredSetModel);
                    return ret.iterator();
                }
            }).reduce((Function2<BitSetIgnoredSetModel, BitSetIgnoredSetModel, BitSetIgnoredSetModel> & Serializable) (a, b) -> {
                a.merge(b);
                return a;
            });
            // Remove all the ignored elements from the set
            BitSet list = result.getIgoredList();
            // Every index is tested against the merged bits, so each round costs 2^poolSize
            // lookups on the driver regardless of how many states were ignored.
            for (int i = 0; i < 1 << broadcastLattice.value().getPoolSize(); i++) {
                if (list.get(i)) checkedSet.remove(i);
            }
            if (IntraLatticeParallelism.round(result.getMassDiff(), 6) == IntraLatticeParallelism.round(min, 6))
                ret.add(result.getCandidate());
            else if (IntraLatticeParallelism.round(result.getMassDiff(), 6) < IntraLatticeParallelism.round(min, 6)) {
                ret.clear();     // Clear previous result and add a new minimum
                ret.add(result.getCandidate());
                min = result.getMassDiff();
            }
        }
        if (ret.size() == 1) return ret.get(0);
        else {
            int max = 0;
            for (int i : ret) if (i > max) max = i;
            return max;
        }
    }

    /**
     * Keeps the checked states in a BitSet instead of a Set and draws batches from a precomputed
     * weight-ordered table, so no set of boxed integers is held on the driver.
     */
    public static int findHalvingStateV4(Broadcast<Lattice> broadcastLattice, double prob) {
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Double> broadcastProb = sc.broadcast(prob);
        ArrayList<Integer> sophisticatedSelectionTable = sophisticatedSelectionTable(broadcastLattice.value().getPoolSize());
        // A set bit means checked. All bits start clear, the reverse of the earlier versions,
        // which start with every state present.
        BitSet checkedSet = new BitSet(1 << broadcastLattice.value().getPoolSize());
        ArrayList<Integer> ret = new ArrayList<>();
        double min = 1.0;
        // The loop ends when every one of the 2^poolSize bits is set, state 0 included; state 0 is
        // absent from the table and can only be set through an ignored set or the final sweep in
        // selectN.
        while (checkedSet.cardinality() != 1 << broadcastLattice.value().getPoolSize()) {
            // Scalability: The executor cores will dynamically change with the desired spark job
            int numExecutorCores = (1 << (broadcastLattice.value().getPoolSize() - 6));
            // selectN walks the table from its start each round, skipping already checked states,
            // until it has numExecutorCores unchecked ones.
            ArrayList<Integer> chosen = selectN(checkedSet, sophisticatedSelectionTable, numExecutorCores);
            Collections.shuffle(chosen);
            JavaRDD<Integer> rdd = sc.parallelize(chosen);
            BitSetIgnoredSetModel result = rdd.mapPartitions(new FlatMapFunction<Iterator<Integer>, BitSetIgnoredSetModel>() {
                @Override
                public Iterator<BitSetIgnoredSetModel> call(Iterator<Integer> eIter) throws Exception {
                    ArrayList<BitSetIgnoredSetModel> ret = new ArrayList<>();
                    Lattice lattice = broadcastLattice.value();
                    double[] posteriorProbabilityMap = lattice.getPosteriorProbabilityMap();
                    BitSetIgnoredSetModel bitSetIgnoredSetModel = new BitSetIgnoredSetModel(lattice.getPoolSize());
                    while (eIter.hasNext()) {
                        int e = eIter.next();

                        if (bitSetIgnoredSetModel.contains(e)) continue;
                        double val = 0;
                        ArrayList<Integer> upSet = lattice.getUpSet(e);
                        for (int element : upSet) {
                            val += posteriorProbabilityMap[element];
                        }
                        bitSetIgnoredSetModel.compareAndset(e, Math.abs(val - broadcastProb.value()));
                        if (val <= broadcastProb.value()) {
                            bitSetIgnoredSetModel.setAll(upSet);

                        } else if (val > broadcastProb.value()) {
                            bitSetIgnoredSetModel.setAll(lattice.getDownSet(e));

                        }
                    }
                    ret.add(bitSetIgnoredSetModel);
                    return ret.iterator();
                }
            }).reduce((Function2<BitSetIgnoredSetModel, BitSetIgnoredSetModel, BitSetIgnoredSetModel> & Serializable) (a, b) -> {
                a.merge(b);
                return a;
            });
            // Mark all the ignored elements as checked
            BitSet list = result.getIgoredList();
            // Copies the merged ignored bits into checkedSet one index at a time; the next
            // versions do the same with a single BitSet.or.
            for (int i = 0; i < 1 << broadcastLattice.value().getPoolSize(); i++) {
                if (list.get(i)) checkedSet.set(i);
            }
            if (IntraLatticeParallelism.round(result.getMassDiff(), 6) == IntraLatticeParallelism.round(min, 6))
                ret.add(result.getCandidate());
            else if (IntraLatticeParallelism.round(result.getMassDiff(), 6) < IntraLatticeParallelism.round(min, 6)) {
                ret.clear();     // Clear previous result and add a new minimum
                ret.add(result.getCandidate());
                min = result.getMassDiff();
            }
        }
        if (ret.size() == 1) return ret.get(0);
        else {
            int max = 0;
            for (int i : ret) if (i > max) max = i;
            return max;
        }
    }

    /*
     * using parallel streams instead of iteration, reduce memory occupation
     */
    public static int findHalvingStateV5(Broadcast<Lattice> broadcastLattice, double prob, int parallelism) {
        // Like findHalvingStateV4, but without the shuffle, with a fixed partition count, and with
        // the states of one partition processed by a parallel stream.
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Double> broadcastProb = sc.broadcast(prob);
        int poolSize = broadcastLattice.value().getPoolSize();
        ArrayList<Integer> sophisticatedSelectionTable = sophisticatedSelectionTable(poolSize);
        BitSet checkedSet = new BitSet(1 << poolSize);
        ArrayList<Integer> ret = new ArrayList<>();
        double min = 1.0;
        while (checkedSet.cardinality() != 1 << poolSize) {
            // Scalability: The executor cores will dynamically change with the desired spark job
            int numExecutorCores = (1 << (poolSize - 6));
            ArrayList<Integer> chosen = selectN(checkedSet, sophisticatedSelectionTable, numExecutorCores);
            // The batch is split into exactly parallelism partitions, whatever the cluster's
            // default parallelism.
            JavaRDD<Integer> rdd = sc.parallelize(chosen, parallelism);
            BitSetIgnoredSetModel result = rdd.mapPartitions(new FlatMapFunction<Iterator<Integer>, BitSetIgnoredSetModel>() {
                @Override
                public Iterator<BitSetIgnoredSetModel> call(Iterator<Integer> eIter) throws Exception {
                    ArrayList<BitSetIgnoredSetModel> ret = new ArrayList<>();
                    Lattice lattice = broadcastLattice.value();
                    double prob = broadcastProb.value();
                    double[] posteriorProbabilityMap = lattice.getPosteriorProbabilityMap();
                    BitSetIgnoredSetModel bitSetIgnoredSetModel = new BitSetIgnoredSetModel(lattice.getPoolSize());
                    ArrayList<Integer> selection = new ArrayList<>();
                    // The partition iterator is drained into a list so that a parallel stream can
                    // be run over it; an iterator cannot be split across threads.
                    eIter.forEachRemaining(selection::add);
                    eIter = null;
                    // The stream runs in the JVM's common ForkJoinPool, and all its threads update
                    // the same bitSetIgnoredSetModel.
                    selection.parallelStream().forEach(
                            e -> {
                                if (!bitSetIgnoredSetModel.contains(e)) {
                                    double val = 0;
                                    ArrayList<Integer> upSet = lattice.getUpSet(e);
                                    for (int element : upSet) {
                                        val += posteriorProbabilityMap[element];
                                    }
                                    bitSetIgnoredSetModel.compareAndset(e, Math.abs(val - prob));
                                    if (val <= prob) {
                                        bitSetIgnoredSetModel.setAll(upSet);
                                    } else if (val > prob) {
                                        ArrayList<Integer> downSet = lattice.getDownSet(e);
                                        bitSetIgnoredSetModel.setAll(downSet);
                                        // The down and up lists are cleared once their states have
                                        // been marked, since they are not used again in this
                                        // lambda.
                                        downSet.clear();
                                        downSet = null;
                                    }
                                    upSet.clear();
                                    upSet = null;
                                }
                            }
                    );
                    ret.add(bitSetIgnoredSetModel);
                    selection.clear();
                    selection = null;
                    return ret.iterator();
                }
            }).reduce((Function2<BitSetIgnoredSetModel, BitSetIgnoredSetModel, BitSetIgnoredSetModel> & Serializable) (a, b) -> {
                a.merge(b);
                // b's bits have already been OR-ed into a by merge, so clearing b only frees its
                // contents; a carries the result.
                b.clear();
                return a;
            });

            // Mark all the ignored elements as checked
            checkedSet.or(result.getIgoredList());
            if (IntraLatticeParallelism.round(result.getMassDiff(), 6) == IntraLatticeParallelism.round(min, 6))
                ret.add(result.getCandidate());
            else if (IntraLatticeParallelism.round(result.getMassDiff(), 6) < IntraLatticeParallelism.round(min, 6)) {
                ret.clear();     // Clear previous result and add a new minimum
                ret.add(result.getCandidate());
                min = result.getMassDiff();
            }
        }
        if (ret.size() == 1) return ret.get(0);
        else {
            int max = 0;
            for (int i : ret) if (i > max) max = i;
            return max;
        }
    }

    /**
     * @param broadcastLattice
     * @param prob
     * @param parallelism      the thread count of the per-partition pool; also divides the default number of RDD partitions
     * @return
     */
    public static int findHalvingStateV5_1(Broadcast<Lattice> broadcastLattice, double prob, int parallelism) {
        // The search used by findHalvingState(Broadcast, int) and thus by the first look-ahead
        // group: batches are shuffled, and each partition runs its states on a dedicated
        // ForkJoinPool of parallelism threads.
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Double> broadcastProb = sc.broadcast(prob);
        int poolSize = broadcastLattice.value().getPoolSize();
        ArrayList<Integer> sophisticatedSelectionTable = sophisticatedSelectionTable(poolSize);
        BitSet checkedSet = new BitSet(1 << poolSize);
        ArrayList<Integer> ret = new ArrayList<>();
        double min = 1.0;
        while (checkedSet.cardinality() != 1 << poolSize) {
            // Scalability: The executor cores will dynamically change with the desired spark job
            int numExecutorCores = (1 << (poolSize - 6));
            ArrayList<Integer> chosen = selectN(checkedSet, sophisticatedSelectionTable, numExecutorCores);
            // Shuffling spreads the weight-ordered batch so that each partition gets a mix of bit
            // counts.
            Collections.shuffle(chosen);
            // Partition count uses integer division: 16 default cores and parallelism 4 give 16 /
            // 4 * 2 = 8 partitions, each run by a 4-thread pool; at least 2 when parallelism
            // exceeds the default cores.
            JavaRDD<Integer> rdd = sc.parallelize(chosen, Math.max(sc.defaultParallelism() / parallelism, 1) * 2);
            BitSetIgnoredSetModel result = rdd.mapPartitions(new FlatMapFunction<Iterator<Integer>, BitSetIgnoredSetModel>() {
                @Override
                public Iterator<BitSetIgnoredSetModel> call(Iterator<Integer> eIter) throws Exception {
                    ArrayList<BitSetIgnoredSetModel> ret = new ArrayList<>();
                    Lattice lattice = broadcastLattice.value();
                    double prob = broadcastProb.value();
                    BitSetIgnoredSetModel bitSetIgnoredSetModel = new BitSetIgnoredSetModel(lattice.getPoolSize());
                    ArrayList<Integer> selection = new ArrayList<>();
                    eIter.forEachRemaining(selection::add);
                    // The lambda needs an effectively final list, and selection is reassigned to
                    // null below, so a separate copy s is captured instead.
                    ArrayList<Integer> s = new ArrayList<>(selection);
                    eIter = null;
                    // Own pool bounds the parallel stream to the given parallelism
                    ForkJoinPool myPool = new ForkJoinPool(parallelism);
                    // submit(...).get() blocks this task until the stream over s has finished, so
                    // the model is complete before it is returned; a failure in the stream
                    // surfaces through get as an exception from call.
                    myPool.submit(
                            () -> s.parallelStream().forEach(
                                    e -> {
                                        if (!bitSetIgnoredSetModel.contains(e)) {
                                            // The lattice supplies the up-set mass directly, so no
                                            // up-set list is built just to sum it; a list is
                                            // fetched only when the up set is to be marked.
                                            double val = lattice.getUpSetProbabilityMass(e);
                                            bitSetIgnoredSetModel.compareAndset(e, Math.abs(val - prob));
                                            if (val <= prob) {
                                                bitSetIgnoredSetModel.setAll(lattice.getUpSet(e));
                                            } else if (val > prob) {
                                                bitSetIgnoredSetModel.setAll(lattice.getDownSet(e));
                                            }
                                        }
                                    }
                            )).get();
                    // The per-partition pool is shut down once its work is done; a new pool is
                    // made for every partition in every round.
                    myPool.shutdown();
                    ret.add(bitSetIgnoredSetModel);
                    selection.clear();
                    selection = null;
                    return ret.iterator();
                }
            }).reduce((Function2<BitSetIgnoredSetModel, BitSetIgnoredSetModel, BitSetIgnoredSetModel> & Serializable) (a, b) -> {
                a.merge(b);
                b.clear();
                return a;
            });

            checkedSet.or(result.getIgoredList());
            if (IntraLatticeParallelism.round(result.getMassDiff(), 6) == IntraLatticeParallelism.round(min, 6))
                ret.add(result.getCandidate());
            else if (IntraLatticeParallelism.round(result.getMassDiff(), 6) < IntraLatticeParallelism.round(min, 6)) {
                ret.clear();     // Clear previous result and add a new minimum
                ret.add(result.getCandidate());
                min = result.getMassDiff();
            }
        }
        if (ret.size() == 1) return ret.get(0);
        else {
            int max = 0;
            for (int i : ret) if (i > max) max = i;
            return max;
        }
    }

    /**
     * Deprecated variant that, instead of asking the lattice for up and down set lists, marks them
     * by testing index ranges with isUpSet and isDownSet.
     */
    @Deprecated
    public static int findHalvingStateV6(Broadcast<Lattice> broadcastLattice, double prob, int parallelism) {
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
        Broadcast<Double> broadcastProb = sc.broadcast(prob);
        int poolSize = broadcastLattice.value().getPoolSize();
        ArrayList<Integer> sophisticatedSelectionTable = sophisticatedSelectionTable(poolSize);
        BitSet checkedSet = new BitSet(1 << poolSize);
        ArrayList<Integer> ret = new ArrayList<>();
        double min = 1.0;
        while (checkedSet.cardinality() != 1 << poolSize) {
            // Scalability: The executor cores will dynamically change with the desired spark job
            int numExecutorCores = (1 << (poolSize - 6));
            ArrayList<Integer> chosen = selectN(checkedSet, sophisticatedSelectionTable, numExecutorCores);
            Collections.shuffle(chosen);
            JavaRDD<Integer> rdd = sc.parallelize(chosen, parallelism);
            BitSetIgnoredSetModel result = rdd.mapPartitions(new FlatMapFunction<Iterator<Integer>, BitSetIgnoredSetModel>() {
                @Override
                public Iterator<BitSetIgnoredSetModel> call(Iterator<Integer> eIter) throws Exception {
                    ArrayList<BitSetIgnoredSetModel> ret = new ArrayList<>();
                    Lattice lattice = broadcastLattice.value();
                    double prob = broadcastProb.value();
                    BitSetIgnoredSetModel bitSetIgnoredSetModel = new BitSetIgnoredSetModel(lattice.getPoolSize());
                    ArrayList<Integer> selection = new ArrayList<>();
                    eIter.forEachRemaining(selection::add);
                    eIter = null;
                    selection.parallelStream().forEach(
                            e -> {
                                if (!bitSetIgnoredSetModel.contains(e)) {
                                    double val = lattice.getUpSetProbabilityMass(e);
                                    bitSetIgnoredSetModel.compareAndset(e, Math.abs(val - prob));
                                    if (val <= prob) {
                                        // Only indices from e up to 2^poolSize − 1 are tested for
                                        // membership in e's up set, so this costs 2^poolSize − e
                                        // calls per state.
                                        for (int k = e; k < 1 << lattice.getPoolSize(); k++) {
                                            if (lattice.isUpSet(k, e)) bitSetIgnoredSetModel.set(k);
                                        }
                                    } else if (val > prob) {
                                        // Only indices 0 through e are tested for membership in
                                        // e's down set, e + 1 calls per state.
                                        for (int k = 0; k <= e; k++) {
                                            if (lattice.isDownSet(k, e)) bitSetIgnoredSetModel.set(k);
                                        }
                                    }
                                }
                            }
                    );
                    ret.add(bitSetIgnoredSetModel);
                    selection.clear();
                    selection = null;
                    return ret.iterator();
                }
            }).reduce((Function2<BitSetIgnoredSetModel, BitSetIgnoredSetModel, BitSetIgnoredSetModel> & Serializable) (a, b) -> {
                a.merge(b);
                b.clear();
                // Setting b to null only clears the lambda parameter; the merge above has already
                // copied what a needs.
                b = null;
                return a;
            });

            checkedSet.or(result.getIgoredList());
            if (IntraLatticeParallelism.round(result.getMassDiff(), 6) == IntraLatticeParallelism.round(min, 6))
                ret.add(result.getCandidate());
            else if (IntraLatticeParallelism.round(result.getMassDiff(), 6) < IntraLatticeParallelism.round(min, 6)) {
                ret.clear();     // Clear previous result and add a new minimum
                ret.add(result.getCandidate());
                min = result.getMassDiff();
            }
        }
        if (ret.size() == 1) return ret.get(0);
        else {
            int max = 0;
            for (int i : ret) if (i > max) max = i;
            return max;
        }
    }

    /**
     * Rounds half up to the given number of decimal places; a negative count throws
     * IllegalArgumentException.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        // Building from Double.toString uses the shortest decimal form of the double, so 0.1234565
        // rounds to 0.123457. Building from the raw binary value could be slightly below that
        // decimal and round down instead.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Returns all elements when the set holds n or fewer; otherwise returns the first n in the
     * set's iteration order, which is insertion order for a LinkedHashSet.
     */
    public static <T> ArrayList<T> selectN(Set<T> set, int n) {
        if (set.size() <= n) return new ArrayList<>(set);

        ArrayList<T> ret = new ArrayList<>();
        Iterator<T> it = set.iterator();
        for (int i = 0; i < n; i++) {
            ret.add(it.next());
        }
        return ret;
    }


    /**
     * Orders states 1 .. 2^poolSize − 1 by bit count from both extremes inward: weight 0, weight
     * poolSize, weight 1, weight poolSize − 1, and so on. For poolSize 4 this is 15, then 1, 2, 4,
     * 8, then 7, 11, 13, 14, then 3, 5, 6, 9, 10, 12.
     */
    public static LinkedHashSet<Integer> sophisticatedCheckedSet(int poolSize) {
        LinkedHashSet<Integer> ret = new LinkedHashSet<>();
        ArrayList<ArrayList<Integer>> temp = new ArrayList<>();
        for (int i = 0; i <= poolSize; i++) {
            temp.add(new ArrayList<>());
        }
        for (int i = 1; i < 1 << poolSize; i++) {
            // Buckets each state by its number of set bits; the loop starts at 1, so bucket 0
            // stays empty and state 0 is never added.
            temp.get(BitSet.valueOf(new long[]{i}).cardinality()).add(i);
        }
        // i climbs while the paired weight poolSize − i descends. When the two meet at an even
        // poolSize, the middle bucket is added once, not twice.
        for (int i = 0; i <= poolSize - i; i++) {
            ret.addAll(temp.get(i));
            if (poolSize - i != i) ret.addAll(temp.get((poolSize - i)));
        }
        return ret;
    }

    /**
     * Same ordering as sophisticatedCheckedSet, returned as an indexable list for selectN(BitSet,
     * ArrayList, int); it holds every state except 0.
     */
    public static ArrayList<Integer> sophisticatedSelectionTable(int poolSize) {
        ArrayList<Integer> ret = new ArrayList<>(1 << poolSize);
        ArrayList<ArrayList<Integer>> temp = new ArrayList<>();
        for (int i = 0; i <= poolSize; i++) {
            temp.add(new ArrayList<>());
        }
        for (int i = 1; i < 1 << poolSize; i++) {
            temp.get(BitSet.valueOf(new long[]{i}).cardinality()).add(i);
        }
        for (int i = 0; i <= poolSize - i; i++) {
            ret.addAll(temp.get(i));
            if (poolSize - i != i) ret.addAll(temp.get((poolSize - i)));
        }
        return ret;
    }

    /**
     * Orders states from the middle bit count outward, alternating above and below it. For
     * poolSize 3 this gives 1, 2, 4, then 3, 5, 6. For both odd and even poolSize the buckets
     * added run from weight 0 to poolSize − 1, so neither 0 nor the all-ones state appears.
     */
    public static ArrayList<Integer> sophisticatedSelectionTable2(int poolSize) {
        ArrayList<Integer> ret = new ArrayList<>(1 << poolSize);
        ArrayList<ArrayList<Integer>> temp = new ArrayList<>();
        for (int i = 0; i <= poolSize; i++) {
            temp.add(new ArrayList<>());
        }
        for (int i = 1; i < 1 << poolSize; i++) {
            temp.get(BitSet.valueOf(new long[]{i}).cardinality()).add(i);
        }
        if (poolSize % 2 == 1) {
            ret.addAll(temp.get(poolSize / 2));
            for (int i = 1; i <= poolSize / 2; i++) {
                ret.addAll(temp.get(poolSize / 2 + i));
                ret.addAll(temp.get(poolSize / 2 - i));
            }
        } else {
            ret.addAll(temp.get(poolSize / 2));
            for (int i = 1; i <= poolSize / 2; i++) {
                if (poolSize / 2 + i != poolSize) ret.addAll(temp.get(poolSize / 2 + i));
                ret.addAll(temp.get(poolSize / 2 - i));
            }
        }
        return ret;
    }

    /**
     * Returns up to n unchecked states: all of them by index when few enough remain, otherwise the
     * first n unchecked entries of the table.
     */
    public static ArrayList<Integer> selectN(BitSet checkedSet, ArrayList<Integer> sophisticatedSelectionTable, int n) {
        ArrayList<Integer> ret = new ArrayList<>(n);
        // BitSet.size() is the allocated bit capacity. For poolSize of at least 6 with no higher
        // bit set, it equals 2^poolSize, so the left side is the number of unchecked states.
        if (checkedSet.size() - checkedSet.cardinality() <= n) {
            for (int i = 0; i < checkedSet.size(); i++) {
                // This final sweep goes by index and so can return state 0, which the table never
                // contains.
                if (!checkedSet.get(i)) ret.add(i);
            }
        } else {
            int counter = 0;
            int index = 0;
            while (counter < n) {
                // More than n states are unchecked here and the table holds all of them except
                // possibly 0, so at least n unchecked entries exist in it and index never runs
                // past its end.
                if (!checkedSet.get(sophisticatedSelectionTable.get(index))) {
                    ret.add(sophisticatedSelectionTable.get(index));
                    counter++;
                }
                index++;
            }
        }
        return ret;
    }

}
