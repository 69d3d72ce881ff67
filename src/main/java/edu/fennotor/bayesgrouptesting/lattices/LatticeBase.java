/*
 * Models Bayesian group testing on a lattice of states, each an int bitmask where individual i of
 * the current pool is bit 1<<(poolSize-1-i), with posteriorProbabilityMap holding one mass per
 * state. updatePosteriorProbability feeds each tested pool and response to the subclass's
 * calculatePosteriorProbabilities. It then classifies each individual from the up-set mass of its
 * singleton state and writes that into a status array over the original pool. The copy constructor
 * builds a smaller lattice over the still-unclassified individuals by summing out the classified
 * ones, and translateToRealExperiment maps a pool in it back to original bit positions. Pool
 * selection reads the same map through findHalvingState and getBestHalvingResult.
 */
package edu.fennotor.bayesgrouptesting.lattices;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;
import edu.fennotor.bayesgrouptesting.tree.ArrayIndexComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

/**
 * contain basic lattice functions that are commonly used by different lattice variants. The main body
 * of most functions are the same, with only response probabilities needs to be overridden
 */
public abstract class LatticeBase implements Lattice {
	
	/**
	 * Number of individuals in this lattice; it shrinks when a copy drops classified individuals,
	 * so every bit loop and intToBit padding use it.
	 */
	protected int poolSize;
	/**
	 * Indexed directly by state bitmask, so the up-set and halving code reads entries up to (1 <<
	 * poolSize) - 1.
	 */
	protected double[] posteriorProbabilityMap;
	protected int testCounter = 0;
	/**
	 * One entry per individual of the original pool: 0 unclassified, 1 positive, -1 negative,
	 * filled in pool order by updateClassifiedAtomsAndClassifiedState.
	 */
	protected int[] classificationStatus;
	/**
	 * One entry per individual of this lattice, holding the statuses from the latest
	 * classification pass only.
	 */
	protected int[] currentClassificationStatus;
    /**
     * Only ever set to true here, once no entry of classificationStatus is 0.
     */
    protected boolean isClassified = false;
    
    /**
     * Leaves both arrays and the map null and poolSize 0.
     */
    public LatticeBase() {
	
    }
    
	/**
	 * Constructor for initialize lattice model
	 * @param poolStat
	 * the root pool
	 */
    public LatticeBase(PoolStat poolStat){
    	this.poolSize = poolStat.getPoolSize();
        this.posteriorProbabilityMap = poolStat.generatePriorProbabilityMap();
        // Both status arrays start as zeros, so every individual begins unclassified.
        this.classificationStatus = new int[poolSize];
        this.currentClassificationStatus = new int[poolSize];
    }
    /**
     * Constructor of LatticeModel from an existed LatticeModel
     * @param model
     * a lattice model
     * @param mode
     * mode 1: copy the information of the model lattice, regrouping it if the model has new classifications;
     * any other mode leaves the lattice uninitialized
     */
    public LatticeBase(LatticeBase model, int mode){
        // Any mode other than 1 leaves every field at its default.
        if (mode == 1){
        	this.poolSize = model.poolSize;
        	this.testCounter = model.testCounter;
            this.classificationStatus = model.getClassificationStatus().clone();
            // This is the model's own array, not a copy, so hasNewClassificaton and
            // regroupAndUpdatePosteriorProbabilityMap below read the model's latest statuses.
            this.currentClassificationStatus = model.getCurrentClassificationStatus();
            this.isClassified = model.isClassified;
            // Regrouping must happen before poolSize is recomputed, because
            // regroupAndUpdatePosteriorProbabilityMap sizes its loops from the status array, not
            // poolSize.
            if (this.hasNewClassificaton()){
            	this.poolSize = 0;
                this.posteriorProbabilityMap = this.regroupAndUpdatePosteriorProbabilityMap(model);
                // The new pool holds only the individuals the model left at status 0, so the
                // summed-out map and the fresh all-zero status array both match that count.
                for (int j = 0; j < model.getCurrentClassificationStatus().length; j++)
                    if (model.getCurrentClassificationStatus()[j]==0) this.poolSize++;
                this.currentClassificationStatus = new int[this.poolSize];
            }
            else{
            	// Shares the model's array object; posterior updates assign a new array, so later
            	// updates on either lattice do not touch the other.
            	this.posteriorProbabilityMap = model.posteriorProbabilityMap;
                this.currentClassificationStatus = new int[this.poolSize];
            }
        }
    }
    
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getPoolSize()
	 */
    @Override
	public int getPoolSize() {
		return poolSize;
	}
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getPosteriorProbabilityMap()
	 */
	@Override
	public double[] getPosteriorProbabilityMap() {
		return this.posteriorProbabilityMap;
	}
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getTestCounter()
	 */
	@Override
	public int getTestCounter() {
		return testCounter;
	}
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getClassificationStatus()
	 */
	@Override
	public int[] getClassificationStatus() {
		return classificationStatus;
	}
	
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getCurrentClassificationStatus()
	 */
	@Override
	public int[] getCurrentClassificationStatus() {
		return currentClassificationStatus;
	}
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#intToBit(int)
	 */
	@Override
    public String intToBit(int i){
        String s =  Integer.toBinaryString(i);
        // Pads to poolSize characters so character j stands for individual j; for example poolSize
        // 4 and i = 5 give "101" then "0101".
        int prefix = poolSize - s.length();
        for (int j = 0; j < prefix; j++){
            s = "0" + s;
        }
        return s;
    }
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#isClassified()
	 */
	@Override
	public boolean isClassified() {
		return this.isClassified;
	}
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#setToClassified()
	 */
	@Override
	public void setToClassified() {
		this.isClassified =true;
	}
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getUpSet(int)
	 */
    @Override
	public ArrayList<Integer> getUpSet(int state){
        ArrayList<Integer> addIndex = new ArrayList<Integer>();
        // Collects every bit missing from state; for example poolSize 3 and state 0b100 give bits
        // 1 and 2, and the result is [4, 5, 6, 7].
        for (int i = 0; i < poolSize; i++) {
            int index = 1 << i;
            if ((state & index) == 0) {
                addIndex.add(index);
            }
        }
        //add all combinations in addIndex to state
        return generatePowerSetAdder(addIndex,state);
    }
    
    /**
     * Returns state plus every subset of addIndex, with bit j of the loop counter choosing
     * addIndex[j], so 2^n states with state itself first. Adding equals OR only because callers
     * pass bits absent from state.
     */
    private static ArrayList<Integer> generatePowerSetAdder( ArrayList<Integer> addIndex, int state) {
        int n = addIndex.size();
        ArrayList<Integer> ret = new ArrayList<Integer>(n);

        int pow_set_size = 1 << n;

        for (int i = 0; i < pow_set_size; i++) {
        	int temp = state;
            for (int j = 0; j < n; j++) {
                if ((i & (1 << j)) > 0) {
                   temp+=addIndex.get(j);
                }
            }
            ret.add(temp);
        }
        return ret;
    }
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getDownSet(int)
	 */
    @Override
	public ArrayList<Integer> getDownSet(int state){
    	ArrayList<Integer> reduceIndex = new ArrayList<Integer>();
        // Collects the bits set in state; for example state 0b101 yields [1, 4] and the subsets
        // [5, 4, 1, 0].
        for (int i = 0; i < poolSize; i++) {
            int index = (1 << i);
            if ((state & index )== index ) {
            	reduceIndex.add(index);
            }
        }
        //remove all combinations in reduceIndex from state
        return generatePowerSetReducer(reduceIndex,state);
    }
    /**
     * Mirror of generatePowerSetAdder: subtracts each subset of reduceIndex, which callers take
     * from bits set in state, so the result is every subset of state.
     */
    private static ArrayList<Integer> generatePowerSetReducer(ArrayList<Integer> reduceIndex, int state) {
        int n = reduceIndex.size();
        ArrayList<Integer> ret = new ArrayList<Integer>(n);

        int pow_set_size = 1 << n;

        for (int i = 0; i < pow_set_size; i++) {
        	int temp = state;
            for (int j = 0; j < n; j++) {
                if ((i & (1 << j)) > 0) {
                   temp-=reduceIndex.get(j);
                }
            }
            ret.add(temp);
        }
        return ret;
    }

    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#regroupAndUpdatePosteriorProbabilityMap(edu.fennotor.bayesgrouptesting.lattices.Lattice)
	 */
    @Override
    public double[] regroupAndUpdatePosteriorProbabilityMap(Lattice old){
        double[] oldPosteriorProbabilityMap = old.getPosteriorProbabilityMap();
        ArrayList<Integer> baseIndex = new ArrayList<Integer>();
        ArrayList<Integer> reduceIndex = new ArrayList<Integer>();
        // Walks individuals from last to first so baseIndex holds ascending bits and new index i
        // keeps the remaining individuals in their old relative order. Shift binds looser than
        // subtraction, giving 1<<(length-1-i).
        for (int i = this.currentClassificationStatus.length - 1; i >=0; i--){
            if (this.currentClassificationStatus[i] != 0) reduceIndex.add(1<<this.currentClassificationStatus.length -1 - i);
            else baseIndex.add(1<<this.currentClassificationStatus.length -1 - i);
        }
        ArrayList<Integer> baseAdder = generatePowerSetAdder(baseIndex,0);
        ArrayList<Integer> reduceAdder = generatePowerSetAdder(reduceIndex,0);

        double[] ret = new double[baseAdder.size()];
        // Each new entry sums old mass over all settings of the classified individuals. For
        // example status [0, 1, 0] gives base bits [1, 4] and reduce bits [2], so ret[1] = old[1]
        // + old[3] and ret[3] = old[5] + old[7].
        for (int i = 0; i < ret.length; i++)
            for (int j = 0; j < reduceAdder.size(); j++)
                ret[i] += oldPosteriorProbabilityMap[baseAdder.get(i)+reduceAdder.get(j)];
        return ret;
    }

    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#resetTestCounter()
	 */
    @Override
	public void resetTestCounter(){
	    this.testCounter = 0;
    }
    
	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#updatePosteriorProbability(java.util.ArrayList, java.util.ArrayList, double, double)
	 */
    @Override
    public void updatePosteriorProbability(ArrayList<Integer> stateIndices, ArrayList<Integer> responses, 
    		double upsetThresholdUp, double upsetThresholdLo){
        // Each call replaces the map, so the next pool's update uses the previous posterior as its
        // prior; responses must be at least as long as stateIndices.
        for (int i = 0; i < stateIndices.size(); i++){
        	//use state index to calculate posteriorProbabilities
            this.posteriorProbabilityMap = this.calculatePosteriorProbabilities(stateIndices.get(i),responses.get(i));
        }
        //update states related to individuals, and upset thresholds 
        updateClassifiedAtomsAndClassifiedState(upsetThresholdUp, upsetThresholdLo);
        // Counts tests, not calls: a batch of three pools adds three.
        this.testCounter += stateIndices.size();
    }
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#updateClassifiedAtomsAndClassifiedState(double, double)
	 */
    @Override
    public void updateClassifiedAtomsAndClassifiedState(double upsetThresholdUp , double upsetThresholdLo){
        for (int i = 0; i < this.poolSize; i++){
            // The up-set mass of individual i's singleton state. For example, with both thresholds
            // 0.01, a mass of 0.995 gives 1, a mass of 0.005 gives -1, and a mass of 0.5 gives 0.
            double atomMass = getUpSetProbabilityMass(1<<this.poolSize-1-i);
            if (atomMass > 1.0-upsetThresholdUp) this.currentClassificationStatus[i] = 1;
            else if (atomMass < upsetThresholdLo) this.currentClassificationStatus[i] = -1;
            else this.currentClassificationStatus[i] = 0;
        }
        //update classificationStatus
        int index = 0;
        // The index-th zero of classificationStatus receives currentClassificationStatus[index],
        // so the zeros must line up one to one with this lattice's individuals in order, or index
        // overruns.
        for (int i = 0; i < this.classificationStatus.length; i++){
            if (this.classificationStatus[i] == 0) {
                this.classificationStatus[i] = this.currentClassificationStatus[index];
                index ++;
            }
        }
        // Checked after the merge, so individuals classified in this pass count.
        if (this.checkIfClassified()) this.setToClassified();
    }
    /**
     * check whether every individual has been classified
     */
    private boolean checkIfClassified(){
        for (int i = 0; i < this.classificationStatus.length; i++) {
            if (this.classificationStatus[i] == 0) return false;
        }
        return true;
    }
    /**
     * check whether the current stage has classified any individual
     */
    public boolean hasNewClassificaton(){
        for (int status : this.currentClassificationStatus)
            if (status==1 || status==-1) return true;
        return false;
    }
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getUpSetProbabilityMass(int)
	 */
    @Override
    public double getUpSetProbabilityMass(int state){
    	// Every state is a superset of the empty state, so this returns 1.0 without summing the
    	// map.
    	if (state==0)
    		return 1.0;
        double upProbability = 0.0;
        ArrayList<Integer> addIndex = new ArrayList<Integer>();
        for (int i = 0; i < poolSize; i++) {
            int index = 1 << i;
            if ((state & index) == 0) {
                addIndex.add(index);
            }
        }
        //add all combinations in addIndex to state
        int n = addIndex.size();
        int pow_set_size = 1 << n;
        // Same enumeration as getUpSet but summed in place: the total mass of all supersets of
        // state.
        for (int i = 0; i < pow_set_size; i++) {
        	int temp = state;
            for (int j = 0; j < n; j++) {
                if ((i & (1 << j)) > 0) {
                   temp+=addIndex.get(j);
                }
            }
            upProbability += posteriorProbabilityMap[temp];
            
        }
        return upProbability;
    }
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#kLookAheadhalvingAlgorithm(int)
	 */
    @Override
    public ArrayList<Integer> kLookAheadhalvingAlgorithm(int k){
        ArrayList<Integer> ret = new ArrayList<Integer>();
        // Each round appends one state to the same list, so k rounds give k pools and k <= 0 gives
        // an empty list.
        for (int i = 0; i < k; i++)
            ret = getBestHalvingResult(ret);
        return ret;
    }
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#findHalvingState(double)
	 */
    @Override
    public int findHalvingState(double prob){
        int ret = 0;
        // Starts above any possible distance between two values in [0, 1], so the first state
        // checked is always taken.
        double thres = 2;
        int size = posteriorProbabilityMap.length;
        if (this.poolSize > 6) {
            BitSet checkedSet = new BitSet(size);
            ArrayList<Integer> sophisticatedSelectionTable = sophisticatedSelectionTable();
            for (int i: sophisticatedSelectionTable) {
                if (checkedSet.get(i)) continue;
                double val = getUpSetProbabilityMass(i);
                // Up-set mass only falls as bits are added. If val < prob, every superset is at
                // least as far from prob, so all of them are marked and skipped; the val > prob
                // branch does the same for subsets.
                if (val < prob) {
                	ArrayList<Integer> upSet = getUpSet(i);
                    for (int element: upSet)
                        checkedSet.set(element);
                }else if (val > prob){
                	ArrayList<Integer> downSet = getDownSet(i);
                    for (int element : downSet)
                        checkedSet.set(element);
                }
                double temp = Math.abs(val - prob);
                if (temp < thres){
                    thres = temp;
                    ret = i;
                }
            }
            return ret;
        }
        // Small pools scan every state except 0; ties keep the lowest state because the test is
        // strict.
        for (int i = 1; i<size; i++){
            double temp = Math.abs(getUpSetProbabilityMass(i) - prob);
            if (temp < thres){
                thres = temp;
                ret = i;
            }
        }
        return ret;
    }

    /**
     * The method is for efficiently determining the next best state to test in halving algorithm.
     * States are grouped by their number of individuals and listed alternately from the bottom and the top
     * of the lattice, so that whole up and down sets of a checked state can be skipped.
     * @return
     * an arrayList of states with the order of efficiency.
     */
    private ArrayList<Integer> sophisticatedSelectionTable(){
        ArrayList<Integer> ret = new ArrayList<Integer>();
        ArrayList<ArrayList<Integer>> temp = new ArrayList<ArrayList<Integer>>();
        for (int i=0; i<=this.poolSize;i++)
            temp.add(new ArrayList<Integer>());
        // Buckets states 1 to 2^poolSize - 1 by how many bits they set, each bucket in descending
        // order; state 0 never appears.
        for (int i = (1 << this.poolSize)-1; i>= 1; i--){
            temp.get(BitSet.valueOf(new long[] {i}).cardinality()).add(i);
        }
        // Alternates buckets from both ends, for example poolSize 4 gives counts 0, 4, 1, 3, 2, so
        // cheap bottom and top states prune large up and down sets early.
        for(int i = 0; i<= poolSize-i; i++){
            ret.addAll(temp.get(i));
            if (poolSize-i != i)
                ret.addAll(temp.get(poolSize-i));
        }
        return ret;
    }
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#getBestHalvingResult(java.util.ArrayList)
	 */
    @Override
    public ArrayList<Integer> getBestHalvingResult(ArrayList<Integer> candidates){
        if (candidates.isEmpty()){
            // The first pool is the state from findHalvingState; the list passed in is changed and
            // returned.
            candidates.add(findHalvingState());
            return candidates;
        }
        double min = Double.MAX_VALUE;
        int minState = Integer.MAX_VALUE;
        int size = this.posteriorProbabilityMap.length;
        for (int i = 1; i<size; i++){
        	ArrayList<Integer> allCandidates = new ArrayList<Integer>(candidates);
            allCandidates.add(i);
            // With m pools there are 2^m outcome patterns; a trial state is scored by how far each
            // pattern's mass lies from 1/2^m, summed. With one existing candidate, m is 2 and each
            // of the 4 groups aims at 0.25.
            double[] probMass = new double[1 << allCandidates.size()];
            for (int j = 0; j<size; j++){
                probMass[setGroupIndex(j,allCandidates)] += this.posteriorProbabilityMap[j];
            }
            double temp = 0;
            for (double mass: probMass)
                temp += Math.abs(mass -1/Math.pow(2,allCandidates.size()));
            // Strict comparison keeps the lowest state among equal scores.
            if (temp<min){
                min = temp;
                minState = i;
            }
        }
        candidates.add(minState);
        return candidates;
    }
    
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#setGroupIndex(int, java.util.ArrayList)
	 */
    @Override
    public int setGroupIndex(int state, ArrayList<Integer> candidates){
        int ret = 0;
        for (int i = 0; i<candidates.size(); i++){
            // Bit i is set when the state holds every member of pool i; for example candidates
            // [0b100, 0b011] give 3 for state 0b111 and 1 for state 0b100.
            if (isUpSet(candidates.get(i),state))
                ret += 1<<i;
        }
        return ret;
    }

    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#isUpSet(int, int)
	 */
    @Override
    public boolean isUpSet(int upSetCandidate, int state){
        // True when upSetCandidate holds every bit of state; isUpSet(0b110, 0b100) is true.
        if ((upSetCandidate&state) == state)
             return true;
        return false;
    }

    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#isDownSet(int, int)
	 */
    @Override
    public boolean isDownSet(int downSetCandidate, int state){
        // True when every bit of downSetCandidate is in state, the converse of isUpSet.
        if ((downSetCandidate&state) == downSetCandidate)
             return true;
        return false;
    }

	/* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#computeResponseProbabilityUsingTrueState(int, int)
	 */
	@Override
	public abstract double computeResponseProbabilityUsingTrueState(int experiment, int trueState);

    /**
     * generate symmetric states for calculating response probabilities
     * @param poolSize
     * the size of a pool
     * @return
     * ArrayList of symmetric true states
     */
	public static ArrayList<Integer> generateSymmetricTrueStates(int poolSize){
    	ArrayList<Integer> ret = new ArrayList<Integer>();
    	int temp = 0;
        for (int i = 0; i <= poolSize; i++) {
        	// One state per number of positives, the lowest i bits set; poolSize 3 gives [0, 1, 3,
        	// 7].
        	temp = (1 << i) - 1;
            ret.add(temp);
        }
        return ret;
    }

    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#generateSymmetricTrueStates()
	 */
    @Override
	public ArrayList<Integer> generateSymmetricTrueStates(){
    	return generateSymmetricTrueStates(this.poolSize);
    }
    
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#reducedTrueState(double)
	 */
    @Override
	public ArrayList<Integer> reducedTrueState(double threshold) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
         ArrayIndexComparator comparator = new ArrayIndexComparator(this.getPosteriorProbabilityMap());
         Integer[] indexes = comparator.createIndexArray();
         // Order comes from ArrayIndexComparator over the posterior masses.
         Arrays.sort(indexes, comparator);
         double prob = 0;
        for (int i : indexes) {
            // The sum includes the current state before the test, so the first state that brings
            // the running mass to threshold is excluded and stops the loop; a threshold no larger
            // than the first mass gives an empty list.
            if ((prob += this.getPosteriorProbabilityMap()[i]) < threshold)
                ret.add(i);
            else break;
        }
        return ret;

    }
    /**
     * count the number of overlapped individuals between a pair of states
     * @param stateA
     * state A
     * @param stateB
     * State B
     * @return
     * number of overlapped individuals
     */
    public int numberOfStatesContained(int stateA, int stateB){
        // Counts bits set in both states; 0b1101 and 0b0111 share 0b0101, giving 2.
        return BitSet.valueOf(new long[] {stateA&stateB}).cardinality();
    }
    
    /* (non-Javadoc)
	 * @see edu.fennotor.bayesgrouptesting.lattices.Lattice#translateToRealExperiment(int)
	 */
    @Override
    public int translateToRealExperiment(int experiment){
        int ret = 0;
        String experimentBit = this.intToBit(experiment);
        int index = 0;
        int ogPoolSize = this.getClassificationStatus().length;
        // Each status-0 individual consumes the next character of experimentBit, and classified
        // individuals are never pooled. For example status [1, 0, -1, 0] and experiment 0b10 give
        // "10", so individual 1 maps to bit 1<<2 = 4.
        for (int i = 0; i< ogPoolSize; i++){
            if (this.getClassificationStatus()[i]==0 && experimentBit.charAt(index)=='1'){
                ret+= 1<<ogPoolSize-1-i;
                index ++;
            }
            else if (this.getClassificationStatus()[i]==0 && experimentBit.charAt(index)=='0')
                index ++;
        }
        return ret;
    }

}
