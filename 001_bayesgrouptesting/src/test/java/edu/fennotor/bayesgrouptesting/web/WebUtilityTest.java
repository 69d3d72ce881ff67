package edu.fennotor.bayesgrouptesting.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.fennotor.bayesgrouptesting.lattices.LatticeDilution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The web pages' views of a lattice over named subjects, and the name-based updates they rest on.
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
	void upSetAndTreeListStatesBySubjectName() {
		LatticeDilution lattice = lattice();
		// States holding A: A alone, with B, with C, with both; A is negative with 1 - 0.1.
		assertEquals("Up-set: (4 Total) <br>[A]<br>[A, C]<br>[A, B]<br>[A, B, C]<br><br>Up-set probability mass: 0.9<br>",
				WebUtility.showUpSetOnWeb(lattice, new ArrayList<>(List.of("A"))));

		HashMap<ArrayList<String>, ArrayList<ArrayList<String>>> tree = WebUtility.generateTreeStructure(lattice);
		assertEquals(8, tree.size());
		assertEquals(List.of(List.of("B", "C"), List.of("A", "C"), List.of("A", "B")),
				tree.get(new ArrayList<>(List.of("A", "B", "C"))));

		HashMap<ArrayList<String>, Double> masses = new HashMap<>();
		for (ArrayList<String> state : lattice.getE())
			masses.put(state, lattice.getUpSetProbabilityMass(state));
		// Ranks rise with the mass, so the full state ranks first and the empty one last.
		HashMap<ArrayList<String>, Integer> ranks = WebUtility.sortByValue(masses);
		assertEquals(1, ranks.get(new ArrayList<>(List.of("A", "B", "C"))));
		assertEquals(8, ranks.get(new ArrayList<String>()));
	}

	@Test
	void namedExperimentsUpdateTheLatticeUntilEverySubjectMeetsTheThresholds() {
		LatticeDilution lattice = lattice();
		assertFalse(lattice.allAtomsMeetThreshold(0.01, 0.01));
		assertTrue(lattice.isHeterogeneous());
		for (String subject : List.of("A", "B", "C")) {
			lattice.updatePosteriorProbability(new ArrayList<>(List.of(subject)), 1, 0.01, 0.01);
			lattice.updatePosteriorProbability(new ArrayList<>(List.of(subject)), 1, 0.01, 0.01);
		}
		assertTrue(lattice.allAtomsMeetThreshold(0.01, 0.01));
		assertTrue(lattice.getUpSetProbabilityMass(new ArrayList<>(List.of("B"))) > 0.99);
	}
}
