/*
 * Swing window for a print-cost calculator. On startup it loads the product list from
 * customs/products.json and the material list from customs/materials.xml, then shows the product
 * names in a list. Picking a product refills every combo box through updContent. The Calculate
 * button turns the current field values into an XML order with buildOrder and writes it to
 * input/productOrder.xml. It then passes that file, together with the equipment, materials,
 * products and factors files under customs/, to Calculator.calculate and shows the rounded total.
 * The fields products, materials and calcResult are the state shared between startup, the
 * listeners and the order builder.
 */
package gui;

import calculator.Calculator;
import calculator.descriptions.CalculationResult;
import calculator.descriptions.Operation;
import calculator.descriptions.PrintingMaterial;
import calculator.descriptions.Product;

import exceptions.CalculatorException;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;
import org.json.simple.parser.ParseException;

public class GUI2 {

	/**
	 * Paths are relative to the working directory. customsPath holds the reference files that are
	 * read at startup and again on every calculation.
	 */
	public final String customsPath = "customs/";
	public final String productFileName = customsPath + "products.json";
	public final String input = "input/";
	/**
	 * Each calculation overwrites this file and then hands it to the calculator, so it only ever
	 * holds the latest order.
	 */
	public final String orderFileName = input + "productOrder.xml";
	private JFrame frmFastprintCalculator;

	private JTextField circField;

	/**
	 * Page counts for the block and the cover. buildPart checks both with naturalNumber before
	 * they reach the order.
	 */
	private JTextField page;
	private JTextField coverPage;
	private JTextField impHeight;
	private JTextField stampHeight;
	private JTextField impWidth;
	private JTextField stampWidth;
	private JTextField imprTimes;
	private JTextField stampTimes;

	private Button calcButton;
	/**
	 * Shows the English product names; buildOrder looks the selected name back up with
	 * Product.find, so the displayed text must match a product in products.
	 */
	private java.awt.List productList;

	private JComboBox<String> materialPage;
	private JComboBox pageDensity;
	private JPanel coverPanel;
	private JComboBox<String> coverChrom;
	private JComboBox<String> coverTypeMat;
	private JComboBox<String> coverMaterial;
	private JComboBox coverDensity;
	private JComboBox<String> pageTypeMat;
	private JComboBox<String> pageChrom;
	private JComboBox formats;
	private JPanel postPrintBlockPanel;
	private JPanel postPrintPanel;
	private JPanel postPrintCoverPanel;
	/**
	 * Both buildOrder and updCoverVisible test this box, and it must be selected and enabled for
	 * the cover part to be shown and sent.
	 */
	private JCheckBox isCoverSeparated;
	/**
	 * varBlock/varCover hold VD-varnishing choices and glueBox/glueBox2 hold lamination choices,
	 * as strings like "twosided glossy" that addCoating splits into attributes.
	 */
	private JComboBox varBlock;
	private JComboBox glueBox;
	private JComboBox varCover;
	private JComboBox glueBox2;
	private JLabel totalCost;
	/**
	 * Null until the first calculation succeeds; the details menu then reports "No result.". A
	 * failed calculation keeps the previous value.
	 */
	private CalculationResult calcResult;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the event dispatch thread. If the constructor throws, for example
		// because a customs file cannot be read or parsed, the stack trace is printed and no
		// window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					GUI2 window = new GUI2();
					// A null argument centers the frame on the screen.
					window.frmFastprintCalculator.setLocationRelativeTo(null);
					window.frmFastprintCalculator.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Both lists are filled once in initialize and then read by buildOrder, updContent and
	 * getDensities; they are not reloaded while the window is open.
	 */
	List<Product> products;
	List<PrintingMaterial> materials;

	/**
	 * Create the application.
	 * 
	 * @throws Exception
	 */
	public GUI2() throws Exception {
		// All construction happens in initialize, so file, parse and calculator errors reach the
		// caller in main.
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 * 
	 * @throws IOException
	 * @throws JDOMException
	 * @throws CalculatorException
	 * @throws ParseException
	 */
	private void initialize() throws CalculatorException, ParseException, JDOMException, IOException {
		// The data files are read before any widget is created, so a missing or malformed file
		// stops construction before the frame exists.
		products = Product.getProducts(new File(productFileName));
		materials = PrintingMaterial.getMaterialList(new File("customs/materials.xml"));
		frmFastprintCalculator = new JFrame();
		frmFastprintCalculator.getContentPane().setFont(new Font("Courier New", Font.PLAIN, 12));
		frmFastprintCalculator.setFont(new Font("Courier New", Font.PLAIN, 12));
		frmFastprintCalculator.setTitle("FastPrint Calculator");
		frmFastprintCalculator.setResizable(false);
		// The frame cannot be resized and uses absolute layout, so every child below is placed
		// with explicit setBounds coordinates.
		frmFastprintCalculator.setBounds(100, 100, 917, 627);
		frmFastprintCalculator.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		menuBar.setFont(new Font("Courier New", menuBar.getFont().getStyle(), menuBar.getFont().getSize()));
		frmFastprintCalculator.setJMenuBar(menuBar);

		JMenu mnOrder = new JMenu("Order");
		mnOrder.setFont(new Font("Courier New", Font.PLAIN, 12));
		menuBar.add(mnOrder);

		JMenuItem mntmViewInDetails = new JMenuItem("View in details");
		mntmViewInDetails.setFont(new Font("Courier New", Font.PLAIN, 12));
		mnOrder.add(mntmViewInDetails);
		// The detail frame is fetched once and reused. Each click shows it and refreshes its text
		// from whatever calcResult holds at that moment.
		final JFrame detFrame = GUI.getDetailFrame();
		mntmViewInDetails.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				detFrame.setVisible(true);
				if (calcResult == null)
					GUI.setDetailReport("No result.");
				else
					GUI.setDetailReport(calcResult.prettyPrintEng());
			}
		});
		// With a null layout, moving or resizing any component means editing its bounds by hand;
		// nothing reflows.
		frmFastprintCalculator.getContentPane().setLayout(null);

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(179, 0, 732, 510);
		tabbedPane.setToolTipText("");
		frmFastprintCalculator.getContentPane().add(tabbedPane);

		JPanel printPanel = new JPanel();
		tabbedPane.addTab("Print", null, printPanel, null);
		printPanel.setLayout(null);

		JPanel commonPrintPanel = new JPanel();
		commonPrintPanel.setBounds(0, 0, 727, 482);
		printPanel.add(commonPrintPanel);

		commonPrintPanel.setLayout(null);

		isCoverSeparated = new JCheckBox("calculate cover separately");
		// Ticking or clearing the box shows or hides the cover panels on both the Print and
		// Postprint tabs.
		isCoverSeparated.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				updCoverVisible();
			}
		});
		isCoverSeparated.setFont(new Font("Courier New", Font.BOLD, 12));
		isCoverSeparated.setBounds(135, 114, 230, 23);
		commonPrintPanel.add(isCoverSeparated);

		JLabel lblCirculation = new JLabel("Circulation");
		lblCirculation.setBounds(53, 33, 77, 14);
		lblCirculation.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblCirculation.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCirculation.setFont(new Font("Courier New", Font.BOLD, 12));
		lblCirculation.setAlignmentX(1.0f);
		commonPrintPanel.add(lblCirculation);

		circField = new JTextField();
		circField.setBounds(135, 30, 76, 20);
		circField.setFont(new Font("Courier New", Font.PLAIN, 12));
		circField.setColumns(10);
		commonPrintPanel.add(circField);

		JLabel lblCopies = new JLabel("copies");
		lblCopies.setBounds(216, 33, 42, 14);
		lblCopies.setFont(new Font("Courier New", Font.BOLD, 12));
		commonPrintPanel.add(lblCopies);

		JLabel lblFormat = new JLabel("Format");
		lblFormat.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblFormat.setHorizontalAlignment(SwingConstants.RIGHT);
		lblFormat.setFont(new Font("Courier New", Font.BOLD, 12));
		lblFormat.setAlignmentX(1.0f);
		lblFormat.setBounds(39, 75, 91, 14);
		commonPrintPanel.add(lblFormat);

		// Empty until a product is chosen; updContent replaces its model with that product's
		// formats.
		formats = new JComboBox();
		formats.setName("");
		formats.setMinimumSize(new Dimension(30, 20));
		formats.setMaximumRowCount(50);
		formats.setFont(new Font("Courier New", Font.PLAIN, 12));
		formats.setBounds(135, 72, 159, 20);
		commonPrintPanel.add(formats);

		JPanel materialPanel = new JPanel();
		materialPanel.setBounds(10, 153, 601, 232);
		commonPrintPanel.add(materialPanel);
		materialPanel.setLayout(null);

		JPanel pagePanel = new JPanel();
		pagePanel.setBounds(123, 0, 234, 232);
		materialPanel.add(pagePanel);
		pagePanel.setLayout(null);
		pagePanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Block",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

		page = new JTextField();
		page.setFont(new Font("Courier New", Font.PLAIN, 12));
		page.setEditable(true);

		page.setColumns(10);
		page.setBounds(10, 25, 86, 20);
		pagePanel.add(page);
		
		pageChrom = new JComboBox();
		pageChrom.setFont(new Font("Courier New", Font.PLAIN, 12));
		pageChrom.setBounds(10, 73, 86, 20);
		pagePanel.add(pageChrom);

		// Enabled only while the material is "paper", which updDensities enforces. buildPart
		// writes a surface element only while this box is enabled.
		pageTypeMat = new JComboBox();
		pageTypeMat.setFont(new Font("Courier New", Font.PLAIN, 12));
		pageTypeMat.setBounds(10, 152, 86, 20);
		pagePanel.add(pageTypeMat);

		materialPage = new JComboBox();
		// A change of material reloads the density list for that material and toggles the surface
		// box.
		materialPage.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				updDensities((String) materialPage.getSelectedItem(), pageDensity, pageTypeMat);
			}
		});
		materialPage.setFont(new Font("Courier New", Font.PLAIN, 12));
		materialPage.setBounds(10, 121, 86, 20);
		pagePanel.add(materialPage);
		
		pageDensity = new JComboBox();
		pageDensity.setFont(new Font("Courier New", Font.PLAIN, 12));
		pageDensity.setBounds(10, 183, 86, 20);
		pagePanel.add(pageDensity);
		
		JLabel lblgm = new JLabel("g/m^2");
		lblgm.setFont(new Font("Courier New", Font.BOLD, 12));
		lblgm.setBounds(106, 186, 46, 14);
		pagePanel.add(lblgm);

		coverPanel = new JPanel();
		coverPanel.setBounds(367, 0, 234, 232);
		materialPanel.add(coverPanel);
		coverPanel.setLayout(null);
		// Hidden at start, matching the unticked isCoverSeparated box; updCoverVisible controls it
		// afterwards.
		coverPanel.setVisible(false);
		coverPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Cover",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

		coverPage = new JTextField();
		coverPage.setFont(new Font("Courier New", Font.PLAIN, 12));
		coverPage.setEditable(true);

		coverPage.setColumns(10);
		coverPage.setBounds(10, 25, 86, 20);
		coverPanel.add(coverPage);
		
		coverChrom = new JComboBox();
		coverChrom.setFont(new Font("Courier New", Font.PLAIN, 12));
		coverChrom.setBounds(10, 73, 86, 20);
		coverPanel.add(coverChrom);
		
		coverTypeMat = new JComboBox();
		coverTypeMat.setFont(new Font("Courier New", Font.PLAIN, 12));
		coverTypeMat.setBounds(10, 152, 86, 20);
		coverPanel.add(coverTypeMat);

		coverMaterial = new JComboBox();
		coverMaterial.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				updDensities((String) coverMaterial.getSelectedItem(), coverDensity, coverTypeMat);
			}
		});
		coverMaterial.setFont(new Font("Courier New", Font.PLAIN, 12));
		coverMaterial.setBounds(10, 121, 86, 20);
		coverPanel.add(coverMaterial);

		coverDensity = new JComboBox();
		coverDensity.setFont(new Font("Courier New", Font.PLAIN, 12));
		coverDensity.setBounds(10, 183, 86, 20);
		coverPanel.add(coverDensity);

		JLabel lblCoverGm = new JLabel("g/m^2");
		lblCoverGm.setFont(new Font("Courier New", Font.BOLD, 12));
		lblCoverGm.setBounds(106, 186, 46, 14);
		coverPanel.add(lblCoverGm);
		
		JLabel lblPages = new JLabel("Pages");
		lblPages.setBounds(7, 30, 110, 14);
		materialPanel.add(lblPages);
		lblPages.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPages.setFont(new Font("Courier New", Font.BOLD, 12));
		lblPages.setDisplayedMnemonic(65487);
		
				JLabel lblChromacity = new JLabel("Chromacity");
				lblChromacity.setBounds(7, 79, 110, 14);
				materialPanel.add(lblChromacity);
				lblChromacity.setHorizontalAlignment(SwingConstants.RIGHT);
				lblChromacity.setFont(new Font("Courier New", Font.BOLD, 12));
				lblChromacity.setDisplayedMnemonic(65487);
				
						JLabel lblMaterial = new JLabel("Material");
						lblMaterial.setBounds(0, 125, 118, 17);
						materialPanel.add(lblMaterial);
						lblMaterial.setHorizontalAlignment(SwingConstants.RIGHT);
						lblMaterial.setFont(new Font("Courier New", Font.BOLD, 12));
						lblMaterial.setDisplayedMnemonic(65487);

		JPanel calenPrintPanel = new JPanel();
		calenPrintPanel.setBounds(0, 0, 727, 482);
		printPanel.add(calenPrintPanel);
		calenPrintPanel.setLayout(null);

		JLabel lblCalendarInterface = new JLabel("Calendar interface");
		lblCalendarInterface.setBounds(129, 5, 252, 36);
		calenPrintPanel.add(lblCalendarInterface);
		tabbedPane.setEnabledAt(0, true);

		postPrintPanel = new JPanel();
		tabbedPane.addTab("Postprint", null, postPrintPanel, null);
		postPrintPanel.setLayout(null);

		JPanel operationsPanel = new JPanel();
		operationsPanel.setBounds(73, 11, 603, 207);
		postPrintPanel.add(operationsPanel);
		operationsPanel.setLayout(null);

		postPrintBlockPanel = new JPanel();
		postPrintBlockPanel.setBounds(109, 0, 239, 114);
		operationsPanel.add(postPrintBlockPanel);
		postPrintBlockPanel.setLayout(null);
		postPrintBlockPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Block",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

		varBlock = new JComboBox();
		varBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		varBlock.setEnabled(true);
		varBlock.setBounds(10, 22, 125, 20);
		postPrintBlockPanel.add(varBlock);

		glueBox = new JComboBox();
		glueBox.setFont(new Font("Courier New", Font.PLAIN, 12));
		glueBox.setEnabled(true);
		glueBox.setBounds(10, 53, 125, 20);
		postPrintBlockPanel.add(glueBox);

		JComboBox ufVarBlock = new JComboBox();
		ufVarBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		ufVarBlock.setEnabled(true);
		ufVarBlock.setBounds(10, 84, 125, 20);
		postPrintBlockPanel.add(ufVarBlock);

		JCheckBox isVdBlockSelected = new JCheckBox("selected");
		isVdBlockSelected.setFont(new Font("Courier New", Font.PLAIN, 12));
		isVdBlockSelected.setEnabled(false);
		isVdBlockSelected.setBounds(136, 21, 97, 23);
		postPrintBlockPanel.add(isVdBlockSelected);

		JCheckBox isUfBlockSelected = new JCheckBox("selected");
		isUfBlockSelected.setFont(new Font("Courier New", Font.PLAIN, 12));
		isUfBlockSelected.setEnabled(false);
		isUfBlockSelected.setBounds(136, 83, 97, 23);
		postPrintBlockPanel.add(isUfBlockSelected);

		postPrintCoverPanel = new JPanel();
		postPrintCoverPanel.setBounds(358, 0, 245, 114);
		operationsPanel.add(postPrintCoverPanel);
		postPrintCoverPanel.setLayout(null);
		postPrintCoverPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Cover",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

		varCover = new JComboBox();
		varCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		varCover.setBounds(10, 21, 125, 20);
		postPrintCoverPanel.add(varCover);

		glueBox2 = new JComboBox();
		glueBox2.setFont(new Font("Courier New", Font.PLAIN, 12));
		glueBox2.setBounds(10, 52, 125, 20);
		postPrintCoverPanel.add(glueBox2);

		JComboBox ufVarCover = new JComboBox();
		ufVarCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		ufVarCover.setBounds(10, 83, 125, 20);
		postPrintCoverPanel.add(ufVarCover);

		JCheckBox isUfCoverSelected = new JCheckBox("selected");
		isUfCoverSelected.setFont(new Font("Courier New", Font.PLAIN, 12));
		isUfCoverSelected.setEnabled(false);
		isUfCoverSelected.setBounds(139, 82, 89, 23);
		postPrintCoverPanel.add(isUfCoverSelected);

		JCheckBox isVdCoverSelected = new JCheckBox("selected");
		isVdCoverSelected.setFont(new Font("Courier New", Font.PLAIN, 12));
		isVdCoverSelected.setEnabled(false);
		isVdCoverSelected.setBounds(139, 20, 89, 23);
		postPrintCoverPanel.add(isVdCoverSelected);

		JLabel lblVdVarnishing = new JLabel("VD-varnishing");
		lblVdVarnishing.setBounds(0, 26, 99, 14);
		operationsPanel.add(lblVdVarnishing);
		lblVdVarnishing.setHorizontalAlignment(SwingConstants.RIGHT);
		lblVdVarnishing.setFont(new Font("Courier New", Font.BOLD, 12));

		JLabel lblLamination = new JLabel("Lamination");
		lblLamination.setBounds(0, 51, 99, 23);
		operationsPanel.add(lblLamination);
		lblLamination.setHorizontalAlignment(SwingConstants.RIGHT);
		lblLamination.setFont(new Font("Courier New", Font.BOLD, 12));

		JLabel lblUfVarnishing = new JLabel("UF-varnishing");
		lblUfVarnishing.setBounds(0, 88, 99, 14);
		operationsPanel.add(lblUfVarnishing);
		lblUfVarnishing.setHorizontalAlignment(SwingConstants.RIGHT);
		lblUfVarnishing.setFont(new Font("Courier New", Font.BOLD, 12));

		JCheckBox isImpression = new JCheckBox("impression");
		isImpression.setBounds(0, 158, 99, 23);
		operationsPanel.add(isImpression);
		isImpression.setSelected(false);
		isImpression.setFont(new Font("Courier New", Font.PLAIN, 12));
		isImpression.setEnabled(true);

		JCheckBox isStamping = new JCheckBox("stamping");
		isStamping.setBounds(0, 184, 99, 23);
		operationsPanel.add(isStamping);
		isStamping.setSelected(false);
		isStamping.setFont(new Font("Courier New", Font.PLAIN, 12));
		isStamping.setEnabled(true);

		impHeight = new JTextField();
		impHeight.setBounds(109, 158, 34, 20);
		operationsPanel.add(impHeight);
		impHeight.setEnabled(false);
		impHeight.setColumns(10);

		stampHeight = new JTextField();
		stampHeight.setBounds(109, 185, 34, 20);
		operationsPanel.add(stampHeight);
		stampHeight.setEnabled(false);
		stampHeight.setColumns(10);

		JLabel lblStampingX = new JLabel("x");
		lblStampingX.setBounds(153, 187, 14, 14);
		operationsPanel.add(lblStampingX);
		lblStampingX.setFont(new Font("Courier New", Font.PLAIN, 12));

		JLabel lblImpressionX = new JLabel("x");
		lblImpressionX.setBounds(153, 160, 14, 14);
		operationsPanel.add(lblImpressionX);
		lblImpressionX.setFont(new Font("Courier New", Font.PLAIN, 12));

		impWidth = new JTextField();
		impWidth.setBounds(169, 158, 34, 20);
		operationsPanel.add(impWidth);
		impWidth.setEnabled(false);
		impWidth.setColumns(10);

		stampWidth = new JTextField();
		stampWidth.setBounds(169, 185, 34, 20);
		operationsPanel.add(stampWidth);
		stampWidth.setEnabled(false);
		stampWidth.setColumns(10);

		JLabel lblImpressionSm = new JLabel("sm");
		lblImpressionSm.setBounds(213, 160, 34, 14);
		operationsPanel.add(lblImpressionSm);
		lblImpressionSm.setFont(new Font("Courier New", Font.PLAIN, 12));

		JLabel lblSm = new JLabel("sm");
		lblSm.setBounds(213, 186, 34, 14);
		operationsPanel.add(lblSm);
		lblSm.setFont(new Font("Courier New", Font.PLAIN, 12));

		imprTimes = new JTextField();
		imprTimes.setBounds(236, 158, 53, 20);
		operationsPanel.add(imprTimes);
		imprTimes.setEnabled(false);
		imprTimes.setColumns(10);

		stampTimes = new JTextField();
		stampTimes.setBounds(236, 185, 53, 20);
		operationsPanel.add(stampTimes);
		stampTimes.setEnabled(false);
		stampTimes.setColumns(10);

		JLabel lblTimesOnProduct = new JLabel("times on product");
		lblTimesOnProduct.setBounds(299, 158, 115, 20);
		operationsPanel.add(lblTimesOnProduct);
		lblTimesOnProduct.setFont(new Font("Courier New", Font.PLAIN, 12));

		JLabel lblStampingTimesOnProduct = new JLabel("times on product");
		lblStampingTimesOnProduct.setBounds(299, 184, 115, 20);
		operationsPanel.add(lblStampingTimesOnProduct);
		lblStampingTimesOnProduct.setFont(new Font("Courier New", Font.PLAIN, 12));

		JCheckBox isBinding = new JCheckBox("binding");
		isBinding.setBounds(119, 121, 100, 23);
		operationsPanel.add(isBinding);
		isBinding.setSelected(false);
		isBinding.setHorizontalAlignment(SwingConstants.LEFT);
		isBinding.setFont(new Font("Courier New", Font.BOLD, 12));
		isBinding.setEnabled(false);

		JCheckBox isFolding = new JCheckBox("folding");
		isFolding.setBounds(0, 121, 82, 23);
		operationsPanel.add(isFolding);
		isFolding.setSelected(false);
		isFolding.setHorizontalAlignment(SwingConstants.LEFT);
		isFolding.setFont(new Font("Courier New", Font.BOLD, 12));
		isFolding.setEnabled(false);

		calcButton = new Button("Calculate");
		calcButton.setBounds(41, 516, 132, 31);
		frmFastprintCalculator.getContentPane().add(calcButton);
		calcButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					// The order is built first, so validation errors such as a missing product or
					// a bad circulation abort before any file is touched.
					String order = buildOrder(); // the order file is written before the calculation
					new File(input).mkdirs();
					// try-with-resources closes the writer before Calculator.calculate opens the
					// same file, so the calculator reads the complete order.
					try (PrintWriter out = new PrintWriter(new File(orderFileName))) {
						out.print(order);
					}
					calcResult = Calculator.calculate(new File(orderFileName),
							new File(customsPath + "equipment.xml"), new File(customsPath + "materials.xml"),
							new File(productFileName), new File(customsPath + "factors.xml"));
					// Math.round rounds half up to a long, so a total of 1234.5 shows as "1235
					// rub" and 1234.49 shows as "1234 rub".
					totalCost.setText(Math.round(calcResult.getTotal()) + " rub");
				} catch (Exception e) {
					e.printStackTrace();
					popUpWindow("Calculation failed", e.getMessage());
				}
			}
		});

		totalCost = new JLabel("0 rub");
		totalCost.setFont(new Font("Courier New", Font.BOLD, 12));
		totalCost.setBounds(190, 524, 200, 14);
		frmFastprintCalculator.getContentPane().add(totalCost);

		productList = new java.awt.List();
		// Each selection change rebuilds all combo models for the chosen product, which discards
		// the user's earlier choices.
		productList.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updContent(productList.getSelectedItem());
				}
		});
		productList.setForeground(Color.DARK_GRAY);
		productList.setMultipleMode(true);
		productList.setBackground(SystemColor.control);
		// setMultipleSelections is the older form of setMultipleMode, so this call overrides the
		// line above and leaves the list in single-selection mode.
		productList.setMultipleSelections(false);
		productList.setFont(new Font("Arial Unicode MS", Font.PLAIN, 15));
		productList.setBounds(10, 25, 163, 485);

		frmFastprintCalculator.getContentPane().add(productList);

		JLabel lblProduct = new JLabel("Product");
		lblProduct.setHorizontalAlignment(SwingConstants.CENTER);
		lblProduct.setFont(new Font("Arial Unicode MS", Font.PLAIN, 14));
		lblProduct.setBounds(10, 6, 128, 14);
		frmFastprintCalculator.getContentPane().add(lblProduct);

		// Names are taken for the "en" language; buildOrder later resolves the selected name
		// against the same products list.
		for (String name : Product.getProductNames(products, "en")) {
			productList.add(name);
		}
	}

	/**
	 * Builds the order from the window's fields, as GUI.buildOrder does from GUI's
	 * @return xml description of the order
	 */
	String buildOrder() throws CalculatorException {
		if (productList.getSelectedItem() == null)
			throw new CalculatorException("Choose a product.");
		Product p = Product.find(productList.getSelectedItem(), products);
		Element productXml = new Element("product");
		productXml.setAttribute("name", p.name);
		productXml.addContent(new Element("circulation").setText(naturalNumber(circField, "Circulation")));
		productXml.addContent(new Element("format").setText((String) formats.getSelectedItem()));
		productXml.addContent(setOperations(p.commonOperations, new Element("operations")));
		Element parts = new Element("parts");
		productXml.addContent(parts);
		parts.addContent(buildPart(p, new Element("block"),
				page, pageChrom, materialPage, pageTypeMat, pageDensity, varBlock, glueBox));
		// This is the same condition updCoverVisible uses, so a cover part is sent only when the
		// cover panel is visible.
		if (isCoverSeparated.isEnabled() && isCoverSeparated.isSelected())
			parts.addContent(buildPart(p, new Element("cover"),
					coverPage, coverChrom, coverMaterial, coverTypeMat, coverDensity, varCover, glueBox2));
		XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
		return out.outputString(new Document(productXml));
	}

	/**
	 * Appends chromacity, pages, density, a materials element and an operations element to the
	 * given part, in that order. The operations start from the product's blockOperations, then the
	 * VD-varnishing and lamination selections are added. Block and cover call this with their own
	 * set of widgets.
	 */
	private Element buildPart(Product p, Element part, JTextField pages, JComboBox chrom, JComboBox material,
			JComboBox typeMat, JComboBox density, JComboBox vd, JComboBox lam) throws CalculatorException {
		part.addContent(new Element("chromacity").setText((String) chrom.getSelectedItem()));
		// Both block and cover use the label "Pages", so an error message does not say which of
		// the two failed.
		part.addContent(new Element("pages").setText(naturalNumber(pages, "Pages")));
		part.addContent(new Element("density").setText((String) density.getSelectedItem()));
		Element materials = new Element("materials");
		materials.addContent(new Element("type").setText((String) material.getSelectedItem()));
		// Per the existing note, surface applies only to paper. The check reads the enabled state
		// that updDensities set when the material was chosen.
		if (typeMat.isEnabled()) // the surface is given for paper only
			materials.addContent(new Element("surface").setText((String) typeMat.getSelectedItem()));
		part.addContent(materials);
		Element operations = setOperations(p.blockOperations, new Element("operations"));
		addCoating(operations, "vd_varnishing", vd);
		addCoating(operations, "lamination", lam);
		part.addContent(operations);
		return part;
	}

	// the product's own operations; a felling is calculated with a computed stamp
	private Element setOperations(Operation[] operations, Element xmlOperations) {
		// Each Operation becomes an element named by o.name, with every parameter copied as an
		// attribute.
		for (Operation o : operations) {
			Element xmlOperation = new Element(o.name);
			for (Map.Entry<String, String> entry : o.parameters.entrySet())
				xmlOperation.setAttribute(entry.getKey(), entry.getValue());
			// The attribute is set after the parameters. JDOM's setAttribute replaces an attribute
			// of the same name, so a felling always ends with custom="false", even if its
			// parameters carried another custom value.
			if (o.name.equalsIgnoreCase("felling"))
				xmlOperation.setAttribute("custom", "false");
			xmlOperations.addContent(xmlOperation);
		}
		return xmlOperations;
	}

	// "twosided glossy" gives side="two" type="glossy", "no" gives nothing
	private void addCoating(Element operations, String name, JComboBox list) {
		// The choice is split on single spaces. "onesided matte" gives side="one", type="matte";
		// any first word other than "onesided" gives side="two". "no" yields one token and adds
		// nothing.
		String[] item = list.getSelectedItem().toString().split(" ");
		if (item.length < 2)
			return;
		Element operation = new Element(name);
		operation.setAttribute("side", item[0].equals("onesided") ? "one" : "two");
		operation.setAttribute("type", item[1]);
		// Only VD varnishing carries selected="false"; lamination gets side and type alone.
		if (name.equals("vd_varnishing"))
			operation.setAttribute("selected", "false");
		operations.addContent(operation);
	}

	/**
	 * Trims the text and parses it as an int. The trimmed text is returned only if the value is
	 * above zero, so " 500 " returns "500". Empty input, "0", "-3", "12a" and numbers beyond int
	 * range all end in the same CalculatorException naming the field.
	 */
	private String naturalNumber(JTextField field, String name) throws CalculatorException {
		try {
			if (Integer.parseInt(field.getText().trim()) > 0)
				return field.getText().trim();
		} catch (NumberFormatException e) {
		}
		throw new CalculatorException(name + " must be a natural number.");
	}

	/**
	 * A null parent centers the dialog on the screen. It blocks until dismissed and always uses
	 * the error icon.
	 */
	void popUpWindow(String title, String message) {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Collects the density of every material whose is(type) check matches. The TreeSet sorts them
	 * and drops duplicates, so densities 130, 80, 80 become ["80", "130"]. If nothing matches, the
	 * result is an empty array.
	 */
	String[] getDensities(Object type, List<PrintingMaterial> materials) {
		SortedSet<Integer> d = new TreeSet<Integer>();
		for (PrintingMaterial m: materials)
			if (m.is(type.toString()))
				d.add(m.density);
		String[] ans = new String[d.size()];
		int i = 0;
		for (int value : d)
			ans[i++] = String.valueOf(value); 
		return ans;
	}
	
	/**
	 * Replaces the density model with the densities for type and enables the surface box only when
	 * type is exactly "paper". type must not be null, since equals is called on it.
	 */
	void updDensities(String type, JComboBox cb, JComboBox t) {
		String[] ds = getDensities(type, materials); 
		cb.setModel(new DefaultComboBoxModel<String>(ds));
		if (type.equals("paper"))
			t.setEnabled(true);
		else 
			t.setEnabled(false);
	}
	/**
	 * Resets every combo box for the selected product. Formats come from the product; chromacity,
	 * material, surface, varnishing and lamination use the fixed lists below. Earlier selections
	 * are not kept.
	 */
	void updContent(String productName) {
		String[] material = {"paper", "offset", "carton"};
		String[] vd_varnishing = {"no", "twosided glossy", "onesided glossy", "twosided matte", "onesided matte"};
		String[] lamination = {"no", "twosided glossy", "onesided glossy", "twosided matte", "onesided matte"};
		String[] chrom = {"4x4", "4x1", "4x0", "1x1", "1x0"};
		String types[] = {"glossy", "matted"};
		Product product = Product.find(productName, products);

		// Each call builds a new model, so the first entry of each array becomes the selection,
		// e.g. "paper" for material and "no" for varnishing and lamination.
		formats.setModel(new DefaultComboBoxModel(product.formats));
		pageChrom.setModel(new DefaultComboBoxModel(chrom));
		coverChrom.setModel(new DefaultComboBoxModel(chrom));
		materialPage.setModel(new DefaultComboBoxModel(material));
		coverMaterial.setModel(new DefaultComboBoxModel(material));
		pageTypeMat.setModel(new DefaultComboBoxModel(types));
		coverTypeMat.setModel(new DefaultComboBoxModel(types));
		getDensities(pageTypeMat.getSelectedItem(), materials);
		varBlock.setModel(new DefaultComboBoxModel(vd_varnishing));
		varCover.setModel(new DefaultComboBoxModel(vd_varnishing));
		glueBox.setModel(new DefaultComboBoxModel(lamination));
		glueBox2.setModel(new DefaultComboBoxModel(lamination));
		// These explicit calls fill the density lists and set the surface boxes to match the first
		// material, now that the material models have been replaced.
		updDensities((String) materialPage.getSelectedItem(), pageDensity, pageTypeMat);
		updDensities((String) coverMaterial.getSelectedItem(), coverDensity, coverTypeMat);

	}

	/**
	 * Both cover panels, on the Print tab and the Postprint tab, are shown only while the checkbox
	 * is both selected and enabled.
	 */
	void updCoverVisible() {
		boolean s = isCoverSeparated.isSelected();
		boolean e = isCoverSeparated.isEnabled();
		coverPanel.setVisible(s && e);
		postPrintCoverPanel.setVisible(s && e);
	}
}
