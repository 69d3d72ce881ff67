/*
 * Holds one node of a tree of test outcomes. Each node stores a snapshot of a lattice's pool size,
 * classification status, classified flag and test counter, plus the experiments and results that
 * lead to it, its own probability and its child nodes. The static walkers collect nodes from a
 * subtree. parse walks every leaf to build a TreeStat of probability-weighted accuracy and of test
 * and stage counts, each scaled by the prior of the true state.
 */
package edu.fennotor.bayesgrouptesting.tree;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;

public class TreeBase implements Tree {
	protected Lattice lattice;
	protected ArrayList<Integer> experiments;
	protected ArrayList<Integer> experimentsResults;
	/**
	 * Defaults to 1.0, and parse weights each leaf's contribution by this value.
	 */
	protected double selfProb = 1.0;
	/**
	 * Stays null until setChildren is called, so addChild needs a list set first; a node whose
	 * children are null counts as a leaf in findAll and findUnclassified.
	 */
	protected ArrayList<Tree> children = null;
	protected int currentDepth;// should not be modified once created
	protected int poolSize;
	protected int[] classificationStatus;// lattice.getClassificationStatus()
	protected boolean classified;// lattice.isClassified()
	protected int testCounter;// lattice.testCounter
	
	public TreeBase() {
	}
	
	/**
	 * Copies the lattice's status values into fields when the node is built, so later changes to
	 * the lattice do not show in the getters. The status array is cloned for the same reason.
	 */
	public TreeBase( Lattice lattice,
					 ArrayList<Integer> experiments,
					 ArrayList<Integer> experimentsResults,
					 int currentDepth ) {
		this.lattice = lattice;
		this.experiments = experiments;
		this.experimentsResults = experimentsResults;
		this.currentDepth = currentDepth;
		
		this.poolSize = lattice.getPoolSize();
		this.classificationStatus = lattice.getClassificationStatus().clone();
		this.classified = lattice.isClassified();
		this.testCounter = lattice.getTestCounter();
	}
	
	/**
	 * Copies the values another node reports but not its lattice or children, which both stay
	 * null. The experiment lists are new lists, but the status array is the same array old
	 * returns, so writes to it show in both nodes. testCounter is taken from getExperimentSize.
	 */
	public TreeBase( Tree old ) {
		if (old.getExperiments() != null) {
			this.experiments = new ArrayList<Integer>(old.getExperiments());
		}
		if (old.getExperimentsResults() != null) {
			this.experimentsResults = new ArrayList<Integer>(old.getExperimentsResults());
		}
		
		this.selfProb = old.getSelfProb();
		this.currentDepth = old.getCurrentDepth();
		
		this.poolSize = old.getPoolSize();
		this.classificationStatus = old.getClassificationStatus();
		this.classified = old.isClassified();
		this.testCounter = old.getExperimentSize();
	}
	
	@Override
	public double getSelfProb() {
		return this.selfProb;
	}
	
	@Override
	public Lattice getLattice() {
		return lattice;
	}
	
	@Override
	public int getCurrentDepth() {
		return this.currentDepth;
	}
	
	@Override
	public ArrayList<Integer> getExperiments() {
		return experiments;
	}
	
	@Override
	public ArrayList<Integer> getExperimentsResults() {
		return experimentsResults;
	}
	@Override
	public int getExperimentSize() {
		return testCounter;
	}
	@Override
	public ArrayList<Tree> getChildren() {
		return this.children;
	}
	
	@Override
	public int getPoolSize() {
		return poolSize;
	}
	
	@Override
	public int[] getClassificationStatus() {
		return classificationStatus;
	}
	
	@Override
	public boolean isClassified() {
		return classified;
	}
	
	@Override
	public void addChild( Tree child ) {
		this.children.add(child);
	}
	
	@Override
	public void setChildren( ArrayList<Tree> children ) {
		this.children = children;
	}
	
	@Override
	public void setLattice( Lattice lattice ) {
		this.lattice = lattice;
	}
	
	/**
	 * Drops only the lattice reference; the snapshot fields still answer the status getters.
	 */
	@Override
	public void pruneLattice() {
		this.lattice = null;
	}
	
	/**
	 * Collects every leaf under this node and adds up each leaf's weighted probability by outcome
	 * and by test count. Arrays indexed by a leaf's experiment size have k*searchDepth+1 slots, so
	 * every leaf must have run at most k*searchDepth tests.
	 */
	@Override
	public TreeStat parse( PoolStat poolStat,
						   int trueState,
						   double selfProbabilityThreshold,
						   int k,
						   int searchDepth,
						   double symmetryCoef ) {
		TreeStat ret = new TreeStat();
		// A leaf's mass is its selfProb times the prior of trueState times symmetryCoef.
		double coef = poolStat.generatePriorProbability(trueState) * symmetryCoef;
		double[] correctProb = new double[ (k * searchDepth) + 1 ];
		double[] incorrectProb = new double[ (k * searchDepth) + 1 ];
		double[] falsePositiveProb = new double[ (k * searchDepth) + 1 ];
		double[] falseNegativeProb = new double[ (k * searchDepth) + 1 ];
		double[] individualFalsePositive = new double[ poolStat.getPoolSize() ];// not supported yet
		double[] individualFalseNegative = new double[ poolStat.getPoolSize() ];// not supported yet
		
		double unclassifiedLeavesTotalProbability = 0;
		double expectedStages = 0;
		double expectedTests = 0;
		double stagesSD = 0;
		double testsSD = 0;
		int totalLeaves = 0;
		
		ArrayList<Tree> leaves = new ArrayList<Tree>();
		findAll(this, leaves);
		int size = leaves.size();
		totalLeaves = size;
		double[] stageLength = new double[size];
		double[] testLength = new double[size];
		
		for (int i = 0; i < size; i++) {
			Tree leaf = leaves.get(i);
			boolean isCorrectlyClassified = poolStat.isCorrectClassification(leaf.getClassificationStatus(), trueState);
			
			if (leaf.isClassified() && isCorrectlyClassified) {
				correctProb[ leaf.getExperimentSize() ] += leaf.getSelfProb()*coef;
			}
			else if (leaf.isClassified() && !isCorrectlyClassified) {
				incorrectProb[ leaf.getExperimentSize() ] += leaf.getSelfProb()*coef;
				falsePositiveProb[ leaf.getExperimentSize() ] += Utility.falsePositive(trueState, leaf, poolStat) * coef * leaf.getSelfProb();
				falseNegativeProb[ leaf.getExperimentSize() ] += Utility.falseNegative(trueState, leaf, poolStat) * coef * leaf.getSelfProb();
			}
			else if (!leaf.isClassified()) {
				unclassifiedLeavesTotalProbability += leaf.getSelfProb()*coef;
			}
			
			testLength[i] = leaf.getExperimentSize();
			//stage length
			stageLength[i] = Math.ceil(testLength[i]/k);
			expectedStages += stageLength[i] * leaf.getSelfProb();
			//number of tests
			expectedTests += testLength[i] * leaf.getSelfProb();
			
		}
		// Runs after the first loop because it needs the complete expectations, which are still
		// unscaled here; coef is applied only after this loop.
		for (int i = 0; i < size; i++) {
			Tree leaf = leaves.get(i);
			stagesSD += Math.pow((Math.ceil(testLength[i]/k)-expectedStages), 2)* leaf.getSelfProb();
			testsSD += Math.pow((leaf.getExperimentSize()-expectedTests), 2)* leaf.getSelfProb();
		}
		// coef multiplies each SD once, after the square root, matching how the means are scaled:
		// a coef of 0.5 halves both.
		stagesSD = Math.sqrt(stagesSD)*coef;
		testsSD = Math.sqrt(testsSD)*coef;
		expectedStages = expectedStages*coef;
		expectedTests = expectedTests*coef;
		
		ret.setCorrectProb(correctProb);
		ret.setIncorrectProb(incorrectProb);
		ret.setFalsePositiveProb(falsePositiveProb);
		ret.setFalseNegativeProb(falseNegativeProb);
		ret.setIndividualFalsePositive(individualFalsePositive);
		ret.setIndividualFalseNegative(individualFalseNegative);
		ret.setUnclassifiedLeavesTotalProbability(unclassifiedLeavesTotalProbability);
		ret.setExpectedStages(expectedStages);
		ret.setExpectedTests(expectedTests);
		ret.setStagesSD(stagesSD);
		ret.setTestsSD(testsSD);
		ret.setTotalLeaves(totalLeaves);
		return ret;
	}

	@Override
	public void setSelfProb(double prob) {
		this.selfProb = prob;
	}
	
	/**
	 * Walks depth-first, visiting children in list order; a node with an empty, non-null children
	 * list adds nothing.
	 */
	public static void findAll( Tree node, ArrayList<Tree> leaves ) {
		if (node == null)
			return;
		
		if (node.getChildren() != null) {
			for (Tree child : node.getChildren()) {
				findAll(child, leaves);
			}
		}
		else {
			leaves.add(node);
		}
	}
	
	/**
	 * Stops at the first classified node on each path, so it can return inner nodes but never
	 * their descendants.
	 */
	public static void findClassified( Tree node, ArrayList<Tree> leaves ) {
		if (node == null)
			return;
		
		if (node.isClassified()) {
			leaves.add(node);
		}
		else if (node.getChildren() != null)
			for (Tree child : node.getChildren()) {
				findClassified(child, leaves);
			}
	}
	
	/**
	 * A classified node cuts off its whole subtree, so only unclassified leaves reached through
	 * unclassified ancestors are added.
	 */
	public static void findUnclassified( Tree node, ArrayList<Tree> leaves ) {
		if (node == null || node.isClassified()) // return if node is null or node is already classified
			return;
		
		if (node.getChildren() == null && !node.isClassified()) { // check if node is a leaf node and not classified
			leaves.add(node);
		}
		else if (node.getChildren() != null && !node.isClassified()) { // traverse using children recursively
			for (Tree child : node.getChildren()) {
				findUnclassified(child, leaves);
			}
		}
	}
	
}
