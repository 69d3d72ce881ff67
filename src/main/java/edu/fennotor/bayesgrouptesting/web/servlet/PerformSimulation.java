/*
 * Runs the group-testing simulations a user asks for from the web form and writes their printed
 * results to a per-session output file. The request builds a LatticeDilution model from the
 * session's config.txt through ConfigurationParser and replays every recorded experiment on it. If
 * every subject already meets both thresholds, only a note is printed. Otherwise the checked
 * simulation types run one after another inside a Spark context. System.out is redirected to
 * output.csv for the whole run and restored in a finally block, and only then is the HTML reply
 * written.
 */
package edu.fennotor.bayesgrouptesting.web.servlet;

import edu.fennotor.bayesgrouptesting.lattices.LatticeDilution;
import edu.fennotor.bayesgrouptesting.simulation.IndividualTestingSimulation;
import edu.fennotor.bayesgrouptesting.simulation.MultiTreeSimulation;
import edu.fennotor.bayesgrouptesting.web.ConfigurationParser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;

public class PerformSimulation extends HttpServlet {

	/**
	 * Perform simulation for the web interface
	 */
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Use the session id to separate each user's files
		String session = request.getSession().getId();
		String prefix = getServletContext().getInitParameter("output_path_prefix");
		// System.out is the whole JVM's: requests take turns (doGet is synchronized), and each puts it back.
		PrintStream console = System.out;
		PrintStream fileOut;
		try {
			fileOut = new PrintStream(new FileOutputStream(prefix + session + "/output.csv"));
	        System.setOut(fileOut);
		} catch (FileNotFoundException e) {
			// Creating the stream fails when this session's directory does not exist. Because
			// setOut comes after the stream is opened, System.out is still the console here and
			// needs no restoring.
			throw new ServletException("No configuration saved for session " + session, e);
		}
		try {
			String filePath = prefix + session + "/config.txt";

			// parameters for simulation
			String[] simulationTypes = request.getParameterValues("simulation_type");
			// getParameterValues returns null when no box is checked. The empty list makes every
			// contains check below false, so only the threshold check runs.
			List<String> list = simulationTypes == null ? new ArrayList<String>() : Arrays.asList(simulationTypes);

			// A missing or blank field makes parseInt or parseDouble throw. The finally block
			// still restores System.out before the exception leaves doGet.
			int regularTestingStage = Integer.parseInt(request.getParameter("regular_stage"));
			double regularTime = Double.parseDouble(request.getParameter("regular_time"));

			int kNumber = Integer.parseInt(request.getParameter("k_number"));
			int kTestingStage = Integer.parseInt(request.getParameter("k_stage"));
			double kTime = Double.parseDouble(request.getParameter("k_time"));

			int individualStage = Integer.parseInt(request.getParameter("individual_stage"));

			double upsetThresholdUp = Double.parseDouble(request.getParameter("negative_error_threshold"));
			double upsetThresholdLo = Double.parseDouble(request.getParameter("positive_error_threshold"));

			// the default value for threshold probability
			double branchProbabilityThreshold = 0.001;

			// Perform simulation
			ConfigurationParser cp = new ConfigurationParser(filePath);
			// The two lists are parallel: the parser adds an experiment and its outcome together,
			// so index i pairs each test with its result.
			ArrayList<ArrayList<String>> cpExperiments = cp.getExperiments();
			ArrayList<Integer> cpExperimentOutcomes = cp.getExperimentOutcomes();
			LatticeDilution p = new LatticeDilution(cp.getAtoms(), cp.getpi0());
			p.setDilutionMatrix(cp.getDilutionMatrix());
			// perform all initial experiments
			for (int i = 0; i < cpExperiments.size(); i++) {
				p.updatePosteriorProbability(cpExperiments.get(i), cpExperimentOutcomes.get(i), upsetThresholdUp,
						upsetThresholdLo);
			}

			// no simulation is needed
			if (p.allAtomsMeetThreshold(upsetThresholdUp, upsetThresholdLo)) {
				// This line goes to output.csv, not the console, because System.out is still
				// redirected.
				System.out.println("There is no need to perform simulation, "
						+ "as all subjects can be confidently classified based on their current up-set probability masses.");
			} else {
				// Create Spark Context
				SparkConf sparkConf = new SparkConf().setAppName(session).setMaster("local[4]")
						.set("spark.executor.memory", "2g").set("spark.driver.allowMultipleContexts", "true");
				// getOrCreate returns an already running context if there is one; otherwise it
				// builds one from sparkConf. It is closed only after all the chosen simulations
				// finish.
				JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(sparkConf));

				// The priors are in getAtoms order, so priors[i] belongs to subject i. For
				// example, atoms [A, B] with pi0 {A: 0.1, B: 0.2} give [0.1, 0.2].
				double[] priors = p.getAtoms().stream().mapToDouble(p.getPi0()::get).toArray();
				if (list.contains("regular")) {
					// Equal priors need only the symmetric true states (statRatio 0).
					MultiTreeSimulation.startSimulation("LatticeDilution", 1, regularTestingStage, priors.length, priors,
							upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, p.isHeterogeneous() ? 2.0 : 0, null,
							true);
				}
				if (list.contains("k-lookahead")) {
					MultiTreeSimulation.startSimulation("LatticeDilution", kNumber, kTestingStage, priors.length, priors,
							upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, 2.0, null, true);
				}
				if (list.contains("individual")) {
					// Heterogeneous priors use the general individual simulation; equal priors use
					// the symmetric variant.
					if (p.isHeterogeneous()) {
						IndividualTestingSimulation.startSimulation("LatticeDilution", p.getAtoms(), p.getPi0(),
								upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, individualStage, null,
								true);
					} else {
						IndividualTestingSimulation.startSimulationSymmetric("LatticeDilution", p.getAtoms(), p.getPi0(),
								upsetThresholdUp, upsetThresholdLo, branchProbabilityThreshold, individualStage, null,
								true);
					}
				}
				sc.close();
			}
		} finally {
			// The original stream is restored before fileOut is closed, so later output never
			// reaches a closed stream.
			System.setOut(console);
			fileOut.close();
		}

		// This is reached only when the simulation finished without throwing, so a failed run
		// writes no success page.
		PrintWriter out = response.getWriter();
		out.println("Session " + session + "<br><br>Simulation is finished!</h3>");
		out.println("<a href=\"download.jsp\">\n" + 
				"    <button type=\"button\">Download Simulation Result</button> \n" + 
				"</a>");
	}
}
