/*
 * Expands a tree of pooled tests whose branches are weighted by how likely each result vector is
 * under one assumed true state. The weighted constructor creates, through TreeFactory, a child for
 * each result vector whose path probability stays above the threshold. Each child gets a copy of
 * the lattice updated with that outcome and recurses in the same way. increaseDepth adds one
 * unweighted level on demand, and findUnclassifiedAtStage collects the unclassified nodes at a
 * given depth.
 */
package edu.fennotor.bayesgrouptesting.tree;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;

public class HybridTree extends SingleTree {
    public HybridTree() {
    }

    public HybridTree(Lattice lattice, ArrayList<Integer> experiments, ArrayList<Integer> experimentsResults, int currentDepth) {
        super(lattice, experiments, experimentsResults, currentDepth);
    }

    public HybridTree(Lattice lattice, ArrayList<Integer> experiments,
                      ArrayList<Integer> experimentsResults, int k,
                      int step, double upsetThresholdUp, double upsetThresholdLo, int searchDepth) {
        super(lattice, experiments, experimentsResults, k, step, upsetThresholdUp, upsetThresholdLo, searchDepth);
    }

    public HybridTree(Lattice lattice, int trueState, ArrayList<Integer> experiments, ArrayList<Integer> experimentsResults,
                      double probability, int k, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold,
                      int step, int searchDepth) {
        // step is passed as the node's current depth.
        this(lattice, experiments, experimentsResults, step);
        this.selfProb = probability;
        // Expansion stops at a classified lattice, at the search depth, or when this node's own
        // probability is not above the threshold; such a node keeps null children.
        if (!lattice.isClassified() && step < searchDepth && this.selfProb > branchProbabilityThreshold) {
            this.children = new ArrayList<>();
            ArrayList<Integer> childExperiments = lattice.kLookAheadhalvingAlgorithm(k);
            ArrayList<Integer> realChildExperiments = lattice.translateToRealExperiment(childExperiments);
            ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);
            for (int i = 0; i < childExperimentsResults.size(); i++) {
                // Path probability is this node's probability times p or 1 - p for each
                // experiment, matching a result of 1 or not. Example: 0.6 with results [0, 1] and
                // p values 0.5 and 0.9 gives 0.6 × 0.5 × 0.9 = 0.27. Each result vector must hold
                // at least as many entries as there are experiments.
                double childProbability = probability;
                for (int j = 0; j < childExperiments.size(); j++) {
                    childProbability *= (childExperimentsResults.get(i).get(j) == 1) ?
                            lattice.computeResponseProbabilityUsingTrueState(realChildExperiments.get(j), trueState) :
                            (1 - lattice.computeResponseProbabilityUsingTrueState(realChildExperiments.get(j), trueState));
                }
                // Outcomes at or below the threshold never get a node, so the children list can
                // hold fewer entries than there are result vectors, or none.
                if (childProbability > branchProbabilityThreshold) {
                    Lattice p = LatticeFactory.copy(lattice, 1);
                    // The posterior is updated with the lattice's own experiment indices, while
                    // the child stores the translated real experiments used for the response
                    // probabilities.
                    p.updatePosteriorProbability(childExperiments, childExperimentsResults.get(i), upsetThresholdUp, upsetThresholdLo);
                    // The child's depth, passed as step, is this node's depth plus one, so the
                    // searchDepth limit counts levels from where this node sits.
                    Tree t = TreeFactory.create("HybridTree",
                            LatticeFactory.copy(p, 1), trueState, realChildExperiments, childExperimentsResults.get(i),
                            childProbability, k, upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, this.currentDepth + 1, searchDepth);
                    this.addChild(t);
                }
            }
        }
    }

    /**
     * super(old, false) copies this node alone; children are rebuilt here only for a recursive
     * copy.
     */
    public HybridTree(Tree old, boolean recursiveCopy) {
        super(old, false);
        if (recursiveCopy && old.getChildren() != null) {
            children = new ArrayList<>();
            for (Tree oldChild : old.getChildren())
                addChild(TreeFactory.copy(oldChild, recursiveCopy));
        }
    }


    /**
     * Copies the node without its children.
     */
    public HybridTree(Tree old) {
        this(old, false);
    }

    /**
     * Builds one child per result vector from this node's lattice and returns them without
     * attaching them; no probabilities are computed.
     */
    @Override
    public ArrayList<Tree> increaseDepth(int k, double upsetThresholdUp, double upsetThresholdLo) {
        ArrayList<Tree> ret = new ArrayList<>();
        ArrayList<Integer> childExperiments = this.getLattice().kLookAheadhalvingAlgorithm(k);
        ArrayList<Integer> realChildExperiments = lattice.translateToRealExperiment(childExperiments);
        ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);
        for (int i = 0; i < childExperimentsResults.size(); i++) {
            Lattice p = LatticeFactory.copy(this.lattice, 1);
            p.updatePosteriorProbability(childExperiments,childExperimentsResults.get(i), upsetThresholdUp, upsetThresholdLo);
            ret.add(TreeFactory.create("HybridTree", LatticeFactory.copy(p, 1), realChildExperiments, childExperimentsResults.get(i), this.getCurrentDepth() + 1));
        }
        return ret;
    }

    /**
     * A classified node and everything below it are skipped. An unclassified node at depth n is
     * added whether or not it has children, and the walk does not go deeper than n.
     */
    public static void findUnclassifiedAtStage(Tree node, ArrayList<Tree> leaves, int n) {
        if (node == null || node.isClassified() || node.getCurrentDepth() > n)
            return;
        else if (!node.isClassified() && node.getCurrentDepth() == n) {
            leaves.add(node);
        } else if (node.getChildren() != null && !node.isClassified() && node.getCurrentDepth() < n) {
            for (Tree child : node.getChildren())
                findUnclassifiedAtStage(child, leaves, n);
        }
    }


}
