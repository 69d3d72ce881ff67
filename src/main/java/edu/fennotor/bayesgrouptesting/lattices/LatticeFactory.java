package edu.fennotor.bayesgrouptesting.lattices;

import edu.fennotor.bayesgrouptesting.pool.PoolStat;

import java.io.Serializable;

public class LatticeFactory implements Serializable {

	public static final int concurrentThreshold = 8;

	/**
	 * Create a new lattice based on a existing model lattice
	 * @param model
	 * a existing lattice model
	 * @param mode
	 * copy mode passed on to the lattice copy constructor
	 * @return
	 * a model lattice
	 */
	public static Lattice copy(Lattice model, int mode) {
		// Matches on simple class name rather than instanceof, so a subclass with another name
		// throws UnsupportedOperationException.
		if (model.getClass().getSimpleName().equals(LatticeDilution.class.getSimpleName()))
			return new LatticeDilution((LatticeDilution) model, mode);
		else if (model.getClass().getSimpleName().equals(LatticeNonDilution.class.getSimpleName()))
			return new LatticeNonDilution((LatticeNonDilution) model, mode);
		else
			throw new UnsupportedOperationException();
	}

	/**
	 * Create a new lattice with a root pool. The lattice type is determined by parameter latticeType
	 * @param latticeType
	 * lattice class name
	 * @param rootPool
	 * a pooling information
	 * @return
	 * a model lattice 
	 */
	public static Lattice create(String latticeType, PoolStat rootPool) {
		// latticeType must equal "LatticeDilution" or "LatticeNonDilution" exactly. Anything else
		// throws UnsupportedOperationException.
		if (latticeType.equals(LatticeDilution.class.getSimpleName()))
			return new LatticeDilution(rootPool);
		else if (latticeType.equals(LatticeNonDilution.class.getSimpleName()))
			return new LatticeNonDilution(rootPool);
		else
			throw new UnsupportedOperationException();
	}
}
