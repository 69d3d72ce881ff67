/*
 * Keeps a bit set over the 2^poolSize bit-encoded states plus a single candidate state and its
 * mass difference. compareAndset and merge both keep the candidate with the smallest mass
 * difference, and an equal difference at six decimal places goes to the larger candidate number.
 * merge also unions the other model's bit set into this one.
 */
package edu.fennotor.bayesgrouptesting.accelerators.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.BitSet;

public class BitSetIgnoredSetModel implements Serializable{
	private BitSet ignoredSet;
	private int candidate;
	private double massDiff;
	public BitSetIgnoredSetModel(int poolSize) {
		super();
		// 1 << poolSize overflows once poolSize reaches 31.
		this.ignoredSet = new BitSet(1 << poolSize);
		this.candidate = 0;
		// Starting at MAX_VALUE lets the first compared value below it replace the candidate.
		this.massDiff = Double.MAX_VALUE;
	}

	public BitSet getIgoredList(){
		return ignoredSet;
	}

	public int getCandidate(){
		return candidate;
	}

	public double getMassDiff(){
		return massDiff;
	}

	public void setIgnoredSet(BitSet newSet){
		ignoredSet = newSet;
	}

	public void setCandidate(int newCandidate){
		candidate = newCandidate;

	}

	public void setMassDiff(double newVal){

		massDiff = newVal;
	}

	public void compareAndset(int newCandidate, double newVal){
		// For example, 0.1234564 and 0.1234561 both round to 0.123456, so only the larger
		// candidate is kept and massDiff stays unchanged.
		if(round(getMassDiff(), 6) == round(newVal,6)){		
			this.setCandidate(getCandidate() < newCandidate?newCandidate:getCandidate());
		}
		else if(getMassDiff() > newVal){
			this.setCandidate(newCandidate);
			this.setMassDiff(newVal);
		}
	}

	public void set(int i){
		this.ignoredSet.set(i);
	}

	public void setAll(int[] all){
		for(int element:all){
			this.set(element);
		}
	}

	public boolean contains(int i){
		return this.ignoredSet.get(i);
	}

	public void merge(BitSetIgnoredSetModel model){
		// A model with candidate 0 adds nothing, not even its bits.
		if(model.getCandidate() == 0)
			return;

		this.getIgoredList().or(model.getIgoredList());

		if(round(getMassDiff(), 6) == round(model.getMassDiff(),6)){
			this.setCandidate(getCandidate() < model.getCandidate()?model.getCandidate():getCandidate());
		}
		else if(getMassDiff() > model.getMassDiff()){
			this.setCandidate(model.getCandidate());
			this.setMassDiff(model.getMassDiff());
		}
	}
	public void clear(){
		this.ignoredSet.clear();
	}

	private static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    // Going through Double.toString rounds the double's shortest decimal text, not its exact
	    // binary value.
	    BigDecimal bd = new BigDecimal(Double.toString(value));
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
}
