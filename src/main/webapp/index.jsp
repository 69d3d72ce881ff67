<%@ page contentType="text/html; charset=UTF-8" import="edu.fennotor.bayesgrouptesting.web.WebUtility,java.io.File,java.nio.file.Files,java.nio.charset.StandardCharsets" %>
<%
	// Each session keeps its files in <prefix><session id>/, the prefix being set in web.xml.
	String prefix = application.getInitParameter("output_path_prefix");
	String configPath = prefix + session.getId() + "/config.txt";
	String text = request.getParameter("config");
	if (text != null) {
		new File(prefix + session.getId()).mkdirs();
		WebUtility.createFile(configPath);
		// No trailing line break, so the experiments AddExperiment appends still follow "# Optional 2".
		Files.write(new File(configPath).toPath(),
				text.replace("\r\n", "\n").stripTrailing().getBytes(StandardCharsets.UTF_8));
	}
	File configFile = new File(configPath);
	String shown = configFile.exists() ? new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)
			: "# Define number of subjects\n3\n# Subject names and probabilities\nA:0.1\nB:0.2\nC:0.05\n"
			+ "# Parameters for dilution matrix\n0.99\n0.005\n# Optional 1\n$\n# Optional 2";
%>
<html>
<head><title>Bayesian Group Testing</title></head>
<body>
<h3>1. Configuration</h3>
<% if (text != null) { %><p>Configuration saved.</p><% } %>
<form method="post" action="index.jsp">
	<textarea name="config" rows="16" cols="60"><%= shown.replace("&", "&amp;").replace("<", "&lt;") %></textarea><br>
	<input type="submit" value="Save Configuration">
</form>

<h3>2. Add an experiment</h3>
<form method="get" action="AddExperiment">
	Subjects tested, each followed by a comma (e.g. A,B,): <input type="text" name="new_node"><br>
	Response (1 or 0): <input type="text" name="response"><br>
	<input type="submit" value="Add Experiment">
</form>

<h3>3. Simulation</h3>
<form method="get" action="PerformSimulation">
	<input type="checkbox" name="simulation_type" value="regular" checked> Regular (halving),
	stages: <input type="text" name="regular_stage" value="3">
	time: <input type="text" name="regular_time" value="0"><br>
	<input type="checkbox" name="simulation_type" value="k-lookahead"> k-lookahead,
	k: <input type="text" name="k_number" value="2">
	stages: <input type="text" name="k_stage" value="2">
	time: <input type="text" name="k_time" value="0"><br>
	<input type="checkbox" name="simulation_type" value="individual"> Individual testing,
	stages: <input type="text" name="individual_stage" value="2"><br>
	Negative error threshold: <input type="text" name="negative_error_threshold" value="0.01"><br>
	Positive error threshold: <input type="text" name="positive_error_threshold" value="0.01"><br>
	<input type="submit" value="Perform Simulation">
</form>

<h3>4. Lattice model</h3>
<form method="get" action="lattice.jsp">
	Subjects whose up-set is shown (e.g. A,B): <input type="text" name="subjects"><br>
	Negative error threshold: <input type="text" name="negative_error_threshold" value="0.01"><br>
	Positive error threshold: <input type="text" name="positive_error_threshold" value="0.01"><br>
	<input type="submit" value="Show Lattice Model">
</form>
</body>
</html>
