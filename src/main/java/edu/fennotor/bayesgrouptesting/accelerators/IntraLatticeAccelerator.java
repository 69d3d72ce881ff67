/*
 * Expands one decision-tree node into its children. It picks k experiments from the lattice with
 * kLookAheadhalvingAlgorithm, then builds one child for each outcome entry that
 * Utility.generatePowerSetIndex(k) returns. Each child gets its own lattice copy, whose posterior
 * is updated with those experiments and that outcome, and sits one level deeper than the parent.
 * Both overloads follow this path: one reads tree type, lattice and depth from an existing Tree,
 * the other takes them as arguments.
 */
package edu.fennotor.bayesgrouptesting.accelerators;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.tree.Tree;
import edu.fennotor.bayesgrouptesting.tree.TreeFactory;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;

public class IntraLatticeAccelerator {
    public static ArrayList<Tree> increaseDepth(Tree node, int k, double upsetThresholdUp, double upsetThresholdLo, int parallelism) {
        ArrayList<Tree> ret = new ArrayList<>();
        // The same experiment list is shared by every child; only the outcome entry differs
        // between them.
        ArrayList<Integer> childExperiments = IntraLatticeParallelism.kLookAheadhalvingAlgorithm(
            node.getLattice(), k, parallelism);
        ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);

        for (int i = 0; i < childExperimentsResults.size(); i++) {
            // A fresh copy per outcome keeps each branch's posterior update out of the parent
            // lattice and out of the sibling branches.
            Lattice lattice = LatticeFactory.copy(node.getLattice(), 1);
            lattice.updatePosteriorProbability(
                childExperiments,
                childExperimentsResults.get(i),
                upsetThresholdUp,
                upsetThresholdLo);
            ret.add(TreeFactory.create(
                node.getClass().getSimpleName(),
                LatticeFactory.copy(lattice, 1),
                childExperiments,
                childExperimentsResults.get(i),
                node.getCurrentDepth()+1));
        }

        return ret;
    }

    public static ArrayList<Tree> increaseDepth(String treeType, Lattice lattice, int k, 
        double upsetThresholdUp, double upsetThresholdLo, int currentDepth, int parallelism) {
        ArrayList<Tree> ret = new ArrayList<>();
        ArrayList<Integer> childExperiments = IntraLatticeParallelism.kLookAheadhalvingAlgorithm(
            lattice, k, parallelism);
        ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);

        for (int i = 0; i < childExperimentsResults.size(); i++) {
            Lattice newLattice = LatticeFactory.copy(lattice, 1);
            newLattice.updatePosteriorProbability(
                childExperiments,
                childExperimentsResults.get(i),
                upsetThresholdUp,
                upsetThresholdLo);
            ret.add(TreeFactory.create(
                treeType,
                LatticeFactory.copy(newLattice, 1),
                childExperiments,
                childExperimentsResults.get(i),
                currentDepth+1));
        }
        
        return ret;
    }
}
