<%@ page contentType="text/html; charset=UTF-8" import="edu.fennotor.bayesgrouptesting.lattices.LatticeDilution,edu.fennotor.bayesgrouptesting.web.ConfigurationParser,edu.fennotor.bayesgrouptesting.web.WebUtility,java.util.ArrayList,java.util.HashMap" %>
<%
	// Builds the session's lattice model from its config.txt, as PerformSimulation does.
	String filePath = application.getInitParameter("output_path_prefix") + session.getId() + "/config.txt";
	double upsetThresholdUp = Double.parseDouble(request.getParameter("negative_error_threshold"));
	double upsetThresholdLo = Double.parseDouble(request.getParameter("positive_error_threshold"));
	ConfigurationParser cp = new ConfigurationParser(filePath);
	ArrayList<ArrayList<String>> cpExperiments = cp.getExperiments();
	ArrayList<Integer> cpExperimentOutcomes = cp.getExperimentOutcomes();
	LatticeDilution p = new LatticeDilution(cp.getAtoms(), cp.getpi0());
	p.setDilutionMatrix(cp.getDilutionMatrix());
	// perform all initial experiments
	for (int i = 0; i < cpExperiments.size(); i++) {
		p.updatePosteriorProbability(cpExperiments.get(i), cpExperimentOutcomes.get(i), upsetThresholdUp,
				upsetThresholdLo);
	}

	// the subjects typed in the form, e.g. A,B
	ArrayList<String> subjects = new ArrayList<String>();
	for (String subject : request.getParameter("subjects").split(",")) {
		if (!subject.isBlank())
			subjects.add(subject.trim());
	}

	// getE() lists the states in the order of this down-set, so each is paired with its posterior by position.
	ArrayList<ArrayList<String>> states = p.getE();
	ArrayList<Integer> stateIndices = p.getDownSet((1 << p.getPoolSize()) - 1);
	HashMap<ArrayList<String>, Double> posterior = new HashMap<ArrayList<String>, Double>();
	for (int i = 0; i < states.size(); i++) {
		posterior.put(states.get(i), p.getPosteriorProbabilityMap()[stateIndices.get(i)]);
	}
	HashMap<ArrayList<String>, Integer> ranks = WebUtility.sortByValue(posterior);
	HashMap<ArrayList<String>, ArrayList<ArrayList<String>>> tree = WebUtility.generateTreeStructure(p);
%>
<html>
<head><title>Bayesian Group Testing: Lattice Model</title></head>
<body>
<h3>Up-set of <%= subjects %></h3>
<%= WebUtility.showUpSetOnWeb(p, subjects) %>

<h3>Tree structure</h3>
<p>A state lists the subjects that are negative in it; the most probable state has the highest rank.</p>
<table border="1">
	<tr><th>State</th><th>Posterior probability</th><th>Rank</th><th>States below</th></tr>
<% for (ArrayList<String> state : states) { %>
	<tr><td><%= state %></td><td><%= Math.round(posterior.get(state) * 100000.0) / 100000.0 %></td><td><%= ranks.get(state) %></td><td><%= tree.get(state) %></td></tr>
<% } %>
</table>
<p><a href="index.jsp">Back</a></p>
</body>
</html>
