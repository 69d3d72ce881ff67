package edu.fennotor.bayesgrouptesting.web;

import edu.fennotor.bayesgrouptesting.lattices.LatticeDilution;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class contains useful functions serving for the web interface.
 */
public class WebUtility {

	/**
	 * Sort a hash map based on its value
	 * 
	 * @param hm the map to sort
	 * @return the keys mapped to their rank in ascending order of value,
	 *         starting at 1
	 */
	public static HashMap<ArrayList<String>, Integer> sortByValue(HashMap<ArrayList<String>, Double> hm) {
		// Create a list from elements of HashMap
		List<Map.Entry<ArrayList<String>, Double>> list = new LinkedList<Map.Entry<ArrayList<String>, Double>>(
				hm.entrySet());
		// Sort the list by value
		Collections.sort(list, new Comparator<Map.Entry<ArrayList<String>, Double>>() {
			@Override
			public int compare(Map.Entry<ArrayList<String>, Double> o1, Map.Entry<ArrayList<String>, Double> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});
		// put data from sorted list to hashmap
		HashMap<ArrayList<String>, Integer> ret = new LinkedHashMap<ArrayList<String>, Integer>();
		int i = 1;
		for (Map.Entry<ArrayList<String>, Double> entry : list) {
			ret.put(entry.getKey(), i);
			i += 1;
		}
		return ret;
	}

	/**
	 * Generate information doc for the up-set tab on the web page
	 * 
	 * @param model      the lattice model
	 * @param experiment the experiment whose up-set is shown
	 * @return the HTML text
	 */
	public static String showUpSetOnWeb(LatticeDilution model, ArrayList<String> experiment) {
		String ret = "";
		// list the contents of the up-set
		ArrayList<ArrayList<String>> upSet = model.getUpSet(experiment);
		ret += "Up-set: (" + upSet.size() + " Total) <br>";
		for (ArrayList<String> upset : upSet) {
			ret += upset + "<br>";
		}
		ret += "<br>Up-set probability mass: "
				+ Math.round(model.getUpSetProbabilityMass(experiment) * 100000.0) / 100000.0 + "<br>";
		return ret;
	}

	/**
	 * Generate the data structure for HTML tree structure
	 * 
	 * @param model the lattice model
	 * @return each state mapped to the states with one element removed
	 */
	public static HashMap<ArrayList<String>, ArrayList<ArrayList<String>>> generateTreeStructure(
			LatticeDilution model) {
		HashMap<ArrayList<String>, ArrayList<ArrayList<String>>> ret = new HashMap<ArrayList<String>, ArrayList<ArrayList<String>>>();
		for (ArrayList<String> e : model.getE()) {
			ArrayList<ArrayList<String>> arr = new ArrayList<ArrayList<String>>();
			for (int i = 0; i < e.size(); i++) {
				ArrayList<String> temp = new ArrayList<String>(e);
				temp.remove(i);
				arr.add(temp);
			}
			ret.put(e, arr);
		}
		return ret;
	}
	
	/**
	 * Create a text file on server
	 * @param path the path of the file
	 */
	public static void createFile(String path) {
		try {
			File file = new File(path);
			if (file.createNewFile()) {
				System.out.println("File created: " + file.getName());
			} else {
				System.out.println("File already exists.");
			}
		} catch (IOException e) {
			System.out.println("An error occurred.");
			e.printStackTrace();
		}
	}

}
