/*
 * Runs the CalculatorTest regression suite under JUnitCore and checks that it prints one line
 * ending in " ok" per file in tests/input/. Then runs TestsRemaker and checks the rewritten copies
 * it leaves in tests/input2/.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class RegressionToolsTest {

	@Test
	public void everyRegressionOrderMatchesItsAnswer() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so each order's printed verdict can be counted and checked.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		Result result;
		try {
			result = JUnitCore.runClasses(CalculatorTest.class);
		} finally {
			System.setOut(console);
		}
		assertTrue(result.wasSuccessful());
		String[] lines = printed.toString("UTF-8").trim().split("\\R");
		// One line is expected per entry in tests/input/, so any extra file there changes the
		// count.
		assertEquals(new File("tests/input/").list().length, lines.length);
		for (String line : lines)
			assertTrue(line, line.trim().endsWith(" ok"));
	}

	@Test
	public void remakerMovesFellingLastAndMarksItNotCustom() throws Exception {
		// The remaker is expected to write one file in tests/input2/ per input; in the stamp-cost
		// order, felling must come last, with custom set to "false".
		TestsRemaker.main(new String[0]);
		assertEquals(new File("tests/input/").list().length, new File("tests/input2/").list().length);
		List<?> operations = new SAXBuilder().build(new File("tests/input2/folder_stamp_cost.xml"))
				.getRootElement().getChild("parts").getChild("block").getChild("operations").getChildren();
		Element last = (Element) operations.get(operations.size() - 1);
		assertEquals("felling", last.getName());
		assertEquals("false", last.getAttributeValue("custom"));
	}
}
