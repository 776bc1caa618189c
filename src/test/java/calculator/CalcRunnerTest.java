/*
 * Runs the command-line entry point on the leaflet order, then checks its console total, its
 * Russian and English text reports and its XML report, which it reads back with JDOM. A second
 * test starts a separate JVM with no arguments and checks the usage message and the exit status.
 */
package calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class CalcRunnerTest {

	@Test
	public void calculatesAnInputOrderAndWritesItsReports() throws Exception {
		// System.out is swapped for a UTF-8 buffer so the printed total can be inspected, and the
		// finally block puts the console back even when main throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			CalcRunner.main(new String[] {"leaflet"});
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString("UTF-8").trim().endsWith("ИТОГО: 5457.0"));
		assertTrue(read("output/leafletOutRus.txt").contains("Продукт: листовка"));
		assertTrue(read("output/leafletOutEng.txt").trim().endsWith("TOTAL: 5457.0"));
		assertEquals("5457.0", new SAXBuilder().build(new File("output/leafletOut.xml"))
				.getRootElement().getAttributeValue("TOTAL"));
	}

	@Test
	public void withoutAnOrderNamePrintsUsageAndExitsWithOne() throws Exception {
		// An exit status can only be read from a process of its own, so the child reuses this
		// JVM's java binary and class path and gets no order name.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "calculator.CalcRunner").start();
		// The error stream is read to its end before waitFor, so the child cannot stall on a full
		// pipe while the test waits for it.
		String err = new String(run.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, run.waitFor());
		assertTrue(err.startsWith("Usage: java -jar jarName.jar orderFileName"));
	}

	/**
	 * Reads a whole report as UTF-8 text, with the path taken relative to the working directory.
	 */
	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
