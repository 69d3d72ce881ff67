/*
 * Runs each program end to end inside CsvRun.onSpark, which sets a local Spark master and restores
 * System.out afterwards, then reads back the summary lines of the CSV written. Programs with a
 * main take ARGS plus per-test extras and are found by the file name they write; simulations
 * called directly write through toFile. The checks are either that correct, incorrect and
 * unclassified probability add to about 1, or that a symmetric run agrees with the full one.
 */
package edu.fennotor.bayesgrouptesting.tests;

import static edu.fennotor.bayesgrouptesting.tests.CsvRun.onSpark;
import static edu.fennotor.bayesgrouptesting.tests.CsvRun.outcomes;
import static edu.fennotor.bayesgrouptesting.tests.CsvRun.toFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeParallelism;
import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.simulation.IndividualTestingSimulation;
import edu.fennotor.bayesgrouptesting.simulation.SingleTreeSimulation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.Test;

/**
 * Runs each program on a pool of 4 and checks the statistics in the CSV it writes.
 */
class ProgramsTest {

	/**
	 * The trailing space lets args append extras before splitting, and these values reappear in
	 * the same order in the CSV names the programs write.
	 */
	private static final String ARGS = "4 LatticeDilution 0.05 0.01 0.01 ";

	private static String[] args(String extra) {
		return (ARGS + extra).split(" ");
	}

	/** Correct, incorrect and unclassified probability add up to 1, less the pruned branches. */
	private static void assertWholeMass(double[] outcomes) {
		// The tolerance of 0.005 leaves room for mass lost in branches cut at the probability
		// threshold.
		assertEquals(1.0, Arrays.stream(outcomes).sum(), 0.005);
		assertTrue(outcomes[0] > 0.5, "most of the mass is classified correctly");
	}

	@Test
	void singleTreeAccountsForAllTheMass() throws Exception {
		// The extras "1 3 2" turn into the "k=1-3" part of the file name read back below.
		onSpark(() -> SingleTreeTest.main(args("1 3 2")));
		assertWholeMass(outcomes(Paths.get("SingleTree-4-0.05-LatticeDilution-0.01-0.01-k=1-3.csv")));
		// Expanding every leaf in one RDD, with stages left once every leaf is classified.
		PoolStat pool = new PoolStat(2, new double[] { 0.05, 0.05 });
		assertWholeMass(outcomes(toFile("SingleTree2.csv", () -> SingleTreeSimulation.startSimulation2("LatticeNonDilution",
				pool, 1, 4, 0.1, 0.1, 0.001, "SingleTree2", true))));
	}

	@Test
	void symmetricMultiTreeMatchesTheFullOne() throws Exception {
		onSpark(() -> MultiTreeTest.main(args("1 3")));
		onSpark(() -> MultiTreeSymmetricTest.main(args("1 3")));
		double[] full = outcomes(Paths.get("MultiTree-4-0.05-LatticeDilution-0.01-0.01-k=1-3.csv"));
		double[] symmetric = outcomes(Paths.get("MultiTreeSymmetric-4-0.05-LatticeDilution-0.01-0.01-k=1-3.csv"));
		assertWholeMass(full);
		// Symmetric and full runs of the same settings agree to within 1e-4.
		assertArrayEquals(full, symmetric, 1e-4);
	}

	@Test
	void nonDilutionRunClassifiesMostOfTheMass() throws Exception {
		// This program takes its own arguments instead of ARGS, and its file name carries "1-mix"
		// where the others carry 0.05.
		onSpark(() -> MultiTreeReducedAccuracyTest.main("4 LatticeNonDilution 1-mix 0.01 0.01 1 3".split(" ")));
		double[] outcomes = outcomes(
				Paths.get("MultiTreeReducedAccuracy-4-1-mix-LatticeNonDilution-0.01-0.01-k=1-3.csv"));
		assertTrue(outcomes[0] > 0.9, "correct " + outcomes[0]);
	}

	@Test
	void symmetricHybridTreeMatchesTheFullOne() throws Exception {
		onSpark(() -> HybridTreeTest.main(args("1 1 2 2")));
		onSpark(() -> HybridTreeSymmetricTest.main(args("1 1 2 2")));
		double[] full = outcomes(Paths.get("HybridTree-4-0.05-LatticeDilution-0.01-0.01-k=1-1+2.csv"));
		assertWholeMass(full);
		assertArrayEquals(full,
				outcomes(Paths.get("HybridTreeSymmetric-4-0.05-LatticeDilution-0.01-0.01-k=1-1+2.csv")), 1e-4);
	}

	@Test
	void crossPruningTreeAccountsForAllTheMass() throws Exception {
		// The extras "1 2 1 1 0.5 2" name the file "k=1-2+1"; the run below differs in its third
		// and fourth values and yields "k=1-2+0".
		onSpark(() -> HybridCrossPruningTreeTest.main(args("1 2 1 1 0.5 2")));
		assertWholeMass(outcomes(Paths.get("HybridTreeCrossPruning-4-0.05-LatticeDilution-0.01-0.01-k=1-2+1.csv")));
		// No multitree stages and no cross pruning: the single tree alone is evaluated over every true state.
		onSpark(() -> HybridCrossPruningTreeTest.main(args("1 2 0 2 0.5 2")));
		assertWholeMass(outcomes(Paths.get("HybridTreeCrossPruning-4-0.05-LatticeDilution-0.01-0.01-k=1-2+0.csv")));
	}

	@Test
	void symmetricIndividualTestingMatchesTheFullOne() throws Exception {
		ArrayList<String> atoms = new ArrayList<>(Arrays.asList("A", "B", "C", "D"));
		HashMap<String, Double> pi0 = new HashMap<>();
		atoms.forEach(atom -> pi0.put(atom, 0.1));
		// All four subjects share the prior 0.1, which the symmetric entry point needs; both runs
		// use stage 2 and threshold 0.001.
		double[] full = outcomes(toFile("Individual.csv", () -> IndividualTestingSimulation
				.startSimulation("LatticeDilution", atoms, pi0, 0.01, 0.01, 0.001, 2, "Individual", true)));
		double[] symmetric = outcomes(toFile("IndividualSymmetric.csv", () -> IndividualTestingSimulation
				.startSimulationSymmetric("LatticeDilution", atoms, pi0, 0.01, 0.01, 0.001, 2, null, true)));
		assertWholeMass(full);
		// The tight 1e-9 tolerance expects the binomial weighting of one state per count to
		// reproduce the full enumeration up to floating-point summation order.
		assertArrayEquals(full, symmetric, 1e-9);
	}

	/** The benchmark's own run takes minutes; these are its calls on a pool of 8. */
	@Test
	void benchmarkHalvingSearchFindsTheLatticesHalvingState() throws Exception {
		onSpark(() -> {
			double[] pi0 = { 0.2, 0.02, 0.05, 0.1, 0.15, 0.03, 0.07, 0.12 };
			Lattice lattice = LatticeFactory.create("LatticeDilution", new PoolStat(8, pi0));
			lattice.calculatePosteriorProbabilities(1, 1);
			// This reuses the context onSpark started rather than creating a second one.
			JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
			// A thread pool per partition larger than the context's default parallelism of 2 as well.
			for (int parallelism : new int[] { 1, 4 })
				assertEquals(lattice.findHalvingState(),
						IntraLatticeParallelism.findHalvingState(sc.broadcast(lattice), parallelism));
			// Priors of 0.5 give each individual an up-set mass of exactly the target 0.5.
			double[] even = new double[8];
			Arrays.fill(even, 0.5);
			Lattice evenLattice = LatticeFactory.create("LatticeDilution", new PoolStat(8, even));
			// assertTimeoutPreemptively aborts the search after a minute, bounding the case where
			// every individual ties at the target.
			assertTimeoutPreemptively(Duration.ofMinutes(1), () -> assertEquals(0.5, evenLattice
					.getUpSetProbabilityMass(IntraLatticeParallelism.findHalvingState(sc.broadcast(evenLattice), 1))));
		});
	}

	@Test
	void poolStatMainPrintsThePriorOfAState() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main's output is captured so it can be parsed as a single number once trimmed.
		System.setOut(new PrintStream(printed));
		try {
			PoolStat.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		assertEquals(0.2 * Math.pow(0.98, 9), Double.parseDouble(printed.toString().trim()), 1e-12);
	}
}
