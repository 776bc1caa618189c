/*
 * Checks ResultTree, the named cost tree behind the reports: adding leaves and subtrees, summing
 * costs upward, merging, XML output with total_cost attributes kept to cents, and the printout of
 * its main. A last test checks the two-way Russian–English Dictionary.
 */
package calculator.descriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jdom.Element;
import org.junit.Test;

public class ResultTreeTest {

	@Test
	public void mainPrintsTheTreeAndItsXml() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 so the demo tree's printed text and XML can be searched.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ResultTree.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String out = printed.toString("UTF-8");
		assertTrue(out.startsWith("root: 6.0"));
		assertTrue(out.contains("<root total_cost=\"6.0\">"));
		assertTrue(out.contains("<b total_cost=\"2.0\">2.0</b>"));
	}

	@Test
	public void costsSumUpTheTree() {
		ResultTree operations = new ResultTree("operations");
		operations.add("cutting", 1.5);
		ResultTree binding = operations.add("binding");
		binding.add("selection", 2);
		binding.add("binding", 3);
		operations.add("cutting", 10); // a name already there is not priced twice
		assertEquals(6.5, operations.getCost(), 0);
		assertEquals(5.0, binding.getCost(), 0);

		ResultTree materials = new ResultTree("materials");
		materials.add("paper", 4);
		// Merging adds the materials' 4 to the 6.5 already summed, giving 10.5.
		operations.merge(materials);
		assertEquals(10.5, operations.getCost(), 0);

		Element xml = operations.toXML();
		assertEquals("10.5", xml.getAttributeValue("total_cost"));
		assertEquals("5.0", xml.getChild("binding").getAttributeValue("total_cost"));
	}

	@Test
	public void leavesWithoutACostAndCostsRoundedToCents() {
		ResultTree part = new ResultTree("block");
		// A text leaf such as a machine name adds nothing, so eval sums only the 0.29 of cutting.
		part.add("machine", "KBA Rapida 75");
		part.add("cutting", 0.29);
		assertEquals(0.29, part.eval(), 0);
		assertEquals("0.29", part.toXML().getChild("cutting").getAttributeValue("total_cost"));
	}

	@Test
	public void dictionaryTranslatesBothWays() throws Exception {
		assertEquals("блок", Dictionary.toRu("Block"));
		assertEquals("тетрадь на пружине", Dictionary.toRu("notebook"));
		assertEquals("cover", Dictionary.toEn("Обложка"));
		// An unknown word gives null, not the word itself.
		assertNull(Dictionary.toRu("no_such_word"));
	}
}
