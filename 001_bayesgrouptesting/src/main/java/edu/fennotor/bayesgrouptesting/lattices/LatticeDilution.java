package edu.fennotor.bayesgrouptesting.lattices;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;

import java.util.ArrayList;
import java.util.BitSet;

public class LatticeDilution extends LatticeBase {
    
    /**
     * Row s-1 holds response probabilities for a test of s individuals, indexed by how many tested
     * individuals lie outside the true state (0..s).
     */
    protected ArrayList<ArrayList<Double>> dilutionMatrix;
    
    public LatticeDilution() {
	
    }
    
    /**
     * Constructor for initializing a lattice model
     * 
     * @param poolstat
     *            the root pool
     */
    public LatticeDilution(PoolStat poolstat) {
        super(poolstat);
        // Built once for the root poolSize and shared by copies. Copies never grow, so every row
        // they need exists.
        this.dilutionMatrix = generateDilutionMatrix(0.99, 0.005);
    }

    /**
     * Copy a lattice model
     * 
     * @param model
     *            a lattice model
     * @param mode
     *            mode 1: copy the information of the model lattice; any other mode only shares the dilution matrix
     */
    public LatticeDilution(LatticeDilution model, int mode) {
        super(model, mode);
        this.dilutionMatrix = model.dilutionMatrix;
    }
    /**
     * get a 2D array list for representing a dilution matrix
     * @return
     * a dilution matrix
     */
    @Override
    public ArrayList<ArrayList<Double>> getDilutionMatirx(){
        return dilutionMatrix;
    }
    /**
     * set the dilution matrix
     * @param d
     * dilution matrix
     */
    @Override
    public void setDilutionMatrix(ArrayList<ArrayList<Double>> d){
        this.dilutionMatrix = d;
    }

    /**
     * generate a dilution matrix
     * @param alpha
     * alpha is the assay sensitivity
     * @param decayRate
     * decay rate of assay sensitivity
     * @return
     * a dilution matrix
     */
    @Override
    public ArrayList<ArrayList<Double>> generateDilutionMatrix(double alpha, double decayRate) {
        ArrayList<ArrayList<Double>> ret = new ArrayList<ArrayList<Double>>();
        // In row rk, r counts tested individuals outside the true state and k = rk - r those
        // inside. Entry 0 is set to alpha directly, and entry rk is always 1 - alpha since k is 0.
        // Example: alpha 0.99, decayRate 0.005, rk 2 gives [0.99, about 0.0149, 0.01].
        for (int rk = 1; rk <= this.poolSize; rk += 1) {
            ArrayList<Double> table = new ArrayList<Double>();
            table.add(alpha);
            for (int r = 1; r <= rk; r += 1) {
                int k = rk - r;
                table.add(1.0 - (alpha * r) / (k * decayRate + r));
            }
            ret.add(table);
        }
        return ret;
    }
    
    @Override
    public double computeResponseProbabilityUsingTrueState(int state, int trueState) {
        // A zero state reaches get(-1) and throws, so state must be nonzero with at most the root
        // poolSize bits.
        int index = BitSet.valueOf(new long[] { state }).cardinality();

        return this.dilutionMatrix.get(index - 1).get(index - numberOfStatesContained(state, trueState));
    }

    /**
     * Same lookup as above, but the row comes from the second argument, which
     * calculatePosteriorProbabilities passes as the tested pool.
     */
    protected double computeDilutionResponseProb(int experiment, int state) {
        int index = BitSet.valueOf(new long[] { state }).cardinality();

        return this.dilutionMatrix.get(index - 1).get(index - numberOfStatesContained(experiment, state));
    }

    @Override
    public double[] calculatePosteriorProbabilities(int state, int response) {
        // The denominator is the sum of the numerators, so the result sums to 1 whatever the
        // prior's total. Any response other than 0 or 1 returns all zeros.
        double[] ret = new double[this.posteriorProbabilityMap.length];

        double[] priorProbabilities = this.posteriorProbabilityMap;
        double denominator = 0;
        if (response == 1) {
            for (int i = 0; i < priorProbabilities.length; i++) {
                denominator += this.computeDilutionResponseProb(i, state) * priorProbabilities[i];
            }
            for (int i = 0; i < priorProbabilities.length; i++) {
                double numerator = this.computeDilutionResponseProb(i, state) * priorProbabilities[i];
                ret[i] = numerator / denominator;
            }
        }
        else if (response == 0) {
            for (int i = 0; i < priorProbabilities.length; i++) {
                denominator += (1 - this.computeDilutionResponseProb(i, state)) * priorProbabilities[i];
            }
            for (int i = 0; i < priorProbabilities.length; i++) {
                double numerator = (1 - this.computeDilutionResponseProb(i, state)) * priorProbabilities[i];
                ret[i] = numerator / denominator;
            }
        }
        return ret;
    }
}
