/*
 * Builds and copies tree nodes by type name for four tree kinds. copy picks a copy constructor
 * from the runtime class's simple name and passes deepCopy through. The three create overloads
 * pick a constructor from the type string, and each overload takes a different constructor
 * argument list. A kind that has no matching constructor for an overload throws
 * UnsupportedOperationException, and so does an unknown name.
 */
package edu.fennotor.bayesgrouptesting.tree;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;

import java.util.ArrayList;

public class TreeFactory {
	/**
	 * Matches on the simple name alone, so a subclass of one of these kinds has a different name
	 * and is rejected rather than copied as its parent.
	 */
	public static Tree copy( Tree tree, boolean deepCopy ) {
		if (tree.getClass().getSimpleName().equals("SingleTree")) {
			return new SingleTree(tree, deepCopy);
		}
		else if (tree.getClass().getSimpleName().equals("MultiTree")) {
			return new MultiTree(tree, deepCopy);
		}
		else if (tree.getClass().getSimpleName().equals("HybridTree")) {
			return new HybridTree(tree, deepCopy);
		}
		else if (tree.getClass().getSimpleName().equals("HybridCrossPruningTree")) {
			return new HybridCrossPruningTree(tree, deepCopy);
		}
		else {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Takes the argument list every kind accepts. type is compared with equals, so names are
	 * case-sensitive and a null type throws NullPointerException.
	 */
	public static Tree create( String type,
							   Lattice lattice,
							   ArrayList<Integer> experiments,
							   ArrayList<Integer> experimentsResults,
							   int currentDepth ) {
		if (type.equals("SingleTree")) {
			return new SingleTree(lattice, experiments, experimentsResults, currentDepth);
		}
		else if (type.equals("MultiTree")) {
			return new MultiTree(lattice, experiments, experimentsResults, currentDepth);
		}
		else if (type.equals("HybridTree")) {
			return new HybridTree(lattice, experiments, experimentsResults, currentDepth);
		}
		else if (type.equals("HybridCrossPruningTree")) {
			return new HybridCrossPruningTree(lattice, experiments, experimentsResults, currentDepth);
		}
		else {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Takes the argument list with k, step, both thresholds and searchDepth. MultiTree has no such
	 * constructor here, so it is refused.
	 */
	public static Tree create( String type,
							   Lattice lattice,
							   ArrayList<Integer> experiments,
							   ArrayList<Integer> experimentsResults,
							   int k,
							   int step,
							   double upsetThresholdUp,
							   double upsetThresholdLo,
							   int searchDepth ) {
		if (type.equals("SingleTree")) {
			return new SingleTree(lattice, experiments, experimentsResults, k, step, upsetThresholdUp, upsetThresholdLo, searchDepth);
		}
		else if (type.equals("MultiTree")) {
			throw new UnsupportedOperationException("Constructor not supported for " + type);
		}
		else if (type.equals("HybridTree")) {
			return new HybridTree(lattice, experiments, experimentsResults, k, step, upsetThresholdUp, upsetThresholdLo, searchDepth);
		}
		else if (type.equals("HybridCrossPruningTree")) {
			return new HybridCrossPruningTree(lattice, experiments, experimentsResults, k, step, upsetThresholdUp, upsetThresholdLo, searchDepth);
		}
		else {
			throw new UnsupportedOperationException(type + " Not known!");
		}
	}
	
	/**
	 * Takes the argument list with trueState, a probability and a branch probability threshold.
	 * SingleTree is refused here, and the other three take the arguments in the same order.
	 */
	public static Tree create( String type,
							   Lattice lattice,
							   int trueState,
							   ArrayList<Integer> experiments,
							   ArrayList<Integer> experimentsResults,
							   double probability,
							   int k,
							   double upsetThresholdUp,
							   double upsetThresholdLo,
							   double branchProbabilityThreshold,
							   int currentDepth,
							   int searchDepth ) {
		if (type.equals("SingleTree")) {
			throw new UnsupportedOperationException("Constructor not supported for " + type);
		}
		else if (type.equals("MultiTree")) {
			return new MultiTree(lattice, trueState, experiments, experimentsResults, probability, k, upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, currentDepth, searchDepth);
		}
		else if (type.equals("HybridTree")) {
			return new HybridTree(lattice, trueState, experiments, experimentsResults, probability, k, upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, currentDepth, searchDepth);
		}
		else if (type.equals("HybridCrossPruningTree")) {
			return new HybridCrossPruningTree(lattice, trueState, experiments, experimentsResults, probability, k, upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, currentDepth, searchDepth);
		}
		else {
			throw new UnsupportedOperationException(type + " Not known!");
		}
	}
}
