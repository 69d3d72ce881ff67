package edu.fennotor.bayesgrouptesting.lattices;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

public class LatticeDilution extends LatticeBase {
    
    /**
     * Row s-1 holds response probabilities for a test of s individuals, indexed by how many tested
     * individuals lie outside the true state (0..s).
     */
    protected ArrayList<ArrayList<Double>> dilutionMatrix;
    
    /**
     * Subject names in pool order, so subject i is bit 1<<(poolSize-1-i). Set only by the
     * name-based constructor.
     */
    protected ArrayList<String> atoms;
    
    /**
     * Prior infection probability of each subject. Set only by the name-based constructor.
     */
    protected HashMap<String, Double> pi0;
    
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
     * Constructor for a lattice over named subjects
     * 
     * @param atoms
     *            the subject names, in pool order
     * @param pi0
     *            the prior infection probability of each subject
     */
    public LatticeDilution(ArrayList<String> atoms, HashMap<String, Double> pi0) {
        this(new PoolStat(atoms.size(), atoms.stream().mapToDouble(pi0::get).toArray()));
        this.atoms = atoms;
        this.pi0 = pi0;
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
        // In row rk, r counts tested individuals outside the true state and k = rk - r those
        // inside. Entry 0 is set to alpha directly, and entry rk is always 1 - alpha since k is 0.
        // Example: alpha 0.99, decayRate 0.005, rk 2 gives [0.99, about 0.0149, 0.01].
        return Utility.generateDilutionMatrix(this.poolSize, alpha, decayRate);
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

    public ArrayList<String> getAtoms() {
        return atoms;
    }

    public HashMap<String, Double> getPi0() {
        return pi0;
    }

    /**
     * @return whether the subjects' priors are not all equal
     */
    public boolean isHeterogeneous() {
        return pi0.values().stream().distinct().count() > 1;
    }

    /**
     * Applies one test of the pool of the named subjects.
     */
    public void updatePosteriorProbability(ArrayList<String> experiment, int outcome, double upsetThresholdUp,
            double upsetThresholdLo) {
        ArrayList<Integer> states = new ArrayList<Integer>();
        states.add(toState(experiment));
        ArrayList<Integer> responses = new ArrayList<Integer>();
        responses.add(outcome);
        updatePosteriorProbability(states, responses, upsetThresholdUp, upsetThresholdLo);
    }

    /**
     * @return whether every subject's up-set mass is above 1 - upsetThresholdUp or below
     *         upsetThresholdLo
     */
    public boolean allAtomsMeetThreshold(double upsetThresholdUp, double upsetThresholdLo) {
        for (int i = 0; i < this.poolSize; i++) {
            double atomMass = getUpSetProbabilityMass(1 << this.poolSize - 1 - i);
            if (atomMass <= 1.0 - upsetThresholdUp && atomMass >= upsetThresholdLo)
                return false;
        }
        return true;
    }

    public double getUpSetProbabilityMass(ArrayList<String> experiment) {
        return getUpSetProbabilityMass(toState(experiment));
    }

    /**
     * @return the states holding every named subject, each as its list of subject names
     */
    public ArrayList<ArrayList<String>> getUpSet(ArrayList<String> experiment) {
        return toNames(getUpSet(toState(experiment)));
    }

    /**
     * @return all states, each as its list of subject names
     */
    public ArrayList<ArrayList<String>> getE() {
        return toNames(getDownSet((1 << this.poolSize) - 1));
    }

    private int toState(ArrayList<String> names) {
        int ret = 0;
        for (String name : names)
            ret |= 1 << this.poolSize - 1 - atoms.indexOf(name);
        return ret;
    }

    private ArrayList<ArrayList<String>> toNames(ArrayList<Integer> states) {
        ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
        for (int state : states) {
            ArrayList<String> names = new ArrayList<String>();
            for (int i = 0; i < this.poolSize; i++)
                if ((state & 1 << this.poolSize - 1 - i) != 0)
                    names.add(atoms.get(i));
            ret.add(names);
        }
        return ret;
    }
}
