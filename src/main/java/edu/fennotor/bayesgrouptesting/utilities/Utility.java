package edu.fennotor.bayesgrouptesting.utilities;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.Tree;

import java.util.ArrayList;

/**
 * Static helpers shared by the trees, the simulations and the web interface.
 */
public class Utility {

	/**
	 * All result patterns of k tests, one list of k values 0 or 1 each. Value j of pattern i is
	 * bit j of i, so k = 2 gives [0,0], [1,0], [0,1], [1,1].
	 * @param k
	 * the number of tests
	 * @return
	 * the 2^k result patterns
	 */
	public static ArrayList<ArrayList<Integer>> generatePowerSetIndex(int k) {
		ArrayList<ArrayList<Integer>> ret = new ArrayList<ArrayList<Integer>>();
		for (int i = 0; i < (1 << k); i++) {
			ArrayList<Integer> pattern = new ArrayList<Integer>();
			for (int j = 0; j < k; j++) {
				pattern.add((i >> j) & 1);
			}
			ret.add(pattern);
		}
		return ret;
	}

	/**
	 * Counts the individuals that the leaf classifies positive (-1) while the true state holds
	 * them negative (set bit). Individual i is bit 1<<(poolSize-1-i).
	 */
	public static int falsePositive(int trueState, Tree leaf, PoolStat poolStat) {
		return countMisclassified(trueState, leaf, poolStat, -1, true);
	}

	/**
	 * Counts the individuals that the leaf classifies negative (1) while the true state holds them
	 * positive (clear bit). Individual i is bit 1<<(poolSize-1-i).
	 */
	public static int falseNegative(int trueState, Tree leaf, PoolStat poolStat) {
		return countMisclassified(trueState, leaf, poolStat, 1, false);
	}

	private static int countMisclassified(int trueState, Tree leaf, PoolStat poolStat, int status, boolean bitSet) {
		int ret = 0;
		int poolSize = poolStat.getPoolSize();
		for (int i = 0; i < poolSize; i++) {
			boolean isSet = (trueState & (1 << (poolSize - 1 - i))) != 0;
			if (leaf.getClassificationStatus()[i] == status && isSet == bitSet)
				ret++;
		}
		return ret;
	}

	/**
	 * @return n choose k, 0 when k is outside 0..n
	 */
	public static long binomial(int n, int k) {
		if (k < 0 || k > n)
			return 0;
		long ret = 1;
		for (int i = 1; i <= Math.min(k, n - k); i++) {
			ret = ret * (n - i + 1) / i;
		}
		return ret;
	}

	/**
	 * Row s-1 holds the response probabilities of a test of s individuals, indexed by how many of
	 * them lie outside the true state. In row rk, r counts those outside and k = rk - r those
	 * inside; entry 0 is alpha and entry rk is 1 - alpha. Example: alpha 0.99, h 0.005, rk 2 gives
	 * [0.99, about 0.0149, 0.01].
	 * @param n
	 * the pool size
	 * @param alpha
	 * the assay sensitivity
	 * @param h
	 * the decay rate of the assay sensitivity
	 * @return
	 * a dilution matrix of n rows
	 */
	public static ArrayList<ArrayList<Double>> generateDilutionMatrix(int n, double alpha, double h) {
		ArrayList<ArrayList<Double>> ret = new ArrayList<ArrayList<Double>>();
		for (int rk = 1; rk <= n; rk += 1) {
			ArrayList<Double> table = new ArrayList<Double>();
			table.add(alpha);
			for (int r = 1; r <= rk; r += 1) {
				int k = rk - r;
				table.add(1.0 - (alpha * r) / (k * h + r));
			}
			ret.add(table);
		}
		return ret;
	}
}
