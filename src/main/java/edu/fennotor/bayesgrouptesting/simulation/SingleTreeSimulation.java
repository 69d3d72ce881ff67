/*
 * Builds one decision tree on the Spark driver, one stage per loop pass, and sends the growth of
 * each stage's unclassified leaves to executors. It then broadcasts the finished tree and
 * evaluates it against 2^N true states, where N is the pool size, and reduces the per-state
 * TreeStat results into a single report. All three entry points share this build-then-evaluate
 * flow and differ only in how a stage's leaves are sent out: one Spark job per atom-size group,
 * one job with a partition per leaf, or a per-group choice between an intra-lattice accelerator
 * and a Spark job. Parameters are broadcast once before the loop. Each stage must collect the
 * children, prune each leaf and attach the children before the next stage searches the tree again.
 */
package edu.fennotor.bayesgrouptesting.simulation;

import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeAccelerator;
import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeParallelism;
import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.MultiTree;
import edu.fennotor.bayesgrouptesting.tree.SingleTree;
import edu.fennotor.bayesgrouptesting.tree.Tree;
import edu.fennotor.bayesgrouptesting.tree.TreeBase;
import edu.fennotor.bayesgrouptesting.tree.TreeFactory;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.util.SizeEstimator;

/**
 * Static entry points only; no instance state is shared between runs.
 */
public class SingleTreeSimulation{
	
	/**
	 * Baseline scheme: each stage groups unclassified leaves by atom-size bucket and runs one
	 * Spark map/collect per non-empty bucket.
	 */
	public static void startSimulation(String type, PoolStat poolStat, int k, int searchDepth, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, String identifier, boolean outputSummary) {
		/**
		 * Single Tree Scheme
		 **/
		final JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		// This lattice only supplies the pool size and the two copies made below; the tree is
		// grown from its own copy.
		Lattice lattice = LatticeFactory.create(type, poolStat);
		
		System.out.println("Single-tree scheme: " + k + "-step lookahead Halving Algorithm Simulation");
		System.out.println("N = " + lattice.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double prior : poolStat.getPrior()) {
			System.out.print(prior + " ");
		}
		System.out.println();
		
		// Total build time runs from here to the end of final pruning, and it includes the console
		// output in between.
		long start = System.nanoTime();
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		
		// create the root of the tree
		int step = 0;
		// The root and the broadcast lattice come from two separate copy calls (flags 1 and 0), so
		// the tree and the evaluation start from different lattice objects.
		Tree bigTree= TreeFactory.create("SingleTree", LatticeFactory.copy(lattice, 1), null, null, k, 0, upsetThresholdUp, upsetThresholdLo, 0);

		// Broadcast values reach each executor once, instead of being serialized into every task
		// closure; the anonymous functions below read them through value().
		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(lattice, 0));
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
		final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth);
		
		// A do-while always builds at least one stage, even when searchDepth is zero or negative.
		do {
			long start1 = System.nanoTime();
			// DFS to find all the leaves
			ArrayList<ArrayList<Tree>> leaves = new ArrayList<ArrayList<Tree>>();
			// There are N+1 buckets, indexed 0..N, so a pool of 4 gets buckets 0 through 4.
			for (int i = 0; i < lattice.getPoolSize() + 1; i++) {
				leaves.add(new ArrayList<Tree>());
			}
			SingleTree.findUnclassifiedByAtomSize(bigTree, leaves);	
			// The integer divisions truncate, so an estimate of 1.9 MB prints as 1.
			System.out.println("Big Tree Size: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");
			
			// get a count of all unclassified leaves
			int total = 0;
			for (ArrayList<Tree> l : leaves) {
				total += l.size();
			}
			System.out.println("Unclassified Leaves at Stage " + step + ": " + total);
			
			// for each set of leaves with same # atoms 
			// we build children in parallel
			for (int i = 1; i < leaves.size(); i++) {
				if (leaves.get(i).size() == 0) continue;
				System.out.println("Number of Lattice Model with Size " + i + ": " + leaves.get(i).size());
				// Spark keeps list order through parallelize, map and collect, so children.get(j)
				// belongs to leaves.get(i).get(j).
				JavaRDD<Tree> leafNodes = sc.parallelize(leaves.get(i));
				
				// Executors work on deserialized copies of the leaves, so the children they return
				// must be attached to the driver's own nodes in the loop below.
				List<ArrayList<Tree>> children = leafNodes.map(new Function<Tree, ArrayList<Tree>>() {
					public ArrayList<Tree> call(Tree leafNode) {
		                return leafNode.increaseDepth(broadcastK.value(), broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
					}
				}).collect();
				
				// restore references back from local copy to the big tree
				for (int j = 0; j < leaves.get(i).size(); j++) {
					// Each driver-side leaf is pruned before its children are attached, the same
					// call the final pass applies to leaves still unclassified.
					leaves.get(i).get(j).pruneLattice();
					leaves.get(i).get(j).setChildren(children.get(j));
				}
			}
			// step counts completed stages, and the loop stops once it reaches searchDepth.
			step++;
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + step + ", Time Consumption: " + (end1-start1)/1e9 + " seconds");
		} while (step < searchDepth);
		
		System.out.println("Big Tree Size Afrer Construction Complete: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");

		// Leaves left unclassified after the last stage get pruned too, so that the broadcast tree
		// is smaller.
		ArrayList<Tree> leaves = new ArrayList<Tree>();
		TreeBase.findUnclassified(bigTree, leaves);
		for (Tree leaf : leaves) {
			leaf.pruneLattice();
		}
		System.out.println("Big Tree Size After Final Pruning: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");
		long end = System.nanoTime();
		long elapse = end - start;
		System.out.println("Finish Building the Big Tree, Time consumption: " + elapse/1e9 + " seconds");

		ArrayList<Tree> list = new ArrayList<Tree>();
		SingleTree.findClassified(bigTree, list);
		System.out.println("Number Of Classified Sequences at Stage " + searchDepth + ":," + list.size());
		list.clear();
		SingleTree.findUnclassified(bigTree, list);
		System.out.println("Number of Unclassified Sequences at Stage " + searchDepth + ":," + list.size());
		list = null;

		ArrayList<Integer> copyOfE = new ArrayList<Integer>();

		// One integer for each of the 2^N true states; the int shift requires N below 31, for
		// example N = 10 gives 1024 states.
		for (int i = 0; i < (1<<lattice.getPoolSize()); i++) {
			copyOfE.add(i);
		}

		// Shuffling changes which states share a partition.
		Collections.shuffle(copyOfE);

		start = System.nanoTime();

		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);
	    // The broadcast is made only after construction and pruning finish, so the value executors
	    // read is the finished tree.
	    final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
	    
		JavaRDD<Integer> trueStates = sc.parallelize(copyOfE);
		
		long start1 = System.nanoTime();
		
		// Each state is handled independently: the shared tree is resolved against that state,
		// then parsed into statistics.
		TreeStat statistics = trueStates.map(new Function<Integer, TreeStat>() {
            public TreeStat call(Integer trueState) {
            	
            	// Only slots 1 (resolve time) and 2 (parse time) are filled here, in seconds.
            	double[] runtimeRecord = new double[3];
            	
            	long start = System.nanoTime();
            	// This resolves the shared tree against one state, using the root lattice and the
            	// branch-probability threshold.
            	Tree st = broadcastBigTree.value().applyTrueState(broadcastRootLattice.value(), trueState, broadcastBranchProbabilityThreshold.value());
            	long end = System.nanoTime();
            	runtimeRecord[1] = (end-start)/1e9;
            	
            	start = System.nanoTime();
                // The final argument 1.0 is passed to parse as a constant.
                TreeStat ret = st.parse(broadcastPoolStat.value(), trueState, broadcastBranchProbabilityThreshold.value(), broadcastK.value(), broadcastSearchDepth.value(),1.0);
                end = System.nanoTime();
            	runtimeRecord[2] = (end-start)/1e9;
            	
            	// The timings travel inside the TreeStat so that the reduce can merge them along
            	// with the results.
            	ret.setRunTimeRecord(runtimeRecord);
                
                return ret;
            }
        }).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (a, b) -> {
        		// The lambda is cast to an intersection type with Serializable so Spark can ship
        		// it. Here a is changed in place and returned, and Spark reduce requires this
        		// merge to be associative and commutative.
        		a.mergeResults(b);
        		a.mergeRunTime(b);
        		return a;
        });
		
		end = System.nanoTime();

		// The merged timing is divided by 2^N, the number of states evaluated, so with N = 4 it is
		// divided by 16.
		System.out.println("Executor: Average Tree Pruning Time:," + statistics.getRuntimeRecord()[1]/Math.pow(2, lattice.getPoolSize()) + " seconds");
		System.out.println("Executor: Average Analysis Time:," + statistics.getRuntimeRecord()[2]/Math.pow(2, lattice.getPoolSize()) + " seconds");
		// Measured from just before the evaluation job is defined, so this covers the Spark map
		// and reduce but not the tree build.
		System.out.println("Total Executor Time:," + (end-start1)/1e9 + " seconds\n\n");
		System.out.println("***\n***\n***\n***");
		
		// Results are written with the run identifier and the shape parameters (depth, k, N).
		statistics.outputStat(identifier, searchDepth, k, lattice.getPoolSize(), outputSummary);
		
	}
	
	/**
	 * Same build and evaluate flow as startSimulation, but each stage sends out every unclassified
	 * leaf in one Spark job, whatever its bucket.
	 */
	public static void startSimulation2(String type, PoolStat poolStat, int k, int searchDepth, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, String identifier, boolean outputSummary) {
		/**
		 * Single Tree Scheme
		 **/
		final JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		Lattice lattice = LatticeFactory.create(type, poolStat);
		
		System.out.println("Single-tree scheme: " + k + "-step lookahead Halving Algorithm Simulation");
		System.out.println("N = " + lattice.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double prior : poolStat.getPrior()) {
			System.out.print(prior + " ");
		}
		System.out.println();
		
		long start = System.nanoTime();
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		
		// create the root of the tree
		int step = 0;
		Tree bigTree= TreeFactory.create("SingleTree", LatticeFactory.copy(lattice, 1), null, null, k, 0, upsetThresholdUp, upsetThresholdLo, 0);

		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(lattice, 0));
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
		final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth);
		
		do {
			// Here the size is logged before the leaves are searched, so it shows the tree left by
			// the previous stage.
			System.out.println("Big Tree Size: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");
			long start1 = System.nanoTime();
			// DFS to find all the leaves
			ArrayList<ArrayList<Tree>> leavesByAtomSize = new ArrayList<ArrayList<Tree>>();
			for (int i = 0; i < lattice.getPoolSize() + 1; i++) {
				leavesByAtomSize.add(new ArrayList<Tree>());
			}
			SingleTree.findUnclassifiedByAtomSize(bigTree, leavesByAtomSize);
			// The buckets are flattened into one list, and its order fixes which collected child
			// list goes to which leaf.
			ArrayList<Tree> leaves = SingleTree.findNonclassifiedSorted(leavesByAtomSize);
			
			// get a count of all unclassified leaves
			int total = 0;
			// The count comes from the buckets, which include bucket 0, so it may exceed
			// leaves.size() if the flattened list leaves bucket 0 out.
			for (ArrayList<Tree> l : leavesByAtomSize) {
				total += l.size();
			}
			System.out.println("Unclassified Leaves at Stage " + step + ": " + total);
			
			// build children of all unclassified leaves in parallel,
			// one partition per leaf (one, empty, once every leaf is classified)
			JavaRDD<Tree> leafNodes = sc.parallelize(leaves, Math.max(leaves.size(), 1));
				
			// Same per-leaf growth as the first scheme, with the broadcast k and thresholds.
			List<ArrayList<Tree>> children = leafNodes.map(new Function<Tree, ArrayList<Tree>>() {
				public ArrayList<Tree> call(Tree leafNode) {
	                return leafNode.increaseDepth(broadcastK.value(), broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
				}
			}).collect();
			
			// restore references back from local copy to the big tree
			for (int i = 0; i < leaves.size(); i++) {
				// Positions match because the RDD was built from this same list.
				leaves.get(i).pruneLattice();
				leaves.get(i).setChildren(children.get(i));
			}
			
			step++;
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + step + ", Time Consumption: " + (end1-start1)/1e9 + " seconds");
		} while (step < searchDepth);
		
		// From here on the steps match startSimulation, apart from counting with the MultiTree
		// helpers.
		System.out.println("Big Tree Size Afrer Construction Complete: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");

		ArrayList<Tree> leaves = new ArrayList<Tree>();
		TreeBase.findUnclassified(bigTree, leaves);
		for (Tree leaf : leaves) {
			leaf.pruneLattice();
		}
		System.out.println("Big Tree Size After Final Pruning: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");
		long end = System.nanoTime();
		long elapse = end - start;
		System.out.println("Finish Building the Big Tree, Time consumption: " + elapse/1e9 + " seconds");

		ArrayList<Tree> list = new ArrayList<Tree>();
		// The counts use MultiTree's static search helpers on the single tree.
		MultiTree.findClassified(bigTree, list);
		System.out.println("Number Of Classified Sequences at Stage " + searchDepth + ":," + list.size());
		list.clear();
		MultiTree.findUnclassified(bigTree, list);
		System.out.println("Number of Unclassified Sequences at Stage " + searchDepth + ":," + list.size());
		list = null;

		ArrayList<Integer> copyOfE = new ArrayList<Integer>();

		// Same 2^N state enumeration, with N below 31.
		for (int i = 0; i < (1<<lattice.getPoolSize()); i++) {
			copyOfE.add(i);
		}

		Collections.shuffle(copyOfE);

		start = System.nanoTime();

		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);
	    // The tree is broadcast only after final pruning, so executors see the finished tree.
	    final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
	    
		JavaRDD<Integer> trueStates = sc.parallelize(copyOfE);
		
		long start1 = System.nanoTime();
		
		// This evaluation job is identical to the one in startSimulation.
		TreeStat statistics = trueStates.map(new Function<Integer, TreeStat>() {
            public TreeStat call(Integer trueState) {
            	
            	double[] runtimeRecord = new double[3];
            	
            	long start = System.nanoTime();
            	Tree st = broadcastBigTree.value().applyTrueState(broadcastRootLattice.value(), trueState, broadcastBranchProbabilityThreshold.value());
            	long end = System.nanoTime();
            	runtimeRecord[1] = (end-start)/1e9;
            	
            	start = System.nanoTime();
                TreeStat ret = st.parse(broadcastPoolStat.value(), trueState, broadcastBranchProbabilityThreshold.value(), broadcastK.value(), broadcastSearchDepth.value(),1.0);
                end = System.nanoTime();
            	runtimeRecord[2] = (end-start)/1e9;
            	
            	ret.setRunTimeRecord(runtimeRecord);
                
                return ret;
            }
        }).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (a, b) -> {
        		a.mergeResults(b);
        		a.mergeRunTime(b);
        		return a;
        });
		
		end = System.nanoTime();

		// Timings are averaged over the 2^N states.
		System.out.println("Executor: Average Tree Pruning Time:," + statistics.getRuntimeRecord()[1]/Math.pow(2, lattice.getPoolSize()) + " seconds");
		System.out.println("Executor: Average Analysis Time:," + statistics.getRuntimeRecord()[2]/Math.pow(2, lattice.getPoolSize()) + " seconds");
		System.out.println("Total Executor Time:," + (end-start1)/1e9 + " seconds\n\n");
		System.out.println("***\n***\n***\n***");
		
		statistics.outputStat(identifier, searchDepth, k, lattice.getPoolSize(), outputSummary);
		
	}
	
	/**
	 * Like startSimulation, but each atom-size group is expanded either by IntraLatticeAccelerator
	 * with the given parallelism or by a Spark job across the leaves.
	 */
	public static void startSimulation3(String type, PoolStat poolStat, int k, int searchDepth, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, String identifier, boolean outputSummary, int parallelism) {
		/**
		 * Single Tree Scheme
		 **/
		final JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		Lattice lattice = LatticeFactory.create(type, poolStat);
		
		System.out.println("Single-tree scheme: " + k + "-step lookahead Halving Algorithm Simulation");
		System.out.println("N = " + lattice.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double prior : poolStat.getPrior()) {
			System.out.print(prior + " ");
		}
		System.out.println();
		
		long start = System.nanoTime();
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		
		// create the root of the tree
		int step = 0;
		Tree bigTree= TreeFactory.create("SingleTree", LatticeFactory.copy(lattice, 1), null, null, k, 0, upsetThresholdUp, upsetThresholdLo, 0);

		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(lattice, 0));
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
		final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth);
		
		do {
			long start1 = System.nanoTime();
			// DFS to find all the leaves
			ArrayList<ArrayList<Tree>> leaves = new ArrayList<ArrayList<Tree>>();
			for (int i = 0; i < lattice.getPoolSize() + 1; i++) {
				leaves.add(new ArrayList<Tree>());
			}
			SingleTree.findUnclassifiedByAtomSize(bigTree, leaves);	
			// Size is logged for each stage; the divisions truncate to whole MB.
			System.out.println("Big Tree Size at Stage " + step + ": " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");
			
			// get a count of all unclassified leaves
			int total = 0;
			for (ArrayList<Tree> l : leaves) {
				total += l.size();
			}
			// Each group prints its line without a newline, and the timing at the end of the group
			// completes it.
			System.out.println("Unclassified Leaves at Stage " + step + ": " + total + " ");
			
			// for each set of leaves with same # atoms 
			// we build children in parallel
			for (int i = 1; i < leaves.size(); i++) {
				if (leaves.get(i).size() == 0) continue;
				System.out.print("Number of Lattice Model with Size " + i + ": " + leaves.get(i).size());
				long start2 = System.nanoTime();

				int currentlyClassified = 0;
				// Only the first leaf's lattice is inspected and its choice is applied to the
				// whole group. Any nonzero status counts as classified.
				for (int classified : leaves.get(i).get(0).getLattice().getCurrentClassificationStatus()) {
					if (classified != 0) currentlyClassified += 1;
				}

				// many unclassified items: parallelize within each lattice instead of across leaves
				if (leaves.get(i).get(0).getLattice().getPoolSize() - currentlyClassified >= IntraLatticeParallelism.triggerThreshold) {
					System.out.print(". Using Method 1. ");
					// Method 1 handles the leaves one at a time on the driver. It passes the plain
					// k and thresholds, not the broadcasts, and gets its parallelism inside each
					// call.
					for (Tree leaf : leaves.get(i)) {
						ArrayList<Tree> children = IntraLatticeAccelerator.increaseDepth(leaf, k, upsetThresholdUp, upsetThresholdLo, parallelism);
						// The children are attached straight to the driver nodes, because no copy
						// goes through Spark in this branch.
						leaf.pruneLattice();
						leaf.setChildren(children);
					}
				} else {
					System.out.print(". Using Method 2. ");
					// Method 2 is the same per-group Spark map/collect as in startSimulation.
					JavaRDD<Tree> leafNodes = sc.parallelize(leaves.get(i));
					List<ArrayList<Tree>> children = leafNodes.map(new Function<Tree, ArrayList<Tree>>() {
						public ArrayList<Tree> call(Tree leafNode) {
							return leafNode.increaseDepth(broadcastK.value(), broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
						}
					}).collect();
					
					// restore references back from local copy to the big tree
					for (int j = 0; j < leaves.get(i).size(); j++) {
						// Collect keeps RDD order, so index j pairs each leaf with its children.
						leaves.get(i).get(j).pruneLattice();
						leaves.get(i).get(j).setChildren(children.get(j));
					}
				}
				// Timing covers the whole group, whichever method ran.
				long end2 = System.nanoTime();
				System.out.println("Took " + (end2-start2)/1e9 + " seconds");
			}
			// Stages advance only after every group is expanded.
			step++;
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + step + ", Time Consumption: " + (end1-start1)/1e9 + " seconds");
		} while (step < searchDepth);
		
		System.out.println("Big Tree Size Afrer Construction Complete: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");

		ArrayList<Tree> leaves = new ArrayList<Tree>();
		// Remaining unclassified leaves are pruned before the tree is broadcast.
		TreeBase.findUnclassified(bigTree, leaves);
		for (Tree leaf : leaves) {
			leaf.pruneLattice();
		}
		System.out.println("Big Tree Size After Final Pruning: " + SizeEstimator.estimate(bigTree)/1024/1024 + " MB");
		long end = System.nanoTime();
		long elapse = end - start;
		System.out.println("Finish Building the Big Tree, Time consumption: " + elapse/1e9 + " seconds");

		ArrayList<Tree> list = new ArrayList<Tree>();
		// Counts use the MultiTree helpers, as in startSimulation2.
		MultiTree.findClassified(bigTree, list);
		System.out.println("Number Of Classified Sequences at Stage " + searchDepth + ":," + list.size());
		list.clear();
		MultiTree.findUnclassified(bigTree, list);
		System.out.println("Number of Unclassified Sequences at Stage " + searchDepth + ":," + list.size());
		list = null;

		ArrayList<Integer> copyOfE = new ArrayList<Integer>();

		// These states are not shuffled, so each partition gets a run of consecutive state
		// numbers.
		for (int i = 0; i < (1<<lattice.getPoolSize()); i++) {
			copyOfE.add(i);
		}

		start = System.nanoTime();

		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);
	    // The broadcast is taken after pruning, so executors get the finished tree.
	    final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
	    
		JavaRDD<Integer> trueStates = sc.parallelize(copyOfE);
		
		long start1 = System.nanoTime();
		
		// Evaluation is the same as in the other two schemes: resolve, then parse, timed
		// separately.
		TreeStat statistics = trueStates.map(new Function<Integer, TreeStat>() {
            public TreeStat call(Integer trueState) {
            	
            	double[] runtimeRecord = new double[3];
            	
            	long start = System.nanoTime();
            	Tree st = broadcastBigTree.value().applyTrueState(broadcastRootLattice.value(), trueState, broadcastBranchProbabilityThreshold.value());
            	long end = System.nanoTime();
            	runtimeRecord[1] = (end-start)/1e9;
            	
            	start = System.nanoTime();
                TreeStat ret = st.parse(broadcastPoolStat.value(), trueState, broadcastBranchProbabilityThreshold.value(), broadcastK.value(), broadcastSearchDepth.value(),1.0);
                end = System.nanoTime();
            	runtimeRecord[2] = (end-start)/1e9;
            	
            	ret.setRunTimeRecord(runtimeRecord);
                
                return ret;
            }
        }).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (a, b) -> {
        		// Partial statistics are folded into the left operand.
        		a.mergeResults(b);
        		a.mergeRunTime(b);
        		return a;
        });
		
		end = System.nanoTime();

		// Dividing by 2^N gives the average time per state.
		System.out.println("Executor: Average Tree Pruning Time:," + statistics.getRuntimeRecord()[1]/Math.pow(2, lattice.getPoolSize()) + " seconds");
		System.out.println("Executor: Average Analysis Time:," + statistics.getRuntimeRecord()[2]/Math.pow(2, lattice.getPoolSize()) + " seconds");
		System.out.println("Total Executor Time:," + (end-start1)/1e9 + " seconds\n\n");
		System.out.println("***\n***\n***\n***");
		
		// The report uses the same identifier and shape parameters as the other schemes.
		statistics.outputStat(identifier, searchDepth, k, lattice.getPoolSize(), outputSummary);
		
	}
	
}
