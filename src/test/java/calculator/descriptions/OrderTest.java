/*
 * Extends sample orders through Order.getExtented, using the product and factor reference files,
 * and checks what extension adds: rounded page counts, spreads, spread format, derived operations,
 * adjusted circulation and weight.
 */
package calculator.descriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class OrderTest {

	/**
	 * Both reference lists are read again on every call, and the order name resolves to
	 * tests/input/<name>.xml.
	 */
	static Order extended(String order) throws Exception {
		List<Product> products = Product.getProducts(new File("customs/products.json"));
		List<Factor> factors = Factor.getFactorList(new File("customs/factors.xml"));
		return Order.getExtented(new File("tests/input/" + order + ".xml"), products, factors);
	}

	@Test
	public void pagesRoundUpToFoursAndGiveSpreads() throws Exception {
		Order brochure = extended("brochure"); // 14 pages of block
		// 14 pages round up to 16, giving 16 / 4 = 4 spreads.
		assertEquals("16", brochure.getParameterValue("block", "pages"));
		assertEquals("4", brochure.getParameterValue("block", "spreads"));
		assertEquals("297x420", brochure.getSpreadFormat().toString());

		Order leaflet = extended("leaflet");
		assertEquals("2", leaflet.getParameterValue("block", "pages"));
		assertEquals("1", leaflet.getParameterValue("block", "spreads"));
		// A two-page leaflet is a single spread, and cutting is added to its block.
		assertTrue(leaflet.getOperations("block").contains("cutting"));
	}

	@Test
	public void braceBindingByMachineOrBySelectionAndFolding() throws Exception {
		Order auto = extended("brochure");
		// The thin brochure is bound by machine, so neither selection nor block folding is added.
		assertFalse(auto.getOperations().contains("selection"));
		assertFalse(auto.getOperations("block").contains("folding"));
		// creasing from the minimum density: cover 250 g, block 115 g
		assertTrue(auto.getOperations("cover").contains("creasing"));
		assertFalse(auto.getOperations("block").contains("creasing"));

		Order thick = extended("brochure_thick"); // 68 pages, too thick for the machine
		assertTrue(thick.getOperations().contains("selection"));
		// Folding is added to the thick block with value 1, alongside selection and block
		// creasing.
		assertEquals("1", thick.getOperations("block").get("folding", "value"));
		assertTrue(thick.getOperations("block").contains("creasing"));
	}

	@Test
	public void springBindingAddsPerforationAndSelection() throws Exception {
		Order notebook = extended("notebook");
		assertTrue(notebook.getOperations().contains("perforation"));
		assertTrue(notebook.getOperations().contains("selection"));
	}

	@Test
	public void termoGlueLeavesCuttingToTheBinding() throws Exception {
		// Termo-glue binding removes cutting from the block, since the book's binding prices
		// cutting itself.
		assertFalse(extended("book").getOperations("block").contains("cutting"));
	}

	@Test
	public void ownDieStampDividesTheCirculation() throws Exception {
		Order own = extended("folder_stamp");
		// The own stamp halves 1000 copies to 500 and gives a 460x640 spread.
		assertEquals(500, own.getCirculation());
		assertEquals("460x640", own.getSpreadFormat().toString());
		assertEquals(1000, extended("folder").getCirculation());
	}

	@Test
	public void calendarTakesTheProductsSpiegelFormat() throws Exception {
		Order calendar = extended("calendar");
		// The calendar's format and spread both become 420x297, and its 13 spreads give the 26
		// pages used in the weight.
		assertEquals("420x297", calendar.getFormat().toString());
		assertEquals("420x297", calendar.getSpreadFormat().toString());
		assertEquals("13", calendar.getParameterValue("block", "spreads"));
		assertEquals(0.420 * 0.297 * 200 * 26 / 2, Double.parseDouble(calendar.getParameterValue("weight")), 1e-9);
		assertTrue(calendar.getOperations().contains("calendar_assembly"));
	}
}
