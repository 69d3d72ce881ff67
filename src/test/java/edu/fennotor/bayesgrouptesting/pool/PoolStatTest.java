/*
 * Checks that PoolStat's prior map matches its per-state prior and sums to 1, and that a
 * classification counts as correct when positives fall on the true state's clear bits.
 */
package edu.fennotor.bayesgrouptesting.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PoolStatTest {

	private final PoolStat poolStat = new PoolStat(3, new double[] { 0.2, 0.05, 0.1 });

	/** The first individual is the highest bit, and a set bit means negative (1 - prior). */
	@Test
	void priorMapMultipliesEachIndividualsProbability() {
		double[] map = poolStat.generatePriorProbabilityMap();
		assertEquals(1.0, Arrays.stream(map).sum(), 1e-12);
		// State 0b100 has the first individual negative (1 - 0.2) and the other two positive with
		// priors 0.05 and 0.1.
		assertEquals(0.8 * 0.05 * 0.1, map[0b100], 1e-12);
		for (int state = 0; state < map.length; state++)
			assertEquals(map[state], poolStat.generatePriorProbability(state), 1e-15);
	}

	@Test
	void classificationIsCorrectWhenPositivesAreTheClearBits() {
		// In state 0b100 the first individual is negative and the other two positive, so only the
		// first array matches it.
		assertTrue(poolStat.isCorrectClassification(new int[] { 1, -1, -1 }, 0b100));
		assertFalse(poolStat.isCorrectClassification(new int[] { -1, -1, 1 }, 0b100));
	}
}
