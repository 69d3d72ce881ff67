/*
 * Runs one symmetric hybrid tree simulation from nine positional command-line arguments. It turns
 * the prior argument into a per-item probability array, wraps it with the size in a PoolStat, and
 * sends standard output to a CSV named after the settings. Next it gets a Spark context, calls
 * HybridTreeSimulation.startSymmetricSimulation, and stops the context once that call returns.
 * System.out must be redirected before the simulation so its printed rows reach the file.
 */
package edu.fennotor.bayesgrouptesting.tests;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.simulation.HybridTreeSimulation;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;

public class HybridTreeSymmetricTest implements Serializable{
    public static void main(String[] args) {
        // Indices 0 to 8 are read, so at least nine arguments are required; parallelism comes last
        // at index 8.
        int size = Integer.parseInt(args[0]);
        String type = args[1];
        String prior = args[2];
        double upsetThresholdUp = Double.parseDouble(args[3]);
        double upsetThresholdLo = Double.parseDouble(args[4]);
        double branchProbabilityThreshold = 0.001;
        int k = Integer.parseInt(args[5]);
        int stage1 = Integer.parseInt(args[6]);
        int stage2 = Integer.parseInt(args[7]);
        int parallelism = Integer.parseInt(args[8]);

        double[] pi0 = new double[size];
        for (int i = 0; i < pi0.length; i++) {
            pi0[i] = 0.02;
        }
        // Mixtures override only leading entries of the 0.02 baseline; "3-mix" on size 4 yields
        // [0.2, 0.2, 0.2, 0.02], and a size below the mixture count throws
        // ArrayIndexOutOfBoundsException.
        if (prior.equals("1-mix")) {
            pi0[0] = 0.2;
        } else if (prior.equals("2-mix")) {
            pi0[0] = 0.2;
            pi0[1] = 0.2;
        } else if (prior.equals("3-mix")) {
            pi0[0] = 0.2;
            pi0[1] = 0.2;
            pi0[2] = 0.2;
        } else if (prior.equals("4-mix")) {
            pi0[0] = 0.2;
            pi0[1] = 0.2;
            pi0[2] = 0.2;
            pi0[3] = 0.2;
        } else {
            // Any unrecognised prior must be a number and sets every entry to it.
            double priorProb = Double.parseDouble(prior);
            for (int i = 0; i < pi0.length; i++) {
                pi0[i] = priorProb;
            }
        }

        // E.g. 100, T, 1-mix, 0.9, 0.1, k=3, stages 2 and 4 give
        // HybridTreeSymmetric-100-1-mix-T-0.9-0.1-k=3-2+4.csv.
        String identifier = "HybridTreeSymmetric-" + size + "-" + prior + "-" + type + "-" + upsetThresholdUp + "-" + upsetThresholdLo
                + "-k=" + k + "-" + stage1 + "+" + stage2;
        try {
            // A failed open only prints the stack trace, leaving output on the original stream.
            PrintStream out = new PrintStream(new FileOutputStream(identifier +".csv"));
            System.setOut(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        PoolStat poolStat = new PoolStat(size,pi0);
        // getOrCreate returns the active SparkContext if one exists, otherwise it builds one from
        // a SparkConf that reads spark.* system properties.
        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(new SparkConf()));
        HybridTreeSimulation.startSymmetricSimulation(type,poolStat,k,stage1,stage2,upsetThresholdUp,upsetThresholdLo,branchProbabilityThreshold,identifier,true,parallelism);
        sc.stop();
    }
}
