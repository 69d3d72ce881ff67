/*
 * Declares the node contract shared by the tree classes: accessors for experiments, results,
 * lattice, depth, pool size and branch probability, setters for children, lattice and probability,
 * and statistics parsing. The growth and re-weighting operations are default methods that throw
 * UnsupportedOperationException, so only implementations that override them support them.
 */
package edu.fennotor.bayesgrouptesting.tree;

import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;

import java.io.Serializable;
import java.util.ArrayList;

public interface Tree extends Serializable {
    /**
     * SingleTree overrides this.
     */
    default void increaseDepths(int k, double upsetThresholdUp, double upsetThresholdLo, int searchDepth) {
        throw new UnsupportedOperationException("This function currently only supports MultiTree");
    }

    /**
     * 根据已经采样的实验结果，生成下一个状态
     * @param k                 每组采样数
     * @param upsetThresholdUp    lattice模型上分类的概率
     * @return                  下一阶段的状态
     */
    default ArrayList<Tree> increaseDepth(int k, double upsetThresholdUp, double upsetThresholdLo) {
        throw new UnsupportedOperationException("This function currently only supports SingleTree");
    }

    double getSelfProb();

    Lattice getLattice();

    int getCurrentDepth();

    ArrayList<Tree> getChildren();

    int getExperimentSize();

    ArrayList<Integer> getExperiments();

    ArrayList<Integer> getExperimentsResults();

    boolean isClassified();

    int[] getClassificationStatus();

    void addChild(Tree child);

    void setChildren(ArrayList<Tree> children);

    void setLattice(Lattice lattice);

    void setSelfProb(double selfProbability);

    void pruneLattice();

    TreeStat parse(PoolStat poolStat, int trueState, double selfProbabilityThreshold, int k, int searchDepth, double symmetryCoef);

    /**
     * Overridden in SingleTree and inherited from it by HybridTree and HybridCrossPruningTree.
     */
    default Tree applyTrueState (Lattice rootLattice, int newTrueState, double selfProbabilityThreshold){
        throw new UnsupportedOperationException("This function currently only supports SingleTree");
    }

    int getPoolSize();
}
