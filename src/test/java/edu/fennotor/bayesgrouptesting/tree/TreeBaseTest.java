package edu.fennotor.bayesgrouptesting.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * TreeBase.parse sorts the leaves into correct, incorrect and unclassified, counting the wrong
 * individuals, and TreeStat merges and prints the result.
 */
class TreeBaseTest {

	private static final PoolStat POOL = new PoolStat(2, new double[] { 0.1, 0.3 });

	/** A leaf after one test, classified with the given status, or unclassified when null. */
	private static Tree leaf(double selfProb, int[] status) {
		Lattice lattice = LatticeFactory.create("LatticeDilution", POOL);
		lattice.updatePosteriorProbability(new ArrayList<>(Arrays.asList(0b11)), new ArrayList<>(Arrays.asList(1)),
				0.0, 0.0);
		if (status != null)
			lattice.setToClassified();
		Tree leaf = new TreeBase(lattice, null, null, 1);
		if (status != null)
			System.arraycopy(status, 0, leaf.getClassificationStatus(), 0, status.length);
		leaf.setSelfProb(selfProb);
		return leaf;
	}

	private static TreeStat parse(int trueState, double symmetryCoef) {
		Tree root = new TreeBase(LatticeFactory.create("LatticeDilution", POOL), null, null, 0);
		// True state 0b01: the first individual positive, the second negative.
		root.setChildren(new ArrayList<>(Arrays.asList(leaf(0.6, new int[] { -1, 1 }),
				leaf(0.3, new int[] { 1, -1 }), leaf(0.1, null))));
		return root.parse(POOL, trueState, 0.001, 1, 2, symmetryCoef);
	}

	private static String print(TreeStat stat) {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			stat.outputStat("run", 2, 1, 2, true);
		} finally {
			System.setOut(console);
		}
		return printed.toString();
	}

	@Test
	void parseWeighsLeavesByThePriorAndCountsWrongIndividuals() {
		double coef = POOL.generatePriorProbability(0b01) * 3;
		String printed = print(parse(0b01, 3));
		// The wrong leaf calls the negative individual positive and the positive one negative.
		assertEquals(String.join(System.lineSeparator(), "Identifier:,run",
				"Number of Tests,Correct Probability,Incorrect Probability,False Positive,False Negative",
				"0,0.0,0.0,0.0,0.0", "1," + 0.6 * coef + "," + 0.3 * coef + "," + 0.3 * coef + "," + 0.3 * coef,
				"2,0.0,0.0,0.0,0.0"), printed.substring(0, printed.indexOf("Correct Classification")).trim());
		assertEquals("Unclassified Probability:," + 0.1 * coef, printed.lines()
				.filter(line -> line.startsWith("Unclassified")).findFirst().get());
	}

	/**
	 * increaseDepths grows an unclassified leaf below the search depth as increaseDepth does: its
	 * children one level deeper, their experiments translated by the leaf's own, regrouped lattice.
	 */
	@Test
	void increaseDepthsGrowsALeafOnItsOwnLattice() {
		Lattice root = LatticeFactory.create("LatticeNonDilution", new PoolStat(3, new double[] { 0.2, 0.05, 0.1 }));
		// Three negative tests of the second individual classify it, and the leaf's copy drops it.
		Lattice tested = LatticeFactory.copy(root, 1);
		tested.updatePosteriorProbability(new ArrayList<>(Arrays.asList(0b010, 0b010, 0b010)),
				new ArrayList<>(Arrays.asList(1, 1, 1)), 0.01, 0.01);
		Tree leaf = new SingleTree(LatticeFactory.copy(tested, 1), null, null, 1);
		Tree tree = new SingleTree(root, null, null, 0);
		tree.setChildren(new ArrayList<>(Arrays.asList(leaf)));
		ArrayList<Tree> expected = leaf.increaseDepth(1, 0.01, 0.01);

		tree.increaseDepths(1, 0.01, 0.01, 3);
		assertEquals(expected.size(), leaf.getChildren().size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i).getExperiments(), leaf.getChildren().get(i).getExperiments());
			assertEquals(2, leaf.getChildren().get(i).getCurrentDepth());
		}
	}

	/** Spark reduces in any order, so merging must add every figure whatever the order. */
	@Test
	void mergeAddsEveryFigureInAnyOrder() {
		TreeStat a = parse(0b01, 1);
		a.mergeResults(parse(0b10, 1));
		TreeStat b = parse(0b10, 1);
		b.mergeResults(parse(0b01, 1));
		assertEquals(print(a), print(b));
		assertEquals("Total Leaves:,6", print(a).lines().filter(line -> line.startsWith("Total Leaves")).findFirst().get());

		a.setRunTimeRecord(new double[] { 1, 2 });
		b.setRunTimeRecord(new double[] { 0.5, 0.25 });
		a.mergeRunTime(b);
		assertArrayEquals(new double[] { 1.5, 2.25 }, a.getRuntimeRecord());
	}
}
