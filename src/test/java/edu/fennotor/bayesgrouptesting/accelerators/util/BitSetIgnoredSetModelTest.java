package edu.fennotor.bayesgrouptesting.accelerators.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BitSetIgnoredSetModelTest {

	/** A partition that checked state 0 alone has no candidate, yet its bit must reach the merge. */
	@Test
	void mergeKeepsTheBitsOfAModelWithNoCandidate() {
		BitSetIgnoredSetModel merged = new BitSetIgnoredSetModel(3);
		merged.compareAndset(5, 0.1);
		merged.set(5);
		BitSetIgnoredSetModel stateZeroAlone = new BitSetIgnoredSetModel(3);
		stateZeroAlone.compareAndset(0, 0.5);
		stateZeroAlone.set(0);
		merged.merge(stateZeroAlone);
		assertTrue(merged.contains(0));
		assertEquals(5, merged.getCandidate());
		assertEquals(0.1, merged.getMassDiff());
	}
}
