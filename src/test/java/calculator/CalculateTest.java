/*
 * Prices sample orders end to end through Calculator.calculate, using the reference files under
 * customs/, then checks machine choice, single costs and totals in the result's XML tree or its
 * public fields. An order comes from tests/input/ by name, or from inline XML written to a
 * temporary file. item walks the XML along a slash path, and cost turns the element it finds into
 * a number, failing the test when the element is absent. The last two tests call Core and
 * Calculator.checkMachine directly, to check paper quantities and which machines a part's
 * operations allow.
 */
package calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import calculator.descriptions.CalculationResult;
import calculator.descriptions.Core;
import calculator.descriptions.Factor;
import calculator.descriptions.Format;
import calculator.descriptions.OperationSet;
import calculator.descriptions.Pair;
import calculator.descriptions.PrintingMaterial;
import calculator.descriptions.Product;
import calculator.equipment.PrintingMachine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

public class CalculateTest {

	/**
	 * Turns a bare order name into its file, so calculate("leaflet") reads
	 * tests/input/leaflet.xml.
	 */
	static CalculationResult calculate(String order) throws Exception {
		return calculate(new File("tests/input/" + order + ".xml"));
	}

	/**
	 * The same four reference files price every order, so expected figures depend on their
	 * contents.
	 */
	static CalculationResult calculate(File order) throws Exception {
		return Calculator.calculate(order,
				new File("customs/equipment.xml"), new File("customs/materials.xml"),
				new File("customs/products.json"), new File("customs/factors.xml"));
	}

	// an order of the test's own
	static CalculationResult calculateOrder(String xml) throws Exception {
		// The temporary file is deleted when the JVM exits, and the XML is written as UTF-8 before
		// it is priced like any stored order.
		File order = File.createTempFile("order", ".xml");
		order.deleteOnExit();
		Files.write(order.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return calculate(order);
	}

	// the priced item at a path of the result's XML, null when the result has none
	static Element item(CalculationResult result, String path) {
		// The walk starts at the root element, whose own name is not part of the path, so
		// "parts/block/machine" means root, then parts, then block, then machine.
		Element e = result.getXmlFormat();
		for (String name : path.split("/")) {
			// A missing step ends the walk with null instead of throwing, which lets tests assert
			// that an operation or material is absent.
			if (e == null)
				return null;
			e = e.getChild(name);
		}
		return e;
	}

	static double cost(CalculationResult result, String path) {
		Element e = item(result, path);
		// The path serves as the failure message, so a missing item is named before parseDouble
		// could fail on a null attribute.
		assertNotNull(path, e);
		return Double.parseDouble(e.getAttributeValue("total_cost"));
	}

	@Test
	public void singlePageProductsOnOffsetAndDigitalMachines() throws Exception {
		CalculationResult leaflet = calculate("leaflet");
		assertEquals("Heidelberg Speedmaster SM 74", item(leaflet, "parts/block/machine").getText());
		assertEquals(100.0, cost(leaflet, "operations/packing"), 0); // the minimum: 1000 x 8 g is one pack
		assertTrue(cost(leaflet, "parts/block/operations/cutting") > 0);

		CalculationResult few = calculate("leaflet_digital");
		assertEquals("Xerox Versant 180", item(few, "parts/block/machine").getText());
		assertEquals(50 + 12 * 8.0, few.printingCost, 1e-9); // fitting + 12 sheets x 4-colour run

		// Twenty two-sided 4x4 leaflets are expected to cost 2 × 50 + 5 × (8 + 8) = 180: one
		// fitting per side, and both sides of 5 sheets run.
		CalculationResult twoSides = calculateOrder("""
				<product name="leaflet"><circulation>20</circulation><format>210x148</format><operations/><parts>
				<block><chromacity pantone="0">4x4</chromacity><pages>2</pages><density>130</density>
				<materials><type>paper</type><surface>glossy</surface></materials><operations/></block></parts></product>""");
		assertEquals("Xerox Versant 180", item(twoSides, "parts/block/machine").getText());
		assertEquals(2 * 50 + 5 * (8.0 + 8.0), twoSides.printingCost, 1e-9); // each side of 5 sheets runs once

		CalculationResult pantone = calculate("leaflet_pantone");
		// The pantone leaflet is expected on an offset machine, with 600 charged as its pantone
		// material.
		assertEquals("offset", pantone.parts.get(0).machine.type);
		assertEquals(600.0, cost(pantone, "parts/block/materials/pantone"), 0);
	}

	@Test
	public void foldedBookletWithCreasingAndVarnish() throws Exception {
		// The folded booklet is expected to carry folding, creasing and VD varnish as separate
		// priced items of its block.
		CalculationResult booklet = calculate("booklet");
		assertEquals("KBA Rapida 75", item(booklet, "parts/block/machine").getText());
		assertTrue(cost(booklet, "parts/block/operations/folding") > 0);
		assertTrue(cost(booklet, "parts/block/operations/creasing") > 0);
		assertTrue(cost(booklet, "parts/block/materials/vd_varnish") > 0);

		CalculationResult carton = calculate("booklet_carton");
		// The carton booklet has no machine folding; hand folding is priced instead, at 400 + 500
		// × 1.5 = 1150.
		assertNull(item(carton, "parts/block/operations/folding"));
		assertEquals(400 + 500 * 1.5, cost(carton, "parts/block/operations/hand_folding"), 1e-9);
	}

	@Test
	public void multipageProductsWithEachBinding() throws Exception {
		CalculationResult brochure = calculate("brochure");
		// Binding is expected at 300 + 2.0 × 1000 = 2300, and the thin brochure needs no selection
		// step.
		assertEquals(300 + 2.0 * 1000, cost(brochure, "operations/binding"), 0);
		assertNull(item(brochure, "operations/selection"));
		assertTrue(cost(brochure, "parts/cover/materials/laminat") > 0);

		CalculationResult thick = calculate("brochure_thick");
		// The thick brochure gains selection and block folding, neither of which the thin one has.
		assertTrue(cost(thick, "operations/selection") > 0);
		assertTrue(cost(thick, "parts/block/operations/folding") > 0);
		// the cover's half sheet is printed on itself: its fitting takes half the time
		CalculationResult.PartResult cover = thick.parts.get(1);
		assertEquals("0.5 from 0.5", cover.itselfPrintingInfo);
		// Working time is worksheet runs divided by 8000, plus a fitting of 8 × 0.15 = 1.2 halved
		// to 0.6, because the cover is printed on itself.
		assertEquals(cover.worksheetRuns / 8000.0 + 8 * 0.15 / 2, cover.workingTime, 1e-9);

		// offset parts are priced together before the minimum; a varnish without "selected" is not selected
		CalculationResult small = calculateOrder("""
				<product name="brochure"><circulation>100</circulation><format>210x148</format>
				<operations><binding type="brace" side="long"/></operations><parts>
				<block><chromacity pantone="0">1x1</chromacity><pages>8</pages><density>115</density>
				<materials><type>paper</type><surface>glossy</surface></materials>
				<operations><vd_varnishing side="one" type="offset"/></operations></block>
				<cover><chromacity pantone="0">4x0</chromacity><pages>4</pages><density>250</density>
				<materials><type>paper</type><surface>glossy</surface></materials>
				<operations><vd_varnishing side="one" type="offset"/></operations></cover></parts></product>""");
		// The block alone stays under 1500, yet the total printing cost equals block plus cover
		// exactly, so no part is raised on its own.
		double block = small.parts.get(0).printingCost;
		assertTrue(block < 1500);
		assertEquals(block + small.parts.get(1).printingCost, small.printingCost, 1e-9);

		CalculationResult notebook = calculate("notebook");
		// Spring binding is 12 × 500 = 6000, and the spring material is 3.0 × 2.97 × 500 = 4455.
		assertEquals(12.0 * 500, cost(notebook, "operations/binding"), 0);
		assertEquals(3.0 * 2.97 * 500, cost(notebook, "materials/spring"), 1e-9); // 297 mm of spring
		assertTrue(cost(notebook, "operations/perforation") > 0);
		assertTrue(cost(notebook, "operations/selection") > 0);
		assertEquals("offset", notebook.parts.get(1).machine.type); // VD varnish bars the digital one

		CalculationResult catalogue = calculate("catalogue");
		// Binding is 20 per copy, 20000 for 1000 copies.
		assertEquals(20.0 * 1000, cost(catalogue, "operations/binding"), 0); // 62 spreads
		assertTrue(cost(catalogue, "parts/cover/operations/uf_varnishing") > 0);

		CalculationResult book = calculate("book");
		// The book's binding is a subtree of four priced steps, and cutting moves out of the block
		// into that subtree.
		for (String step : new String[] {"sheets_folding", "selection", "cutting", "binding"})
			assertTrue(step, cost(book, "operations/binding/" + step) > 0);
		assertNull(item(book, "parts/block/operations/cutting"));

		CalculationResult notepad = calculate("notepad");
		// Counting pages is expected at 20 per thousand sheets, that is sheets per product × 500 /
		// 1000 × 20; the 0.01 delta allows for costs kept to cents.
		assertEquals(notepad.parts.get(0).sheetsOnProduct * 500 / 1000 * 20,
				cost(notepad, "operations/counting_of_pages"), 0.01);
	}

	@Test
	public void dieCutWithComputedAndOwnStamps() throws Exception {
		CalculationResult computed = calculate("folder");
		// Without an own stamp, felling and the stamp material are both charged a flat 800.
		assertEquals(800.0, cost(computed, "parts/block/operations/felling"), 0);
		assertEquals(800.0, cost(computed, "parts/block/materials/stamp"), 0);

		// own stamp of two folders: the circulation is halved, the blade priced from its length
		CalculationResult own = calculate("folder_stamp");
		// Felling is 0.8 per copy on the halved circulation: 500 × 0.8 = 400.
		assertEquals(500 * 0.8, cost(own, "parts/block/operations/felling"), 1e-9);
		// Each folder's blade is 2 × (450 + 310) mm = 1.52 m, and two folders at 400 per metre
		// give 1216.
		assertEquals(2 * (450 + 310) / 1000.0 * 2 * 400, cost(own, "parts/block/materials/stamp"), 1e-9);

		CalculationResult priced = calculate("folder_stamp_cost");
		// For the priced-stamp order, the stamp material is expected at exactly 5000.
		assertEquals(5000.0, cost(priced, "parts/block/materials/stamp"), 0);

		// 60 tags fit on a sheet, but a 6 m blade cuts 21 of 0.28 m at most: 20 go on the stamp
		CalculationResult tags = calculateOrder("""
				<product name="tag"><circulation>200000</circulation><format>90x50</format><operations/><parts>
				<block><chromacity pantone="0">4x0</chromacity><pages>2</pages><density>300</density>
				<materials><type>carton</type></materials><operations><felling custom="false"/></operations></block>
				</parts></product>""");
		// A 90x50 tag's blade is 2 × (90 + 50) mm = 0.28 m, so 20 tags give 0.28 × 20 × 400 =
		// 2240.
		assertEquals(0.28 * 20 * 400, cost(tags, "parts/block/materials/stamp"), 1e-9);
	}

	@Test
	public void boringImpressionStampingAndSelectedUfVarnish() throws Exception {
		CalculationResult tag = calculate("tag");
		// Boring is 200 + 1000 × 0.3 × 1.2 = 560, impression 1000 × 1.5 = 1500, stamping 1000 × 2
		// × 1.5 = 3000, and the cliche a flat 1500.
		assertEquals(200 + 1000 * 0.3 * 1.2, cost(tag, "operations/boring"), 1e-9);
		assertEquals(1000 * 1.5, cost(tag, "operations/impression"), 0);
		assertEquals(1000 * 2 * 1.5, cost(tag, "operations/stamping"), 0);
		assertEquals(1500.0, cost(tag, "materials/cliche"), 0);
		assertTrue(cost(tag, "parts/block/materials/film") > 0);
	}

	@Test
	public void calendarHoldsItsAssemblyAndWeight() throws Exception {
		CalculationResult calendar = calculate("calendar");
		// Assembly is 300 × 25 = 7500, and the product-level operations total is binding plus
		// packing plus that 7500.
		assertEquals(300 * 25.0, cost(calendar, "operations/calendar_assembly"), 0);
		assertEquals(cost(calendar, "operations/binding") + cost(calendar, "operations/packing") + 7500,
				calendar.operations.getCost(), 0.01);
		// Weight is expected as 0.420 × 0.297 × 200 × 26 / 2 = 324.324.
		assertEquals(0.420 * 0.297 * 200 * 26 / 2, calendar.weight, 1e-9);
	}

	@Test
	public void offsetPaperForWholeSheetsAndFoldingFitting() throws Exception {
		// Machines and materials are picked by list position, so the order of entries in
		// equipment.xml and materials.xml matters here.
		PrintingMachine sm74 = PrintingMachine.getMachineList(new File("customs/equipment.xml")).get(0);
		PrintingMaterial material = PrintingMaterial.getMaterialList(new File("customs/materials.xml")).get(2);
		// worksheetCuttingCount gives how many worksheets one material sheet yields, with their
		// format; the material's cost per thousand is divided by that count to price a worksheet.
		Pair<Integer, Format> cut = Core.worksheetCuttingCount(material.format, sm74);
		Product brochure = Product.find("brochure", Product.getProducts(new File("customs/products.json")));
		// Core is built for a 297x420 spread of a 297x210 page, 1000 copies and the brochure
		// description.
		Core core = new Core(sm74, Factor.getFactorList(new File("customs/factors.xml")),
				new PrintingMaterial(material, material.cost1000 / cut.first, cut.second),
				new Format(297, 420), new Format(297, 210), 1000, brochure, 0);
		int[] colors = {4, 4};
		OperationSet none = new OperationSet();

		// two A4 spreads to the sheet: four spreads fill two whole sheets in either mode
		assertEquals(2.0, core.sheetsOnProduct(4, core.spreadFormat, sm74), 0);
		assertEquals(core.paperQuantityForPrintingOffset(colors, 4, 2.0, none, true, false, sm74),
				core.paperQuantityForPrintingOffset(colors, 4, 2.0, none, false, false, sm74), 1e-9);

		// folding's fitting takes 50 spreads' sheets, 25 for 100 spreads, and 1 % of the printing paper
		Map<String, Map<String, String>> folding = new HashMap<>();
		folding.put("folding", new HashMap<>());
		double printing = core.paperQuantityForPrintingOffset(colors, 100, 50.0, none, false, false, sm74);
		// Expected total: printing paper plus 1 %, plus 25 fitting sheets, rounded up; for
		// example, 1000 printing sheets would give 1035.
		assertEquals((int) Math.ceil(printing * 1.01 + 25),
				core.totalPaperQuantity(colors, 100, new OperationSet(folding), false, false, sm74));
	}

	@Test
	public void machinesBarredByVarnishAndPantone() throws Exception {
		List<PrintingMachine> machines = PrintingMachine.getMachineList(new File("customs/equipment.xml"));
		PrintingMachine sm74 = machines.get(0), rapida = machines.get(1), digital = machines.get(2);
		OperationSet none = new OperationSet();

		// The digital machine passes only with no operations and 0 as the last argument, and a VD
		// varnish bars it; the first offset machine accepts an offset varnish but not a glossy
		// one.
		assertTrue(Calculator.checkMachine(digital, none, 0));
		assertFalse(Calculator.checkMachine(digital, none, 1));
		assertFalse(Calculator.checkMachine(digital, varnish("offset"), 0));
		assertFalse(Calculator.checkMachine(sm74, varnish("glossy"), 0));
		assertTrue(Calculator.checkMachine(sm74, varnish("offset"), 0));
		assertTrue(Calculator.checkMachine(rapida, varnish("matte"), 2));
	}

	/**
	 * Builds a set holding a single one-sided vd_varnishing of the given type, the shape the
	 * checkMachine cases above pass in.
	 */
	static OperationSet varnish(String type) {
		Map<String, String> params = new HashMap<>();
		params.put("type", type);
		params.put("side", "one");
		Map<String, Map<String, String>> operations = new HashMap<>();
		operations.put("vd_varnishing", params);
		return new OperationSet(operations);
	}
}
