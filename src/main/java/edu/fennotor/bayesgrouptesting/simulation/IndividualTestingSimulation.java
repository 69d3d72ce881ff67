/*
 * Drives the individual-testing simulation on Spark; both public entry points only pick the set of
 * true states and hand over to simulate. simulate builds the prior array, lattice and true-state
 * list on the driver, broadcasts the lattice and pool statistics, and runs one task per true state
 * that grows a tree with grow and parses it into a TreeStat. reduce sums those TreeStats into one,
 * which is printed as CSV after a header of the run's settings. grow recurses one stage per level,
 * copying the lattice for each child so siblings never share posterior updates.
 */
package edu.fennotor.bayesgrouptesting.simulation;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.MultiTree;
import edu.fennotor.bayesgrouptesting.tree.Tree;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;

/**
 * Spark driver for individual testing: each stage tests every still-unclassified subject alone.
 * For each true state a tree of outcomes is grown and parsed, and the statistics of all true
 * states are merged and printed.
 */
public class IndividualTestingSimulation {

	/**
	 * Evaluates all 2^N true states.
	 */
	public static void startSimulation(String latticeType, ArrayList<String> atoms, HashMap<String, Double> pi0,
			double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, int stage,
			String identifier, boolean outputSummary) {
		// With symmetric false, simulate enumerates every state from 0 to 2^N - 1 and gives each
		// tree a weight of 1.
		simulate(latticeType, atoms, pi0, upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, stage,
				identifier, outputSummary, false);
	}

	/**
	 * Evaluates one true state per number of negative subjects, each weighted by the number of
	 * true states it stands for. Meant for equal priors.
	 */
	public static void startSimulationSymmetric(String latticeType, ArrayList<String> atoms,
			HashMap<String, Double> pi0, double upsetThresholdUp, double upsetThresholdLo,
			double branchProbabilityThreshold, int stage, String identifier, boolean outputSummary) {
		// With symmetric true, simulate takes its states from lattice.generateSymmetricTrueStates
		// and weights each tree by the number of states sharing its bit count.
		simulate(latticeType, atoms, pi0, upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, stage,
				identifier, outputSummary, true);
	}

	private static void simulate(String latticeType, ArrayList<String> atoms, HashMap<String, Double> pi0,
			double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, int stage,
			String identifier, boolean outputSummary, boolean symmetric) {
		// getOrCreate reuses a SparkContext already running in this JVM, such as one a test
		// harness started, so the caller's master and settings apply.
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		int poolSize = atoms.size();
		double[] prior = new double[poolSize];
		for (int i = 0; i < poolSize; i++) {
			// Prior i follows the order of atoms, so atoms.get(i) is individual i; an atom missing
			// from pi0 yields null, and unboxing it throws NullPointerException.
			prior[i] = pi0.get(atoms.get(i));
		}

		System.out.println("Individual testing scheme Simulation");
		System.out.println("N = " + poolSize);
		System.out.println("Subjects:," + String.join(",", atoms));
		System.out.println("Prior Probabilities:");
		for (double d : prior) {
			System.out.print(d + " ");
		}
		System.out.println();
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("Number of Stage = " + stage);

		PoolStat stat = new PoolStat(poolSize, prior);
		Lattice lattice = LatticeFactory.create(latticeType, stat);
		ArrayList<Integer> trueStatesList = new ArrayList<Integer>();
		if (symmetric) {
			trueStatesList = lattice.generateSymmetricTrueStates();
		} else {
			// For N = 4 this adds the 16 states 0 to 15.
			for (int i = 0; i < (1 << poolSize); i++) {
				trueStatesList.add(i);
			}
		}
		System.out.println("True States Size: " + trueStatesList.size());

		// Broadcasting ships the lattice and pool statistics to each executor once instead of
		// serialising them into every task closure.
		final Broadcast<Lattice> broadcastLattice = sc.broadcast(lattice);
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(stat);
		// One slice per true state puts each state in its own partition, so every tree grows as a
		// separate task.
		JavaRDD<Integer> trueStates = sc.parallelize(trueStatesList, trueStatesList.size());

		long start = System.nanoTime();
		TreeStat sumStats = trueStates.map((Function<Integer, TreeStat>) trueState -> {
			long begin = System.nanoTime();
			// The root has no experiments or results yet, carries probability 1.0 and starts at
			// depth 0.
			Tree tree = grow(broadcastLattice.value(), trueState, null, null, 1.0, upsetThresholdUp,
					upsetThresholdLo, branchProbabilityThreshold, 0, stage);
			// Example: with N = 4, symmetric state 3 has two set bits, so its statistics count
			// binomial(4, 2) = 6 times.
			double symmetryCoef = symmetric ? Utility.binomial(poolSize, Integer.bitCount(trueState)) : 1.0;
			TreeStat ret = tree.parse(broadcastPoolStat.value(), trueState, branchProbabilityThreshold, poolSize,
					stage, symmetryCoef);
			// The single slot holds this tree's seconds; reduce sums the slots, and the printout
			// divides that sum by the number of true states to get a mean.
			ret.setRunTimeRecord(new double[] { (System.nanoTime() - begin) / 1e9 });
			return ret;
		}).reduce((Function2<TreeStat, TreeStat, TreeStat>) (a, b) -> {
			// Mutating and returning a is enough here because Spark hands reduce partial results
			// it no longer needs, and addition makes the merge order irrelevant.
			a.mergeResults(b);
			a.mergeRunTime(b);
			return a;
		});
		// end - start is the wall time of the whole distributed job, scheduling included, unlike
		// the summed per-tree times.
		long end = System.nanoTime();

		System.out.println("Executor: Average Tree Generation and Analysis Time:,"
				+ sumStats.getRuntimeRecord()[0] / trueStatesList.size() + " seconds");
		System.out.println("Total Executor Time:," + (end - start) / 1e9 + " seconds" + "\n\n");
		System.out.println("***\n***\n***\n***");
		// k is poolSize because each stage runs one test per remaining individual, so rows run up
		// to poolSize * stage tests.
		sumStats.outputStat(identifier, stage, poolSize, poolSize, outputSummary);
	}

	/**
	 * Grows the outcome tree of one node: unless its lattice is classified, the stage limit is
	 * reached or its probability is at or below the threshold, every individual of the lattice is
	 * tested alone, and each outcome pattern that stays above the threshold under the true state
	 * becomes a child.
	 */
	private static Tree grow(Lattice lattice, int trueState, ArrayList<Integer> experiments,
			ArrayList<Integer> experimentsResults, double probability, double upsetThresholdUp,
			double upsetThresholdLo, double branchProbabilityThreshold, int currentDepth, int stage) {
		Tree node = new MultiTree(lattice, experiments, experimentsResults, currentDepth);
		node.pruneLattice();
		node.setSelfProb(probability);
		// A probability at or below the threshold also stops the branch, so with a threshold of 1
		// or more the root alone is returned.
		if (lattice.isClassified() || currentDepth >= stage || probability <= branchProbabilityThreshold)
			return node;

		ArrayList<Integer> childExperiments = new ArrayList<Integer>();
		for (int i = 0; i < lattice.getPoolSize(); i++) {
			// Shift binds looser than minus, so this is 1 << (poolSize - 1 - i); with 3
			// individuals the tests are 0b100, 0b010, 0b001, the first individual being the
			// highest bit.
			childExperiments.add(1 << lattice.getPoolSize() - 1 - i);
		}
		// The tests are written in the current lattice's bits, which after regrouping can be fewer
		// than the root's; the response probability and the child both need the root pool's bits.
		ArrayList<Integer> realChildExperiments = lattice.translateToRealExperiment(childExperiments);
		node.setChildren(new ArrayList<Tree>());
		// Each pattern gives one result per individual, 2^poolSize patterns in all.
		for (ArrayList<Integer> results : Utility.generatePowerSetIndex(childExperiments.size())) {
			double childProbability = probability;
			for (int j = 0; j < realChildExperiments.size(); j++) {
				double prob = lattice.computeResponseProbabilityUsingTrueState(realChildExperiments.get(j), trueState);
				// Example: probability 1.0, two tests with response probabilities 0.99 and 0.01,
				// and pattern [1, 0] give 0.99 * 0.99 = 0.9801.
				childProbability *= results.get(j) == 1 ? prob : 1 - prob;
			}
			// Branches at or below the threshold are neither grown nor added, so their mass is
			// dropped from the statistics.
			if (childProbability > branchProbabilityThreshold) {
				Lattice p = LatticeFactory.copy(lattice, 1);
				// The update takes the lattice-local tests, while the child node records the
				// translated ones.
				p.updatePosteriorProbability(childExperiments, results, upsetThresholdUp, upsetThresholdLo);
				// Growing from a further copy lets the child's lattice drop the individuals p just
				// classified, so deeper nodes may test fewer individuals.
				node.addChild(grow(LatticeFactory.copy(p, 1), trueState, realChildExperiments, results,
						childProbability, upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold,
						currentDepth + 1, stage));
			}
		}
		return node;
	}
}
