/*
 * Builds a dilution lattice over three named subjects with priors 0.1, 0.2 and 0.05, and checks
 * that it starts heterogeneous and short of the 0.01 thresholds. Two outcome-1 pools per subject,
 * each holding that subject alone, bring every subject within both thresholds and push B's up-set
 * mass above 0.99.
 */
package edu.fennotor.bayesgrouptesting.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.fennotor.bayesgrouptesting.lattices.LatticeDilution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The name-based updates of a lattice over named subjects that the web pages rest on.
 */
class WebUtilityTest {

	private static LatticeDilution lattice() {
		HashMap<String, Double> pi0 = new HashMap<>();
		pi0.put("A", 0.1);
		pi0.put("B", 0.2);
		pi0.put("C", 0.05);
		return new LatticeDilution(new ArrayList<>(List.of("A", "B", "C")), pi0);
	}

	@Test
	void namedExperimentsUpdateTheLatticeUntilEverySubjectMeetsTheThresholds() {
		LatticeDilution lattice = lattice();
		assertFalse(lattice.allAtomsMeetThreshold(0.01, 0.01));
		assertTrue(lattice.isHeterogeneous());
		for (String subject : List.of("A", "B", "C")) {
			// The same single-subject pool twice, each update with both error rates 0.01.
			lattice.updatePosteriorProbability(new ArrayList<>(List.of(subject)), 1, 0.01, 0.01);
			lattice.updatePosteriorProbability(new ArrayList<>(List.of(subject)), 1, 0.01, 0.01);
		}
		assertTrue(lattice.allAtomsMeetThreshold(0.01, 0.01));
		assertTrue(lattice.getUpSetProbabilityMass(new ArrayList<>(List.of("B"))) > 0.99);
	}
}
