/*
 * Starts one embedded Jetty server over the webapp folder for the whole class and drives it as a
 * browser would, with a fresh cookie-holding HttpClient before each test so each test runs in its
 * own session. saveConfig posts a configuration to index.jsp and turns the session cookie into
 * that session's folder under the output_path_prefix init parameter. The tests then call
 * AddExperiment, PerformSimulation, lattice.jsp and download.jsp, and check the returned pages and
 * the files written into that folder. Each test saves a configuration before its other requests.
 */
package edu.fennotor.bayesgrouptesting.web;

import static edu.fennotor.bayesgrouptesting.tests.CsvRun.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Serves the webapp, through its web.xml, on localhost and uses it as a browser would, with one
 * session cookie per test.
 */
class WebAppTest {

	/**
	 * Query parameters shared by every simulation request; each test appends its own
	 * simulation_type values, which may repeat to ask for several types in one call.
	 */
	private static final String SIMULATION = "regular_stage=2&regular_time=0&k_number=2&k_stage=2&k_time=0"
			+ "&individual_stage=2&negative_error_threshold=0.01&positive_error_threshold=0.01";

	private static Server server;
	private static String base;
	private static String prefix;
	private CookieManager cookies;
	private HttpClient client;

	@BeforeAll
	static void serve() throws Exception {
		server = new Server();
		// No port is set, so the connector binds a free port on start and getLocalPort gives the
		// real one for base.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		server.addConnector(connector);
		// The webapp folder is found from the basedir system property, so a run without that
		// property set points at a wrong path.
		WebAppContext webapp = new WebAppContext(System.getProperty("basedir") + "/src/main/webapp", "/");
		// Loads classes from the test classpath first, so the servlets and the test share classes
		// such as ConfigurationParser.
		webapp.setParentLoaderPriority(true);
		// Registers the Jasper initializer so the .jsp pages can be compiled and served.
		webapp.addBean(new ServletContextHandler.Initializer(webapp, new JettyJasperInitializer()));
		server.setHandler(webapp);
		server.start();
		// Session folders are this prefix with the session id appended directly, with no separator
		// added.
		prefix = webapp.getInitParameter("output_path_prefix");
		base = "http://localhost:" + connector.getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@BeforeEach
	void newSession() {
		// A new cookie store means the first request of the test opens a new server session; the
		// simultaneous test calls this again to get a second session.
		cookies = new CookieManager();
		client = HttpClient.newBuilder().cookieHandler(cookies).build();
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Saves the configuration through index.jsp and gives this session's folder. */
	private Path saveConfig(String... lines) throws Exception {
		// Lines are joined with CRLF and the block ends with one, then URL-encoded as the single
		// config form field.
		String form = "config=" + URLEncoder.encode(String.join("\r\n", lines) + "\r\n", StandardCharsets.UTF_8);
		HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "index.jsp"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(page.body().contains("Configuration saved."), page.body());
		// The session cookie's value is the session id and a node suffix.
		String session = cookies.getCookieStore().getCookies().get(0).getValue().split("\\.")[0];
		// Concatenation, not resolve, so the prefix itself must end with a path separator for this
		// to name a folder.
		return Path.of(prefix + session);
	}

	private Path saveConfig(String experiments) throws Exception {
		// Three subjects A, B and C with priors 0.1, 0.2 and 0.05; the given experiments string
		// becomes the last section.
		return saveConfig("# Define number of subjects", "3", "# Subject names and probabilities", "A:0.1",
				"B:0.2", "C:0.05", "# Parameters for dilution matrix", "0.99", "0.005", "# Optional 1", "$",
				"# Optional 2", experiments);
	}

	@Test
	void addedExperimentIsReadByTheParser() throws Exception {
		Path session = saveConfig("A,B,0");
		// Appends pool A,C with response 1 after the saved A,B with 0, so the parser should read
		// two experiments in that order.
		String answer = get("AddExperiment?new_node=A,C,&response=1").body();
		assertTrue(answer.contains("New Experiment Performed!"), answer);

		ConfigurationParser parser = new ConfigurationParser(session.resolve("config.txt").toString());
		assertEquals(List.of(List.of("A", "B"), List.of("A", "C")), parser.getExperiments());
		assertEquals(List.of(0, 1), parser.getExperimentOutcomes());
		assertEquals(List.of("A", "B", "C"), parser.getAtoms());

		// A configuration cut short is an error, not a partial parse.
		Path cut = Files.writeString(session.resolve("cut.txt"), "# Define number of subjects\n3\n"
				+ "# Subject names and probabilities\nA:0.1\n");
		assertThrows(IllegalArgumentException.class, () -> new ConfigurationParser(cut.toString()));
	}

	@Test
	void everySimulationTypeWritesItsStatistics() throws Exception {
		saveConfig("A,B,0");
		// The three simulation types requested together should give three rows in the download,
		// one per type.
		String answer = get("PerformSimulation?" + SIMULATION
				+ "&simulation_type=regular&simulation_type=k-lookahead&simulation_type=individual").body();
		assertTrue(answer.contains("Simulation is finished!") && answer.contains("download.jsp"), answer);

		HttpResponse<String> download = get("download.jsp");
		// The body is written to a temp file because CsvRun.values reads a column from a file by
		// its header.
		Path csv = Files.createTempFile("download", ".csv");
		Files.writeString(csv, download.body());
		assertTrue(download.body().contains("1-step lookahead") && download.body().contains("2-step lookahead")
				&& download.body().contains("Individual testing"), download.body());
		List<Double> correct = values(csv, "Correct Classification Probability");
		List<Double> incorrect = values(csv, "Incorrect Classification Probability");
		List<Double> unclassified = values(csv, "Unclassified Probability");
		assertEquals(3, correct.size());
		// For each type the correct, incorrect and unclassified probabilities must add to 1 within
		// 0.01.
		for (int i = 0; i < 3; i++)
			assertEquals(1.0, correct.get(i) + incorrect.get(i) + unclassified.get(i), 0.01);
	}

	/** The simulations print to the JVM's System.out, yet two sessions at once each get their own results. */
	@Test
	void simultaneousSimulationsWriteToTheirOwnSessions() throws Exception {
		Path three = saveConfig("A,B,0");
		// Keeps the first session's client before newSession replaces the field with a second one.
		HttpClient first = client;
		newSession();
		Path four = saveConfig("# Define number of subjects", "4", "# Subject names and probabilities", "A:0.1",
				"B:0.2", "C:0.05", "D:0.15", "# Parameters for dilution matrix", "0.99", "0.005", "# Optional 1", "$",
				"# Optional 2", "A,B,0");
		// One request object for both clients: only their cookies tell the server which session,
		// and so which folder, each run belongs to.
		HttpRequest simulation = HttpRequest.newBuilder(URI.create(base + "PerformSimulation?" + SIMULATION
				+ "&simulation_type=regular&simulation_type=k-lookahead")).build();
		// Both requests are sent before either is awaited, so the two simulations run at the same
		// time.
		CompletableFuture<HttpResponse<String>> a = first.sendAsync(simulation, HttpResponse.BodyHandlers.ofString());
		CompletableFuture<HttpResponse<String>> b = client.sendAsync(simulation, HttpResponse.BodyHandlers.ofString());
		assertTrue(a.get().body().contains("Simulation is finished!"), a.get().body());
		assertTrue(b.get().body().contains("Simulation is finished!"), b.get().body());
		String threeOutput = Files.readString(three.resolve("output.csv"));
		String fourOutput = Files.readString(four.resolve("output.csv"));
		// Each output must name only its own subject count, so no printed text from one run
		// reached the other's file.
		assertTrue(threeOutput.contains("N = 3") && !threeOutput.contains("N = 4"), threeOutput);
		assertTrue(fourOutput.contains("N = 4") && !fourOutput.contains("N = 3"), fourOutput);
	}

	@Test
	void latticePageShowsTheUpSetAndRanksTheStatesByPosterior() throws Exception {
		saveConfig("A,B,0");
		get("AddExperiment?new_node=A,C,&response=0");
		String page = get("lattice.jsp?subjects=A,&negative_error_threshold=0.01&positive_error_threshold=0.01").body();

		// Each row: state, posterior, rank, states below.
		Matcher row = Pattern.compile("<tr><td>(.*?)</td><td>(.*?)</td><td>(.*?)</td><td>(.*?)</td></tr>").matcher(page);
		// Starts below any posterior so the first row always sets highest and highestRank.
		double upSetMass = 0, highest = -1;
		int highestRank = 0, rows = 0;
		while (row.find()) {
			rows++;
			double posterior = Double.parseDouble(row.group(2));
			// Rows whose state names A are summed to recompute the up-set mass the page reports.
			if (row.group(1).contains("A"))
				upSetMass += posterior;
			if (posterior > highest) {
				highest = posterior;
				highestRank = Integer.parseInt(row.group(3));
			}
			// The full state [A, B, C] must list exactly its three two-subject states below it, in
			// this order.
			if (row.group(1).equals("[A, B, C]"))
				assertEquals("[[B, C], [A, C], [A, B]]", row.group(4));
		}
		// Three subjects give 2^3 = 8 states, one row each.
		assertEquals(8, rows, page);
		// The most probable state holds rank 8, the top of the eight.
		assertEquals(8, highestRank, page);
		// The up-set of A holds the four states with A, its mass their posterior, lowered from the prior 0.9 by
		// the two positive pools.
		assertTrue(page.contains("Up-set: (4 Total) <br>[A]<br>[A, C]<br>[A, B]<br>[A, B, C]<br>"), page);
		Matcher mass = Pattern.compile("Up-set probability mass: ([0-9.E-]+)<br>").matcher(page);
		assertTrue(mass.find(), page);
		// Page mass and summed row posteriors must agree within 1e-4, allowing for rounding in the
		// printed values.
		assertEquals(upSetMass, Double.parseDouble(mass.group(1)), 1e-4);
		assertTrue(upSetMass < 0.9, page);
	}

	@Test
	void noSimulationWhenTheExperimentsClassifyEverySubject() throws Exception {
		// Each subject alone in two pools with outcome 1; the test expects these to classify all
		// three, so no simulation is run.
		Path session = saveConfig("A,1\nA,1\nB,1\nB,1\nC,1\nC,1");
		String answer = get("PerformSimulation?" + SIMULATION
				+ "&simulation_type=individual").body();
		assertTrue(answer.contains("Simulation is finished!"), answer);
		// Even with nothing to simulate the servlet writes output.csv, opening with this message.
		assertTrue(Files.readString(session.resolve("output.csv")).startsWith("There is no need to perform simulation"));
	}
}
