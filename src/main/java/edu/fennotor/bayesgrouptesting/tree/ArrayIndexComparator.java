package edu.fennotor.bayesgrouptesting.tree;

import java.util.Comparator;

/**
 * Orders indices of a double array by their values, the largest value first.
 */
public class ArrayIndexComparator implements Comparator<Integer> {
	private final double[] array;

	public ArrayIndexComparator(double[] array) {
		this.array = array;
	}

	/**
	 * @return the indices 0 to array.length - 1, to be sorted with this comparator
	 */
	public Integer[] createIndexArray() {
		Integer[] indexes = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			indexes[i] = i;
		}
		return indexes;
	}

	@Override
	public int compare(Integer index1, Integer index2) {
		return Double.compare(array[index2], array[index1]);
	}
}
