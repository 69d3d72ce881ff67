/*
 * Builds a probability-weighted tree of pooled tests like the weighted HybridTree constructor, but
 * its nodes keep no lattice. The lattice argument is used only while constructing: it picks the
 * next experiments, scores each result vector under the true state, and yields the updated lattice
 * handed to each child. Children are created through TreeFactory only for outcomes whose path
 * probability is above the threshold, and expansion stops at a classified lattice or at
 * searchDepth.
 */
package edu.fennotor.bayesgrouptesting.tree;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;

public class MultiTree extends TreeBase {

    public MultiTree(Lattice lattice, ArrayList<Integer> experiments, ArrayList<Integer> experimentsResults, int currentDepth) {
        super(lattice, experiments, experimentsResults, currentDepth);
    }


    public MultiTree(Lattice lattice, int trueState, ArrayList<Integer> experiments, ArrayList<Integer> experimentsResults,
                     double probability, int k, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, int currentDepth, int searchDepth) {
        this(lattice, experiments, experimentsResults, currentDepth);
        // The lattice the base constructor stored is dropped from this node; the local argument
        // stays in use below.
        this.lattice = null;
        this.selfProb = probability;
        // A node that fails any of the three checks stays a leaf with null children.
        if (!lattice.isClassified() && currentDepth < searchDepth && this.selfProb > branchProbabilityThreshold) {
            this.children = new ArrayList<>();
            ArrayList<Integer> childExperiments = lattice.kLookAheadhalvingAlgorithm(k);
            ArrayList<Integer> realChildExperiments = lattice.translateToRealExperiment(childExperiments);
            ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);
            for (int i = 0; i < childExperimentsResults.size(); i++) {
                double childProbability = probability;
                // The loop runs over the translated experiments, and each result vector must hold
                // at least that many entries. The product is this node's probability times p for a
                // result of 1 and 1 - p otherwise.
                for (int j = 0; j < realChildExperiments.size(); j++) {
                    childProbability *= (childExperimentsResults.get(i).get(j) == 1) ?
                            lattice.computeResponseProbabilityUsingTrueState(realChildExperiments.get(j), trueState) :
                            (1 - lattice.computeResponseProbabilityUsingTrueState(realChildExperiments.get(j), trueState));
                }
                // Branches at or below the threshold are never built, so sibling counts can differ
                // between nodes.
                if (childProbability > branchProbabilityThreshold) {
                    Lattice p = LatticeFactory.copy(lattice, 1);
                    p.updatePosteriorProbability(childExperiments, childExperimentsResults.get(i), upsetThresholdUp, upsetThresholdLo);
                    Tree t = TreeFactory.create("MultiTree",
                            LatticeFactory.copy(p, 1), trueState, realChildExperiments,
                            childExperimentsResults.get(i),
                            childProbability, k, upsetThresholdUp, upsetThresholdLo,
                            branchProbabilityThreshold, currentDepth + 1, searchDepth);
                    this.addChild(t);
                }
            }
        }
    }

    /**
     * Children are rebuilt through TreeFactory.copy only for a recursive copy of a node that has
     * children.
     */
    public MultiTree(Tree old, boolean recursiveCopy) {
        super(old);
        if (recursiveCopy && old.getChildren() != null) {
            children = new ArrayList<>();
            for (Tree oldChild : old.getChildren())
                addChild(TreeFactory.copy(oldChild, recursiveCopy));
        }
    }

}
