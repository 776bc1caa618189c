/*
 * Drives the Russian and English Swing order windows the way a user would: it pulls their private
 * widgets out by reflection, sets them on the event thread and fires click or action events. After
 * a calculation, the order the window wrote to input/productOrder.xml is priced again with
 * Calculator.calculate, and the window's total and detailed report must match that pricing.
 * Refusals are checked by catching the message dialog each window opens. detailArea is static on
 * GUI, so both windows' reports are read from that one place.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import calculator.Calculator;
import calculator.descriptions.CalculationResult;

import java.awt.Button;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/** Works the order windows as a user does; needs a display (Xvfb on a server). */
public class WindowsTest {

	/**
	 * Reads a private field declared on the window's own class; the unchecked cast leaves the type
	 * to the caller's variable, so a wrong type fails at that assignment.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object window, String name) throws Exception {
		Field f = window.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(window);
	}

	static void click(Component button) {
		// Dispatches a single MOUSE_CLICKED event at (5, 5) straight to the component, so only its
		// mouse listeners see it.
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
	}

	// the order the window has written, as the calculator prices it
	static CalculationResult writtenOrder() throws Exception {
		// Prices the file the window has just written, against the same four reference files, to
		// give the figures the window should show.
		return Calculator.calculate(new File("input/productOrder.xml"),
				new File("customs/equipment.xml"), new File("customs/materials.xml"),
				new File("customs/products.json"), new File("customs/factors.xml"));
	}

	static Element writtenPart(String part) throws Exception {
		return new SAXBuilder().build(new File("input/productOrder.xml")).getRootElement()
				.getChild("parts").getChild(part);
	}

	// runs an action on the event thread and returns the message of the dialog it opens
	static String dialogMessage(Runnable action) throws Exception {
		// The action is queued rather than run with invokeAndWait, because invokeAndWait would not
		// return while a modal dialog stays open.
		SwingUtilities.invokeLater(action);
		// Polls up to 100 times at 100 ms, about ten seconds, for a showing dialog.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The content pane's first component is taken as the JOptionPane, and the
					// dialog is disposed on the event thread so it does not linger into later
					// tests.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(w::dispose);
					return pane.getMessage().toString();
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog");
		return null;
	}

	@Test
	public void russianWindowCalculatesItsOrderAndShowsTheReport() throws Exception {
		GUI gui = new GUI();
		JComboBox product = field(gui, "product");
		JTextField circulation = field(gui, "circulation");
		JCheckBox folding = field(gui, "isFolding");
		JCheckBox creasing = field(gui, "isCreasing");
		JComboBox varnish = field(gui, "varBlock");
		JComboBox lamination = field(gui, "lamBlock");
		Component calculate = field(gui, "calculate");
		Component detailed = field(gui, "detailed");
		// All widget changes and the click run together on the event thread, so the calculation
		// and file writing finish before invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			product.setSelectedItem("буклет");
			circulation.setText("3000");
			folding.setSelected(true);
			creasing.setSelected(true);
			varnish.setSelectedItem("двустор. глянц.");
			lamination.setSelectedItem("одностор. офсет.");
			click(calculate);
		});
		Element block = writtenPart("block");
		// The window is expected to write 6 block pages, a folding value of 2, and the chosen
		// varnish and lamination as English type attributes.
		assertEquals("6", block.getChildText("pages"));
		assertEquals("2", block.getChild("operations").getChildText("folding"));
		assertEquals("glossy", block.getChild("operations").getChild("vd_varnishing").getAttributeValue("type"));
		assertEquals("offset", block.getChild("operations").getChild("lamination").getAttributeValue("type"));
		CalculationResult result = writtenOrder();
		// The label shows the total rounded to a whole number, followed by the currency word.
		assertEquals(Math.round(result.getTotal()) + " руб", ((JLabel) field(gui, "totalCost")).getText());

		SwingUtilities.invokeAndWait(() -> click(detailed));
		// The detail click fills the shared detailArea with the Russian report.
		assertEquals(result.prettyPrintRus(), GUI.detailArea.getText());
	}

	@Test
	public void russianWindowRefusesAnEmptyCirculation() throws Exception {
		Component calculate = field(new GUI(), "calculate");
		// With the circulation field left empty, Calculate is refused with a message that the
		// circulation must be a natural number.
		assertEquals("тираж должен быть натуральным числом.", dialogMessage(() -> click(calculate)));
	}

	@Test
	public void englishWindowCalculatesWithACoverAndShowsTheEnglishReport() throws Exception {
		GUI2 gui2 = new GUI2();
		java.awt.List products = field(gui2, "productList");
		JTextField circulation = field(gui2, "circField");
		JTextField pages = field(gui2, "page");
		JComboBox material = field(gui2, "materialPage");
		JCheckBox cover = field(gui2, "isCoverSeparated");
		JTextField coverPages = field(gui2, "coverPage");
		JComboBox coverMaterial = field(gui2, "coverMaterial");
		JComboBox coverLamination = field(gui2, "glueBox2");
		Button calculate = field(gui2, "calcButton");
		SwingUtilities.invokeAndWait(() -> {
			select(products, "leaflet");
			material.setSelectedItem("carton"); // then another product brings paper back, with its surface
			select(products, "brochure");
			circulation.setText("1000");
			pages.setText("14");
			cover.setSelected(true);
			coverPages.setText("4");
			coverMaterial.setSelectedItem("carton");
			coverLamination.setSelectedItem("onesided glossy");
			// The English window's button answers an ActionEvent, so one is dispatched to it
			// directly.
			calculate.dispatchEvent(new ActionEvent(calculate, ActionEvent.ACTION_PERFORMED, "Calculate"));
		});
		assertEquals("glossy", writtenPart("block").getChild("materials").getChildText("surface"));
		Element written = writtenPart("cover");
		assertEquals("250", written.getChildText("density")); // the carton densities
		assertEquals("one", written.getChild("operations").getChild("lamination").getAttributeValue("side"));
		CalculationResult result = writtenOrder();
		assertEquals(Math.round(result.getTotal()) + " rub", ((JLabel) field(gui2, "totalCost")).getText());

		JFrame frame = field(gui2, "frmFastprintCalculator");
		// The first item of the first menu shows the English detailed report in GUI's shared area.
		SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		assertEquals(result.prettyPrintEng(), GUI.detailArea.getText());
		assertTrue(GUI.detailArea.getText().startsWith("Product: brochure"));
	}

	/**
	 * A programmatic select on a java.awt.List notifies no item listener, so the window's listener
	 * gets a hand-made ItemEvent for the chosen name.
	 */
	static void select(java.awt.List products, String name) {
		products.select(java.util.Arrays.asList(products.getItems()).indexOf(name));
		products.dispatchEvent(new ItemEvent(products, ItemEvent.ITEM_STATE_CHANGED, name, ItemEvent.SELECTED));
	}

	@Test
	public void englishWindowRefusesAnOrderWithoutAProduct() throws Exception {
		Button calculate = field(new GUI2(), "calcButton");
		// Pressing Calculate with no product chosen is expected to open a dialog asking for a
		// product.
		assertEquals("Choose a product.", dialogMessage(() ->
				calculate.dispatchEvent(new ActionEvent(calculate, ActionEvent.ACTION_PERFORMED, "Calculate"))));
	}
}
