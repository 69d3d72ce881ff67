package edu.fennotor.bayesgrouptesting.utilities;

import java.io.Serializable;

/**
 * An immutable pair of values, Serializable so that Spark can return it from executors.
 */
@SuppressWarnings("serial")
public class Pair<F, S> implements Serializable {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
