package edu.fennotor.bayesgrouptesting.web;

import edu.fennotor.bayesgrouptesting.utilities.Utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * This class is a configuration parser for reading the configuration file that
 * users fill in through the web form. The parser will generate the
 * configuration for the model based on that input. This class contains:
 * 1. the heterogeneous prior probability of subjects,
 * 2. the parameters for dilution model
 * 3. the assay records (if users bring in their own experiment records).
 */
public class ConfigurationParser {

	/**
	 * The subject names.
	 */
	private ArrayList<String> atoms = new ArrayList<String>();

	/**
	 * The prior infection probability of each subject.
	 */
	private HashMap<String, Double> pi0 = new HashMap<String, Double>();

	/**
	 * The entire dilution probability matrix.
	 */
	private ArrayList<ArrayList<Double>> dilutionMatrix = new ArrayList<ArrayList<Double>>();

	double alpha;
	double h;

	/**
	 * The entire list of experiments
	 */
	private ArrayList<ArrayList<String>> experiments = new ArrayList<ArrayList<String>>();

	/**
	 * The entire list of experiment outcomes
	 */
	private ArrayList<Integer> experimentOutcomes = new ArrayList<Integer>();

	/**
	 * Parse the configuration file.
	 * 
	 * @param path the path of the configuration file
	 * @throws IllegalArgumentException if the file is missing or does not follow the format
	 */
	public ConfigurationParser(String path) {
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			int subjectCounter = 0;
			String line = br.readLine();

			while (line != null) {
				if (line.contains("# Define number of subjects")) {
					line = br.readLine();
					subjectCounter = Integer.parseInt(line);
				}

				if (line.contains("# Subject names and probabilities")) {
					line = br.readLine();
					for (int i = 0; i < subjectCounter; i++) {
						String[] array = line.split(":");
						assert (array.length == 2) : "Sample Probability: Wrong Format!";
						double value = Double.parseDouble(array[1].trim());
						atoms.add(array[0].trim());
						pi0.put(array[0].trim(), value);
						line = br.readLine();
					}
				}

				if (line.contains("# Parameters for dilution matrix")) {
					line = br.readLine();
					alpha = Double.parseDouble(line);
					line = br.readLine();
					h = Double.parseDouble(line);

					dilutionMatrix = Utility.generateDilutionMatrix(atoms.size(), alpha, h);
				}

				if (line.contains("# Optional 1")) {
					line = br.readLine();
					if (line.contains("$")) {
						// this indicates that the user does not provide
						// dilution matrix and this matrix will be
						// generated from parameters automatically
					} else {
						// else this indicates that the user will provide the
						// entire dilution matrix
						dilutionMatrix = new ArrayList<ArrayList<Double>>();
						for (int i = 0; i < subjectCounter; i++) {
							String[] stringArray = line.split(",");
							Double[] doubleArray = Arrays.stream(stringArray).map(Double::valueOf)
									.toArray(Double[]::new);
							ArrayList<Double> temp = new ArrayList<Double>();
							Collections.addAll(temp, doubleArray);
							dilutionMatrix.add(temp);
							line = br.readLine();
						}
					}
				}

				if (line.contains("# Optional 2")) {
					line = br.readLine();
					while (line != null && !line.isBlank()) {
						String[] array = line.split(",");
						ArrayList<String> temp = new ArrayList<String>();
						for (int i = 0; i < array.length - 1; i++) {
							temp.add(array[i].trim());
						}
						experiments.add(temp);
						experimentOutcomes.add(Integer.parseInt(array[array.length - 1].trim()));
						line = br.readLine();
					}
				}

				line = br.readLine();
			}

		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot parse the configuration file " + path, e);
		}
	}

	/**
	 * @return the atoms
	 */
	public ArrayList<String> getAtoms() {
		return atoms;
	}

	/**
	 * @return the pi0
	 */
	public HashMap<String, Double> getpi0() {
		return pi0;
	}

	/**
	 * @return the dilutionMatrix
	 */
	public ArrayList<ArrayList<Double>> getDilutionMatrix() {
		return dilutionMatrix;
	}

	/**
	 * @return the experiments
	 */
	public ArrayList<ArrayList<String>> getExperiments() {
		return experiments;
	}

	/**
	 * @return the experimentOutcomes
	 */
	public ArrayList<Integer> getExperimentOutcomes() {
		return experimentOutcomes;
	}

	/**
	 * Main function
	 * 
	 * @param args unused
	 */
	public static void main(String[] args) {
		ConfigurationParser cp = new ConfigurationParser("/Users/sampleuser/Desktop/config.txt");
		System.out.println(cp.getAtoms());
		System.out.println(cp.getpi0());
		System.out.println(cp.getDilutionMatrix());
		System.out.println(cp.getExperiments());
		System.out.println(cp.getExperimentOutcomes());
	}

}
