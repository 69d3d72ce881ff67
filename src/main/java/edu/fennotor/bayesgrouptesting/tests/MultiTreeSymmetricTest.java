/*
 * Runs one multi-tree simulation in which every item shares the same prior probability, taken from
 * the third argument. It writes standard output to a CSV named after the settings. It calls
 * MultiTreeSimulation.startSimulation inside a Spark context, passing the constant 0.
 */
package edu.fennotor.bayesgrouptesting.tests;

import edu.fennotor.bayesgrouptesting.simulation.MultiTreeSimulation;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;

public class MultiTreeSymmetricTest {
    public static void main(String[] args) {
        int size = Integer.parseInt(args[0]);
        String type = args[1];
        String prior = args[2];
        double upsetThresholdUp = Double.parseDouble(args[3]);
        double upsetThresholdLo = Double.parseDouble(args[4]);
        double branchProbabilityThreshold = 0.001;
        int k = Integer.parseInt(args[5]);
        int stage = Integer.parseInt(args[6]);

        double[] pi0 = new double[size];
        // No mixture names are recognised here, so "1-mix" throws NumberFormatException; "0.05"
        // with size 4 gives [0.05, 0.05, 0.05, 0.05].
        double priorProb = Double.parseDouble(prior);
        for (int i = 0; i < pi0.length; i++) {
            pi0[i] = priorProb;
        }

        String identifier = "MultiTreeSymmetric-" + size + "-" + prior + "-" + type + "-" + upsetThresholdUp + "-" + upsetThresholdLo
                + "-k=" + k + "-" + stage;
        try {
            // If opening fails, the trace is printed and the run continues on the console.
            PrintStream out = new PrintStream(new FileOutputStream(identifier +".csv"));
            System.setOut(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(new SparkConf()));
        // Here the constant passed before the identifier is 0.
        MultiTreeSimulation.startSimulation(type,k,stage,size,pi0,upsetThresholdUp,upsetThresholdLo,branchProbabilityThreshold,0,identifier,true);
        sc.stop();
    }
}
