/*
 * Simulates a Bayesian group-testing scheme in two phases on a Spark cluster. The driver first
 * grows one tree stage by stage: at each stage it gathers the unclassified leaves bucketed by atom
 * size and grows each bucket's leaves, either on the driver through IntraLatticeAccelerator or by
 * mapping Tree.increaseDepth over an RDD. The grown leaves then have their lattices pruned and
 * their children attached. Once growth stops, the finished tree is broadcast and each true state
 * is mapped on the executors to a TreeStat; a reduce merges these, and outputStat writes the
 * result. The four entry points differ only in when growth stops and which true states are mapped,
 * and multitreeEvaluation supplies the per-state work for their multitree branches.
 */
package edu.fennotor.bayesgrouptesting.simulation;

import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeAccelerator;
import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeParallelism;
import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.HybridTree;
import edu.fennotor.bayesgrouptesting.tree.Tree;
import edu.fennotor.bayesgrouptesting.tree.TreeFactory;
import edu.fennotor.bayesgrouptesting.tree.util.TreeStat;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.util.SizeEstimator;

/**
 * Only static entry points and one private helper. Nothing is kept between calls except the Spark
 * context, which every entry point fetches through SparkContext.getOrCreate.
 */
public class HybridTreeSimulation {
	
	/**
	 * Grows exactly searchDepth1 driver stages. It then does one of two things: if searchDepth2 is
	 * nonzero, it grows multitrees per true state for the remaining levels over all 2^N states; if
	 * searchDepth2 is zero, it prunes the unclassified leaves and parses the driver tree as it
	 * stands. Both paths end by printing timings and calling outputStat with the total depth
	 * searchDepth1 + searchDepth2.
	 */
	public static void startSimulation(String latticeType, PoolStat poolStat, int k, int searchDepth1, 
			int searchDepth2, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, 
			String filename, boolean outputSummary, final int parallelism) {

		// getOrCreate reuses a SparkContext that is already active, so the caller's cluster
		// configuration applies. JavaSparkContext only wraps it.
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		// rootLattice itself stays on the driver and supplies the pool size N for every loop bound
		// and average below. The tree root and the broadcast each get their own
		// LatticeFactory.copy, made with different second arguments.
		final Lattice rootLattice = LatticeFactory.create(latticeType, poolStat);

		System.out.println("Hybrid Tree Scheme: " + k + "-step Lookahead Halving Algorithm Simulation");
		System.out.println("N = " + rootLattice.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double d: poolStat.getPrior()) {
			System.out.print(d + " ");
		}
		System.out.println();

		// This timestamp is the start for both the stage-one total and the overall "Total Executor
		// Time" printed at the end of either branch.
		long timeStage1Begin = System.nanoTime();

		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);

		System.out.println("k = " + k + ", Number of Stage = " + searchDepth1);
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		// Counts the stages completed by the growth loop. After the loop it is also passed to the
		// executors as the stage-one depth.
		int currentDepth = 0;
		// The root of the whole driver-side tree. The reference is final, but the tree beneath it
		// changes at every stage as setChildren attaches grown subtrees to its leaves.
		final Tree bigTree = TreeFactory.create("HybridTree", LatticeFactory.copy(rootLattice, 1), null, null, k, 0, 
				upsetThresholdUp, upsetThresholdLo, 0);

		// Broadcast the root lattice and parameters to the executors.
		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(rootLattice, 0));
		// PoolStat is broadcast because every parse call on the executors reads it, in both the
		// multitree branch and the plain evaluation branch.
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		// The growth closures and evaluation closures read k and both thresholds through these
		// handles rather than through the local variables. All five broadcasts are created once,
		// before the loop, and reused at every stage.
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		// The Up threshold is printed above as the negative-case threshold; the Lo threshold below
		// is printed as the positive-case threshold.
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp); // Upset threshold
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo); 

		// Build a deep tree up to specified search depth.
		do {
			// Per-stage timer, which covers finding the leaves plus growing every bucket.
			long start1 = System.nanoTime();
			// One bucket for each atom size from 0 to N, so N + 1 lists. The buckets are rebuilt
			// at every stage because the leaves grown in the previous stage now have children, and
			// their new children are the candidates.
			ArrayList<ArrayList<Tree>> unclassifiedAtoms = new ArrayList<ArrayList<Tree>>();

			for (int atomSize = 0; atomSize < rootLattice.getPoolSize() + 1; atomSize++) {
				ArrayList<Tree> unclassified = new ArrayList<Tree>();
				unclassifiedAtoms.add(unclassified);
			}

			// Fills the buckets by walking the whole tree from the root. The bucket index is the
			// atom size that the loop below prints and groups by.
			HybridTree.findUnclassifiedByAtomSize(bigTree, unclassifiedAtoms);
			// The total counts every bucket, including bucket 0, even though bucket 0 is never
			// grown below.
			int size = 0;
			for (ArrayList<Tree> u: unclassifiedAtoms) {
				size += u.size();
			}

			System.out.println("Unclassified Leaves at Stage " + currentDepth + ": " + size + " ");

			// Starts at atom size 1, so leaves in bucket 0 are reported in the total but keep no
			// children.
			for (int atomSize = 1; atomSize < unclassifiedAtoms.size(); atomSize++) {	

				// Besides saving time, this skip is required: the get(0) in the method choice
				// below would throw on an empty bucket.
				if (unclassifiedAtoms.get(atomSize).size() == 0) {
					continue;
				}
				System.out.print("Number of Lattice Model with Size " + atomSize + ": " 
						+ unclassifiedAtoms.get(atomSize).size());
				long start2 = System.nanoTime();

				// Only the first leaf of the bucket is checked, and the whole bucket follows that
				// choice. The test is >=, so a leaf whose pool size equals
				// IntraLatticeParallelism.triggerThreshold already takes Method 1.
				if (unclassifiedAtoms.get(atomSize).get(0).getPoolSize() >= IntraLatticeParallelism.triggerThreshold) {
					// Large lattices: grow children with the intra-lattice accelerator
					System.out.print(". Using Method 1. ");
					// Method 1 runs on the driver, one leaf after another, and passes parallelism
					// on to the accelerator for each leaf.
					for (Tree tree: unclassifiedAtoms.get(atomSize)) {
						// Children are computed before pruneLattice runs, because growing reads
						// the leaf's lattice and pruning comes afterwards.
						ArrayList<Tree> children = IntraLatticeAccelerator.increaseDepth(tree, 
								k, upsetThresholdUp, upsetThresholdLo, parallelism);
						tree.pruneLattice(); // Free memories
						tree.setChildren(children); // Assign children
					}
					
				} else {
					// Using Spark cluster to distribute
					System.out.print(". Using Method 2. ");
					// Each leaf is serialized to an executor with the default partition count, so
					// increaseDepth runs on a copy. The resulting children come back to the driver
					// only through collect.
					JavaRDD<Tree> rdd = sc.parallelize(unclassifiedAtoms.get(atomSize));
					// map keeps element order and collect returns the partitions in order, so
					// children.get(i) belongs to the i-th leaf of the bucket.
					List<ArrayList<Tree>> children = rdd.map(new Function<Tree, ArrayList<Tree>>(){
						@Override
						public ArrayList<Tree> call(Tree leaf) {
							return leaf.increaseDepth(broadcastK.value(), 
									broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
						}
					}).collect();
					
					// Attaches the collected children to the driver's own leaves, not the executor
					// copies, and prunes each driver leaf first, in the same order as Method 1.
					for (int i = 0; i < unclassifiedAtoms.get(atomSize).size(); i++) {
						unclassifiedAtoms.get(atomSize).get(i).pruneLattice(); // Free memories
						unclassifiedAtoms.get(atomSize).get(i).setChildren(children.get(i)); // Assign children
					}
				}

				long end2 = System.nanoTime();
				System.out.println("Took " + ((end2 - start2) / 1e9) + " seconds");

			}

			// Incremented after all buckets are done, so the stage number printed next counts
			// stages completed. For example, the first pass prints stage 1.
			currentDepth ++;
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + currentDepth 
					+ ", Time Consumption: " + ((end1 - start1) / 1e9) + " seconds");

			// The do-while always runs one stage, even when searchDepth1 is 0 or negative. With
			// searchDepth1 = 3, stages 1, 2 and 3 are built, and the loop breaks once currentDepth
			// reaches 3.
			if (currentDepth < searchDepth1) {
				continue;
			}

			break;

		} while (true);

		System.out.println("Finish Building the Big Tree");

		long timeStage1End = System.nanoTime();
		System.out.println("Total Executor Time For SingleTree Stage: " 
				+ (timeStage1End - timeStage1Begin) / 1e9 + " seconds");

		System.out.println("Start Analyzing The Big Tree..");

		// One list serves twice: it first collects the classified leaves only so they can be
		// counted, then it is cleared and refilled.
		ArrayList<Tree> unclassified = new ArrayList<Tree>();
		HybridTree.findClassified(bigTree, unclassified);
		System.out.println("Number Of Classified Sequences at Stage " + currentDepth + ":," + unclassified.size());
		unclassified.clear();

		// After this call the list holds the unclassified leaves, which the no-multitree branch
		// below prunes before its broadcast.
		HybridTree.findUnclassified(bigTree, unclassified);
		System.out.println("Number of Unclassified Sequences at Stage " + currentDepth + ":," + unclassified.size());

		// A nonzero searchDepth2 means the tree must grow deeper per true state on the executors,
		// taking the total depth to searchDepth1 + searchDepth2.
		if (searchDepth2 != 0) {

			System.out.println("\n\nStart Multitree Construction");
			long timeStage2Begin = System.nanoTime();

			System.out.print("Broadcasting Big Tree...");
			long broadcastBigTreeTime = System.nanoTime();
			// The broadcast happens only after driver growth has finished, so executors receive
			// the complete tree. This branch broadcasts it without the pruning pass the other
			// branch does.
			final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
			System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");

			final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
			// Tells each executor the stage whose unclassified leaves it must turn into
			// multitrees. This is the number of stages actually built, here equal to searchDepth1
			// when that is at least 1.
			final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(currentDepth);
			final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth1 + searchDepth2);
			// Every integer from 0 to 2^N − 1 is a true state, with bit positions standing for
			// pool members. For example, N = 4 gives the 16 states 0 to 15.
			ArrayList<Integer> copyOfE = new ArrayList<Integer>();
			// For each possible trueStates
			for (int i = 0; i < 1 << rootLattice.getPoolSize(); i++) {
				copyOfE.add(i);
			}

			// Distribute True States to Executors.
			JavaRDD<Integer> rddE = sc.parallelize(copyOfE, copyOfE.size());

			// The RDD above is parallelized with one partition per true state, so each state runs
			// as its own task. The reducer mutates its first argument, merging results and run
			// times, and returns it, so the partial TreeStats fold into one object.
			TreeStat statistics = rddE.map(multitreeEvaluation(broadcastBigTree, broadcastRootLattice,
					broadcastPoolStat, broadcastK, broadcastUpsetThresholdUp, broadcastUpsetThresholdLo,
					broadcastBranchProbabilityThreshold, broadcastSearchDepthStage1, broadcastSearchDepth, false)).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
				@Override
				public TreeStat call(TreeStat a, TreeStat b) {
					a.mergeResults(b);
					a.mergeRunTime(b);
					return a;
				}
			});

			// Averages the merged pruning record (index 1) over 2^N states. For example, with N =
			// 4 the merged pruning record is divided by 16.
			System.out.println("Executor: Average Tree Pruning Time:,"
					+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			System.out.println("Executor: Average Analysis Time:,"
					+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			// Measured on the driver after the reduce returns, so it includes broadcast,
			// scheduling and merging, not just executor work.
			long executorEndTime = System.nanoTime();
			System.out.println("Executor Time For MultiTree Stages:," + (executorEndTime - timeStage2Begin) / 1e9
					+ " seconds\n\n");
			System.out.println("Total Executor Time:," + (executorEndTime - timeStage1Begin) / 1e9
					+ " seconds\n\n");

			System.out.println("***\n***\n***\n***");

			// The depth passed here is the intended total, searchDepth1 + searchDepth2, not the
			// count of driver stages.
			statistics.outputStat(filename, searchDepth1 + searchDepth2, k, rootLattice.getPoolSize(), outputSummary);		

			// Returning here keeps the prune-and-evaluate path below from running a second time
			// over the same tree.
			return;
		}

		// If no multitrees are grown, then prune the tree, then evaluate
		for (Tree u: unclassified) {
			// This pruning happens before the broadcast below, so the tree that is serialized to
			// the executors carries its unclassified leaves already pruned.
			u.pruneLattice();
		}

		System.out.println("Start Evaluating for Statistics...");

		System.out.print("Broadcasting Pruned Big Tree...");
		long broadcastBigTreeTime = System.nanoTime();
		// Broadcast after pruning; any later change on the driver would not reach the executors'
		// copy.
		final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
		System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");

		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
		// In this branch searchDepth2 is 0, so the depth passed to parse is just searchDepth1.
		final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth1 + searchDepth2);
		long start = System.nanoTime();
		ArrayList<Integer> copyOfE = new ArrayList<Integer>();
		// For each possible trueStates
		for (int i = 0; i < 1 << rootLattice.getPoolSize(); i++) {
			copyOfE.add(i);
		}

		// Distribute to Executors
		JavaRDD<Integer> rddE = sc.parallelize(copyOfE);

		// Here the parallelize above uses the default partitioning rather than one partition per
		// state. Each task applies its true state to the broadcast tree and parses it with weight
		// 1.0, and no multitrees are grown.
		TreeStat statistics = rddE.map(new Function<Integer, TreeStat>() {

			@Override
			public TreeStat call(Integer trueState) {
				// Apply Function to each trueState
				// initiate timestamp counter array for calculating runtime
				double runTime[] = new double[3];
				// prune tree
				long runTimeBegin = System.nanoTime();
				// Runs against the broadcast value held on the executor. Only the returned tree is
				// parsed.
				Tree bigTreeAfterTrueState = broadcastBigTree.value()
						.applyTrueState(broadcastRootLattice.value(),
								trueState, broadcastBranchProbabilityThreshold.value());
				long runTimeEnd = System.nanoTime();				
				runTime[1] = (runTimeEnd - runTimeBegin) / 1e9;

				runTimeBegin = System.nanoTime();
				// Evaluate the tree for this true state.
				TreeStat ret = bigTreeAfterTrueState.parse(broadcastPoolStat.value(), 
						trueState, broadcastBranchProbabilityThreshold.value(), 
						broadcastK.value(), broadcastSearchDepth.value(), 1.0);
				
				runTimeEnd = System.nanoTime();				
				runTime[2] = (runTimeEnd - runTimeBegin) / 1e9;	

				// The runtime array travels inside the TreeStat, so the reduce can merge run times
				// along with results.
				ret.setRunTimeRecord(runTime);

				return ret;
			}
		}).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
			@Override
			public TreeStat call(TreeStat a, TreeStat b) {
				a.mergeResults(b);
				a.mergeRunTime(b);
				return a;
			}
		});
		
		System.out.println("Executor: Average Tree Pruning Time:,"
				+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		System.out.println("Executor: Average Analysis Time:,"
				+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		long end = System.nanoTime();
		System.out.println("Evaluation Time:," + (end - start) / 1e9
				+ " seconds\n\n");
		System.out.println("Total Executor Time:," + (end - timeStage1Begin) / 1e9
				+ " seconds\n\n");

		System.out.println("***\n***\n***\n***");

		// Writes the merged statistics. Unlike the multitree branch, this path reaches the end of
		// the method rather than returning early.
		statistics.outputStat(filename, searchDepth1 + searchDepth2, k, rootLattice.getPoolSize(), outputSummary);

	}
	
/**
 * Like startSimulation, but with a single target depth. Growth also stops once the size estimate
 * reaches 4096 MB. Multitrees are grown only when growth stopped short of searchDepth; otherwise
 * the tree is pruned and parsed over all 2^N states.
 */
public static void startSimulationAdaptive(String latticeType, PoolStat poolStat, int k, int searchDepth, 
			double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, 
			String filename, boolean outputSummary,final int parallelism) {

		// Each entry point gets the same shared context; none of them stops it.
		JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		final Lattice rootLattice = LatticeFactory.create(latticeType, poolStat);

		System.out.println("Hybrid Tree Scheme: " + k + "-step Lookahead Halving Algorithm Simulation");
		System.out.println("N = " + rootLattice.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double d: poolStat.getPrior()) {
			System.out.print(d + " ");
		}
		System.out.println();


		// The overall timer starts after the lattice is built and the prior is printed, so lattice
		// creation is not counted.
		long timeStage1Begin = System.nanoTime();

		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);

		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		int currentDepth = 0;
		// Built just as in startSimulation: the root holds its own copy of the lattice, and the
		// loop below keeps extending this one tree.
		final Tree bigTree = TreeFactory.create("HybridTree", LatticeFactory.copy(rootLattice, 1), null, null, k, 0, 
				upsetThresholdUp, upsetThresholdLo, 0);

		// Broadcast the root lattice and parameters to the executors.
		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(rootLattice, 0));
		// The same broadcasts as in startSimulation, made once before growth and shared by both
		// branches below.
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp); // Upset threshold
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo); 

		// Holds the latest size estimate in megabytes. It is overwritten after every stage and
		// read only by the loop test.
		long bigTreeSize = 0;
		// Build a deep tree up to specified search depth, while the tree stays below 4096 MB.
		do {
			long start1 = System.nanoTime();
			// Fresh buckets 0 to N at each stage, because the previous stage's leaves now have
			// children.
			ArrayList<ArrayList<Tree>> unclassifiedAtoms = new ArrayList<ArrayList<Tree>>();

			for (int atomSize = 0; atomSize < rootLattice.getPoolSize() + 1; atomSize++) {
				ArrayList<Tree> unclassified = new ArrayList<Tree>();
				unclassifiedAtoms.add(unclassified);
			}

			// Walks the current tree and buckets its unclassified leaves by atom size.
			HybridTree.findUnclassifiedByAtomSize(bigTree, unclassifiedAtoms);
			int size = 0;
			for (ArrayList<Tree> u: unclassifiedAtoms) {
				size += u.size();
			}

			System.out.println("Unclassified Leaves at Stage " + currentDepth + ": " + size + " ");

			// Bucket 0 is skipped for growth, as in startSimulation.
			for (int atomSize = 1; atomSize < unclassifiedAtoms.size(); atomSize++) {

				if (unclassifiedAtoms.get(atomSize).size() == 0) {
					continue;
				}

				System.out.print("Number of Lattice Model with Size " + atomSize + ": " 
						+ unclassifiedAtoms.get(atomSize).size());
				long start2 = System.nanoTime();

				// The method choice comes from the first leaf's pool size only, as in
				// startSimulation.
				if (unclassifiedAtoms.get(atomSize).get(0).getPoolSize() >= IntraLatticeParallelism.triggerThreshold) {
					// Large lattices: grow children with the intra-lattice accelerator
					System.out.print(". Using Method 1. ");
					for (Tree tree: unclassifiedAtoms.get(atomSize)) {
						ArrayList<Tree> children = IntraLatticeAccelerator.increaseDepth(tree, 
								k, upsetThresholdUp, upsetThresholdLo, parallelism);
						tree.pruneLattice(); // Free memories
						tree.setChildren(children); // Assign children
					}

				} else {
					// Using Spark cluster to distribute
					System.out.print(". Using Method 2. ");
					// unpersist returns this same RDD, so the map below runs over the bucket's
					// leaves exactly as in startSimulation.
					JavaRDD<Tree> rdd = sc.parallelize(unclassifiedAtoms.get(atomSize)).unpersist();
					List<ArrayList<Tree>> children = rdd.map(new Function<Tree, ArrayList<Tree>>(){
						@Override
						public ArrayList<Tree> call(Tree leaf) {
							return leaf.increaseDepth(broadcastK.value(), 
									broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
						}
					}).collect();
					
					// The list index lines up with the collected order, so the i-th leaf receives
					// its own children.
					for (int i = 0; i < unclassifiedAtoms.get(atomSize).size(); i++) {
						unclassifiedAtoms.get(atomSize).get(i).pruneLattice(); // Free memories
						unclassifiedAtoms.get(atomSize).get(i).setChildren(children.get(i)); // Assign children
					}
				}

				long end2 = System.nanoTime();
				System.out.println("Took " + ((end2 - start2) / 1e9) + " seconds");

			}

			// Counts completed stages. This value decides which branch runs after the loop.
			currentDepth ++;
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + currentDepth 
					+ ", Time Consumption: " + ((end1 - start1) / 1e9) + " seconds");

			// SizeEstimator reports bytes, and the long division floors to whole megabytes. For
			// example, 5,000,000,000 bytes gives 4768 MB, which stops growth.
			bigTreeSize = SizeEstimator.estimate(bigTree) / 1024 / 1024;

			// Growth continues only while both limits hold. For example, with searchDepth = 5 and
			// an estimate of 4100 MB after stage 3, the loop breaks with currentDepth = 3.
			if (bigTreeSize < 4096 && currentDepth < searchDepth) {
				continue;
			}

			break;

		} while (true);

		System.out.println("Finish Building the Big Tree");

		long timeStage1End = System.nanoTime();
		System.out.println("Total Executor Time For SingleTree Stage: " 
				+ (timeStage1End - timeStage1Begin) / 1e9 + " seconds");

		System.out.println("Start Analyzing The Big Tree..");

		// Reused as in startSimulation: first for the classified count, then for the unclassified
		// leaves.
		ArrayList<Tree> unclassified = new ArrayList<Tree>();
		HybridTree.findClassified(bigTree, unclassified);
		System.out.println("Number Of Classified Sequences at Stage " + currentDepth + ":," + unclassified.size());
		unclassified.clear();

		HybridTree.findUnclassified(bigTree, unclassified);
		System.out.println("Number of Unclassified Sequences at Stage " + currentDepth + ":," + unclassified.size());

		// Growth that stopped on size leaves currentDepth below searchDepth, so the remaining
		// levels are grown per true state. Reaching searchDepth sends control to the
		// prune-and-evaluate path instead.
		if (searchDepth != currentDepth) {

			
			
			System.out.println("\n\nStart Multitree Construction");
			long timeStage2Begin = System.nanoTime();

			long broadcastBigTreeTime = System.nanoTime();
			System.out.print("Broadcasting Big Tree...");
			final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
			System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");
			final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
			// The number of stages actually built, which can be fewer than searchDepth when the
			// size limit ended growth.
			final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(currentDepth);
			// The full target depth that the multitrees grow toward.
			final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth);
			ArrayList<Integer> copyOfE = new ArrayList<Integer>();
			// For each possible trueStates
			for (int i = 0; i < 1 << rootLattice.getPoolSize(); i++) {
				copyOfE.add(i);
			}

			// Distribute True States to Executors.
			JavaRDD<Integer> rddE = sc.parallelize(copyOfE, copyOfE.size());

			// Maps every state with symmetric = false, so each parse has weight 1.0. The states go
			// out one partition each.
			TreeStat statistics = rddE.map(multitreeEvaluation(broadcastBigTree, broadcastRootLattice,
					broadcastPoolStat, broadcastK, broadcastUpsetThresholdUp, broadcastUpsetThresholdLo,
					broadcastBranchProbabilityThreshold, broadcastSearchDepthStage1, broadcastSearchDepth, false)).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
				@Override
				public TreeStat call(TreeStat a, TreeStat b) {
					a.mergeResults(b);
					a.mergeRunTime(b);
					return a;
				}
			});

			// Divides the merged pruning time by 2^N, matching the number of states mapped here.
			System.out.println("Executor: Average Tree Pruning Time:,"
					+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			System.out.println("Executor: Average Analysis Time:,"
					+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			long executorEndTime = System.nanoTime();
			System.out.println("Executor Time For MultiTree Stages:," + (executorEndTime - timeStage2Begin) / 1e9
					+ " seconds\n\n");
			System.out.println("Total Executor Time:," + (executorEndTime - timeStage1Begin) / 1e9
					+ " seconds\n\n");

			System.out.println("***\n***\n***\n***");

			// Reports searchDepth as the depth, whichever limit ended growth.
			statistics.outputStat(filename, searchDepth, k, rootLattice.getPoolSize(), outputSummary);		

			return;
		}

		// If no multitrees are grown, then prune the tree, then evaluate
		for (Tree u: unclassified) {
			// Reached only when currentDepth equals searchDepth. Unclassified leaves are pruned
			// before the tree is broadcast.
			u.pruneLattice();
		}

		System.out.println("Start Evaluating for Statistics...");

		long broadcastBigTreeTime = System.nanoTime();
		System.out.print("Broadcasting Pruned Big Tree...");
		final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
		System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");

		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
		// Here currentDepth equals searchDepth, so parse below receives the full depth through
		// this stage-one handle.
		final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(currentDepth);
		long start = System.nanoTime();
		ArrayList<Integer> copyOfE = new ArrayList<Integer>();
		// For each possible trueStates
		for (int i = 0; i < 1 << rootLattice.getPoolSize(); i++) {
			copyOfE.add(i);
		}

		// Distribute to Executors
		JavaRDD<Integer> rddE = sc.parallelize(copyOfE);

		// Parses all 2^N states with weight 1.0 and grows no multitrees.
		TreeStat statistics = rddE.map(new Function<Integer, TreeStat>() {

			@Override
			public TreeStat call(Integer trueState) {
				// Apply Function to each trueState
				// initiate timestamp counter array for calculating runtime
				double runTime[] = new double[3];
				// prune tree
				long runTimeBegin = System.nanoTime();
				// Applies the true state to the executor's broadcast copy of the pruned tree.
				Tree bigTreeAfterTrueState = broadcastBigTree.value()
						.applyTrueState(broadcastRootLattice.value(),
								trueState, broadcastBranchProbabilityThreshold.value());
				long runTimeEnd = System.nanoTime();				
				runTime[1] = (runTimeEnd - runTimeBegin) / 1e9;

				runTimeBegin = System.nanoTime();
				// Evaluate the tree for this true state.
				TreeStat ret = bigTreeAfterTrueState.parse(broadcastPoolStat.value(), 
						trueState, broadcastBranchProbabilityThreshold.value(), 
						broadcastK.value(), broadcastSearchDepthStage1.value(), 1.0);
				
				runTimeEnd = System.nanoTime();				
				runTime[2] = (runTimeEnd - runTimeBegin) / 1e9;	

				// Attaching the times lets the reducer merge them together with the parse
				// statistics.
				ret.setRunTimeRecord(runTime);

				return ret;
			}
		}).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
			@Override
			public TreeStat call(TreeStat a, TreeStat b) {
				a.mergeResults(b);
				a.mergeRunTime(b);
				return a;
			}
		});

		System.out.println("Executor: Average Tree Pruning Time:,"
				+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		System.out.println("Executor: Average Analysis Time:,"
				+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		long end = System.nanoTime();
		System.out.println("Evaluation Time:," + (end - start) / 1e9
				+ " seconds\n\n");
		System.out.println("Total Executor Time:," + (end - timeStage1Begin) / 1e9
				+ " seconds\n\n");

		System.out.println("***\n***\n***\n***");

		// Writes the merged statistics under the target depth.
		statistics.outputStat(filename, searchDepth, k, rootLattice.getPoolSize(), outputSummary);

	}

/**
 * Combines the size-limited growth of startSimulationAdaptive with symmetric evaluation. When
 * growth stops on size, only the lattice's symmetric true states are mapped, each weighted by a
 * binomial count. When growth reaches searchDepth, all 2^N states are parsed with weight 1.0.
 */
public static void startSymmetricSimulationAdaptive(String latticeType, PoolStat poolStat, int k, 
			int searchDepth, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, 
			String filename, boolean outputSummary, final int parallelism) {

		JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		// rootLattice stays on the driver here; it is the source of the symmetric true states used
		// in the multitree branch.
		final Lattice rootLattice = LatticeFactory.create(latticeType, poolStat);

		System.out.println("Hybrid Tree Scheme: " + k + "-step Lookahead Halving Algorithm Simulation");
		System.out.println("N = " + rootLattice.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double d: poolStat.getPrior()) {
			System.out.print(d + " ");
		}
		System.out.println();


		long timeStage1Begin = System.nanoTime();

		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);

		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		int currentDepth = 0;
		// The root starts at depth 0 and grows in place through setChildren at every stage.
		final Tree bigTree = TreeFactory.create("HybridTree", LatticeFactory.copy(rootLattice, 1), null, null, k, 0, 
				upsetThresholdUp, upsetThresholdLo, 0);

		// Broadcast the root lattice and parameters to the executors.
		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(rootLattice, 0));
		// Broadcast once, before growth; both branches read these handles.
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp); // Upset threshold
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo); 

		long bigTreeSize = 0;
		// Build a deep tree up to specified search depth, while the tree stays below 4096 MB.
		do {
			long start1 = System.nanoTime();
			// N + 1 buckets by atom size, rebuilt at each stage.
			ArrayList<ArrayList<Tree>> unclassifiedAtoms = new ArrayList<ArrayList<Tree>>();

			for (int atomSize = 0; atomSize < rootLattice.getPoolSize() + 1; atomSize++) {
				ArrayList<Tree> unclassified = new ArrayList<Tree>();
				unclassifiedAtoms.add(unclassified);
			}

			// Collects this stage's unclassified leaves from the whole tree.
			HybridTree.findUnclassifiedByAtomSize(bigTree, unclassifiedAtoms);
			int size = 0;
			for (ArrayList<Tree> u: unclassifiedAtoms) {
				size += u.size();
			}

			System.out.println("Unclassified Leaves at Stage " + currentDepth + ": " + size + " ");

			// Bucket 0 is counted in the total but never grown.
			for (int atomSize = 1; atomSize < unclassifiedAtoms.size(); atomSize++) {

				if (unclassifiedAtoms.get(atomSize).size() == 0) {
					continue;
				}

				System.out.print("Number of Lattice Model with Size " + atomSize + ": " 
						+ unclassifiedAtoms.get(atomSize).size());
				long start2 = System.nanoTime();

				// The first leaf's pool size picks Method 1 or Method 2 for the whole bucket.
				if (unclassifiedAtoms.get(atomSize).get(0).getPoolSize() >= IntraLatticeParallelism.triggerThreshold) {
					// Large lattices: grow children with the intra-lattice accelerator
					System.out.print(". Using Method 1. ");
					for (Tree tree: unclassifiedAtoms.get(atomSize)) {
						ArrayList<Tree> children = IntraLatticeAccelerator.increaseDepth(tree, 
								k, upsetThresholdUp, upsetThresholdLo, parallelism);
						tree.pruneLattice(); // Free memories
						tree.setChildren(children); // Assign children
					}

				} else {
					// Using Spark cluster to distribute
					System.out.print(". Using Method 2. ");
					// The leaves are copied to executors, and only the children come back to the
					// driver.
					JavaRDD<Tree> rdd = sc.parallelize(unclassifiedAtoms.get(atomSize)).unpersist();
					List<ArrayList<Tree>> children = rdd.map(new Function<Tree, ArrayList<Tree>>(){
						@Override
						public ArrayList<Tree> call(Tree leaf) {
							return leaf.increaseDepth(broadcastK.value(), 
									broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
						}
					}).collect();
					
					// Attaches children to the driver's leaves in collected order, after pruning
					// each leaf.
					for (int i = 0; i < unclassifiedAtoms.get(atomSize).size(); i++) {
						unclassifiedAtoms.get(atomSize).get(i).pruneLattice(); // Free memories
						unclassifiedAtoms.get(atomSize).get(i).setChildren(children.get(i)); // Assign children
					}
				}

				long end2 = System.nanoTime();
				System.out.println("Took " + ((end2 - start2) / 1e9) + " seconds");

			}

			// The count of completed stages, compared against searchDepth below.
			currentDepth ++;
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + currentDepth 
					+ ", Time Consumption: " + ((end1 - start1) / 1e9) + " seconds");

			bigTreeSize = SizeEstimator.estimate(bigTree) / 1024 / 1024;
			// Printed at every stage, so the log shows how close growth came to the 4096 MB limit.
			System.out.println("Big Tree Size: " + bigTreeSize + " MB");

			// Stops at searchDepth or when the estimate reaches 4096 MB or more, whichever comes
			// first.
			if (bigTreeSize < 4096 && currentDepth < searchDepth) {
				continue;
			}

			break;

		} while (true);

		System.out.println("Finish Building the Big Tree");

		long timeStage1End = System.nanoTime();
		System.out.println("Total Executor Time For SingleTree Stage: " 
				+ (timeStage1End - timeStage1Begin) / 1e9 + " seconds");

		System.out.println("Start Analyzing The Big Tree..");

		// First counts the classified leaves; after clear it is reused for the unclassified ones.
		ArrayList<Tree> unclassified = new ArrayList<Tree>();
		HybridTree.findClassified(bigTree, unclassified);
		System.out.println("Number Of Classified Sequences at Stage " + currentDepth + ":," + unclassified.size());
		unclassified.clear();

		HybridTree.findUnclassified(bigTree, unclassified);
		System.out.println("Number of Unclassified Sequences at Stage " + currentDepth + ":," + unclassified.size());

		// Only a size-limited stop leads here, and that is the only case in which symmetric states
		// are used.
		if (searchDepth != currentDepth) {

			
			
			System.out.println("\n\nStart Multitree Construction");
			long timeStage2Begin = System.nanoTime();

			long broadcastBigTreeTime = System.nanoTime();
			System.out.print("Broadcasting Big Tree...");
			final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
			System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");
			final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
			// Fixes the stage whose unclassified leaves the executors extend into multitrees.
			final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(currentDepth);
			final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth);

			
			// Symmetric true states generated by the lattice
			ArrayList<Integer> copyOfE = rootLattice.generateSymmetricTrueStates();
			
			// Distribute True States to Executors.
			JavaRDD<Integer> rddE = sc.parallelize(copyOfE, copyOfE.size());

			// The RDD holds only the lattice's symmetric true states, one partition each. With
			// symmetric = true, each parse is weighted by binomial(N, set bits). For example, with
			// N = 4, state 3 has two set bits and weight 6.
			TreeStat statistics = rddE.map(multitreeEvaluation(broadcastBigTree, broadcastRootLattice,
					broadcastPoolStat, broadcastK, broadcastUpsetThresholdUp, broadcastUpsetThresholdLo,
					broadcastBranchProbabilityThreshold, broadcastSearchDepthStage1, broadcastSearchDepth, true)).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
				@Override
				public TreeStat call(TreeStat a, TreeStat b) {
					a.mergeResults(b);
					a.mergeRunTime(b);
					return a;
				}
			});

			// The divisor here is 2^N, taken from the root lattice's pool size.
			System.out.println("Executor: Average Tree Pruning Time:,"
					+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			System.out.println("Executor: Average Analysis Time:,"
					+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			long executorEndTime = System.nanoTime();
			System.out.println("Executor Time For MultiTree Stages:," + (executorEndTime - timeStage2Begin) / 1e9
					+ " seconds\n\n");
			System.out.println("Total Executor Time:," + (executorEndTime - timeStage1Begin) / 1e9
					+ " seconds\n\n");

			System.out.println("***\n***\n***\n***");

			// Writes the weighted, merged statistics under the target depth.
			statistics.outputStat(filename, searchDepth, k, rootLattice.getPoolSize(), outputSummary);		

			return;
		}

		// If no multitrees are grown, then prune the tree, then evaluate
		for (Tree u: unclassified) {
			// In this branch growth reached searchDepth, so the pruned tree is evaluated over
			// every state.
			u.pruneLattice();
		}

		System.out.println("Start Evaluating for Statistics...");

		long broadcastBigTreeTime = System.nanoTime();
		System.out.print("Broadcasting Pruned Big Tree...");
		final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
		System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");

		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
		// Equal to searchDepth in this branch; it is passed to parse as the depth.
		final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(currentDepth);
		long start = System.nanoTime();
		ArrayList<Integer> copyOfE = new ArrayList<Integer>();
		// For each possible trueStates
		for (int i = 0; i < 1 << rootLattice.getPoolSize(); i++) {
			copyOfE.add(i);
		}

		// Distribute to Executors
		JavaRDD<Integer> rddE = sc.parallelize(copyOfE);

		// Unlike the symmetric multitree branch, this maps all 2^N states with weight 1.0.
		TreeStat statistics = rddE.map(new Function<Integer, TreeStat>() {

			@Override
			public TreeStat call(Integer trueState) {
				// Apply Function to each trueState
				// initiate timestamp counter array for calculating runtime
				double runTime[] = new double[3];
				// prune tree
				long runTimeBegin = System.nanoTime();
				// Pruning for the true state is timed separately from the parse.
				Tree bigTreeAfterTrueState = broadcastBigTree.value()
						.applyTrueState(broadcastRootLattice.value(),
								trueState, broadcastBranchProbabilityThreshold.value());
				long runTimeEnd = System.nanoTime();				
				runTime[1] = (runTimeEnd - runTimeBegin) / 1e9;

				runTimeBegin = System.nanoTime();
				// Evaluate the tree for this true state.
				TreeStat ret = bigTreeAfterTrueState.parse(broadcastPoolStat.value(), 
						trueState, broadcastBranchProbabilityThreshold.value(), 
						broadcastK.value(), broadcastSearchDepthStage1.value(), 1.0);
				
				runTimeEnd = System.nanoTime();				
				runTime[2] = (runTimeEnd - runTimeBegin) / 1e9;	

				// Both timings ride on the returned TreeStat into the reduce.
				ret.setRunTimeRecord(runTime);

				return ret;
			}
		}).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
			@Override
			public TreeStat call(TreeStat a, TreeStat b) {
				a.mergeResults(b);
				a.mergeRunTime(b);
				return a;
			}
		});

		System.out.println("Executor: Average Tree Pruning Time:,"
				+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		System.out.println("Executor: Average Analysis Time:,"
				+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		long end = System.nanoTime();
		System.out.println("Evaluation Time:," + (end - start) / 1e9
				+ " seconds\n\n");
		System.out.println("Total Executor Time:," + (end - timeStage1Begin) / 1e9
				+ " seconds\n\n");

		System.out.println("***\n***\n***\n***");

		// Output uses searchDepth and the merged statistics.
		statistics.outputStat(filename, searchDepth, k, rootLattice.getPoolSize(), outputSummary);

	}

	
	
	
	
	/**
	 * Like startSimulation, with fixed searchDepth1 driver stages, except that the multitree
	 * branch maps only the lattice's symmetric true states, each weighted by a binomial count.
	 * With searchDepth2 = 0 it parses all 2^N states with weight 1.0.
	 */
	public static void startSymmetricSimulation(String latticeType, PoolStat poolStat, int k, int searchDepth1, 
			int searchDepth2, double upsetThresholdUp, double upsetThresholdLo, double branchProbabilityThreshold, 
			String filename, boolean outputSummary, final int parallelism) {

		JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		// Kept on the driver; it supplies N and, in the multitree branch, the symmetric states.
		final Lattice rootLattice = LatticeFactory.create(latticeType, poolStat);

		System.out.println("Hybrid Tree Scheme: " + k + "-step Lookahead Halving Algorithm Simulation");
		System.out.println("N = " + rootLattice.getPoolSize());
		System.out.println("Prior Probabilities:");
		for (double d: poolStat.getPrior()) {
			System.out.print(d + " ");
		}
		System.out.println();

		long timeStage1Begin = System.nanoTime();

		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);

		// Prints the total depth, unlike startSimulation, which prints only searchDepth1.
		System.out.println("k = " + k + ", Number of Stage = " + (searchDepth1
				+ searchDepth2));
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		int currentDepth = 0;
		// The root of the driver tree, which the loop extends in place.
		final Tree bigTree = TreeFactory.create("HybridTree", LatticeFactory.copy(rootLattice, 1), null, null, k, 0, 
				upsetThresholdUp, upsetThresholdLo, 0);

		// Broadcast the root lattice and parameters to the executors.
		final Broadcast<Lattice> broadcastRootLattice = sc.broadcast(LatticeFactory.copy(rootLattice, 0));
		// Shared by the growth closures and the evaluation closures alike.
		final Broadcast<PoolStat> broadcastPoolStat = sc.broadcast(poolStat);
		final Broadcast<Integer> broadcastK = sc.broadcast(k);
		final Broadcast<Double> broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp); // Upset threshold
		final Broadcast<Double> broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo); 

		// Build a deep tree up to specified search depth.
		do {
			long start1 = System.nanoTime();
			// Buckets 0 to N, rebuilt at each stage.
			ArrayList<ArrayList<Tree>> unclassifiedAtoms = new ArrayList<ArrayList<Tree>>();

			for (int atomSize = 0; atomSize < rootLattice.getPoolSize() + 1; atomSize++) {
				ArrayList<Tree> unclassified = new ArrayList<Tree>();
				unclassifiedAtoms.add(unclassified);
			}

			// Fills the buckets from the current tree.
			HybridTree.findUnclassifiedByAtomSize(bigTree, unclassifiedAtoms);
			int size = 0;
			for (ArrayList<Tree> u: unclassifiedAtoms) {
				size += u.size();
			}

			System.out.println("Unclassified Leaves at Stage " + currentDepth + ": " + size + " ");

			// Growth skips bucket 0.
			for (int atomSize = 1; atomSize < unclassifiedAtoms.size(); atomSize++) {	

				if (unclassifiedAtoms.get(atomSize).size() == 0) {
					continue;
				}

				System.out.print("Number of Lattice Model with Size " + atomSize + ": " 
						+ unclassifiedAtoms.get(atomSize).size());
				long start2 = System.nanoTime();

				// The first leaf decides the method for its bucket.
				if (unclassifiedAtoms.get(atomSize).get(0).getPoolSize() >= IntraLatticeParallelism.triggerThreshold) {
					// Large lattices: grow children with the intra-lattice accelerator
					System.out.print(". Using Method 1. ");
					for (Tree tree: unclassifiedAtoms.get(atomSize)) {
						ArrayList<Tree> children = IntraLatticeAccelerator.increaseDepth(tree, 
								k, upsetThresholdUp, upsetThresholdLo, parallelism);
						tree.pruneLattice(); // Free memories
						tree.setChildren(children); // Assign children
					}
					
				} else {
					// Using Spark cluster to distribute
					System.out.print(". Using Method 2. ");
					// Grows the bucket's leaves on executors and collects their children.
					JavaRDD<Tree> rdd = sc.parallelize(unclassifiedAtoms.get(atomSize)).unpersist();
					List<ArrayList<Tree>> children = rdd.map(new Function<Tree, ArrayList<Tree>>(){
						@Override
						public ArrayList<Tree> call(Tree leaf) {
							return leaf.increaseDepth(broadcastK.value(), 
									broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
						}
					}).collect();
					
					// Assigns children to the i-th leaf in collected order.
					for (int i = 0; i < unclassifiedAtoms.get(atomSize).size(); i++) {
						unclassifiedAtoms.get(atomSize).get(i).pruneLattice(); // Free memories
						unclassifiedAtoms.get(atomSize).get(i).setChildren(children.get(i)); // Assign children
					}
				}

				long end2 = System.nanoTime();
				System.out.println("Took " + ((end2 - start2) / 1e9) + " seconds");

			}

			// Completed-stage counter.
			currentDepth ++;
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + currentDepth 
					+ ", Time Consumption: " + ((end1 - start1) / 1e9) + " seconds");

			// The do-while builds at least one stage, then stops once searchDepth1 stages exist.
			if (currentDepth < searchDepth1) {
				continue;
			}

			break;

		} while (true);

		System.out.println("Finish Building the Big Tree");

		long timeStage1End = System.nanoTime();
		System.out.println("Total Executor Time For SingleTree Stage: " 
				+ (timeStage1End - timeStage1Begin) / 1e9 + " seconds");

		System.out.println("Start Analyzing The Big Tree..");

		// Reused: first for the classified count, then for the unclassified leaves.
		ArrayList<Tree> unclassified = new ArrayList<Tree>();
		HybridTree.findClassified(bigTree, unclassified);
		System.out.println("Number Of Classified Sequences at Stage " + currentDepth + ":," + unclassified.size());
		unclassified.clear();

		HybridTree.findUnclassified(bigTree, unclassified);
		System.out.println("Number of Unclassified Sequences at Stage " + currentDepth + ":," + unclassified.size());

		// A nonzero searchDepth2 selects symmetric multitree evaluation.
		if (searchDepth2 != 0) {

			System.out.println("\n\nStart Multitree Construction");
			long timeStage2Begin = System.nanoTime();

			long broadcastBigTreeTime = System.nanoTime();
			System.out.print("Broadcasting Big Tree...");
			final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
			System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");
			final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
			// The stage at which the multitrees start.
			final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(currentDepth);
			// The total depth the multitrees grow toward.
			final Broadcast<Integer> broadcastSearchDepth = sc.broadcast(searchDepth1 + searchDepth2);
			
			// Symmetric true states generated by the lattice
			ArrayList<Integer> copyOfE = rootLattice.generateSymmetricTrueStates();
			
			// Distribute True States to Executors.
			JavaRDD<Integer> rddE = sc.parallelize(copyOfE, copyOfE.size());

			// Maps the symmetric states with symmetric = true, so each parse is weighted by
			// binomial(N, bitCount(state)).
			TreeStat statistics = rddE.map(multitreeEvaluation(broadcastBigTree, broadcastRootLattice,
					broadcastPoolStat, broadcastK, broadcastUpsetThresholdUp, broadcastUpsetThresholdLo,
					broadcastBranchProbabilityThreshold, broadcastSearchDepthStage1, broadcastSearchDepth, true)).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
				@Override
				public TreeStat call(TreeStat a, TreeStat b) {
					a.mergeResults(b);
					a.mergeRunTime(b);
					return a;
				}
			});

			// Averages over 2^N using the root lattice's pool size.
			System.out.println("Executor: Average Tree Pruning Time:,"
					+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			System.out.println("Executor: Average Analysis Time:,"
					+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
			long executorEndTime = System.nanoTime();
			System.out.println("Executor Time For MultiTree Stages:," + (executorEndTime - timeStage2Begin) / 1e9
					+ " seconds\n\n");
			System.out.println("Total Executor Time:," + (executorEndTime - timeStage1Begin) / 1e9
					+ " seconds\n\n");

			System.out.println("***\n***\n***\n***");

			// Reports the total depth searchDepth1 + searchDepth2.
			statistics.outputStat(filename, searchDepth1 + searchDepth2, k, rootLattice.getPoolSize(), outputSummary);		

			return;
		}

		// If no multitrees are grown, then prune the tree, then evaluate
		for (Tree u: unclassified) {
			// Pruned before the broadcast so that executors receive the pruned leaves.
			u.pruneLattice();
		}

		System.out.println("Start Evaluating for Statistics...");

		long broadcastBigTreeTime = System.nanoTime();
		System.out.print("Broadcasting Pruned Big Tree...");
		final Broadcast<Tree> broadcastBigTree = sc.broadcast(bigTree);
		System.out.println(" Took " + ((System.nanoTime() - broadcastBigTreeTime)/1e9) + " Seconds");

		final Broadcast<Double> broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);// Set Branch Probability Threshold
		// Equals searchDepth1 in this branch; it is the depth passed to parse.
		final Broadcast<Integer> broadcastSearchDepthStage1 = sc.broadcast(currentDepth);
		long start = System.nanoTime();
		ArrayList<Integer> copyOfE = new ArrayList<Integer>();
		// For each possible trueStates
		for (int i = 0; i < 1 << rootLattice.getPoolSize(); i++) {
			copyOfE.add(i);
		}

		// Distribute to Executors
		JavaRDD<Integer> rddE = sc.parallelize(copyOfE);

		// Every state from 0 to 2^N − 1 is parsed with weight 1.0.
		TreeStat statistics = rddE.map(new Function<Integer, TreeStat>() {

			@Override
			public TreeStat call(Integer trueState) {
				// Apply Function to each trueState
				// initiate timestamp counter array for calculating runtime
				double runTime[] = new double[3];
				// prune tree
				long runTimeBegin = System.nanoTime();
				// Applies each true state to the broadcast pruned tree.
				Tree bigTreeAfterTrueState = broadcastBigTree.value()
						.applyTrueState(broadcastRootLattice.value(),
								trueState, broadcastBranchProbabilityThreshold.value());
				long runTimeEnd = System.nanoTime();				
				runTime[1] = (runTimeEnd - runTimeBegin) / 1e9;

				runTimeBegin = System.nanoTime();
				// Evaluate the tree for this true state.
				TreeStat ret = bigTreeAfterTrueState.parse(broadcastPoolStat.value(), 
						trueState, broadcastBranchProbabilityThreshold.value(), 
						broadcastK.value(), broadcastSearchDepthStage1.value(), 1.0);
				
				runTimeEnd = System.nanoTime();				
				runTime[2] = (runTimeEnd - runTimeBegin) / 1e9;	

				// The runtime record is merged along with the results.
				ret.setRunTimeRecord(runTime);

				return ret;
			}
		}).reduce(new Function2<TreeStat, TreeStat, TreeStat>() {
			@Override
			public TreeStat call(TreeStat a, TreeStat b) {
				a.mergeResults(b);
				a.mergeRunTime(b);
				return a;
			}
		});

		System.out.println("Executor: Average Tree Pruning Time:,"
				+ statistics.getRuntimeRecord()[1] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		System.out.println("Executor: Average Analysis Time:,"
				+ statistics.getRuntimeRecord()[2] / Math.pow(2.0, rootLattice.getPoolSize()) + " seconds");
		long end = System.nanoTime();
		System.out.println("Evaluation Time:," + (end - start) / 1e9
				+ " seconds\n\n");
		System.out.println("Total Executor Time:," + (end - timeStage1Begin) / 1e9
				+ " seconds\n\n");

		System.out.println("***\n***\n***\n***");

		// Writes the merged statistics under the total depth.
		statistics.outputStat(filename, searchDepth1 + searchDepth2, k, rootLattice.getPoolSize(), outputSummary);

	}

	/**
	 * The multitree evaluation of one true state: the tree is pruned for the state, the
	 * unclassified leaves at the driver's last stage are grown into multitrees, and the tree is
	 * parsed. A symmetric true state's parse is weighted by the number of true states with as many
	 * set bits; any other is weighted 1.
	 */
	private static Function<Integer, TreeStat> multitreeEvaluation(final Broadcast<Tree> broadcastBigTree,
			final Broadcast<Lattice> broadcastRootLattice, final Broadcast<PoolStat> broadcastPoolStat,
			final Broadcast<Integer> broadcastK, final Broadcast<Double> broadcastUpsetThresholdUp,
			final Broadcast<Double> broadcastUpsetThresholdLo, final Broadcast<Double> broadcastBranchProbabilityThreshold,
			final Broadcast<Integer> broadcastSearchDepthStage1, final Broadcast<Integer> broadcastSearchDepth,
			final boolean symmetric) {
		// Returned as a Function so that all four multitree branches map the same per-state work.
		// The captured handles and the boolean are serialized with it to the executors.
		return new Function<Integer, TreeStat>() {

			@Override
			public TreeStat call(Integer trueState) {
				// Index 1 receives the pruning-plus-growth time and index 2 the parse time, which
				// are the two indices the callers average.
				double runTime[] = new double[3];
				// pruning tree
				long runTimeBegin = System.nanoTime();
				// The stage-one tree is pruned for this state; the multitrees below are grafted
				// onto the tree that comes back.
				Tree bigTreeAfterTrueState = broadcastBigTree.value()
						.applyTrueState(broadcastRootLattice.value(), 
								trueState, broadcastBranchProbabilityThreshold.value());

				// construct multitree for unclassified node
				ArrayList<Tree> unclassified = new ArrayList<Tree>();
				// Only leaves that are unclassified at the stage-one depth are extended. That
				// depth is the number of driver stages actually built.
				HybridTree.findUnclassifiedAtStage(bigTreeAfterTrueState, unclassified, broadcastSearchDepthStage1.value());

				// Each leaf gets its own multitree, rooted at the leaf's lattice and probability
				// and grown from the leaf's current depth toward the target depth for this one
				// true state.
				for (Tree u: unclassified) {
					// Create and Grow Multitrees. 
					Tree multitree = TreeFactory.create("HybridTree", u.getLattice(), trueState, null, null, 
							u.getSelfProb(), broadcastK.value(), broadcastUpsetThresholdUp.value(), 
							broadcastUpsetThresholdLo.value(), broadcastBranchProbabilityThreshold.value(),
							u.getCurrentDepth(), broadcastSearchDepth.value());

					// Only the multitree's children are kept and are attached under the existing
					// leaf. The multitree's root object is dropped.
					u.setChildren(multitree.getChildren());
				}
				// This measurement also covers multitree growth, so the "pruning" average printed
				// by callers includes it.
				long runTimeEnd = System.nanoTime();
				runTime[1] = (runTimeEnd - runTimeBegin) / 1e9;

				runTimeBegin = System.nanoTime();
				// Evaluate the tree for this true state, weighted by the states it stands for.
				int poolSize = broadcastPoolStat.value().getPoolSize();
				// The weight is binomial(N, set bits) for symmetric runs and 1.0 otherwise, with N
				// taken from PoolStat. For example, N = 5 and state 7 (three bits) gives weight
				// 10.
				TreeStat ret = bigTreeAfterTrueState.parse(broadcastPoolStat.value(), 
						trueState, broadcastBranchProbabilityThreshold.value(), 
						broadcastK.value(), broadcastSearchDepth.value(),
						symmetric ? Utility.binomial(poolSize, Integer.bitCount(trueState)) : 1.0);

				runTimeEnd = System.nanoTime();
				runTime[2] = (runTimeEnd - runTimeBegin) / 1e9;

				// Attached so that the callers' reduce can merge the timings with the statistics.
				ret.setRunTimeRecord(runTime);

				return ret;
			}
		};
	}
}
