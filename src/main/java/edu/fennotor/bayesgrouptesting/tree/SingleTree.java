/*
 * Builds full, unweighted trees of pooled tests in which every result vector gets a child until
 * the lattice is classified or the search depth is reached, and lets callers grow, search and
 * re-weight them. The constructor expands eagerly. increaseDepths adds one level below each
 * unclassified node it finds, while increaseDepth returns one level without attaching it.
 * findUnclassifiedByAtomSize and findNonclassifiedSorted gather unclassified leaves by pool size,
 * largest first. applyTrueState copies the tree top-down under a new true state, setting each
 * node's probability and cutting branches below a threshold.
 */
package edu.fennotor.bayesgrouptesting.tree;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;

public class SingleTree extends TreeBase {

    public SingleTree() {
    }

    public SingleTree(Lattice lattice, ArrayList<Integer> experiments, ArrayList<Integer> experimentsResults, int currentDepth) {
        super(lattice, experiments, experimentsResults, currentDepth);
    }

    public SingleTree(Lattice lattice, ArrayList<Integer> experiments,
                      ArrayList<Integer> experimentsResults, int k,
                      int step, double upsetThresholdUp, double upsetThresholdLo, int searchDepth) {
        // step becomes the node's current depth.
        this(lattice, experiments, experimentsResults, step);
        // There is no probability cut here: while the lattice is unclassified and step <
        // searchDepth, every result vector gets a child, each recursing with step + 1.
        if (!lattice.isClassified() && step < searchDepth) {
            this.children = new ArrayList<>();
            ArrayList<Integer> childExperiments = this.lattice.kLookAheadhalvingAlgorithm(k);
            ArrayList<Integer> realChildExperiments = this.lattice.translateToRealExperiment(childExperiments);
            ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);
            for (int i = 0; i < childExperimentsResults.size(); i++) {
                // Each outcome works on its own lattice copy, so updates never carry across
                // siblings.
                Lattice p = LatticeFactory.copy(lattice, 1);
                p.updatePosteriorProbability(childExperiments,childExperimentsResults.get(i), upsetThresholdUp, upsetThresholdLo);
                Tree t = TreeFactory.create("SingleTree",
                        LatticeFactory.copy(p, 1), realChildExperiments,
                        childExperimentsResults.get(i), k, step + 1, upsetThresholdUp, upsetThresholdLo, searchDepth);
                this.addChild(t);
            }
        }
    }

    public SingleTree(Tree old, boolean recursiveCopy) {
        super(old);
        if (recursiveCopy && old.getChildren() != null) {
            children = new ArrayList<>();
            for (Tree oldChild : old.getChildren())
                addChild(TreeFactory.copy(oldChild, recursiveCopy));
        }
    }


    /**
     * Every unclassified node found below searchDepth has its children replaced by a new list,
     * dropping any subtree it already had.
     */
    @Override
    public void increaseDepths(int k, double upsetThresholdUp, double upsetThresholdLo, int searchDepth) {
        ArrayList<Tree> trees = new ArrayList<>();
        SingleTree.findUnclassified(this, trees);
        for (Tree tree : trees)
            if (tree.getCurrentDepth() < searchDepth) {
                tree.setChildren(new ArrayList<Tree>());
                ArrayList<Integer> childExperiments = tree.getLattice().kLookAheadhalvingAlgorithm(k);
                ArrayList<Integer> realChildExperiments = tree.getLattice().translateToRealExperiment(childExperiments);
                ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);
                for (int i = 0; i < childExperimentsResults.size(); i++) {
                    Lattice lattice = LatticeFactory.copy(tree.getLattice(), 1);
                    lattice.updatePosteriorProbability(childExperiments,childExperimentsResults.get(i), upsetThresholdUp, upsetThresholdLo);
                    // Passing 0 as the search depth means the new children are never expanded
                    // further in their constructor, so each call adds exactly one level.
                    Tree t = TreeFactory.create("SingleTree",
                            LatticeFactory.copy(lattice, 1), realChildExperiments, childExperimentsResults.get(i), k, tree.getCurrentDepth() + 1, upsetThresholdUp, upsetThresholdLo, 0);
                    tree.addChild(t);
                }
            }
    }

    @Override
    public ArrayList<Tree> increaseDepth(int k, double upsetThresholdUp, double upsetThresholdLo) {
        ArrayList<Tree> ret = new ArrayList<>();
        ArrayList<Integer> childExperiments = this.getLattice().kLookAheadhalvingAlgorithm(k);
        ArrayList<Integer> realChildExperiments = lattice.translateToRealExperiment(childExperiments);
        ArrayList<ArrayList<Integer>> childExperimentsResults = Utility.generatePowerSetIndex(k);
        for (int i = 0; i < childExperimentsResults.size(); i++) {
            Lattice p = LatticeFactory.copy(this.lattice, 1);
            p.updatePosteriorProbability(childExperiments,childExperimentsResults.get(i), upsetThresholdUp, upsetThresholdLo);
            ret.add(TreeFactory.create("SingleTree", LatticeFactory.copy(p, 1), realChildExperiments, childExperimentsResults.get(i), this.getCurrentDepth() + 1));
        }
        return ret;
    }

    /**
     * Only unclassified nodes with no children are collected, and a classified node hides its
     * whole subtree. leaves needs a bucket for every pool size, since getPoolSize() is the index.
     */
    public static void findUnclassifiedByAtomSize(Tree node, ArrayList<ArrayList<Tree>> leaves) {
        if (node == null || (node != null && node.isClassified()))
            return;
        else if (node.getChildren() == null && !node.isClassified()) {
            leaves.get(node.getPoolSize()).add(node);
        } else if (node.getChildren() != null && !node.isClassified()) {
            for (Tree child : node.getChildren())
                findUnclassifiedByAtomSize(child, leaves);
        }
    }

    /**
     * Flattens the buckets from the highest index down. Example: buckets [a], [b, c] give b, c, a.
     */
    public static ArrayList<Tree> findNonclassifiedSorted(ArrayList<ArrayList<Tree>> leaves) {
        ArrayList<Tree> ret = new ArrayList<>();
        // 从池大小最大的一组开始倒序加入
        for (int i = leaves.size() - 1; i >= 0; i--)
            ret.addAll(leaves.get(i));
        return ret;
    }


    /**
     * The root is copied without children, then rebuilt by the helper starting from probability
     * 1.0.
     */
    @Override
    public Tree applyTrueState(Lattice rootLattice, int newTrueState, double selfProbabilityThreshold) {
        Tree newTree = TreeFactory.copy(this, false);
        applyTrueStateHelper(rootLattice, newTree, this, newTrueState, 1.0, selfProbabilityThreshold);
        return newTree;
    }

    /**
     * 给定一轮实验后某个lattice上的分类状况，计算lattice树上所有中枢结点实验结果对应各自分支的概率，删除低于概率阈值的结点
     *
     * @param rootLattice 用来计算给定true state下，结点对象实验发生概率的lattice对象
     * @param ret         返回值，树根结点应当是newTree类型
     * @param node        待更新的结点
     * @param newTrueState      实际情况
     * @param branchProbability 待更新的结点的自身概率
     */
    public static void applyTrueStateHelper(Lattice rootLattice, Tree ret, Tree node, int newTrueState, double branchProbability, double branchProbabilityThreshold) {
        // Walks node and its mirror ret in step, setting each mirror's probability to its path
        // probability under newTrueState.
        if (node == null)
            return;
        ret.setSelfProb(branchProbability);

        // A leaf of the source tree hands its lattice to its mirror; inner mirrors keep whatever
        // the shallow copy gave them.
        if (node.getChildren() != null) {
            for (int i = 0; i < node.getChildren().size(); i++) {
                if (ret.getChildren() == null)
                    ret.setChildren(new ArrayList<Tree>());
                // Example: parent 1.0 with results [1, 1] and p values 0.5 and 0.4 gives 0.2 for
                // this child.
                double childProbability = ret.getSelfProb();
                for (int j = 0; j < node.getChildren().get(i).getExperiments().size(); j++) {
                    double prob = rootLattice.computeResponseProbabilityUsingTrueState(node.getChildren().get(i).getExperiments().get(j), newTrueState);
                    childProbability *= node.getChildren().get(i).getExperimentsResults().get(j) == 1 ? prob : 1.0 - prob;
                }
                // The copy is added before the threshold check so the child at index i always
                // lines up with node's child at index i.
                ret.getChildren().add(TreeFactory.copy(node.getChildren().get(i), false));
                // A branch at or below the threshold is replaced by null rather than removed, so
                // positions still match the source tree and the returned children list can contain
                // null entries.
                if (childProbability > branchProbabilityThreshold)
                    applyTrueStateHelper(rootLattice, ret.getChildren().get(i), node.getChildren().get(i), newTrueState, childProbability, branchProbabilityThreshold);
                else ret.getChildren().set(i, null);
            }
        } else ret.setLattice(node.getLattice());
    }
}
