/*
 * Times three steps for pool size 20 under nine prior settings: building a LatticeDilution
 * lattice, its posterior update, and a Spark-parallel halving-state search. It writes one CSV row
 * per prior. Each row is printed in pieces: size and prior, build seconds and estimated megabytes,
 * update seconds, then the halving seconds with the line break.
 */
package edu.fennotor.bayesgrouptesting.benchmarks;

import edu.fennotor.bayesgrouptesting.accelerators.IntraLatticeParallelism;
import edu.fennotor.bayesgrouptesting.lattices.Lattice;
import edu.fennotor.bayesgrouptesting.lattices.LatticeFactory;
import edu.fennotor.bayesgrouptesting.pool.PoolStat;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Random;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.util.SizeEstimator;

public class LatticeBenchmark implements Serializable {
    public static void main(String[] args) {
        // args[0] is passed to findHalvingState as its parallelism; a missing argument throws
        // before any output is written.
        int cpusPerTask = Integer.parseInt(args[0]);
        String identifier = "LatticeBenchmark-MT";
        try {
          // All later System.out output goes to LatticeBenchmark-MT.csv; if the file cannot be
          // opened, the stack trace is printed and the rows go to the console instead.
          PrintStream out = new PrintStream(new FileOutputStream(identifier + ".csv"));
          System.setOut(out);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }

        System.out.println("Size,Prior,Build,Memory,Update,Inter-Halving,Intra-Halving");

        String[] prior = new String[]{
            "0.02", "0.05", "0.1", "0.15", "0.2",
            "1-mix", "2-mix", "3-mix", "4-mix" };
        for(int size = 20; size <= 20; size++) {
            for(int i = 0; i < 9; i++) {
                double[] pi0 = new double[size];
                for(int j = 0; j < pi0.length; j++) {
                    pi0[j] = 0.02;
                }
                // Mixed priors start from 0.02 everywhere and raise the first items; 2-mix, for
                // example, gives pi0 = {0.2, 0.2, 0.02, ...}. Numeric labels set every item to
                // that value.
                if(prior[i].equals("1-mix")) {
                    pi0[0] = 0.2;
                } else if(prior[i].equals("2-mix")) {
                    pi0[0] = 0.2;
                    pi0[1] = 0.2;
                } else if(prior[i].equals("3-mix")) {
                    pi0[0] = 0.2;
                    pi0[1] = 0.2;
                    pi0[2] = 0.2;
                } else if(prior[i].equals("4-mix")) {
                    pi0[0] = 0.2;
                    pi0[1] = 0.2;
                    pi0[2] = 0.2;
                    pi0[3] = 0.2;
                } else if(prior[i].equals("random")) {
                    Random rand = new Random();
                    for(int j = 0; j < size; j++) {
                        pi0[i] = rand.nextDouble();
                    }
                } else {
                    double priorProb = Double.parseDouble(prior[i]);
                    for(int j = 0; j < pi0.length; j++) {
                        pi0[j] = priorProb;
                    }
                }

                PoolStat poolStat = new PoolStat(size, pi0);

                //Build Experiments
                System.out.print(size+","+prior[i] + ",");
                
                long start = System.nanoTime();
                Lattice lattice = LatticeFactory.create("LatticeDilution", poolStat);
                // SizeEstimator.estimate returns bytes as a long, so the two divisions truncate to
                // whole megabytes; 3,500,000 bytes prints as 3 MB.
                System.out.print(((System.nanoTime()-start)/1e9) + 
                    "," + SizeEstimator.estimate(lattice)/1024/1024 + " MB,");

                //Update Experiments
                start = System.nanoTime();
                lattice.calculatePosteriorProbabilities(1, 1);
                System.out.print(((System.nanoTime()- start)/1e9) + ",");
                
                //Halving Experiments (intra parallelism)
                JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate());
                Broadcast<Lattice> broadcastLattice = sc.broadcast(lattice);
                // Finding halving state in parallel
                start = System.nanoTime();
                IntraLatticeParallelism.findHalvingState(broadcastLattice, cpusPerTask);
                System.out.println(((System.nanoTime()-start)/1e9));
            }
        }
    }
}
