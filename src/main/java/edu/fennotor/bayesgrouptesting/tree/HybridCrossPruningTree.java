/*
 * Builds and inspects a tree of pooled tests in which each node holds the experiments chosen at
 * its parent, the result vector seen for them, and a lattice updated with those results.
 * increaseDepth grows one level from a node's lattice and, unlike the HybridTree version, calls
 * pruneLattice on each new child whose updated lattice is already classified. The static helpers
 * walk a finished tree: two gather nodes at a given depth into buckets indexed by pool size, and
 * updateBranchProbabilities resets every node's self probability for a chosen true state by
 * multiplying down each path.
 */
package edu.fennotor.bayesgrouptesting.tree;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;

public class HybridCrossPruningTree extends HybridTree {

    public HybridCrossPruningTree() {
    }

    public HybridCrossPruningTree(Lattice lattice, ArrayList<Integer> experiments,
                                  ArrayList<Integer> experimentsResults, int currentDepth) {
        super(lattice, experiments, experimentsResults, currentDepth);
    }

    public HybridCrossPruningTree(Lattice lattice, ArrayList<Integer> experiments,
                                  ArrayList<Integer> experimentsResults, int k,
                                  int step, double upsetThresholdUp, double upsetThresholdLo, int searchDepth) {
        super(lattice, experiments, experimentsResults, k, step, upsetThresholdUp, upsetThresholdLo, searchDepth);
    }

    public HybridCrossPruningTree(Lattice lattice, int trueState, ArrayList<Integer> experiments, ArrayList<Integer> experimentsResults,
                                  double probability, int k, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold,
                                  int step, int searchDepth) {
        super(lattice, trueState, experiments, experimentsResults, probability, k,
                upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, step, searchDepth);
    }

    /**
     * super(old) copies only this node's own fields, so children are rebuilt here, each through
     * TreeFactory.copy, only when a recursive copy is asked for and the old node has children.
     */
    public HybridCrossPruningTree(Tree old, boolean recursiveCopy) {
        super(old);
        if (recursiveCopy && old.getChildren() != null) {
            children = new ArrayList<>();
            for (Tree oldChild : old.getChildren())
                addChild(TreeFactory.copy(oldChild, recursiveCopy));
        }
    }

    public HybridCrossPruningTree(Tree old) {
        super(old);
    }

    // 复制整棵树的结构但不复制lattice，自身概率重置为1
    public HybridCrossPruningTree(Tree old, int flag) {
        experiments = old.getExperiments();
        experimentsResults = old.getExperimentsResults();
        selfProb = 1;
        currentDepth = old.getCurrentDepth();
        poolSize = old.getPoolSize();
        classificationStatus = old.getClassificationStatus();
        classified = old.isClassified();
        testCounter = old.getExperimentSize();

        // Each child is copied with this same constructor, so the whole subtree is rebuilt with
        // every self probability at 1 and no lattice.
        if (old.getChildren() != null) {
            children = new ArrayList<>();
            for (Tree oldChild : old.getChildren())
                addChild(new HybridCrossPruningTree(oldChild, 0));
        }
    }

    /**
     * The returned children are not attached to this node; the caller decides where they go.
     */
    @Override
    public ArrayList<Tree> increaseDepth(int k, double upsetThresholdUp, double upsetThresholdLo) {
        ArrayList<Tree> ret = new ArrayList<>();
        ArrayList<Integer> childExperiments = this.getLattice().kLookAheadhalvingAlgorithm(k);
        ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);
        ArrayList<Integer> realChildExperiments = lattice.translateToRealExperiment(childExperiments);
        for (int i = 0; i < childExperimentsResults.size(); i++) {
            // Each result vector gets its own copy of the lattice, so one outcome's posterior
            // update never leaks into a sibling.
            Lattice p = LatticeFactory.copy(this.lattice, 1);
            p.updatePosteriorProbability(childExperiments,childExperimentsResults.get(i), upsetThresholdUp, upsetThresholdLo);
            ret.add(TreeFactory.create("HybridCrossPruningTree", LatticeFactory.copy(p, 1), realChildExperiments, childExperimentsResults.get(i), this.getCurrentDepth() + 1));
            // Only children whose updated lattice is classified have pruneLattice called on them.
            if (p.isClassified())
                ret.get(ret.size() - 1).pruneLattice();
        }
        return ret;
    }

    /**
     * 找到所有的第n层检测以及采样过程中未被分类的最下层结点
     * @param node      遍历中正在访问的结点
     * @param leaves    返回值，按池大小分组的未被分类的结点
     * @param n         全树中第n层所有的node，都会被放入leaves
     */
    public static void findUnclassifiedByAtomSizeAtStage(Tree node, ArrayList<ArrayList<Tree>> leaves, int n) {

        // Classified nodes end the walk, so nothing below them is collected. A node at depth n is
        // added even if it has children. leaves must already hold a bucket for every pool size
        // that can occur, because getPoolSize() is used as the index.
        if (node == null || (node != null && node.isClassified()) || node.getCurrentDepth() > n)
            return;
        else if (!node.isClassified() && node.getCurrentDepth() == n)
            leaves.get(node.getPoolSize()).add(node);
        else if (node.getChildren() != null && !node.isClassified() && node.getCurrentDepth() < n) {
            for (Tree child : node.getChildren())
                findUnclassifiedByAtomSizeAtStage(child, leaves, n);
        }
    }


    /**
     * 找到所有第n层的叶子结点
     *
     * @param node   遍历中正在访问的结点
     * @param leaves 返回值，按池大小分组的第n层叶子结点
     * @param n      全树中第n层的叶子结点，都会被放入leaves
     */
    public static void findAllByAtomSizeAtStage(Tree node, ArrayList<ArrayList<Tree>> leaves, int n) {
        // Unlike the unclassified search, classification is ignored here, and a node at depth n is
        // added only if it has no children.
        if (node == null || node.getCurrentDepth() > n)
            return;
        else if (node.getCurrentDepth() == n && node.getChildren() == null)
            leaves.get(node.getPoolSize()).add(node);
        else if (node.getChildren() != null && node.getCurrentDepth() < n) {
            for (Tree child : node.getChildren())
                findAllByAtomSizeAtStage(child, leaves, n);
        }
    }

    /**
     * 给定一轮实验后某个lattice上的分类状况，计算lattice树上所有中枢结点实验结果对应各自分支的概率
     *
     * @param rootLattice      最上层lattice上的分类概率
     * @param trueState        实际情况
     * @param node             待更新的结点
     * @param selfProbability  待更新的结点的自身概率
     */
    public static void updateBranchProbabilities(Lattice rootLattice, int trueState, Tree node, double selfProbability) {
        // A root call with selfProbability 1.0 makes every node's value the probability of its
        // whole path under trueState.
        if (node == null) return;
        node.setSelfProb(selfProbability);
        if (node.getChildren() != null) {
            for (int i = 0; i < node.getChildren().size(); i++) {
                // The child's probability starts from the parent's and is multiplied by p for each
                // result of 1 and by 1 - p otherwise, with p the response probability of that
                // experiment. Example: parent 0.5, results [1, 0], p values 0.8 and 0.3 give 0.5 ×
                // 0.8 × 0.7 = 0.28.
                double childProbability = node.getSelfProb();
                for (int j = 0; j < node.getChildren().get(i).getExperiments().size(); j++) {
                    childProbability *= node.getChildren().get(i).getExperimentsResults().get(j) == 1 ?
                            rootLattice.computeResponseProbabilityUsingTrueState(node.getChildren().get(i).getExperiments().get(j), trueState) :
                            1.0 - rootLattice.computeResponseProbabilityUsingTrueState(node.getChildren().get(i).getExperiments().get(j), trueState);
                }
                updateBranchProbabilities(rootLattice, trueState, node.getChildren().get(i), childProbability);
            }
        }
    }
}
