/*
 * Optional dilution-matrix hooks for lattices; by default both getters return null and the setter
 * ignores its argument.
 */
package edu.fennotor.bayesgrouptesting.lattices;

import java.util.ArrayList;

public interface DilutionEffect {
    default ArrayList<ArrayList<Double>> getDilutionMatirx() {
        return null;
    }

    default ArrayList<ArrayList<Double>> generateDilutionMatrix(double alpha, double h) {
        return null;
    }

    default void setDilutionMatrix(ArrayList<ArrayList<Double>> dilutionMatrix) {
        
    }
}
