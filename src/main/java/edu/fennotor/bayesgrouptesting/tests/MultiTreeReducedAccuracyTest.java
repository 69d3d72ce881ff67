/*
 * Runs one multi-tree simulation from seven positional arguments, with a single stage count
 * instead of two and no parallelism setting. It builds the prior array the same way as the other
 * launchers and redirects standard output to a CSV file. It then calls
 * MultiTreeSimulation.startSimulation with the raw size and priors, not a PoolStat, inside a Spark
 * context that is stopped afterwards. It differs from the other multi-tree launchers in the
 * constant 0.99 passed before the identifier.
 */
package edu.fennotor.bayesgrouptesting.tests;

import edu.fennotor.bayesgrouptesting.simulation.MultiTreeSimulation;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;

public class MultiTreeReducedAccuracyTest {
    public static void main(String[] args) {
        int size = Integer.parseInt(args[0]);
        String type = args[1];
        String prior = args[2];
        double upsetThresholdUp = Double.parseDouble(args[3]);
        double upsetThresholdLo = Double.parseDouble(args[4]);
        double branchProbabilityThreshold = 0.001;
        int k = Integer.parseInt(args[5]);
        // Only indices 0 to 6 are read, so seven arguments suffice.
        int stage = Integer.parseInt(args[6]);

        double[] pi0 = new double[size];
        for (int i = 0; i < pi0.length; i++) {
            pi0[i] = 0.02;
        }
        // Leading entries rise to 0.2 for mixtures, so the mixture count must not exceed size.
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
            double priorProb = Double.parseDouble(prior);
            for (int i = 0; i < pi0.length; i++) {
                pi0[i] = priorProb;
            }
        }

        // With one stage the name ends in a single number, e.g.
        // MultiTreeReducedAccuracy-100-1-mix-T-0.9-0.1-k=3-2.
        String identifier = "MultiTreeReducedAccuracy-" + size + "-" + prior + "-" + type + "-" + upsetThresholdUp + "-" + upsetThresholdLo
                + "-k=" + k + "-" + stage;
        try {
            PrintStream out = new PrintStream(new FileOutputStream(identifier +".csv"));
            // Everything printed through System.out afterwards goes to this file.
            System.setOut(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(new SparkConf()));
        // The fixed 0.99 is the only simulation input not drawn from the arguments or the earlier
        // defaults.
        MultiTreeSimulation.startSimulation(type,k,stage,size,pi0,upsetThresholdUp,upsetThresholdLo,branchProbabilityThreshold,0.99,identifier,true);
        sc.stop();
    }
}
