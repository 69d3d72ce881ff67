package edu.fennotor.bayesgrouptesting.lattices;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;

public class LatticeNonDilution extends LatticeBase {

	public LatticeNonDilution() {

	}

	/**
	 * Constructor for initialize lattice model
	 * 
	 * @param poolStat
	 *            the root pool
	 */
	public LatticeNonDilution(PoolStat poolStat) {
		super(poolStat);
	}

	/**
	 * Copy Constructor
	 * 
	 * @param model
	 *            a lattice model
	 * @param mode
	 *            mode 1: copy the information of the model lattice; any other mode leaves the lattice uninitialized
	 */
	public LatticeNonDilution(LatticeNonDilution model, int mode) {
		super(model, mode);
	}

	// 0.99 and 0.01 are the assay's correct and erroneous response probabilities
	@Override
	public double[] calculatePosteriorProbabilities(int state, int response) {
		double[] ret = new double[this.posteriorProbabilityMap.length];
		double[] priorProbabilities = this.posteriorProbabilityMap;
		// isUpSet(i, state) holds exactly for the states summed in this mass, so the denominator
		// equals the sum of the numerators when the prior sums to 1. Example: mass 0.4 and
		// response 1 give 0.99*0.4 + 0.01*0.6 = 0.402.
		double candidateUpsetProbMassValue = this.getUpSetProbabilityMass(state);
		double denominator = 0;
		// Any response other than 0 or 1 returns all zeros.
		if (response == 1) {
			denominator = 0.99 * candidateUpsetProbMassValue
					+ 0.01
							* (1 - candidateUpsetProbMassValue);
			for (int i = 0; i < priorProbabilities.length; i++) {
				ret[i] = ((this.isUpSet(i, state)) ? 0.99
						: 0.01) * priorProbabilities[i]
						/ denominator;
			}
		} else if (response == 0) {
			denominator = 0.01 * candidateUpsetProbMassValue
					+ 0.99
							* (1 - candidateUpsetProbMassValue);
			for (int i = 0; i < priorProbabilities.length; i++) {
				ret[i] = ((this.isUpSet(i, state)) ? 0.01
						: 0.99) * priorProbabilities[i]
						/ denominator;
			}
		}
		return ret;
	}


	@Override
	public double computeResponseProbabilityUsingTrueState(int experiment, int trueState) {
		// Returns 0.99 only when every pooled individual is in trueState, as isUpSet gives in
		// calculatePosteriorProbabilities.
		return this.isUpSet(trueState, experiment)
				? 0.99
				: 0.01;
	}


}
