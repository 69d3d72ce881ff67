/*
 * Runs a Spark simulation that grows one hybrid tree over a pool's lattice stage by stage, and can
 * prune its new branches with a prior-weighted vote over the most likely true states. It then
 * evaluates the finished tree against every possible true state. Each stage, the driver expands
 * the unclassified leaves, either one at a time through IntraLatticeAccelerator or in parallel on
 * the executors. The tree and the fixed parameters are broadcast so that executor closures can
 * read them. After the staged loop, leaves still unclassified are either regrown per true state to
 * a deeper search depth before parsing, or the tree is parsed directly. The per-state TreeStat
 * results are reduced into one and written out.
 */
package edu.fennotor.bayesgrouptesting.simulation;

import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeAccelerator;
import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeParallelism;
import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.ArrayIndexComparator;
import edu.fennotor.bayesgrouptesting.tree.HybridCrossPruningTree;
import edu.fennotor.bayesgrouptesting.tree.Tree;
import edu.fennotor.bayesgrouptesting.tree.TreeFactory;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;

/**
 * Has no state of its own; all work happens inside the single static entry point below.
 */
public class HybridCrossPruningTreeSimulation {
	/**
	 * Runs up to searchDepth1 driver-side construction stages, cross pruning from stage
	 * pruningStageThreshold onward. When searchDepth2 is nonzero, it then adds a per-true-state
	 * multi-tree phase that reaches searchDepth1 + searchDepth2.
	 */
	public static void startSimulation(String latticeType, PoolStat poolStat, int k, 
			int searchDepth1, int searchDepth2, 
			double upsetThresholdUp, double upsetThresholdLo, 
			double branchProbabilityThreshold, 
			int pruningStageThreshold, 
			double pruningStatisticsThreshold, 
			String identifier, boolean outputSummary, int parallelism) { 
		
		// Reuses the active SparkContext if one exists, so the caller must have configured Spark
		// before this runs.
		SparkContext spark = SparkContext.getOrCreate();
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(spark);
		
		// The lattice built here is the root for everything else: its posterior map drives the
		// reduced true states, and its copies become the tree root and the broadcast root lattice.
		Lattice p = LatticeFactory.create(latticeType, poolStat);
		
		// Stays empty unless cross pruning can happen. Cross pruning needs stage >=
		// pruningStageThreshold, and stage never reaches searchDepth1, so an empty list is never
		// reduced.
		ArrayList<Integer> reducedTrueStates = new ArrayList<>(); 
		if (pruningStageThreshold < searchDepth1) {
			ArrayIndexComparator comparator = 
					new ArrayIndexComparator(p.getPosteriorProbabilityMap());
			Integer[] indexes = comparator.createIndexArray();
			// Orders state indices by the comparator built on the posterior map, so the
			// accumulation below walks the states in that order.
			Arrays.sort(indexes, comparator);
			double prob = 0.;
			for (Integer i : indexes) {
				prob += p.getPosteriorProbabilityMap()[i];
				// A state is kept only while the running sum is still under 0.99, and the state
				// that crosses it is dropped. With probabilities 0.6, 0.3, 0.08, 0.02 the sums are
				// 0.6, 0.9, 0.98 (kept) and 1.0 (stop), so three states are kept.
				if (prob < 0.99)
					reducedTrueStates.add(i);
				else break;
			}
		}
		
		System.out.println("Hybrid Tree Scheme With Cross Pruning: " + k + "-step Lookahead Halving Algorithm Simulation");
		System.out.println("N = " + p.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double prior : poolStat.getPrior())
			System.out.print(prior + " ");
		System.out.println();
		System.out.println("pruningStageThreshold: " + pruningStageThreshold);
		System.out.println("pruningStatisticsThreshold: " + pruningStatisticsThreshold);
		
		// This start time is also used for the two "Total Executor Time" lines at the end.
		long timeStage1Begin = System.nanoTime(); //Hybrid Tree Construction
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("k = " + k + ", Number of Stage = " + searchDepth1);
		//Build the Hybrid Tree
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		int stage = 0;
		// The tree is built from its own lattice copy, separate from the copy broadcast below as
		// the root lattice for the executors.
		Tree bigTree = TreeFactory.create("HybridCrossPruningTree", 
				LatticeFactory.copy(p, 1), null, null, //startLattice, trueState, selfProb
				k, 0, //lookAhead, depth
				upsetThresholdUp, upsetThresholdLo, // upsetThreshold
				0); // currentDepth
		// Every executor closure below reads these broadcasts instead of capturing driver locals.
		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(p, 0));
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
		
		ArrayList<Integer> copyOfE = new ArrayList<>(); //Enumeration of all true states.
		// Lists every state 0 .. 2^N - 1. The pool size must be at most 30 for 1 << N to stay a
		// positive int bound.
		for (int i = 0; i < (1 << p.getPoolSize()); i++)
			copyOfE.add(i);
		
		// These reduced states feed the cross-pruning vote. Both evaluation branches replace them
		// with all 2^N states.
		JavaRDD<Integer> trueStates = sc.parallelize(reducedTrueStates);
		while (true) {
			long start1 = System.nanoTime();
			// Construction phase
			long stageLatticeGenerationTime = System.nanoTime();
			
			//Find unclassified leaves at the current stage
			ArrayList<ArrayList<Tree>> leaves = new ArrayList<>();
			// The buckets run from 0 to N remaining atoms inclusive, so there are N + 1 of them.
			for (int i = 0; i < p.getPoolSize() + 1; i++) {
				leaves.add(new ArrayList<Tree>());
			} //leaves.get(i): unclassified leaves with i remaining atoms
			// Fills the buckets with the leaves at this stage that are still unclassified.
			HybridCrossPruningTree.findUnclassifiedByAtomSizeAtStage(bigTree, leaves, stage);
			int total = 0;
			for (ArrayList<Tree> l : leaves)
				total += l.size();
			System.out.println("Unclassified Leaves at Stage " + stage + ": " + total + " ");
			// Ends construction early when nothing is left to expand, even if fewer than
			// searchDepth1 stages have run.
			if (total == 0) {
				System.out.println("All Leaves Are Pruned, Skip Following Stages.");
				break;
			}
			
			//Construction phase
			//Using two different methods to generate children for unclassified leaves
			ArrayList<List<ArrayList<Tree>>> allChildren = new ArrayList<>();
			// Sized like leaves so that allChildren.get(i).get(j) holds the children of
			// leaves.get(i).get(j).
			for (int i = 0; i < p.getPoolSize() + 1; i++) {
				allChildren.add(new ArrayList<>());
			}
			// Starts at 1, so bucket 0 is never expanded, and its allChildren entry stays an empty
			// list.
			for (int i = 1; i < leaves.size(); i++) {
				if (leaves.get(i).size() == 0)
					continue;
				System.out.print("N = " + i + " x " + leaves.get(i).size());
				long start2 = System.nanoTime();
				// The choice is made per bucket. Leaves with many atoms, in a bucket no larger
				// than Spark's default parallelism, are expanded one by one on the driver through
				// the accelerator. Every other bucket is mapped over an RDD.
				if (leaves.get(i).get(0).getPoolSize() >= IntraLatticeParallelism.triggerThreshold //Method 1, expand leaves one by one with IntraLatticeAccelerator
						&& leaves.get(i).size() <= sc.defaultParallelism()) {
					//Only used if (1) at least 17 atoms (2) number of unclassified leaves is low
					System.out.print(".         Using Method 1 (Inter), ");
					for (int j = 0; j < leaves.get(i).size(); j++) {
						Tree leaf = leaves.get(i).get(j);
						ArrayList<Tree> children = IntraLatticeAccelerator.increaseDepth(leaf, 
								k, upsetThresholdUp, upsetThresholdLo, parallelism);
						// The lattice is pruned only after increaseDepth has built the children
						// from it.
						leaf.pruneLattice();
						leaf.setChildren(children);
						allChildren.get(i).add(children);
					}
				}
				else { //Method 2, expand leaves in parallel on the executors
					System.out.print(".          Using Method 2 (Intra), ");
					JavaRDD<Tree> leafNodes = sc.parallelize(leaves.get(i));
					// parallelize keeps the list order and collect returns results in partition
					// order, so children.get(j) belongs to leaves.get(i).get(j).
					List<ArrayList<Tree>> children = 
							leafNodes.map(new Function<Tree, ArrayList<Tree>>() {
						public ArrayList<Tree> call(Tree leafNode) {
							return leafNode.increaseDepth(
									broadcastK.value(), 
									broadcastUpsetThresholdUp.value(), 
									broadcastUpsetThresholdLo.value());
						}
					}).collect();
					for (int j = 0; j < leaves.get(i).size(); j++) {
						leaves.get(i).get(j).pruneLattice();
						leaves.get(i).get(j).setChildren(children.get(j));
					}
					allChildren.set(i, children);
				}
				long end2 = System.nanoTime();
				System.out.println("Took " + (end2 - start2) / 1000000000.0 + " seconds");
			}
			System.out.println("Stage " + stage + ": Construction Time: " 
					+ (System.nanoTime() - stageLatticeGenerationTime) / 1000000000.0 + " Seconds");
			
			// Cross pruning step
			if (stage >= pruningStageThreshold) {
				System.out.println(" Start Cross Pruning...");
				long crossPruningTime = System.nanoTime();
				ArrayList<List<ArrayList<Tree>>> prunedChildren = new ArrayList<>();
				for (int i = 0; i < allChildren.size(); i++) {
					prunedChildren.add(new ArrayList<>());
					for (int j = 0; j < allChildren.get(i).size(); j++) {
						prunedChildren.get(i).add(new ArrayList<>());
						for (Tree t : allChildren.get(i).get(j)) {
							// Each new child is copied, and the copies are attached to the leaves
							// before the tree is broadcast.
							prunedChildren.get(i).get(j).add(new HybridCrossPruningTree(t));
						} //Copied children for each leaf
					}
				}
				for (int i = 1; i < leaves.size(); i++) {
					for (int j = 0; j < leaves.get(i).size(); j++) {
						leaves.get(i).get(j).setChildren(prunedChildren.get(i).get(j));
					}
				} //Attach the copies before broadcasting the tree
				
				// A fresh broadcast is made each stage, so executors see this stage's tree with
				// its newly attached children.
				final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
				final Broadcast<Integer> broadcastStage = sc.broadcast(stage);
				
				// Produces one nested list per partition, indexed [atom count][leaf][child] like
				// allChildren. The driver reads it with allChildren's indices, so the executor's
				// traversal must yield leaves in the same order as the driver's leaves list.
				ArrayList<ArrayList<ArrayList<Double>>> statisticContribution = 
						trueStates
						.mapPartitions(new FlatMapFunction<Iterator<Integer>, ArrayList<ArrayList<ArrayList<Double>>>>() {
							//accumulate the prior-weighted probability of each new child over the true states
							public Iterator<ArrayList<ArrayList<ArrayList<Double>>>> call(
									Iterator<Integer> trueStates) throws Exception {
								ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> trueRet = new ArrayList<>();
								ArrayList<ArrayList<ArrayList<Double>>> ret = new ArrayList<>();
								// Broadcast values are shared by the tasks on an executor. The
								// probabilities that updateBranchProbabilities sets are therefore
								// written into this per-partition copy and read back from it.
								Tree bigTree = new HybridCrossPruningTree(broadcastBigTree.value(), 0); //Create a new tree from the broadcast tree
								ArrayList<ArrayList<Tree>> lastStageLeaves = new ArrayList<>();
								for (int i = 0; i < bigTree.getPoolSize() + 1; i++) {
									lastStageLeaves.add(new ArrayList<>());
								} //lastStageLeaves.get(i): unclassified leaves with i remaining atoms
								HybridCrossPruningTree.findUnclassifiedByAtomSizeAtStage(bigTree, 
										lastStageLeaves, broadcastStage.value());
								// Every slot starts at 0.0. An empty partition still returns a
								// zero-filled structure of the full shape, so the element-wise
								// reduce always has matching lists.
								for (int i = 0; i < lastStageLeaves.size(); i++) {
									ret.add(new ArrayList<>());
									for (int j = 0; j < lastStageLeaves.get(i).size(); j++) {
										ret.get(i).add(new ArrayList<>());
										ArrayList<Double> temp = new ArrayList<>(); //children posterior probability
										if (lastStageLeaves.get(i).get(j).getChildren() != null) {
											for (int k = 0; k < lastStageLeaves.get(i).get(j).getChildren().size(); k++) {
												temp.add(0.0); //initial posterior probability
											}
										} //if temp.size() == 0, the leaf has no children
										if (temp.size() != 0)
											ret.get(i).set(j, temp);
										else ret.get(i).set(j, null);
									}
								} //lastStageLeaves and ret should follow same structure
								while (trueStates.hasNext()) {
									final int trueState = trueStates.next();
									// Weights each state by its prior. For example, states with
									// priors 0.5 and 0.3 where a child has selfProb 0.2 and 1.0
									// give that child 0.5*0.2 + 0.3*1.0 = 0.4.
									double coef = broadcastPoolStat.value().generatePriorProbability(trueState);
									// Must run before the children's selfProb is read, because it
									// sets those values for the current true state.
									HybridCrossPruningTree.updateBranchProbabilities(
											broadcastRootLattice.value(), trueState, bigTree, 1);
									for (int i = 0; i < lastStageLeaves.size(); i++) {
										for (int j = 0; j < lastStageLeaves.get(i).size(); j++) {
											for (int k = 0; k < ret.get(i).get(j).size(); k++) {
												ret.get(i).get(j)
												.set(k, ret.get(i).get(j).get(k) + 
														//posterior probability of each node 
														lastStageLeaves.get(i).get(j).getChildren()
														.get(k).getSelfProb() * coef);
											}
										}
									}
								}
								trueRet.add(ret);
								return trueRet.iterator();
							}
				}).reduce((Function2<ArrayList<ArrayList<ArrayList<Double>>>, ArrayList<ArrayList<ArrayList<Double>>>,
						ArrayList<ArrayList<ArrayList<Double>>>> & Serializable) (a, b) -> {
					// Adds b into a element by element and returns a. This relies on every
					// partition having built the same shape from the same broadcast tree and
					// stage.
					for (int m = 0; m < a.size(); m++) {
						for (int n = 0; n < a.get(m).size(); n++) {
							for (int o = 0; o < a.get(m).get(n).size(); o++) {
								a.get(m).get(n).set(o, a.get(m).get(n).get(o) + b.get(m).get(n).get(o));
							}
						}
					}
					return a;
				});
	
				ArrayList<ArrayList<ArrayList<Tree>>> realChildren = new ArrayList<>();
				int kept = 0; int removed = 0;
				ArrayList<Integer> removedDetail = new ArrayList<>();
				for (int m = 0; m < allChildren.size(); m++) {
					realChildren.add(new ArrayList<>());
					int counter = 0;
					for (int n = 0; n < allChildren.get(m).size(); n++) {
						realChildren.get(m).add(new ArrayList<>());
						for (int o = 0; o < allChildren.get(m).get(n).size(); o++) {
							// Only children whose total strictly exceeds the threshold survive.
							// With a threshold of 0.01, totals of 0.4, 0.005 and 0.01 keep one
							// child and remove two.
							if (statisticContribution.get(m).get(n).get(o) > pruningStatisticsThreshold) {
								realChildren.get(m).get(n).add(allChildren.get(m).get(n).get(o));
								kept++;
							}
							else {
								removed++;
								counter++;
							}
						}
						// A leaf that loses all its children gets null instead of an empty list.
						if (realChildren.get(m).get(n).size() == 0) {
							realChildren.get(m).set(n, null);
						}
					}
					// Records the number of removed children per atom-count bucket, which is used
					// for the detail printout.
					removedDetail.add(counter);
				}
				System.out.println(kept + " leaves are kept, " + removed + " leaves are removed\n" 
						+ " Detail of removal:\n");
				// Skips bucket 0 because it is never expanded.
				for (int i = 1; i < removedDetail.size(); i++) {
					if (removedDetail.get(i) != 0)
						System.out.println("Size " + i + " x " + removedDetail.get(i) + ", ");
				}
				// Replaces the broadcast copies on each leaf with the surviving original children.
				for (int i = 0; i < leaves.size(); i++) {
					for (int j = 0; j < leaves.get(i).size(); j++) {
						leaves.get(i).get(j).setChildren(realChildren.get(i).get(j));
					}
				} //Reset the tree
				System.out.println("Stage " + stage + ": Cross Pruning Time: "
						+ (System.nanoTime() - crossPruningTime) / 1000000000.0 + " Seconds");
			}
			else {
				System.out.println(" Skip Cross Pruning");
				// Below the pruning stage, each leaf keeps every child generated for it.
				for (int i = 0; i < leaves.size(); i++) {
					for (int j = 0; j < leaves.get(i).size(); j++) {
						leaves.get(i).get(j).setChildren(allChildren.get(i).get(j));
					}
				} //Reset the tree
			}
			long end1 = System.nanoTime();
			System.out.println("Stage " + stage + ": Finished Construction, Took: " 
					+ (end1 - start1) / 1000000000.0 + " seconds");
			stage++;
			// The loop stops after searchDepth1 stages, or earlier at the empty-stage break.
			if (stage >= searchDepth1)
				break;
		}
		System.out.println("Finish Building the Big Tree");
		System.out.println("Executor Time For SingleTree Stage: " + (System.nanoTime() - timeStage1Begin) 
				/ 1000000000.0 + " seconds");
		ArrayList<Tree> unclassifiedLeaves = new ArrayList<>();
		// Only the list's size is used here. It is cleared and refilled with the unclassified
		// leaves at stage searchDepth1, and those are the leaves the direct-evaluation branch
		// prunes.
		HybridCrossPruningTree.findClassified(bigTree, unclassifiedLeaves);
		System.out.println("Number Of Classified Sequences at Stage " 
				+ searchDepth1 + ":," + unclassifiedLeaves.size());
		unclassifiedLeaves.clear();
		HybridCrossPruningTree.findUnclassifiedAtStage(bigTree, unclassifiedLeaves, searchDepth1);
		System.out.println("Number of Unclassified Sequences at Stage " 
				+ searchDepth1 + ":," + unclassifiedLeaves.size());
		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);
		final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(searchDepth1);
		// A nonzero searchDepth2 regrows each true state's unclassified leaves on the executors.
		// Otherwise the stage-1 tree is parsed as built.
		if (searchDepth2 != 0) { //Using multitree
			System.out.println("\n\nStart Multitree Construction");
			long timeStage2Begin = System.nanoTime(); //Multi-tree construction
			
			System.out.print("Broadcasting Big Tree...");
			long broadcastBigTreeTime = System.nanoTime();
			final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
			System.out.println(" Took " + (System.nanoTime() - broadcastBigTreeTime) / 1000000000.0 + " Seconds");
			// The total depth that the regrown subtrees and parse may reach.
			final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth1 + searchDepth2);
			// Uses one slice per true state, so there are 2^N partitions.
			trueStates = sc.parallelize(copyOfE, copyOfE.size());
			TreeStat statistics = trueStates.map(new Function<Integer, TreeStat>() {
				public TreeStat call(Integer trueState) {
					double[] time = new double[3];
					long start = System.nanoTime();
					// Applies the true state to the broadcast tree with the branch probability
					// threshold, and does the rest of the per-state work on the returned tree.
					Tree bigTreeAfterTrueState = 
							broadcastBigTree.value()
							.applyTrueState(broadcastRootLattice.value(), trueState, 
									broadcastBranchProbabilityThreshold.value());
					ArrayList<Tree> unclassifiedLeaves = new ArrayList<>();
					// Regrows only the leaves left unclassified at the end of the driver-built
					// stages.
					HybridCrossPruningTree.findUnclassifiedAtStage(bigTreeAfterTrueState, unclassifiedLeaves, broadcastSearchDepthStage1.value());
					for (Tree leaf : unclassifiedLeaves) {
						Tree temp = TreeFactory.create("HybridCrossPruningTree",
								leaf.getLattice(), trueState, null, null, //startLattice, trueState
								leaf.getSelfProb(), broadcastK.value(), //selfProb, lookAhead
								broadcastUpsetThresholdUp.value(), // upsetThresholdUp
								broadcastUpsetThresholdLo.value(), // upsetThresholdLo
								broadcastBranchProbabilityThreshold.value(), //branch probability threshold
								leaf.getCurrentDepth(), broadcastSearchDepth.value()); //depth, searchDepth
						// Grafts the children of the freshly built subtree onto the leaf, so the
						// parse below sees the deeper tree.
						leaf.setChildren(temp.getChildren());
					}
					long end = System.nanoTime();
					// Slot 1 records the pruning and regrowth time and slot 2 the parse time.
					time[1] = (end - start) / 1000000000.0;
					start = System.nanoTime();
					TreeStat ret = bigTreeAfterTrueState.parse(broadcastPoolStat.value(), 
							trueState, broadcastBranchProbabilityThreshold.value(), broadcastK.value(), broadcastSearchDepth.value(), 
							1.0); //selfProb
					end = System.nanoTime();
					time[2] = (end - start) / 1000000000.0;
					ret.setRunTimeRecord(time);
					return ret;
				}
			}).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (left, right) -> {
				// Folds every per-state TreeStat into one, including their run-time records.
				left.mergeResults(right);
				left.mergeRunTime(right);
				return left;
			});
			
			System.out.println("Executor: Average Tree Pruning Time:," 
					+ statistics.getRuntimeRecord()[1] / Math.pow(2, p.getPoolSize()) + " seconds");
			System.out.println("Executor: Average Analysis Time:,"
					+ statistics.getRuntimeRecord()[2] / Math.pow(2, p.getPoolSize()) + " seconds");
			System.out.println("Executor Time For MultiTree Stages:," 
			+ (System.nanoTime() - timeStage2Begin) / 1000000000.0 + " seconds\n\n");
			System.out.println("Total Executor Time:," + (System.nanoTime() - timeStage1Begin) / 1000000000.0 
					+ " seconds\n\n");
			System.out.println("***\n***\n***\n***");
			statistics.outputStat(identifier, searchDepth1 + searchDepth2, k, p.getPoolSize(), outputSummary);
		}
		else { //Not needed multi-tree, directly evaluate
			for (Tree leaf : unclassifiedLeaves) {
				// Done on the driver before the broadcast, so the tree sent to the executors
				// carries the pruned leaves.
				leaf.pruneLattice();
			} //Release lattice
			System.out.println("Start Evaluating for Statistics...");
			System.out.print("Broadcasting Pruned Big Tree...");
			long broadcastBigTreeTime = System.nanoTime();
			final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
			System.out.println(" Took " + (System.nanoTime() - broadcastBigTreeTime) / 1000000000.0 + " Seconds");
			long start = System.nanoTime();
			// Every true state, as the averages below divide by 2^N.
			trueStates = sc.parallelize(copyOfE);
			TreeStat statistics = trueStates.map(new Function<Integer, TreeStat>() {
				public TreeStat call(Integer trueState) {
					double[] time = new double[3];
					long start = System.nanoTime();
					Tree st = broadcastBigTree.value()
							.applyTrueState(broadcastRootLattice.value(), trueState, 
									broadcastBranchProbabilityThreshold.value());
					long end = System.nanoTime();
					time[1] = (end - start) / 1000000000.0;
					start = System.nanoTime();
					// Parses only to searchDepth1, since no subtrees are regrown in this branch.
					TreeStat ret = st.parse(broadcastPoolStat.value(), 
					trueState, broadcastBranchProbabilityThreshold.value(), broadcastK.value(), 
					broadcastSearchDepthStage1.value(), 1.0); //selfProb
					end = System.nanoTime();
					time[2] = (end - start) / 1000000000.0;
					ret.setRunTimeRecord(time);
					return ret;
				}
			}).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (left, right) -> {
				left.mergeResults(right);
				left.mergeRunTime(right);
				return left;
			});
			System.out.println("Executor: Average Tree Pruning Time:,"
					+ statistics.getRuntimeRecord()[1] / Math.pow(2, p.getPoolSize()) + " seconds");
			System.out.println("Executor: Average Analysis Time:,"
					+ statistics.getRuntimeRecord()[2] / Math.pow(2, p.getPoolSize()) + " seconds");
			System.out.println("Evaluation Time:," + (System.nanoTime() - start) 
					/ 1000000000.0 + " seconds\n\n");
			System.out.println("Total Executor Time:," + (System.nanoTime() - timeStage1Begin) 
					/ 1000000000.0 + " seconds\n\n");
			System.out.println("***\n***\n***\n***");
			// searchDepth2 is 0 here, so the depth passed is just searchDepth1.
			statistics.outputStat(identifier, searchDepth1 + searchDepth2, k, p.getPoolSize(), outputSummary);
		}

	}
}
