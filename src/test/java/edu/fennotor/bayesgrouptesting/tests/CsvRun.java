package edu.fennotor.bayesgrouptesting.tests;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

/**
 * Runs a program on a local Spark context, as spark-submit would with spark.master local[2], and
 * reads the "Label:,value" lines of the CSV it printed.
 */
public final class CsvRun {

	/** A program run that may throw, such as a main or a simulation printing to System.out. */
	public interface Program {
		void run() throws Exception;
	}

	/**
	 * Runs the program with a Spark context it can get, then puts System.out back, closing the
	 * CSV stream the program may have set, and stops the context.
	 */
	public static void onSpark(Program program) throws Exception {
		System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.app.name", "test");
		System.setProperty("spark.ui.enabled", "false");
		PrintStream console = System.out;
		JavaSparkContext sc = new JavaSparkContext(new SparkConf());
		try {
			program.run();
		} finally {
			PrintStream csv = System.out;
			System.setOut(console);
			if (csv != console)
				csv.close();
			sc.stop();
		}
	}

	/** Runs the program with its output sent to the given file, which is returned. */
	public static Path toFile(String file, Program program) throws Exception {
		onSpark(() -> {
			System.setOut(new PrintStream(file));
			program.run();
		});
		return Paths.get(file);
	}

	/** The values of every "label:,value" line, in file order. */
	public static List<Double> values(Path csv, String label) throws IOException {
		List<Double> ret = new ArrayList<>();
		for (String line : Files.readAllLines(csv)) {
			if (line.startsWith(label + ":,"))
				ret.add(Double.parseDouble(line.substring(label.length() + 2).trim()));
		}
		return ret;
	}

	/** The value of the first "label:,value" line. */
	public static double value(Path csv, String label) throws IOException {
		return values(csv, label).get(0);
	}

	/** Correct, incorrect and unclassified probability of the first summary in the file. */
	public static double[] outcomes(Path csv) throws IOException {
		return new double[] { value(csv, "Correct Classification Probability"),
				value(csv, "Incorrect Classification Probability"), value(csv, "Unclassified Probability") };
	}

	private CsvRun() {
	}
}
