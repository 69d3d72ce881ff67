/*
 * Runs a group-testing simulation on Spark. The driver prints the settings and builds a lattice
 * from the prior probabilities. It picks the true states to simulate, broadcasts the parameters
 * and spreads the states across tasks. Each task builds a MultiTree lookahead tree for one state
 * and parses it into a TreeStat with phase timings. A reduce merges all TreeStats into one, whose
 * averaged timings are printed before outputStat writes the results.
 */
package edu.fennotor.bayesgrouptesting.simulation;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.Tree;
import edu.fennotor.bayesgrouptesting.tree.TreeFactory;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;

public class MultiTreeSimulation {
    public static void startSimulation(String latticeType, int k, int totalStage, int poolSize,
                                       double[] priorStatus, double upsetThresholdUp, double upsetThresholdLo,
                                       double branchingThreshold, double statRatio, String filename, boolean resultOutput) {
        // Reuses the running SparkContext if one exists, so this method can be called from an
        // application that already started Spark.
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());

        System.out.println("Multi-tree scheme: " + k + "-step lookahead Halving Algorithm Simulation");
        // Ratios of 1 or more are shown as 100, and smaller ones are scaled, so 0.25 prints 25.0.
        System.out.println("Keep " + (statRatio >= 1 ? 100.0 : statRatio * 100) + "% of statistics");
        System.out.println("N = " + poolSize);
        System.out.println("Prior Probabilities:");
        for (int i = 0; i < poolSize; i++) {
            System.out.print(priorStatus[i] + " ");
        }
        System.out.println();
        System.out.println("Negative case threshold: " + upsetThresholdUp);
        System.out.println("Positive case threshold: " + upsetThresholdLo);
        System.out.println("k = " + k + ", Number of Stage = " + totalStage);

        PoolStat stat = new PoolStat(poolSize, priorStatus);
        Lattice lattice = LatticeFactory.create(latticeType, stat);
        ArrayList<Integer> reducedTrueState;
        // Only a ratio of exactly 0 selects the symmetric states; any other value is passed to
        // reducedTrueState.
        if (statRatio == 0) {
            reducedTrueState = lattice.generateSymmetricTrueStates();
        } else {
            reducedTrueState = lattice.reducedTrueState(statRatio);
        }
        System.out.println("True States Size: " + reducedTrueState.size());
        // Each symmetric true state stands for all the states with its number of set bits.
        final boolean symmetric = statRatio == 0;

        //broadcasting all the information that executors need
        final Broadcast<String> broadcastLatticeType = sc.broadcast(latticeType);
        final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(stat);
        final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchingThreshold);
        final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
        final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
        final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(totalStage);
        final Broadcast<Integer> broadcastK = sc.broadcast(k);

        //now the trueStates are RDD
        JavaRDD<Integer> trueStates = sc.parallelize(reducedTrueState, reducedTrueState.size());

        //test start here
        long start = System.nanoTime();

        //map each true state to its tree parsing statistics, then merge them all
        TreeStat sumStats = trueStates.map(new Function<Integer, TreeStat>() {
            @Override
            public TreeStat call(Integer trueState) {
                double[] time = new double[5];
                long start = System.nanoTime();
                // Each task rebuilds its lattice from the broadcast type and PoolStat instead of
                // receiving the driver's lattice object, and time[0] records that cost.
                Lattice lattice = LatticeFactory.create(broadcastLatticeType.value(), broadcastPoolStat.value());
                long end = System.nanoTime();
                time[0] = (end - start) / 1000000000.0;
                start = System.nanoTime();
                Tree tree = TreeFactory.create("MultiTree",//must be MultiTree
                        lattice,
                        trueState,
                        null,//null -- dummy parameter
                        null,//null --dummy parameter
                        1.0,
                        broadcastK.value(),
                        broadcastUpsetThresholdUp.value(),
                        broadcastUpsetThresholdLo.value(),
                        broadcastBranchProbabilityThreshold.value(),
                        0,//stage 0
                        broadcastSearchDepth.value());
                end = System.nanoTime();
                time[1] = (end - start) / 1000000000.0;
                // Slots 1 to 3 start with the same build time so the reduce can sum slot 1 for an
                // average and keep the minimum in slot 2 and the maximum in slot 3.
                time[2] = (end - start) / 1000000000.0;
                time[3] = (end - start) / 1000000000.0;
                start = System.nanoTime();
                TreeStat ret = tree.parse(broadcastPoolStat.value(),
                        trueState,
                        broadcastBranchProbabilityThreshold.value(),
                        broadcastK.value(),
                        broadcastSearchDepth.value(),
                        symmetric ? Utility.binomial(poolSize, Integer.bitCount(trueState)) : 1.0);
                end = System.nanoTime();
                time[4] = (end - start) / 1000000000.0;
                ret.setRunTimeRecord(time);
                return ret;
            }
        }).reduce(
                (Function2<TreeStat, TreeStat, TreeStat>) (a, b) -> {
                    // Modifies and returns the left operand; the reduce needs at least one true
                    // state to produce a result.
                    a.mergeResults(b);
                    // Only slots 1 to 3 are combined here, matching how they were filled in the
                    // map step.
                    a.getRuntimeRecord()[1] += b.getRuntimeRecord()[1];
                    a.getRuntimeRecord()[2] = Math.min(a.getRuntimeRecord()[2], b.getRuntimeRecord()[2]);
                    a.getRuntimeRecord()[3] = Math.max(a.getRuntimeRecord()[3], b.getRuntimeRecord()[3]);
                    return a;
                });

        // The map is lazy and the reduce triggers the job, so this interval covers the whole
        // distributed run as seen from the driver.
        long end = System.nanoTime();
        // Averages divide by the number of simulated states and do not use the symmetric weights.
        System.out.println("Executor: Average Lattice Model Generation Time:," + sumStats.getRuntimeRecord()[0] / reducedTrueState.size() + " seconds");
        System.out.println("Executor: Average Tree Generation Time:," + sumStats.getRuntimeRecord()[1] / reducedTrueState.size() + " seconds");
        System.out.println("Executor: Min Tree Generation Time:," + sumStats.getRuntimeRecord()[2] + " seconds");
        System.out.println("Executor: Max Tree Generation Time:," + sumStats.getRuntimeRecord()[3] + " seconds");
        System.out.println("Executor: Average Analysis Time:," + sumStats.getRuntimeRecord()[4] / reducedTrueState.size() + " seconds");

        System.out.println("Total Executor Time:," + ((end - start) / 1000000000.0) + " seconds" + "\n\n");
        //get the final statistics for all the true states
        System.out.println("***\n***\n***\n***\n***\n***\n***\n***\n***\n***\n***\n***\n***");
        // Writes the merged statistics for every simulated true state, labelled with the stage
        // count, k and pool size.
        sumStats.outputStat(filename, totalStage, k, poolSize, resultOutput);
    }
}
