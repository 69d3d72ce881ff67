package edu.fennotor.bayesgrouptesting.lattices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The lattice rules the trees rest on: the posterior update, up-set masses, halving, regrouping
 * after a classification and translation back to the root pool.
 */
class LatticeTest {

	private static final double[] PRIOR = { 0.2, 0.05, 0.1 };

	private static Lattice lattice(String type, double... prior) {
		return LatticeFactory.create(type, new PoolStat(prior.length, prior));
	}

	/**
	 * A response's probability under a true state is the likelihood the posterior update uses, in
	 * both lattices: posterior = likelihood * prior / evidence.
	 */
	@Test
	void responseProbabilityIsThePosteriorUpdatesLikelihood() {
		for (String type : new String[] { "LatticeDilution", "LatticeNonDilution" }) {
			Lattice lattice = lattice(type, PRIOR);
			double[] prior = lattice.getPosteriorProbabilityMap();
			for (int experiment = 1; experiment < prior.length; experiment++) {
				double evidence = 0;
				for (int state = 0; state < prior.length; state++)
					evidence += lattice.computeResponseProbabilityUsingTrueState(experiment, state) * prior[state];
				double[] posterior = lattice.calculatePosteriorProbabilities(experiment, 1);
				for (int state = 0; state < prior.length; state++) {
					assertEquals(lattice.computeResponseProbabilityUsingTrueState(experiment, state) * prior[state]
							/ evidence, posterior[state], 1e-12, type + " experiment " + experiment);
				}
				assertEquals(1.0, Arrays.stream(lattice.calculatePosteriorProbabilities(experiment, 0)).sum(), 1e-12);
			}
		}
	}

	@Test
	void upSetMassSumsTheStatesHoldingEveryBit() {
		Lattice lattice = lattice("LatticeDilution", PRIOR);
		double[] map = lattice.getPosteriorProbabilityMap();
		for (int state = 0; state < map.length; state++) {
			double mass = 0;
			int holding = 0;
			for (int other = 0; other < map.length; other++) {
				if ((other & state) == state) {
					mass += map[other];
					holding++;
				}
			}
			assertEquals(mass, lattice.getUpSetProbabilityMass(state), 1e-12);
			assertEquals(holding, lattice.getUpSet(state).size());
		}
		// The first individual is the highest bit: it is negative (bit set) with 1 - 0.2.
		assertEquals(0.8, lattice.getUpSetProbabilityMass(0b100), 1e-12);
	}

	/** Above 6 individuals the halving search prunes; it must still find the closest state. */
	@Test
	void halvingStateHasTheUpSetMassClosestToTheTarget() {
		for (double[] prior : new double[][] { PRIOR, { 0.2, 0.02, 0.05, 0.1, 0.15, 0.03, 0.07 } }) {
			Lattice lattice = lattice("LatticeDilution", prior);
			int found = lattice.findHalvingState(0.3);
			for (int state = 1; state < lattice.getPosteriorProbabilityMap().length; state++) {
				assertTrue(Math.abs(lattice.getUpSetProbabilityMass(found) - 0.3) <= Math
						.abs(lattice.getUpSetProbabilityMass(state) - 0.3) + 1e-12);
			}
		}
	}

	/**
	 * Once an individual is classified, a copy drops it from the map, keeping its marginal over
	 * the others, and its experiments translate back to the root pool's bits.
	 */
	@Test
	void copyRegroupsOutClassifiedIndividuals() {
		Lattice lattice = lattice("LatticeNonDilution", PRIOR);
		// Three negative tests of the second individual alone classify it negative.
		ArrayList<Integer> tests = new ArrayList<>(Arrays.asList(0b010, 0b010, 0b010));
		lattice.updatePosteriorProbability(tests, new ArrayList<>(Arrays.asList(1, 1, 1)), 0.01, 0.01);
		assertArrayEquals(new int[] { 0, 1, 0 }, lattice.getClassificationStatus());
		double[] old = lattice.getPosteriorProbabilityMap();

		Lattice copy = LatticeFactory.copy(lattice, 1);
		assertEquals(2, copy.getPoolSize());
		assertArrayEquals(new double[] { old[0] + old[2], old[1] + old[3], old[4] + old[6], old[5] + old[7] },
				copy.getPosteriorProbabilityMap(), 1e-12);
		assertEquals(0b100, copy.translateToRealExperiment(0b10));
		assertEquals(0b001, copy.translateToRealExperiment(0b01));
		assertEquals(3, copy.getTestCounter());
	}

	@Test
	void symmetricTrueStatesHaveOneStateForEachCount() {
		assertEquals(Arrays.asList(0, 1, 3, 7, 15), LatticeBase.generateSymmetricTrueStates(4));
	}

	/** The most probable states are kept, in order, while their mass stays under the threshold. */
	@Test
	void reducedTrueStatesKeepTheMostProbableUnderTheThreshold() {
		Lattice lattice = lattice("LatticeDilution", 0.1, 0.3);
		// State masses: 3 -> 0.63, 2 -> 0.27, 1 -> 0.07, 0 -> 0.03.
		assertEquals(Arrays.asList(3, 2), lattice.reducedTrueState(0.95));
		assertEquals(Arrays.asList(3, 2, 1, 0), lattice.reducedTrueState(2.0));
	}
}
