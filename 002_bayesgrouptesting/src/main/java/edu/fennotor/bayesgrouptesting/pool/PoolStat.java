/*
 * Gives prior probabilities for bit-encoded states of poolSize items, either one state or all
 * 2^poolSize in a table indexed by state. It also checks a per-item classification against a true
 * state, using the same bit-to-item order.
 */
package edu.fennotor.bayesgrouptesting.pool;

import java.io.Serializable;

public class PoolStat implements Serializable{
	private int poolSize;
	private double[] prior;

	public PoolStat(int poolSize, double[] prior) {
		super();
		this.poolSize = poolSize;
		this.prior = prior;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public double[] getPrior() {
		return prior;
	}

	public double[] generatePriorProbabilityMap(){
		double[] ret = new double[1 << poolSize];
		for(int i = 0; i < ret.length; i++){
			ret[i] = generatePriorProbability(i);
		}
		return ret;
	}

	public double generatePriorProbability(int state){
		double ret = 1.0;
		// The lowest bit pairs with prior[poolSize-1], so with poolSize 2, state 2 gives
		// prior[1]*(1-prior[0]).
		for(int i = poolSize - 1; i >= 0; i--){
			if((state & 1) == 1)
				ret *= (1- prior[i]);
			else
				ret *= (prior[i]);
			state >>= 1;
		}
		return ret;
	}

	public boolean isCorrectClassification(int[] classificationStatus, int trueState){
		for(int i = poolSize - 1; i >= 0; i--){
			// Status 1 conflicts with a clear bit and -1 with a set bit, and any other value
			// passes.
			if((trueState & 1) == 0 && classificationStatus[i] == 1)
				return false;
			if((trueState & 1) == 1 && classificationStatus[i] == -1)
				return false;
			trueState >>= 1;
		}
		return true;
	}
}
