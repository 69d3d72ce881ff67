package edu.fennotor.bayesgrouptesting.tree.util;

import java.io.Serializable;

/**
 * Statistics of one parsed tree, or of several merged together. The arrays are indexed by the
 * number of tests a leaf took. Probabilities are already weighted by the true state's prior.
 */
@SuppressWarnings("serial")
public class TreeStat implements Serializable {
	private double[] correctProb;
	private double[] incorrectProb;
	private double[] falsePositiveProb;
	private double[] falseNegativeProb;
	private double[] individualFalsePositive;
	private double[] individualFalseNegative;
	private double unclassifiedLeavesTotalProbability;
	private double expectedStages;
	private double expectedTests;
	private double stagesSD;
	private double testsSD;
	private int totalLeaves;
	/**
	 * Run times in seconds; the meaning of each slot is the caller's.
	 */
	private double[] runTimeRecord;

	public void setCorrectProb(double[] correctProb) {
		this.correctProb = correctProb;
	}

	public void setIncorrectProb(double[] incorrectProb) {
		this.incorrectProb = incorrectProb;
	}

	public void setFalsePositiveProb(double[] falsePositiveProb) {
		this.falsePositiveProb = falsePositiveProb;
	}

	public void setFalseNegativeProb(double[] falseNegativeProb) {
		this.falseNegativeProb = falseNegativeProb;
	}

	public void setIndividualFalsePositive(double[] individualFalsePositive) {
		this.individualFalsePositive = individualFalsePositive;
	}

	public void setIndividualFalseNegative(double[] individualFalseNegative) {
		this.individualFalseNegative = individualFalseNegative;
	}

	public void setUnclassifiedLeavesTotalProbability(double unclassifiedLeavesTotalProbability) {
		this.unclassifiedLeavesTotalProbability = unclassifiedLeavesTotalProbability;
	}

	public void setExpectedStages(double expectedStages) {
		this.expectedStages = expectedStages;
	}

	public void setExpectedTests(double expectedTests) {
		this.expectedTests = expectedTests;
	}

	public void setStagesSD(double stagesSD) {
		this.stagesSD = stagesSD;
	}

	public void setTestsSD(double testsSD) {
		this.testsSD = testsSD;
	}

	public void setTotalLeaves(int totalLeaves) {
		this.totalLeaves = totalLeaves;
	}

	public void setRunTimeRecord(double[] runTimeRecord) {
		this.runTimeRecord = runTimeRecord;
	}

	public double[] getRuntimeRecord() {
		return runTimeRecord;
	}

	/**
	 * Adds other's arrays element-wise and its scalars into this one. Addition is order-free, so
	 * Spark may reduce in any order.
	 */
	public void mergeResults(TreeStat other) {
		add(correctProb, other.correctProb);
		add(incorrectProb, other.incorrectProb);
		add(falsePositiveProb, other.falsePositiveProb);
		add(falseNegativeProb, other.falseNegativeProb);
		add(individualFalsePositive, other.individualFalsePositive);
		add(individualFalseNegative, other.individualFalseNegative);
		unclassifiedLeavesTotalProbability += other.unclassifiedLeavesTotalProbability;
		expectedStages += other.expectedStages;
		expectedTests += other.expectedTests;
		stagesSD += other.stagesSD;
		testsSD += other.testsSD;
		totalLeaves += other.totalLeaves;
	}

	/**
	 * Adds other's run time record element-wise into this one.
	 */
	public void mergeRunTime(TreeStat other) {
		add(runTimeRecord, other.runTimeRecord);
	}

	private static void add(double[] into, double[] from) {
		for (int i = 0; i < into.length; i++) {
			into[i] += from[i];
		}
	}

	private static double sum(double[] values) {
		double ret = 0;
		for (double value : values) {
			ret += value;
		}
		return ret;
	}

	/**
	 * Prints the statistics to System.out as CSV: a row per number of tests, 0 to k * totalStage,
	 * then, when outputSummary is set, the totals.
	 * @param identifier
	 * the name of the run, printed first when not null
	 * @param totalStage
	 * the number of stages
	 * @param k
	 * the number of tests per stage
	 * @param poolSize
	 * the number of individuals
	 * @param outputSummary
	 * whether to print the totals
	 */
	public void outputStat(String identifier, int totalStage, int k, int poolSize, boolean outputSummary) {
		if (identifier != null)
			System.out.println("Identifier:," + identifier);
		System.out.println("Number of Tests,Correct Probability,Incorrect Probability,False Positive,False Negative");
		for (int i = 0; i <= k * totalStage && i < correctProb.length; i++) {
			System.out.println(i + "," + correctProb[i] + "," + incorrectProb[i] + ","
					+ falsePositiveProb[i] + "," + falseNegativeProb[i]);
		}
		if (outputSummary) {
			System.out.println("Correct Classification Probability:," + sum(correctProb));
			System.out.println("Incorrect Classification Probability:," + sum(incorrectProb));
			System.out.println("Unclassified Probability:," + unclassifiedLeavesTotalProbability);
			System.out.println("Expected Number of Tests:," + expectedTests);
			System.out.println("Tests SD:," + testsSD);
			System.out.println("Expected Number of Tests per Individual:," + expectedTests / poolSize);
			System.out.println("Expected Number of Stages:," + expectedStages);
			System.out.println("Stages SD:," + stagesSD);
			System.out.println("Total Leaves:," + totalLeaves);
		}
	}
}
