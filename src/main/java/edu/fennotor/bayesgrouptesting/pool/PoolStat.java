package edu.fennotor.bayesgrouptesting.pool;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PoolStat implements Serializable{	
	private int poolSize; //N
	private double[] prior; //P_1 to P_N

	public PoolStat(int poolSize_, double[] prior_) {
		poolSize = poolSize_;
		prior = prior_;
	}
	
	public int getPoolSize() {
		return poolSize;
	}

	public double[] getPrior() {
		return prior;
	}
	
	public int bitToInt(String bit) {
		return Integer.parseInt(bit, 2);
	}
	
	/**
	 * Pads to poolSize characters, so character j lines up with prior[j]. Character 0 is the most
	 * significant bit; for example, poolSize 4 and input 3 give "0011".
	 */
	public String intToBitStates(int i) { //example: poolSize 4, input 3, output "0011"
		String s = Integer.toBinaryString(i);
		int prefix = poolSize - s.length();
		for (int j = 0; j < prefix; j++) {
			s = "0" + s;
		}
		return s;
	}

	/*
	 * Return array of probabilities that are aligned with states (indices).
	 * P[i] is the prior probability of state i; individuals are treated as independent.
	 */
	public double[] generatePriorProbabilityMap() {
		// One entry per state, 2^poolSize in all. A '1' at position j contributes 1 - prior[j] and
		// a '0' contributes prior[j]. For example, poolSize 2 and state 2 ("10") give (1 -
		// prior[0]) * prior[1].
		double[] ret = new double[1 << poolSize];
		for (int i = 0; i < ret.length; i++) {
			double temp = 1.0;
			String bitPosition = intToBitStates(i);
			for (int j = 0; j < bitPosition.length(); j++) {
				if (bitPosition.charAt(j) == '1')
					temp *= (1 - prior[j]);
				else if (bitPosition.charAt(j) == '0')
					temp *= prior[j];
			}
			ret[i] = temp;
		}
		return ret;
	}

	/*
	 * Return prior probability of given state
	 */
	public double generatePriorProbability(int state) {
		// Same product as one entry of generatePriorProbabilityMap, without building the whole
		// map.
		double ret = 1.0;
		String bitPosition = intToBitStates(state);
		for (int j = 0; j < bitPosition.length(); j++) {
			if (bitPosition.charAt(j) == '1')
				ret *= (1 - prior[j]);
			else if (bitPosition.charAt(j) == '0')
				ret *= prior[j];
		}
		return ret;
	}
	
	public boolean isCorrectClassification(int[] classificationStatus, int trueState) {
		String trueStateBit = intToBitStates(trueState);
		String classificationStatusBit = convertClassificationStatus(classificationStatus);
		return trueStateBit.equals(classificationStatusBit);
	}

	/**
	 * Reads the first poolSize entries; -1 becomes '0' and any other value '1', so the result
	 * compares directly with intToBitStates.
	 */
	private String convertClassificationStatus(int[] classificationStatus) { 
		String ret = "";
		for (int i = 0; i < poolSize; i++) {
			if (classificationStatus[i] == -1) //-1: negative
				ret += "0";
			else ret += "1";			
		}
		return ret;
	}

	/**
	 * Prints the prior probability of one state of a pool of 10, the second individual with prior
	 * 0.2 and the others 0.02.
	 */
	public static void main(String[] args){
		int N = 10;
		double[] prior = new double[N];
		for(int i = 0; i < N; i++)
			prior[i] = 0.02;
		prior[1] = 0.2;
		PoolStat p = new PoolStat(10, prior);
		System.out.println(p.generatePriorProbability(0b1011111111));
	}
}
