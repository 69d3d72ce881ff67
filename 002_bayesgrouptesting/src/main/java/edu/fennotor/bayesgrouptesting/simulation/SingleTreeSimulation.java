/*
 * Runs a Spark simulation of a single-tree lookahead search over a lattice model, in three
 * variants that share one flow. First the driver grows one tree stage by stage. Each stage gathers
 * the unclassified leaves, computes their children with increaseDepth, prunes each expanded leaf's
 * lattice and attaches the children. After searchDepth stages the remaining leaves are pruned and
 * the whole tree is broadcast. Every true state in the lattice's E list is then pushed through
 * applyTrueState and parse on the executors, the resulting TreeStats are reduced into one, and
 * outputStat reports it. The variants differ only in how each stage dispatches its leaves: one
 * Spark job per bucket, one job with a slice per leaf, or a per-bucket choice between the
 * driver-side accelerator and Spark.
 */
package edu.fennotor.bayesgrouptesting.simulation;

import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeAccelerator;
import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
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
 * Holds only static entry points. Each obtains the Spark context itself and keeps all of its state
 * in locals and broadcasts, so calls share nothing through this class.
 */
public class SingleTreeSimulation {
	
	/**
	 * - Actual simulation code for simulation of a specific lookahead value k. 
	 * - Dividing the Lattice Model list by lattice size for every step of the simulation. (Single Tree Algorithm)
	 * 1. Driver grows the tree stage by stage, expanding unclassified leaves on the executors.
	 * 2. Executor applies the tree on every true state and returns a TreeStat.
	 * 3. TreeStats are merged and reported.
	 * 
	 * @param lattice				The original Integrated Lattice Model from input files.
	 * @param k						Lookahead depth.
	 * @param searchDepth			Maximum number of searching stages. (1 <= searchDepth)
	 * @param upsetThresholdUp		Probability for a sequence to be accurate or inaccurate (UP).
	 * @param upsetThresholdLo		Probability for a sequence to be accurate or inaccurate (LOW).
	 * @param branchProbabilityThreshold	Probability for a sequence to walk certain tree branch when true state is known.
	 * @param identifier			String, used for file name of simulation outputs.
	 * @param outputSummary			Whether to print the summary report.
	 */
	public static void startSimulation(
			Lattice lattice,
			int k, 
			int searchDepth,
			double upsetThresholdUp,
			double upsetThresholdLo,
			double branchProbabilityThreshold,
			String identifier, 
			boolean outputSummary)	{		
		
		// getOrCreate returns the already running SparkContext if there is one, so this method
		// runs inside whatever Spark application is active.
		JavaSparkContext	sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		// The test counter is reset and the classified atoms and state are recomputed for these
		// thresholds before the root tree is built from the lattice, so the root starts from this
		// run's classification.
		lattice.resetTestCounter();
		lattice.updateClassifiedAtomsAndClassifiedState(upsetThresholdUp, upsetThresholdLo);
		
		System.out.println("Single-tree scheme: " + k + "-step lookahead Halving Algorithm Simulation");
		System.out.println("N = " + lattice.getAtoms().size());
		System.out.println("Prior Probabilities:");
		
		for (String atom: lattice.getAtoms())	{
			System.out.println(atom + ": " + lattice.getPi0().get(atom));
		} // for string, end
	
		// The build timer starts here, so the time printed after construction includes the console
		// output below as well as every stage.
		long start = System.nanoTime();
		
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		
		int step = 0;
		
		// The root of the tree grown below. Every stage reaches its leaves by walking down from
		// this node, so children attached to leaves become visible to the next stage's search.
		Tree		bigTree = TreeFactory.create("SingleTree", LatticeFactory.copy(lattice, 1), null, null, k, 0, upsetThresholdUp, upsetThresholdLo, 0);
		// The closures below read these values through value(), so each executor fetches them once
		// instead of receiving them inside every serialized task.
		Broadcast<Integer> 	broadcastK = sc.broadcast(k);
		Broadcast<Double> 	broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
		Broadcast<Double> 	broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
		Broadcast<Integer> 	broadcastSearchDepth = sc.broadcast(searchDepth);

		// A do-while runs at least one stage even when searchDepth is 0 or negative. With
		// searchDepth 3, stages 0, 1 and 2 run and the loop stops once step reaches 3.
		do	{
			long start1 = System.nanoTime();
			ArrayList<ArrayList<Tree>>			leaves = new ArrayList<ArrayList<Tree>>();
			// The list holds one bucket per size from 0 to N inclusive. For example, N = 5 atoms
			// gives six buckets, indexed 0 to 5.
			for (int i = 0; i < lattice.getAtoms().size() + 1; i ++)	{
				leaves.add(new ArrayList<Tree>());
			}
			
			// Fills the buckets from the current tree, so the leaves reflect the children attached
			// in the previous stage.
			SingleTree.findUnclassifiedByAtomSize(bigTree, leaves);
										
			// The byte count is divided with long arithmetic, so the result is truncated to whole
			// megabytes. For example, 1,572,864 bytes becomes 1536 and then 1, and anything under
			// 1 MB prints 0.
			System.out.println("Big Tree Size: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");
			int total = 0;
			// The total includes bucket 0, but the expansion loop below starts at index 1, so
			// leaves in bucket 0 are counted and never expanded.
			for (ArrayList<Tree> l : leaves)	{
				total += l.size();
			}
			System.out.println("Unclassified Leaves at Stage " + step + ": " + total);
			
			for (int i = 1; i < leaves.size(); i ++)	{
				if (leaves.get(i).size() == 0)
					continue;
				System.out.println("Number of Lattice Model with Size " + i + ": " + leaves.get(i).size());

				// Each non-empty bucket becomes its own RDD with Spark's default number of slices,
				// so a stage runs one Spark job per bucket that has leaves.
				JavaRDD<Tree>			leafNodes = sc.parallelize(leaves.get(i));
				// collect returns the results in the same order as the parallelized list. The
				// index loop below relies on this to pair children.get(j) with
				// leaves.get(i).get(j).
				List<ArrayList<Tree>> 	children = leafNodes.map(new Function<Tree, ArrayList<Tree>>()	{
					@Override
					public ArrayList<Tree> call(Tree leafNode)	{	
						
						ArrayList<Tree>		ret = leafNode.increaseDepth(broadcastK.value(), broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
						
						return ret;
					}
				}).collect();
				
				// collect has already forced the map, so pruning the driver-side leaf here cannot
				// change the children computed on the executors from the serialized leaves.
				for(int j = 0; j < leaves.get(i).size(); j ++)	{
					leaves.get(i).get(j).pruneLattice();
					leaves.get(i).get(j).setChildren(children.get(j));
				}
			}
			
			step ++;
			
			long end1 = System.nanoTime();
			// Nanoseconds are divided by 1e9 as a double. For example, 2,500,000,000 ns prints as
			// 2.5 seconds.
			System.out.println("Finished Constructing Stage " + step + ", Time Consumption: " + (end1 - start1)/1000000000.0 + " seconds");
		}	while (step < searchDepth);
		
		System.out.println("Big Tree Size Afrer Construction Complete: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");

		// The stage loop prunes only the leaves it expanded. Children attached in the last stage
		// are never visited by it, so this pass prunes them before the tree is broadcast.
		ArrayList<Tree>		leaves = new ArrayList<Tree>();
		TreeBase.findUnclassified(bigTree, leaves);
		for (Tree leaf: leaves)	leaf.pruneLattice();
		
		System.out.println("Big Tree Size After Final Pruning: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");
		
		long end = System.nanoTime();
		
		long elapse = end - start;
		System.out.println("Finish Building the Big Tree, Time consumption: " + elapse / 1000000000.0 + " seconds");
		
		ArrayList<Tree>	list = new ArrayList<Tree>();
		MultiTree.findClassified(bigTree, list);
		
		// The ":," separator places the count in its own comma-separated field.
		System.out.println("Number Of Classified Sequences at Stage " + searchDepth + ":," + list.size());
		
		list.clear();
		MultiTree.findUnclassified(bigTree, list);
		System.out.println("Number of Unclassified Sequences at Stage " + searchDepth + ":," + list.size());
		
		// The list is dropped so the driver no longer keeps references to the tree nodes it
		// collected.
		list = null;
		


		// 2. Distributed Testing Stage

			// 2.1 Executor Initialization
	
		ArrayList<ArrayList<String>>	copyOfE = new ArrayList<ArrayList<String>>(lattice.getE());
		// Shuffling the copy randomizes how true states fall into partitions and leaves the
		// lattice's own E list in its original order.
		Collections.shuffle(copyOfE);
		
		start = System.nanoTime();

		// These broadcasts are created only after construction and final pruning finish, so the
		// executors receive the completed tree.
		Broadcast<Lattice>	broadcastOriginalLattice = sc.broadcast(LatticeFactory.copy(lattice, 0));
		Broadcast<Double>	broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);
		Broadcast<Tree>		broadcastBigTree = sc.broadcast(bigTree);
		
		JavaRDD<ArrayList<String>>	trueStates = sc.parallelize(copyOfE);
			
		// 2.2 Executor Operation
		
		long start1 = System.nanoTime();
		
		// Each true state becomes one TreeStat, with applyTrueState producing the tree that parse
		// then walks.
		TreeStat statistics = trueStates.map(new Function<ArrayList<String>, TreeStat>()	{
			@Override
			public TreeStat call(ArrayList<String> trueState)	{	
				
				// Slot 1 receives the applyTrueState time and slot 2 the parse time, both in
				// seconds. This task does not write slot 0.
				double[]	runtimeRecord = new double[3];
				
				// Apply the True State to a Big Tree Copy
				
				long start = System.nanoTime();
				Tree st = broadcastBigTree.value().applyTrueState(broadcastOriginalLattice.value(), trueState, broadcastBranchProbabilityThreshold.value());
				long end = System.nanoTime();
				runtimeRecord[1] = (end - start) / 1000000000.0;
				
				// Execution of Tree Search Algorithm

				start = System.nanoTime();
				// The tree returned by applyTrueState, not the broadcast tree itself, is what gets
				// parsed for this true state.
				TreeStat	ret = st.parse(trueState, broadcastOriginalLattice.value(), broadcastBranchProbabilityThreshold.value(), broadcastK.value(), broadcastSearchDepth.value(), 1.0);
				end = System.nanoTime();
				runtimeRecord[2] = (end - start) / 1000000000.0;
				ret.setRunTimeRecord(runtimeRecord);
				
				return ret;
			}
		}).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (a, b) -> {
			a.mergeResults(b);
			a.mergeRunTime(b);
			return a;
		});
		
		end = System.nanoTime();
		
		// Divides the merged slot by the number of true states. For example, a merged value of 6.0
		// seconds over 3 states prints 2.0.
		System.out.println("Executor: Average Tree Pruning Time:," + statistics.getRuntimeRecord()[1] / lattice.getE().size() + " seconds");
		System.out.println("Executor: Average Analysis Time:," + statistics.getRuntimeRecord()[2] / lattice.getE().size() + " seconds");
		
		// The elapsed time runs from start1, so it covers the map and reduce jobs but not the
		// broadcasts or the parallelize call above.
		System.out.println("Total Executor Time:," + (end - start1)/1000000000.0 + " seconds\n\n");
		
		// 3. Analysis and output results
		
		System.out.println("***\n***\n***\n***");
		
		// The atom list passed to the report comes from the broadcast lattice, not from the
		// caller's lattice.
		statistics.outputStat(identifier, searchDepth, k, broadcastOriginalLattice.value().getAtoms(), outputSummary);
	} // Method: startSimulation

	/**
	 * Follows the same flow and console output as startSimulation, but each stage flattens all
	 * bucketed leaves into one list and expands them in a single Spark job instead of one job per
	 * bucket.
	 */
	public static void startSimulation2(
			Lattice lattice,
			int k, 
			int searchDepth,
			double upsetThresholdUp,
			double upsetThresholdLo,
			double branchProbabilityThreshold,
			String identifier, 
			boolean outputSummary)	{		
		
		JavaSparkContext	sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		lattice.resetTestCounter();
		lattice.updateClassifiedAtomsAndClassifiedState(upsetThresholdUp, upsetThresholdLo);
		
		System.out.println("Single-tree scheme: " + k + "-step lookahead Halving Algorithm Simulation");
		System.out.println("N = " + lattice.getAtoms().size());
		System.out.println("Prior Probabilities:");
		
		for (String atom: lattice.getAtoms())	{
			System.out.println(atom + ": " + lattice.getPi0().get(atom));
		} // for string, end
	
		long start = System.nanoTime();
		
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		
		int step = 0;
		
		Tree		bigTree = TreeFactory.create("SingleTree", LatticeFactory.copy(lattice, 1), null, null, k, 0, upsetThresholdUp, upsetThresholdLo, 0);
		Broadcast<Integer> 	broadcastK = sc.broadcast(k);
		Broadcast<Double> 	broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
		Broadcast<Double> 	broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
		Broadcast<Integer> 	broadcastSearchDepth = sc.broadcast(searchDepth);

		do	{			
			System.out.println("Big Tree Size: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");
			long	start1 = System.nanoTime();
			ArrayList<ArrayList<Tree>>			leavesByAtomSize = new ArrayList<ArrayList<Tree>>();
			for (int i = 0; i < lattice.getAtoms().size() + 1; i ++)	{
				leavesByAtomSize.add(new ArrayList<Tree>());
			}
			
			// The buckets are still filled first, because the flattened list below is built from
			// them.
			SingleTree.findUnclassifiedByAtomSize(bigTree, leavesByAtomSize);
			
			// The leaf count below is taken from the buckets in leavesByAtomSize, not from the
			// flattened list.
			ArrayList<Tree>			leaves = SingleTree.findNonclassifiedSorted(leavesByAtomSize);

			// Unlike startSimulation's loop, the expansion here covers the whole flattened list,
			// so whether bucket-0 leaves are expanded depends on what findNonclassifiedSorted puts
			// into it.
			int total=0;
			for (ArrayList<Tree> l : leavesByAtomSize) {
				total+=l.size();
			}
			System.out.println("Unclassified Leaves at Stage " + step + ": " + total);
			
			// One slice per leaf, so each leaf expansion can run as its own task (one, empty, once
			// every leaf is classified).
			JavaRDD<Tree>	leafNodes = sc.parallelize(leaves, Math.max(leaves.size(), 1));
			
			// collect returns children in the same order as leaves, which the pairing loop below
			// relies on.
			List<ArrayList<Tree>> children = leafNodes.map(new Function<Tree, ArrayList<Tree>>()	{
				@Override
				public ArrayList<Tree> call(Tree leafNode)	{	
					
					ArrayList<Tree>		ret = leafNode.increaseDepth(broadcastK.value(), broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
					
					return ret;
				}
			}).collect();

			
			// The pairing is by position, children.get(i) belonging to leaves.get(i). When there
			// are no leaves, both lists are empty and this loop does nothing.
			for(int i = 0; i < leaves.size(); i ++)	{
				leaves.get(i).pruneLattice();
				leaves.get(i).setChildren(children.get(i));
			}

			step ++;

			
			long	end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + step + ", Time Consumption: " + (end1 - start1)/1000000000.0 + " seconds");
		}	while (step < searchDepth);
		
		System.out.println("Big Tree Size Afrer Construction Complete: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");

		ArrayList<Tree>		leaves = new ArrayList<Tree>();
		TreeBase.findUnclassified(bigTree, leaves);
		// Prunes the children created in the last stage, which the stage loop never revisits.
		for (Tree leaf: leaves)	leaf.pruneLattice();
			
		System.out.println("Big Tree Size After Final Pruning: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");

		long end = System.nanoTime();
		
		long elapse = end - start;
		System.out.println("Finish Building the Big Tree, Time consumption: " + elapse / 1000000000.0 + " seconds");
		
		ArrayList<Tree>	list = new ArrayList<Tree>();
		MultiTree.findClassified(bigTree, list);
		
		System.out.println("Number Of Classified Sequences at Stage " + searchDepth + ":," + list.size());
		
		list.clear();
		MultiTree.findUnclassified(bigTree, list);
		System.out.println("Number of Unclassified Sequences at Stage " + searchDepth + ":," + list.size());
		
		list = null;
		


		// 2. Distributed Testing Stage

			// 2.1 Executor Initialization
	
		ArrayList<ArrayList<String>>	copyOfE = new ArrayList<ArrayList<String>>(lattice.getE());
		// Randomizes the distribution of true states over partitions, as in startSimulation.
		Collections.shuffle(copyOfE);
		
		start = System.nanoTime();

		Broadcast<Lattice>	broadcastOriginalLattice = sc.broadcast(LatticeFactory.copy(lattice, 0));
		Broadcast<Double>	broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);
		Broadcast<Tree>		broadcastBigTree = sc.broadcast(bigTree);
		
		JavaRDD<ArrayList<String>>	trueStates = sc.parallelize(copyOfE);
			
		// 2.2 Executor Operation
		
		long start1 = System.nanoTime();
		
		TreeStat statistics = trueStates.map(new Function<ArrayList<String>, TreeStat>()	{
			@Override
			public TreeStat call(ArrayList<String> trueState)	{	
				
				double[]	runtimeRecord = new double[3];
				
				// Apply the True State to a Big Tree Copy
				
				long start = System.nanoTime();
				Tree st = broadcastBigTree.value().applyTrueState(broadcastOriginalLattice.value(), trueState, broadcastBranchProbabilityThreshold.value());
				long end = System.nanoTime();
				runtimeRecord[1] = (end - start) / 1000000000.0;
				
				// Execution of Tree Search Algorithm

				start = System.nanoTime();
				TreeStat	ret = st.parse(trueState, broadcastOriginalLattice.value(), broadcastBranchProbabilityThreshold.value(), broadcastK.value(), broadcastSearchDepth.value(), 1.0);
				end = System.nanoTime();
				runtimeRecord[2] = (end - start) / 1000000000.0;
				ret.setRunTimeRecord(runtimeRecord);
				
				return ret;
			}
		}).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (a, b) -> {
			a.mergeResults(b);
			a.mergeRunTime(b);
			return a;
		});
		
		end = System.nanoTime();
		
		// These are per-state averages obtained by dividing the merged slots by the size of E.
		System.out.println("Executor: Average Tree Pruning Time:," + statistics.getRuntimeRecord()[1] / lattice.getE().size() + " seconds");
		System.out.println("Executor: Average Analysis Time:," + statistics.getRuntimeRecord()[2] / lattice.getE().size() + " seconds");
		
		System.out.println("Total Executor Time:," + (end - start1)/1000000000.0 + " seconds\n\n");
		
		// 3. Analysis and output results
		
		System.out.println("***\n***\n***\n***");
		
		statistics.outputStat(identifier, searchDepth, k, broadcastOriginalLattice.value().getAtoms(), outputSummary);
	} // Method: startSimulation2

	/**
	 * Keeps startSimulation's per-bucket loop, but for each bucket it chooses between expanding
	 * the leaves on the driver with IntraLatticeAccelerator and sending them to Spark. The choice
	 * depends on how many atoms remain unclassified.
	 */
	public static void startSimulation3(
			Lattice lattice,
			int k, 
			int searchDepth,
			double upsetThresholdUp,
			double upsetThresholdLo,
			double branchProbabilityThreshold,
			String identifier, 
			boolean outputSummary)	{		
		
		JavaSparkContext	sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
		lattice.resetTestCounter();
		lattice.updateClassifiedAtomsAndClassifiedState(upsetThresholdUp, upsetThresholdLo);
		
		System.out.println("Single-tree scheme: " + k + "-step lookahead Halving Algorithm Simulation");
		System.out.println("N = " + lattice.getAtoms().size());
		System.out.println("Prior Probabilities:");
		
		for (String atom: lattice.getAtoms())	{
			System.out.println(atom + ": " + lattice.getPi0().get(atom));
		} // for string, end
	
		long start = System.nanoTime();
		
		System.out.println("Negative case threshold: " + upsetThresholdUp);
		System.out.println("Positive case threshold: " + upsetThresholdLo);
		System.out.println("k = " + k + ", Number of Stage = " + searchDepth);
		System.out.println("Driver: Building a Single Fully-grown Tree...");
		
		int step = 0;
		
		Tree		bigTree = TreeFactory.create("SingleTree", LatticeFactory.copy(lattice, 1), null, null, k, 0, upsetThresholdUp, upsetThresholdLo, 0);
		Broadcast<Integer> 	broadcastK = sc.broadcast(k);
		Broadcast<Double> 	broadcastUpsetThresholdUp = sc.broadcast(upsetThresholdUp);
		Broadcast<Double> 	broadcastUpsetThresholdLo = sc.broadcast(upsetThresholdLo);
		Broadcast<Integer> 	broadcastSearchDepth = sc.broadcast(searchDepth);

		do	{
			long start1 = System.nanoTime();
			ArrayList<ArrayList<Tree>>			leaves = new ArrayList<ArrayList<Tree>>();
			for (int i = 0; i < lattice.getAtoms().size() + 1; i ++)	{
				leaves.add(new ArrayList<Tree>());
			}
			
			SingleTree.findUnclassifiedByAtomSize(bigTree, leaves);
										
			// The same truncating megabyte estimate as above, here labelled with the stage number.
			System.out.println("Big Tree Size at Stage " + step + ": " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");
			int total = 0;
			for (ArrayList<Tree> l : leaves)	{
				total += l.size();
			}
			System.out.println("Unclassified Leaves at Stage " + step + ": " + total + " ");
			
			for (int i = 1; i < leaves.size(); i ++)	{
				if (leaves.get(i).size() == 0)
					continue;
				// print has no line break, so the method label and the later "Took ... seconds"
				// line continue this same console line.
				System.out.print("Number of Lattice Model with Size " + i + ": " + leaves.get(i).size());
				// The bucket's first leaf decides the method for every leaf in it. When its
				// lattice has 13 or more atoms not yet classified, the whole bucket goes to the
				// driver, otherwise to Spark.
				long start2 = System.nanoTime();
				
				// Lattices with many unclassified atoms are expanded one at a time on the driver
				if (leaves.get(i).get(0).getLattice().getAtoms().size() - leaves.get(i).get(0).getLattice().getClassifiedAtoms().size() >= 13)	{
					// Method 1
					System.out.print(". Using Method 1. ");
					
					// Leaves are expanded and pruned one after another on the driver, so each
					// leaf's children exist before its lattice is pruned.
					for (Tree leaf : leaves.get(i))	{
						// The driver path uses the method's local k and thresholds directly, not
						// the broadcast copies.
						ArrayList<Tree> children = IntraLatticeAccelerator.increaseDepth(leaf, k, upsetThresholdUp, upsetThresholdLo);
						leaf.pruneLattice();
						leaf.setChildren(children);
					} // for leaves
				} else	{
					// Method 2
					System.out.print(". Using Method 2. ");
					// The same per-bucket Spark expansion as in startSimulation, with its results
					// paired back by position below.
					JavaRDD<Tree> leafNodes = sc.parallelize(leaves.get(i));
					List<ArrayList<Tree>> 	children = leafNodes.map(new Function<Tree, ArrayList<Tree>>()	{
						@Override
						public ArrayList<Tree> call(Tree leafNode)	{	
							
							ArrayList<Tree>		ret = leafNode.increaseDepth(broadcastK.value(), broadcastUpsetThresholdUp.value(), broadcastUpsetThresholdLo.value());
							
							return ret;
						}
					}).collect();
					
					// Positional pairing relies on collect returning results in the order of
					// leaves.get(i).
					for(int j = 0; j < leaves.get(i).size(); j ++)	{
						leaves.get(i).get(j).pruneLattice();
						leaves.get(i).get(j).setChildren(children.get(j));
					}
				} // Method
				// The timing covers whichever method ran for this bucket and ends the console line
				// begun above.
				long end2 = System.nanoTime();
				System.out.println("Took " + (end2 - start2)/1000000000.0 + " seconds");
				
			}
			
			step ++;
			
			long end1 = System.nanoTime();
			System.out.println("Finished Constructing Stage " + step + ", Time Consumption: " + (end1 - start1)/1000000000.0 + " seconds");
		}	while (step < searchDepth);
		
		System.out.println("Big Tree Size Afrer Construction Complete: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");

		ArrayList<Tree>		leaves = new ArrayList<Tree>();
		TreeBase.findUnclassified(bigTree, leaves);
		// Prunes the leaves added in the final stage, which neither method revisits.
		for (Tree leaf: leaves)	leaf.pruneLattice();
		
		System.out.println("Big Tree Size After Final Pruning: " + SizeEstimator.estimate(bigTree) / 1024 / 1024 + " MB");
		
		long end = System.nanoTime();
		
		long elapse = end - start;
		System.out.println("Finish Building the Big Tree, Time consumption: " + elapse / 1000000000.0 + " seconds");
		
		ArrayList<Tree>	list = new ArrayList<Tree>();
		MultiTree.findClassified(bigTree, list);
		
		System.out.println("Number Of Classified Sequences at Stage " + searchDepth + ":," + list.size());
		
		list.clear();
		MultiTree.findUnclassified(bigTree, list);
		System.out.println("Number of Unclassified Sequences at Stage " + searchDepth + ":," + list.size());
		
		list = null;
		


		// 2. Distributed Testing Stage

			// 2.1 Executor Initialization
	
		ArrayList<ArrayList<String>>	copyOfE = new ArrayList<ArrayList<String>>(lattice.getE());
		// E is not shuffled here, so true states are parallelized in the lattice's own order.
		start = System.nanoTime();

		Broadcast<Lattice>	broadcastOriginalLattice = sc.broadcast(LatticeFactory.copy(lattice, 0));
		Broadcast<Double>	broadcastBranchProbabilityThreshold = sc.broadcast(branchProbabilityThreshold);
		Broadcast<Tree>		broadcastBigTree = sc.broadcast(bigTree);
		
		JavaRDD<ArrayList<String>>	trueStates = sc.parallelize(copyOfE);
			
		// 2.2 Executor Operation
		
		long start1 = System.nanoTime();
		
		// Each true state is turned into a TreeStat by applyTrueState followed by parse, with
		// runtimes recorded in slots 1 and 2.
		TreeStat statistics = trueStates.map(new Function<ArrayList<String>, TreeStat>()	{
			@Override
			public TreeStat call(ArrayList<String> trueState)	{	
				
				double[]	runtimeRecord = new double[3];
				
				// Apply the True State to a Big Tree Copy
				
				long start = System.nanoTime();
				Tree st = broadcastBigTree.value().applyTrueState(broadcastOriginalLattice.value(), trueState, broadcastBranchProbabilityThreshold.value());
				long end = System.nanoTime();
				runtimeRecord[1] = (end - start) / 1000000000.0;
				
				// Execution of Tree Search Algorithm

				start = System.nanoTime();
				TreeStat	ret = st.parse(trueState, broadcastOriginalLattice.value(), broadcastBranchProbabilityThreshold.value(), broadcastK.value(), broadcastSearchDepth.value(), 1.0);
				end = System.nanoTime();
				runtimeRecord[2] = (end - start) / 1000000000.0;
				ret.setRunTimeRecord(runtimeRecord);
				
				return ret;
			}
		}).reduce((Function2<TreeStat, TreeStat, TreeStat> & Serializable) (a, b) -> {
			a.mergeResults(b);
			a.mergeRunTime(b);
			return a;
		});
		
		end = System.nanoTime();
		
		// Per-state averages are obtained by dividing by the size of E. For example, a merged
		// value of 9.0 over 3 states prints 3.0.
		System.out.println("Executor: Average Tree Pruning Time:," + statistics.getRuntimeRecord()[1] / lattice.getE().size() + " seconds");
		System.out.println("Executor: Average Analysis Time:," + statistics.getRuntimeRecord()[2] / lattice.getE().size() + " seconds");
		
		System.out.println("Total Executor Time:," + (end - start1)/1000000000.0 + " seconds\n\n");
		
		// 3. Analysis and output results
		
		System.out.println("***\n***\n***\n***");
		
		// Reports the merged statistics using the atoms of the broadcast lattice.
		statistics.outputStat(identifier, searchDepth, k, broadcastOriginalLattice.value().getAtoms(), outputSummary);
	} // Method: startSimulation3

}
