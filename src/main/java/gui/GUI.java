/*
 * Runs a Swing form that collects a print order, turns it into an XML document with JDOM, writes
 * it to input/productOrder.xml and passes that file, together with the settings files under
 * customs/, to Calculator.calculate. The constructor loads the material and product lists and
 * builds all panels at fixed positions. It then calls updateContent so that every list and
 * checkbox matches the selected product. A click on the calculate button runs buildOrder, which
 * reads the widget fields directly and delegates to setOperations, getChromElement and buildPart.
 * The rounded total appears in the main window, and the full result is stored in calcResult for
 * the detail window. The static detailArea exists only after getDetailFrame has run, so that call
 * must come before any report is shown.
 */
package gui;

import calculator.Calculator;
import calculator.Settings;
import calculator.descriptions.CalculationResult;
import calculator.descriptions.Format;
import calculator.descriptions.Operation;
import calculator.descriptions.PrintingMaterial;
import calculator.descriptions.Product;

import exceptions.CalculatorException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Every input widget is kept as a field so that buildOrder and buildPart can read its current
 * state when the user clicks. Listeners on those widgets enable, disable or clear dependent
 * widgets, so the form can only hold certain combinations of choices.
 */
public class GUI extends JFrame {
	boolean isCover = false;
	private JTextField circulation;
	private JTextField pagesBlock;
	private JTextField pagesCover;
	private JComboBox<String> materialBlock;

	private JLabel lblCirculation;
	private JPanel coverPanel;
	private JPanel operationCoverPanel;
	private JCheckBox isCoverSeparated;
	private JComboBox<String> typeMatBlock; // вид материала блока (гл., мат.)
	private JComboBox<String> densityBlock;
	/**
	 * Loaded in the constructor from customs/materials.xml before any density list is filled;
	 * getDensities filters it by material type each time a material is chosen.
	 */
	List<PrintingMaterial> materials;
	private JComboBox<String> varBlock;
	private JComboBox<String> lamBlock;
	private JCheckBox isFolding;
	private JCheckBox isBinding;
	private JComboBox product;
	private JComboBox typeMatCover;
	private JComboBox materialCover;
	private JComboBox densityCover;
	private JComboBox varCover;
	private JCheckBox isImpression; // тиснение
	private JCheckBox isStamping;
	private JComboBox lamCover;
	private JCheckBox isVdBlockSelected;
	private JCheckBox isUfBlockSelected;
	private JCheckBox isVdCoverSelected;
	private JCheckBox isUfCoverSelected;
	private JButton calculate; // нажать чтоб посчитать
	private JComboBox format;
	/**
	 * Loaded from products.json in the constructor; every Product.find lookup in this class
	 * searches this list by the name shown in the product combo.
	 */
	private List<Product> productList;
	/**
	 * Static so that the static setDetailReport can reach it; it is null until getDetailFrame
	 * assigns it, and each call to getDetailFrame replaces it with the new frame's text area.
	 */
	static JTextArea detailArea;
	public final String customsPath = "customs/";      // путь к файлам настроек
	public final String productFileName = customsPath + "products.json";	

	public final String input = "input/";                    // путь к выходным файлам заказа
	public final String orderFileName = input + "productOrder.xml"; // файл заказа
	private JComboBox<String> chromBlockFront;
	private JLabel totalCost;
	private Settings settings = new Settings();
	/**
	 * Stays null until the first successful calculation. A failed calculation does not reassign
	 * it, so the previous result stays available to the detail window.
	 */
	private CalculationResult calcResult;

	/**
	 * buildPart splits each entry on a space: the first word gives the side and the second the
	 * finish, for example "одностор. мат." gives one side, matte. "нет" is a single word, so it
	 * produces no lamination element.
	 */
	private String[] lamContent = {"нет", "двустор. глянц.", "одностор. глянц.",
			"двустор. мат.", "одностор. мат.", "одностор. офсет.", "двустор. офсет."};

	/**
	 * Uses the same two-word format as the lamination list but offers only glossy and matte.
	 * buildPart maps anything that is not glossy to matte.
	 */
	private String[] ufContent = {"нет", "двустор. глянц.", "одностор. глянц.", "двустор. мат.",
			"одностор. мат."};
	
	/**
	 * Same layout as lamContent. buildPart maps the word "офсет." in second place to the varnish
	 * type offset.
	 */
	private String[] varnishContent = {"нет", "двустор. глянц.", "одностор. глянц.",
			"двустор. мат.", "одностор. мат.", "одностор. офсет.", "двустор. офсет."};	
	
	/**
	 * Russian material names shown to the user. updDensities and buildPart translate them to the
	 * English keys used by the material list and the order XML.
	 */
	String[] material = { "бумага", "офсет", "картон" };
	/**
	 * These two fields point to the same arrays as varnishContent and lamContent, because
	 * assigning an array copies only the reference.
	 */
	String[] vd_varnishing = varnishContent;
	String[] lamination = lamContent;
	/**
	 * Ink options per side. getChromElement turns each one into an ink count and counts P and 2P
	 * as spot colours.
	 */
	String[] chrom = { "CMYK", "K", "P", "2P", "0"};
	
	
	private JButton detailed;
	private JLabel lblUfvarnishing;
	private JComboBox ufVarBlock;
	private JComboBox ufVarCover;
	private JTextField impHeight;
	private JTextField impWidth;
	private JTextField stampHeight;
	private JLabel lblStampingX;
	private JTextField stampWidth;
	private JLabel lblSm;
	private JLabel lblStampingSm;
	private JTextField imprTimes;
	private JTextField stampTimes;
	private JLabel lblStampingTimesOnProduct;
	private JLabel lblTimesOnProduct;
	private JPanel materialPanel;
	private JTextField cfHeight;
	private JTextField cfWidth;
	private JCheckBox isCustomFormat;
	private JCheckBox isCreasing;
	private JTextField fstampHeight;
	private JTextField fstampWidth;
	private JTextField productOnStamp;
	private JCheckBox isStampCost;
	private JTextField stampCost;
	private JLabel lblRoubles;
	private JCheckBox isCustomStamp;
	private JCheckBox isPacking;
	private JComboBox<String> chromBlockBack;
	private JComboBox<String> chromCoverFront;
	private JComboBox<String> chromCoverBack;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the event dispatch thread. If the constructor fails, for example
		// because a settings file cannot be read, the stack trace is printed and no window
		// appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					GUI frame = new GUI();
					// A null argument centres the frame on the screen.
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Hides both cover panels and clears the separate-cover checkbox before showing or hiding that
	 * checkbox, so a hidden checkbox never leaves the cover sections open.
	 */
	void updCoverVision(boolean isVis) {
		setCoverPanelsVis(false);
		isCoverSeparated.setSelected(false);
		isCoverSeparated.setVisible(isVis);
	}
	
	/**
	 * The cover material panel and the cover operations panel are always shown or hidden together.
	 */
	void setCoverPanelsVis(boolean isVis) {
		operationCoverPanel.setVisible(isVis);
		coverPanel.setVisible(isVis);
	}
	
	/**
	 * Maps the chosen material name, Russian or English, to its material key. It then replaces the
	 * density list of cb with the sorted densities of matching materials. For example, "картон"
	 * becomes "carton" and the surface combo t is disabled. Only the exact string "бумага" enables
	 * t, and buildPart writes a surface element only while t is enabled.
	 */
	void updDensities(String type, JComboBox cb, JComboBox t) {
		Map<String, String> dic = new HashMap<>();
        dic.put("бумага", "paper");
        dic.put("офсет",  "offset");
        dic.put("картон", "carton");
		dic.put("paper", "paper"); // а мало ли, кто-то попросит по-английски ;)
		dic.put("offet" , "offset");
		dic.put("carton", "carton");
		
		// A type that is not in dic is passed on as null to getDensities.
		String[] ds = getDensities(dic.get(type), materials);
		cb.setModel(new DefaultComboBoxModel(ds));
		
		if (type.equals("бумага"))
			t.setEnabled(true);
		else t.setEnabled(false);	
	}
	
	// формирует строку формата
	String formatValidate(JTextField h, JTextField w) throws CalculatorException {
		try {
			int a = Integer.parseInt(h.getText());
			int b = Integer.parseInt(w.getText());
			if (a <= 0 || b <= 0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			throw new CalculatorException("Неверный формат клише. Введите положительные значения"
					+ " в поля.");
		}
		return h.getText() + "x" + w.getText();
	}
	
	/**
	 * For each operation, appends an element named after it under the part's existing "operations"
	 * child, so callers must add that child first. getChild returns the first child with a given
	 * name, so if two operations share a name, both sets of attributes land on the earlier
	 * element.
	 */
	void setOperations(Operation[] operations, Element part) throws CalculatorException {
		for (Operation o : operations) {
			part.getChild("operations").addContent(new Element(o.name));
			Element xmlOperation = part.getChild("operations").getChild(o.name);
			// Ordinary operations copy their parameter map into attributes one to one. Only the
			// operation named "felling" is filled from the stamp widgets instead.
			if (!o.name.equalsIgnoreCase("felling")) { // обрабатываем все кроме штампа
				for (Map.Entry<String, String> entry : o.parameters.entrySet()) {
					xmlOperation.setAttribute(entry.getKey(), entry.getValue());   			
				}
			}
			else {    // обрабатываем штамп
				// The custom stamp counts only while its checkbox is enabled, which updateContent
				// ties to the product's isFelling flag, and also selected.
				if (isCustomStamp.isEnabled() && isCustomStamp.isSelected()) {
					xmlOperation.setAttribute("custom", "true");  // флаг собственный штамп == true   
					Integer h, w, prodCount;
					// Text that is not an integer aborts the whole order build with a
					// CalculatorException. The values are then written back through
					// Integer.toString, so " 5" fails to parse, while "05" is stored as "5".
					try {
						h = Integer.parseInt(fstampHeight.getText());
						w = Integer.parseInt(fstampWidth.getText());
						prodCount = Integer.parseInt(productOnStamp.getText());
					} catch (NumberFormatException e) {
						throw new CalculatorException("Введите положительные целые числа в поля для штампа.");
					}
					xmlOperation.setAttribute("height", h.toString());
					xmlOperation.setAttribute("width", w.toString());
					xmlOperation.setAttribute("count", prodCount.toString());
					
					// A custom price is written only if the price checkbox is enabled and ticked.
					// Double.toString normalises it, so "150" is stored as "150.0".
					if (isStampCost.isEnabled() && isStampCost.isSelected()) {
						Double cost; 
						try {
							cost = Double.parseDouble(stampCost.getText());
						} catch (NumberFormatException e) {
							throw new CalculatorException("Введите стоимость штампа (дробная часть отделяется точкой).");
						}
						xmlOperation.setAttribute("cost", cost.toString());
					} else {
						xmlOperation.setAttribute("cost", "");     // атрибут cost == ""
					}			
				} else {
					xmlOperation.setAttribute("custom", "false");	// флаг свой штамп == false
				}
			}
		}
	}
	
	/** 
	 * Сборка заказа
	 * @return возвращает xml-описание заказа
	 */
	String buildOrder() throws Exception {
		// Looks the product up by the selected name in lower case. The circulation check follows:
		// empty text, zero or a negative number raise an Exception with a message. Text that is
		// not a number raises a NumberFormatException, which the click handler reports as a
		// circulation error.
		Product p = Product.find(product.getSelectedItem().toString().toLowerCase(), productList);
		Element productXml = new Element("product");
		productXml.setAttribute("name", p.name);
		productXml.addContent(new Element("circulation"));
		if (circulation.getText().equals("") || Integer.parseInt(circulation.getText()) <= 0)
			throw new Exception("тираж должен быть натуральным числом.");
		// The text is stored as typed, so "0100" passes the check as 100 and is written as "0100".
		productXml.getChild("circulation").setText(circulation.getText());
		productXml.addContent(new Element("format"));
		Format f = null;

		// получили формат продукта (задавался явно или выбирался из списка)
		if (isCustomFormat.isSelected()) {
			try {
				int h = Integer.parseInt(cfHeight.getText());
				int w = Integer.parseInt(cfWidth.getText());
				f = new Format(h, w);
			} catch (NumberFormatException e) {
				throw new CalculatorException("Введите положительные числа в поля пользовательского формата.");
			}
		} else {
			// List entries must be two integers joined by "x"; for example, "148x210" gives
			// Format(148, 210) after the entry is trimmed and split.
			String[] temp = ((String) format.getSelectedItem()).trim().split("x");
			f = new Format(Integer.parseInt(temp[0]), Integer.parseInt(temp[1]));
		}

		// обрабатываем формат
		if (f != null)
			productXml.getChild("format").setText(f.toString());
		else 
			throw new CalculatorException("Введите фомат продукта.");

		// The operations element must exist before setOperations runs, because setOperations looks
		// it up with getChild.
		productXml.addContent(new Element("operations"));
		//обрабатываем общие для продукта опреации тут
		setOperations(p.commonOperations, productXml);

		// тиснение
		if (isImpression.isEnabled() && isImpression.isSelected()) {
			productXml.getChild("operations").addContent(new Element("impression"));
			String imprFormat = formatValidate(impHeight, impWidth);
			productXml.getChild("operations").getChild("impression").setAttribute("format", imprFormat);
			try {
				Integer.parseInt(imprTimes.getText());
				productXml.getChild("operations").getChild("impression").setAttribute("times", imprTimes.getText());
			} catch (NumberFormatException e) {
				throw new CalculatorException("Enter a positive number of times for impression.");
			}
		}

		// конгрев
		if (isStamping.isEnabled() && isStamping.isSelected()) {
			productXml.getChild("operations").addContent(new Element("stamping"));
			String imprFormat = formatValidate(stampHeight, stampWidth);
			productXml.getChild("operations").getChild("stamping").setAttribute("format", imprFormat);
			try {
				Integer.parseInt(stampTimes.getText());
				productXml.getChild("operations").getChild("stamping").setAttribute("times", stampTimes.getText());
			} catch (NumberFormatException e) {
				throw new CalculatorException("Enter a positive number of times for stamping.");
			}
		}

		// упаковка
		if (isPacking.isSelected()) 
			productXml.getChild("operations").addContent(new Element("packing"));

		// скрепление
		if (isBinding.isEnabled() && isBinding.isSelected()) {
			productXml.getChild("operations").addContent(new Element("binding"));
			Element binding = productXml.getChild("operations").getChild("binding");
			binding.setAttribute("type", Product.find(product.getSelectedItem().toString(), productList).bindingType);
			binding.setAttribute("side", "long");
		}

		// добавляем узлы с блоком и обложкой
		productXml.addContent(new Element("parts"));
		productXml.getChild("parts").addContent(new Element("block"));
		Element block = productXml.getChild("parts").getChild("block");

		// функция по заполнению и редактированию xml-узлов
		buildPart(p, block, 
				  chromBlockFront, chromBlockBack, pagesBlock, densityBlock, materialBlock,		// обработка блока
				  typeMatBlock, varBlock, isVdBlockSelected, lamBlock, ufVarBlock, isUfBlockSelected);	
		
		if (isCoverSeparated.isEnabled() && isCoverSeparated.isSelected()) { 
			// если обложка есть и ее нужно обрабатывать отдельно
			productXml.getChild("parts").addContent(new Element("cover"));
			Element cover = productXml.getChild("parts").getChild("cover");
			buildPart(p, cover, 	// обработка обложки
					  chromCoverFront, chromCoverBack, pagesCover, densityCover, materialCover,
					  typeMatCover, varCover, isVdCoverSelected, lamCover, ufVarCover, isUfCoverSelected);
		}

		// The JDOM Format class is written with its full package name because the name Format
		// already refers to the imported calculator class.
		XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
		return out.outputString(new Document(productXml));
	}
	
	/**
	 * Turns each side's choice into an ink count and joins the two with "x". Only P and 2P add to
	 * the spot-colour total. For example, front CMYK and back 2P give "4x2" with pantone "2", and
	 * front K and back P give "1x1" with pantone "1". Both combos need a selection, because a
	 * switch on a null String throws a NullPointerException. A value with no matching case adds
	 * nothing, which would give, for example, "x4".
	 */
	private Element getChromElement(JComboBox front, JComboBox back) {
		Element e = new Element("chromacity");	
		Integer pantoneCount = 0;
		String chr = "";
		switch ((String) front.getSelectedItem()) {
		case "CMYK":
			chr += "4";
			break;
		case "P":
			chr += "1"; 
			pantoneCount += 1;
			break;
		case "2P":
			chr += "2"; 
			pantoneCount += 2;
			break;
		case "K":
			chr += "1";
			break;
		case "0":
			chr += "0";
			break;
		}

		// The separator always appears, even when a side has no matching case.
		chr += "x";

		switch ((String) back.getSelectedItem()) {
		case "CMYK":
			chr += "4";
			break;
		case "P":
			chr += "1"; 
			pantoneCount += 1;
			break;
		case "2P":
			chr += "2"; 
			pantoneCount += 2;
			break;
		case "K":
			chr += "1";
			break;
		case "0":
			chr += "0"; 
			break;
		}	

		e.setText(chr);
		// The attribute holds the combined spot-colour count of both sides.
		e.setAttribute("pantone", pantoneCount.toString());
		return e;
	}

	/**
	 * сборка части (блок, обложка) 
	 * @param p продукт
	 * @param part Element уже созданный узел для части
	 * @param chromFront цветность с лицевой стороны
	 * @param chromBack цветность с оборотной стороны
	 * @param pages jtextfield, где указано кол-во полос
	 * @param density выбранная в комбоксе плотность
	 * @param material jcombobox, где материал
	 * @param typeMat jcombobox где вид (глянц/мат) бумаги
	 * @param var jcombobox с вд лаком
	 * @param isSelVdVar выборочность вд лака
	 * @param lam jcombobox с ламинацией
	 * @param ufVar jcombobox с УФ-лаком
	 * @param isSelUfVar выборочность УФ-лака
	 * @throws Exception
	 */
	private void buildPart(Product p, Element part, 
			JComboBox chromFront, JComboBox chromBack, JTextField pages, JComboBox density, JComboBox material, JComboBox typeMat,
			JComboBox var, JCheckBox isSelVdVar, 														
			JComboBox lam,
			JComboBox ufVar, JCheckBox isSelUfVar) throws Exception
	{		
		// Translates the Russian material and surface labels into the English values written to
		// the XML. The English keys map to themselves, so an English label passes through
		// unchanged.
		Map<String, String> dic = new HashMap<>();
		dic.put("бумага", "paper");
		dic.put("офсет",  "offset");
		dic.put("картон", "carton");
		dic.put("paper", "paper"); // а мало ли, кто-то попросит по-английски ;)
		dic.put("offet" , "offset");
		dic.put("carton", "carton");
		dic.put( "глянец", "glossy"); 
		dic.put( "мат", "matte");

		
		// The chromacity element is added first, before pages, density and materials.
		part.addContent(getChromElement(chromFront, chromBack));
		
		// The pattern allows digits only, so signs and spaces fail. Zero fails the second test. A
		// very long string of digits passes the pattern but overflows parseInt and throws a
		// NumberFormatException. The cover always passes, because its page field is fixed at "4"
		// and cannot be edited.
		if (!pages.getText().matches("[0-9]+") || Integer.parseInt(pages.getText()) <= 0)
			throw new Exception("количество страниц должно быть натуральным числом.");
		part.addContent(new Element("pages"));
		part.getChild("pages").setText(pages.getText());

		// заполняем плотность
		part.addContent(new Element("density"));
		// The density is written exactly as shown in the density list that updDensities filled.
		part.getChild("density").setText((String) density.getSelectedItem());

		// заполняем материал
		part.addContent(new Element("materials"));
		part.getChild("materials").addContent(new Element("type"));

		// The surface is written only while the surface combo is enabled, and updDensities enables
		// it only for paper.
		part.getChild("materials").getChild("type").setText(dic.get((String) material.getSelectedItem()));
		if (typeMat.isEnabled()) { // вид поверхности задается только для бумаги
			part.getChild("materials").addContent(new Element("surface"));
			part.getChild("materials").getChild("surface").setText(dic.get((String) typeMat.getSelectedItem()));
		}

		// добавляем отдельно блоковые операции
		part.addContent(new Element("operations"));
		setOperations(p.blockOperations, part);


		// биговка
		if (isCreasing.isEnabled() && isCreasing.isSelected()) {
			part.getChild("operations").addContent(new Element("creasing"));
		}

		// фальцовка
		if (isFolding.isEnabled() && isFolding.isSelected()) {
			part.getChild("operations").addContent(new Element("folding"));
			try {
				// The folding count comes from the product record. A null anywhere in this chain
				// is reported as "product not found".
				part.getChild("operations").getChild("folding").setText(Product.find((String) product.getSelectedItem(), productList).foldingCount.toString());
			} catch (NullPointerException e) {
				throw new Exception("Продукт " + product.getSelectedItem() + " не найден.");
			}               
		}

		// вд лакирование
		if (var.isEnabled()) {
			String[] varn = var.getSelectedItem().toString().trim().split(" ");
			if (varn.length > 1) { // если лак "нет", то массив будет иметь длину 1
				part.getChild("operations").addContent(new Element("vd_varnishing"));
				if (varn[0].equals("onesided") || varn[0].equals("одностор."))
					part.getChild("operations").getChild("vd_varnishing").setAttribute("side", "one");
				else
					part.getChild("operations").getChild("vd_varnishing").setAttribute("side", "two");
				
				if (varn[1].equals("glossy") || varn[1].equals("глянц."))
					part.getChild("operations").getChild("vd_varnishing").setAttribute("type", "glossy");
				else if (varn[1].equals("glossy") || varn[1].equals("офсет."))
					part.getChild("operations").getChild("vd_varnishing").setAttribute("type", "offset");
				else
					part.getChild("operations").getChild("vd_varnishing").setAttribute("type", "matte");
				
				if (isSelVdVar.isEnabled() && isSelVdVar.isSelected())
					part.getChild("operations").getChild("vd_varnishing").setAttribute("selected", "true");
				else part.getChild("operations").getChild("vd_varnishing").setAttribute("selected", "false");
			}
		}
		
		// уф-лакирование
		if (ufVar.isEnabled()) {
			String[] varn = ufVar.getSelectedItem().toString().trim().split(" ");
			if (varn.length > 1) { // если лак "нет", то массив будет иметь длину 1
				part.getChild("operations").addContent(new Element("uf_varnishing"));
				if (varn[0].equals("onesided") || varn[0].equals("одностор."))
					part.getChild("operations").getChild("uf_varnishing").setAttribute("side", "one");
				else
					part.getChild("operations").getChild("uf_varnishing").setAttribute("side", "two");
				
				if (varn[1].equals("glossy") || varn[1].equals("глянц."))
					part.getChild("operations").getChild("uf_varnishing").setAttribute("type", "glossy");
				else
					part.getChild("operations").getChild("uf_varnishing").setAttribute("type", "matte");
				
				if (isSelUfVar.isEnabled() && isSelUfVar.isSelected())
					part.getChild("operations").getChild("uf_varnishing").setAttribute("selected", "true");
				else part.getChild("operations").getChild("uf_varnishing").setAttribute("selected", "false");
			}
		}

		// ламинация
		if (lam.isEnabled()) {
			String[] lamin = lam.getSelectedItem().toString().trim().split(" ");
			if (lamin.length > 1) { // если ламинации "нет", то массив будет иметь длину 1
				part.getChild("operations").addContent(new Element("lamination"));
				if (lamin[0].equals("onesided") || lamin[0].equals("одностор."))
					part.getChild("operations").getChild("lamination").setAttribute("side", "one");
				else
					part.getChild("operations").getChild("lamination").setAttribute("side", "two");
				
				if (lamin[1].equals("glossy") || lamin[1].equals("глянц."))
					part.getChild("operations").getChild("lamination").setAttribute("type", "glossy");
				else if (lamin[1].equals("офсет."))
					part.getChild("operations").getChild("lamination").setAttribute("type", "offset");
				else
					part.getChild("operations").getChild("lamination").setAttribute("type", "matte");
			}
		}		
	}

	/**
	 * A TreeSet both removes duplicates and sorts the densities in ascending order. For example,
	 * matching densities 130, 90 and 130 give {"90", "130"}. If no material matches, the array is
	 * empty and the density combo ends up with no items.
	 */
	String[] getDensities(String type, List<PrintingMaterial> materials) {
		SortedSet<Integer> d = new TreeSet<>();
		for (PrintingMaterial m : materials) {
			if (m.is(type)) {
				d.add(m.density);
			}
		}
		String[] ans = new String[d.size()];
		int i = 0;
		for (int density : d) {
			ans[i++] = String.valueOf(density);
		}
		return ans;
	}

	/**
	 * Заполняет выпадающие списки в соответствии с
	 * выбранным из выпадающего списка продуктом
	 * @param name имя продукта (выбранного в списке)
	 */
	void updateContent(String name)  throws Exception {
		// Throws before any widget is changed, so an unknown name leaves the form as it was.
		Product product = Product.find(name, productList);
		if (product == null) {
			throw new Exception("нет продукта " + name);
		}

		// Resets the block lists to fresh models. The material list starts again at "бумага", and
		// the product listener then refreshes the densities to match.
		String [] types = { "глянец", "мат" };
		typeMatBlock.setModel(new DefaultComboBoxModel(types));
		materialBlock.setModel(new DefaultComboBoxModel(material));
		format.setModel(new DefaultComboBoxModel(product.formats));
		varBlock.setEnabled(true);
		varBlock.setModel(new DefaultComboBoxModel(vd_varnishing));
		lamBlock.setEnabled(true);
		lamBlock.setModel(new DefaultComboBoxModel(lamContent));
		chromBlockFront.setModel(new DefaultComboBoxModel(chrom));
		chromBlockBack.setModel(new DefaultComboBoxModel(chrom));
		// Each optional operation is enabled from a product flag and cleared. Creasing is offered
		// only to the product named booklet, compared without regard to case.
		isFolding.setEnabled(product.isFolded);
		isFolding.setSelected(false);
		isBinding.setEnabled(product.isBind);
		isBinding.setSelected(false);
		isCreasing.setEnabled(product.name.equalsIgnoreCase("booklet"));
		isCreasing.setSelected(false);

		// Impression and stamping are enabled for every product. Unticking a box that was ticked
		// fires its item listener, which also empties the size and count fields.
		isStamping.setEnabled(true);
		isStamping.setSelected(false);
		isImpression.setEnabled(true);
		isImpression.setSelected(false);
		
		// The custom stamp checkbox follows the product's isFelling flag, which setOperations
		// checks again when it writes the stamp.
		isCustomStamp.setEnabled(product.isFelling);		
		isCustomStamp.setSelected(false);
		
		// Clearing the checkbox fires its change listener, which hides both cover panels. The
		// checkbox stays visible but is clickable only for multipage products.
		isCoverSeparated.setVisible(true);
		isCoverSeparated.setEnabled(product.isMultipage());
		isCoverSeparated.setSelected(false);
		// The cover lists are refilled only for multipage products; other products keep whatever
		// models the cover lists already had.
		if (product.isMultipage()) {
			// составляем обложку
			typeMatCover.setModel(new DefaultComboBoxModel(types));
			materialCover.setModel(new DefaultComboBoxModel(material));
			varCover.setEnabled(true);
			varCover.setModel(new DefaultComboBoxModel(vd_varnishing));
			lamCover.setEnabled(true);
			lamCover.setModel(new DefaultComboBoxModel(lamination));
			chromCoverFront.setModel(new DefaultComboBoxModel(chrom));
			chromCoverBack.setModel(new DefaultComboBoxModel(chrom));
		}
	}

	/**
	 * Всплывающее окно
	 * @param title название окна
	 * @param message сообщение
	 */
	void popUpWindow(String title, String message) {
		// Always shows an error icon. The null parent means the dialog is not tied to the main
		// frame.
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Центрует окно на экране
	 * @param frame
	 */
	public static void centreWindow(JFrame frame) {
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
		int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
		frame.setLocation(x, y);
	}
	
	/**
	 * getDetailFrame must have run first, or detailArea is still null.
	 */
	static void setDetailReport(String report) {
		detailArea.setText(report);
	}

	/**
	 * Builds the detail window without showing it and assigns the static detailArea. pack then
	 * sizes the window from the preferred size of the scrolled text area, replacing the size set
	 * just before.
	 */
	static JFrame getDetailFrame() {
		JFrame detail = new JFrame("Детализация заказа");
		detail.setSize(new java.awt.Dimension(640 , 360));  
		detail.setMinimumSize(new Dimension(640, 360));  
		JPanel mainPanel = new JPanel();
		detail.getContentPane().add(mainPanel);
		
		detailArea = new JTextArea("Нет результата.", 40, 80);
		detailArea.setFont(new Font("Courier New", Font.PLAIN, 12));
		detailArea.setBackground(SystemColor.menu); // сделать фон серым
		detailArea.setLineWrap(true); // включить перенос по словам
		detailArea.setWrapStyleWord(true);
		detailArea.setEditable(false);  // только для чтения
		
		mainPanel.add(new JScrollPane(detailArea));
		detail.setLocationByPlatform(false);
		detail.pack();
		return detail;
	}
	
	/**
	 * The setup order matters. The detail frame comes first so that detailArea exists. The
	 * material and product lists are loaded before any list is filled from them. updateContent
	 * runs only after every widget it touches has been created.
	 */
	public GUI() throws Exception {
		setResizable(false);

		JFrame detFrame = getDetailFrame();
		detFrame.setVisible(false);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				// Closing the main window ends the program, so the detail window closes with it.
				System.exit(0);
			}
		});
		
		materials = PrintingMaterial.getMaterialList(new File(customsPath + "materials.xml"));
		productList = Product.getProducts(new File(productFileName));
		setSize(new Dimension(698, 787)); // размер открывающегося окошка : ширина, высота
		setMinimumSize(new Dimension(640, 360));
		// The content pane lays its panels out horizontally. Each inner panel uses a null layout,
		// so every widget depends on its setBounds call.
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

		// main Panel:
		JPanel mainPanel = new JPanel();
		mainPanel.setPreferredSize(new Dimension(200, 10));
		mainPanel.setName("");
		mainPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Заказ", TitledBorder.CENTER, TitledBorder.TOP, null, new Color(51, 153, 255)));
		getContentPane().add(mainPanel);
		mainPanel.setLayout(null);

		product = new JComboBox();
		product.setFont(new Font("Courier New", Font.PLAIN, 12));
		// A change of product triggers a full refresh: the lists are reset, the surface combo is
		// enabled if the first material is paper, densities are loaded for that first material,
		// and single-page products get a fixed, read-only page count. Errors are only printed. A
		// combo change sends both a deselect and a select event, and the handler ignores the event
		// type.
		product.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				String prodName = (String) product.getSelectedItem();
				try {
					updateContent(prodName);
					if ("бумага".equals(materialBlock.getItemAt(0))) 
						typeMatBlock.setEnabled(true);
					else 
						typeMatBlock.setEnabled(false);
					updDensities((String) materialBlock.getItemAt(0), densityBlock, typeMatBlock);
					
					// The page field is made editable again first, so that switching from a
					// single-page product to a multipage one unlocks it.
					pagesBlock.setEditable(true);
					Product p = Product.find(prodName, productList);
					if (p.isSinglepage()) {						
						pagesBlock.setText(p.pagesOnSpread.toString());
						pagesBlock.setEditable(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		product.setMaximumRowCount(50);
		product.setName("");
		product.setMinimumSize(new Dimension(30, 20));
		// The combo shows the product names from the "rus" list, and lookups later in this class
		// search with these same strings.
		product.setModel(new DefaultComboBoxModel(Product.getProductNames(productList, "rus")));
		product.setBounds(167, 31, 159, 20);
		mainPanel.add(product);

		JLabel lblProduct = new JLabel("Продукт");
		lblProduct.setFont(new Font("Courier New", Font.BOLD, 12));
		lblProduct.setHorizontalAlignment(SwingConstants.RIGHT);
		lblProduct.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblProduct.setAlignmentX(1.0f);
		lblProduct.setBounds(10, 34, 134, 14);
		mainPanel.add(lblProduct);

		circulation = new JTextField();
		circulation.setFont(new Font("Courier New", Font.PLAIN, 12));
		circulation.setBounds(167, 62, 99, 20);
		mainPanel.add(circulation);
		circulation.setColumns(10);

		lblCirculation = new JLabel("Тираж");
		lblCirculation.setFont(new Font("Courier New", Font.BOLD, 12));
		lblCirculation.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblCirculation.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCirculation.setAlignmentX(1.0f);
		lblCirculation.setBounds(10, 65, 134, 14);
		mainPanel.add(lblCirculation);

		// доступен только для многополосных продуктов
		isCoverSeparated = new JCheckBox("рассчитать обложку отдельно");
		isCoverSeparated.setFont(new Font("Courier New", Font.BOLD, 12));
		isCoverSeparated.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				// The cover densities are reloaded only when the panel goes from hidden to shown,
				// so change events from hover or press do not reset a density the user already
				// chose.
				boolean opening = !coverPanel.isVisible(); // наведение и нажатие тоже присылают событие
				operationCoverPanel.setVisible(isCoverSeparated.isSelected());
				coverPanel.setVisible(isCoverSeparated.isSelected());
				if (isCoverSeparated.isSelected() && opening) {
					updDensities((String) materialCover.getSelectedItem(), densityCover, typeMatCover);
				}
			}

		});
		isCoverSeparated.setBounds(407, 30, 268, 23);
		// Hidden until updateContent makes it visible.
		isCoverSeparated.setVisible(false);
		mainPanel.add(isCoverSeparated);

		// The labels for pages, chromacity and material sit at the left of this panel and serve
		// both the block column and the cover column.
		materialPanel = new JPanel();
		materialPanel.setBounds(10, 167, 636, 232);
		mainPanel.add(materialPanel);
		materialPanel.setLayout(null);

		JPanel blockPanel = new JPanel();
		blockPanel.setBounds(153, 0, 234, 232);
		materialPanel.add(blockPanel);
		blockPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Блок", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));
		blockPanel.setLayout(null);

		pagesBlock = new JTextField();
		pagesBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		pagesBlock.setBounds(10, 25, 86, 20);
		blockPanel.add(pagesBlock);
		pagesBlock.setColumns(10);

		chromBlockFront = new JComboBox<String>();
		chromBlockFront.setFont(new Font("Courier New", Font.PLAIN, 12));
		chromBlockFront.setModel(new DefaultComboBoxModel<String>(new String[] {}));
		chromBlockFront.setBounds(10, 73, 53, 20);
		blockPanel.add(chromBlockFront);

		typeMatBlock = new JComboBox<String>();
		typeMatBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		typeMatBlock.setModel(new DefaultComboBoxModel<String>(new String[] {}));
		typeMatBlock.setBounds(10, 152, 86, 20);

		blockPanel.add(typeMatBlock);

		materialBlock = new JComboBox<String>();
		materialBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		materialBlock.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				String name = (String) materialBlock.getSelectedItem();	
				updDensities(name, densityBlock, typeMatBlock);
			}
		});
		materialBlock.setModel(new DefaultComboBoxModel<String>(material));
		materialBlock.setBounds(10, 121, 86, 20);
		blockPanel.add(materialBlock);

		densityBlock = new JComboBox<String>();
		densityBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		densityBlock.setModel(new DefaultComboBoxModel<String>(new String[] {}));
		densityBlock.setBounds(10, 183, 86, 20);
		blockPanel.add(densityBlock);	
		
		JLabel lblBlockGm = new JLabel("г/м^2");
		lblBlockGm.setFont(new Font("Courier New", Font.BOLD, 12));
		lblBlockGm.setBounds(106, 186, 46, 14);
		blockPanel.add(lblBlockGm);
		// Fills the block densities for the first material before updateContent runs, so the
		// density list is not empty at start-up.
		updDensities((String) materialBlock.getSelectedItem(), densityBlock, typeMatBlock);
		
		pagesBlock.setEditable(true);


		JLabel lblBlockPlus = new JLabel("+");
		lblBlockPlus.setFont(new Font("Courier New", Font.BOLD, 12));
		lblBlockPlus.setBounds(73, 76, 22, 14);
		blockPanel.add(lblBlockPlus);

		chromBlockBack = new JComboBox<String>();
		chromBlockBack.setFont(new Font("Courier New", Font.PLAIN, 12));
		chromBlockBack.setBounds(90, 73, 53, 20);
		blockPanel.add(chromBlockBack);

		JLabel lblPages = new JLabel("Количество полос");
		lblPages.setBounds(0, 27, 143, 14);
		materialPanel.add(lblPages);
		lblPages.setFont(new Font("Courier New", Font.BOLD, 12));
		lblPages.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPages.setDisplayedMnemonic(65487);

		JLabel lblChromacity = new JLabel("Цветность");
		lblChromacity.setBounds(33, 76, 110, 14);
		materialPanel.add(lblChromacity);
		lblChromacity.setFont(new Font("Courier New", Font.BOLD, 12));
		lblChromacity.setHorizontalAlignment(SwingConstants.RIGHT);
		lblChromacity.setDisplayedMnemonic(65487);

		JLabel lblMaterial = new JLabel("Материал");
		lblMaterial.setBounds(26, 122, 118, 17);
		materialPanel.add(lblMaterial);
		lblMaterial.setFont(new Font("Courier New", Font.BOLD, 12));
		lblMaterial.setHorizontalAlignment(SwingConstants.RIGHT);
		lblMaterial.setDisplayedMnemonic(65487);

		coverPanel = new JPanel();
		coverPanel.setBounds(397, 0, 239, 232);
		materialPanel.add(coverPanel);
		// Hidden until the separate-cover checkbox is ticked.
		coverPanel.setVisible(false);
		coverPanel.setLayout(null);
		coverPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Обложка", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

		pagesCover = new JTextField();
		pagesCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		// The cover page count is fixed at 4 and cannot be edited, so buildPart's page check
		// always passes for the cover.
		pagesCover.setEditable(false);
		pagesCover.setText("4");
		pagesCover.setColumns(10);
		pagesCover.setBounds(10, 25, 86, 20);
		coverPanel.add(pagesCover);

		typeMatCover = new JComboBox();
		typeMatCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		typeMatCover.setModel(new DefaultComboBoxModel(new String[] {}));
		typeMatCover.setBounds(10, 152, 86, 20);
		coverPanel.add(typeMatCover);

		materialCover = new JComboBox();
		materialCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		materialCover.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				String name = (String) materialCover.getSelectedItem();	
				updDensities(name, densityCover, typeMatCover);
			}
		});
		// Stays empty until updateContent fills it for a multipage product.
		materialCover.setModel(new DefaultComboBoxModel(new String[] {}));
		materialCover.setBounds(10, 121, 86, 20);
		coverPanel.add(materialCover);

		densityCover = new JComboBox<String>();
		densityCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		densityCover.setModel(new DefaultComboBoxModel<String>(new String[] {}));
		densityCover.setBounds(10, 183, 86, 20);
		coverPanel.add(densityCover);

		JLabel lblGm = new JLabel("г/м^2");
		lblGm.setFont(new Font("Courier New", Font.BOLD, 12));
		lblGm.setBounds(106, 186, 46, 14);
		coverPanel.add(lblGm);

		chromCoverBack = new JComboBox<String>();
		chromCoverBack.setFont(new Font("Courier New", Font.PLAIN, 12));
		chromCoverBack.setBounds(90, 71, 53, 20);
		coverPanel.add(chromCoverBack);

		chromCoverFront = new JComboBox<String>();
		chromCoverFront.setFont(new Font("Courier New", Font.PLAIN, 12));
		chromCoverFront.setBounds(10, 71, 53, 20);
		coverPanel.add(chromCoverFront);

		JLabel lblCoverPlus = new JLabel("+");
		lblCoverPlus.setFont(new Font("Courier New", Font.BOLD, 12));
		lblCoverPlus.setBounds(73, 74, 22, 14);
		coverPanel.add(lblCoverPlus);

		JPanel operationsPanel = new JPanel();
		operationsPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Доступные постпечатные операции", TitledBorder.CENTER, TitledBorder.TOP, null, new Color(51, 153, 255)));
		operationsPanel.setBounds(26, 410, 631, 292);
		mainPanel.add(operationsPanel);
		operationsPanel.setLayout(null);

		JLabel lblVdVarnishing = new JLabel("ВД-лакирование");
		lblVdVarnishing.setFont(new Font("Courier New", Font.BOLD, 12));
		lblVdVarnishing.setBounds(19, 42, 99, 14);
		operationsPanel.add(lblVdVarnishing);
		lblVdVarnishing.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel operationBlockPanel = new JPanel();
		operationBlockPanel.setBounds(128, 16, 239, 114);
		operationsPanel.add(operationBlockPanel);
		operationBlockPanel.setLayout(null);
		operationBlockPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Блок", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

		varBlock = new JComboBox(); 		// если нет, не включать выборочное
		// Any change of varnish clears the selective checkbox. The checkbox is enabled only when a
		// varnish other than "нет" is chosen, so the selective flag cannot stay on without a
		// varnish.
		varBlock.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				isVdBlockSelected.setSelected(false);
				isVdBlockSelected.setEnabled(!varBlock.getSelectedItem().equals("нет"));
			}
		});
		varBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		varBlock.setBounds(10, 22, 125, 20);
		operationBlockPanel.add(varBlock);

		lamBlock = new JComboBox();
		lamBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		lamBlock.setBounds(10, 53, 125, 20);
		operationBlockPanel.add(lamBlock);
		
		ufVarBlock = new JComboBox();
		ufVarBlock.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				isUfBlockSelected.setSelected(false);
				isUfBlockSelected.setEnabled(!ufVarBlock.getSelectedItem().equals("нет"));
			}
		});
		ufVarBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
		// The UV lists are filled once here; updateContent does not reset them when the product
		// changes.
		ufVarBlock.setModel(new DefaultComboBoxModel(ufContent));
		ufVarBlock.setEnabled(true);
		ufVarBlock.setBounds(10, 84, 125, 20);
		operationBlockPanel.add(ufVarBlock);
		
		isVdBlockSelected = new JCheckBox("выборочное");
		// Starts disabled, because the first varnish entry is "нет".
		isVdBlockSelected.setEnabled(false);
		isVdBlockSelected.setBounds(136, 21, 97, 23);
		operationBlockPanel.add(isVdBlockSelected);
		isVdBlockSelected.setFont(new Font("Courier New", Font.PLAIN, 12));

		isUfBlockSelected = new JCheckBox("выборочное");
		isUfBlockSelected.setEnabled(false);
		isUfBlockSelected.setBounds(136, 83, 97, 23);
		operationBlockPanel.add(isUfBlockSelected);
		isUfBlockSelected.setFont(new Font("Courier New", Font.PLAIN, 12));

		JLabel lblLamination = new JLabel("Ламинация");
		lblLamination.setFont(new Font("Courier New", Font.BOLD, 12));
		lblLamination.setBounds(19, 67, 99, 23);
		operationsPanel.add(lblLamination);
		lblLamination.setHorizontalAlignment(SwingConstants.RIGHT);

		operationCoverPanel = new JPanel();
		operationCoverPanel.setLayout(null);
		operationCoverPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Обложка", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));
		operationCoverPanel.setBounds(377, 16, 245, 114);
		operationsPanel.add(operationCoverPanel);

		varCover = new JComboBox();
		varCover.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				isVdCoverSelected.setSelected(false);
				isVdCoverSelected.setEnabled(!varCover.getSelectedItem().equals("нет"));
			}
		});
		varCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		varCover.setModel(new DefaultComboBoxModel(varnishContent));
		varCover.setBounds(10, 21, 125, 20);
		operationCoverPanel.add(varCover);

		lamCover = new JComboBox();
		lamCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		lamCover.setModel(new DefaultComboBoxModel(lamContent));
		lamCover.setBounds(10, 52, 125, 20);
		operationCoverPanel.add(lamCover);

		
		ufVarCover = new JComboBox();
		ufVarCover.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				isUfCoverSelected.setSelected(false);
				isUfCoverSelected.setEnabled(!ufVarCover.getSelectedItem().equals("нет"));
			}
		});
		ufVarCover.setFont(new Font("Courier New", Font.PLAIN, 12));
		ufVarCover.setModel(new DefaultComboBoxModel(ufContent));
		ufVarCover.setBounds(10, 83, 125, 20);
		operationCoverPanel.add(ufVarCover);
		
		isUfCoverSelected = new JCheckBox("выборочное");
		isUfCoverSelected.setEnabled(false);
		isUfCoverSelected.setBounds(139, 82, 100, 23);
		operationCoverPanel.add(isUfCoverSelected);
		isUfCoverSelected.setFont(new Font("Courier New", Font.PLAIN, 12));
		
		isVdCoverSelected = new JCheckBox("выборочное");
		isVdCoverSelected.setEnabled(false);
		isVdCoverSelected.setBounds(139, 20, 100, 23);
		operationCoverPanel.add(isVdCoverSelected);
		isVdCoverSelected.setFont(new Font("Courier New", Font.PLAIN, 12));

		// Folding and binding stay disabled until updateContent enables them from the product
		// flags.
		isFolding = new JCheckBox("фальцовка");
		isFolding.setEnabled(false);
		isFolding.setFont(new Font("Courier New", Font.PLAIN, 12));
		isFolding.setHorizontalAlignment(SwingConstants.LEFT);
		isFolding.setBounds(128, 137, 112, 23);
		operationsPanel.add(isFolding);

		isBinding = new JCheckBox("скрепление");
		isBinding.setEnabled(false);
		isBinding.setFont(new Font("Courier New", Font.PLAIN, 12));
		isBinding.setHorizontalAlignment(SwingConstants.LEFT);
		isBinding.setBounds(253, 137, 100, 23);
		operationsPanel.add(isBinding);
		
		lblUfvarnishing = new JLabel("УФ-лакирование");
		lblUfvarnishing.setFont(new Font("Courier New", Font.BOLD, 12));
		lblUfvarnishing.setHorizontalAlignment(SwingConstants.RIGHT);
		lblUfvarnishing.setBounds(19, 104, 99, 14);
		operationsPanel.add(lblUfvarnishing);
		
		isImpression = new JCheckBox("тиснение");
		isImpression.setFont(new Font("Courier New", Font.PLAIN, 12));
		// Both ticking and unticking empty the size and repeat fields. The fields are editable
		// only while the box is both enabled and ticked, so turning the option off discards what
		// was typed.
		isImpression.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				boolean f = (isImpression.isEnabled() && isImpression.isSelected());
				impWidth.setEnabled(f);
				impHeight.setEnabled(f);
				imprTimes.setEnabled(f);
				impHeight.setText("");
				impWidth.setText("");	
				imprTimes.setText("");					
			}
		});
		isImpression.setBounds(128, 165, 99, 23);
		operationsPanel.add(isImpression);
		
		isStamping = new JCheckBox("конгрев");
		isStamping.setFont(new Font("Courier New", Font.PLAIN, 12));
		// Same behaviour as the impression listener, applied to the stamping fields.
		isStamping.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				boolean f = isStamping.isEnabled() && isStamping.isSelected();
				stampHeight.setEnabled(f);
				stampWidth.setEnabled(f);
				stampTimes.setEnabled(f);
				stampHeight.setText("");
				stampWidth.setText("");
				stampTimes.setText("");
			}
		});
		isStamping.setBounds(128, 191, 99, 23);
		operationsPanel.add(isStamping);
		
		impHeight = new JTextField();
		impHeight.setEnabled(false);
		impHeight.setBounds(253, 167, 34, 20);
		operationsPanel.add(impHeight);
		impHeight.setColumns(10);
		
		JLabel lblX = new JLabel("x");
		lblX.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblX.setBounds(297, 169, 14, 14);
		operationsPanel.add(lblX);
		
		impWidth = new JTextField();
		impWidth.setEnabled(false);
		impWidth.setColumns(10);
		impWidth.setBounds(313, 167, 34, 20);
		operationsPanel.add(impWidth);
		
		stampHeight = new JTextField();
		stampHeight.setEnabled(false);
		stampHeight.setColumns(10);
		stampHeight.setBounds(253, 194, 34, 20);
		operationsPanel.add(stampHeight);
		
		lblStampingX = new JLabel("x");
		lblStampingX.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblStampingX.setBounds(297, 196, 14, 14);
		operationsPanel.add(lblStampingX);
		
		stampWidth = new JTextField();
		stampWidth.setEnabled(false);
		stampWidth.setColumns(10);
		stampWidth.setBounds(313, 194, 34, 20);
		operationsPanel.add(stampWidth);
		
		// Impression and stamping sizes are labelled in centimetres, while the custom stamp size
		// further down is labelled in millimetres.
		lblSm = new JLabel("см");
		lblSm.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblSm.setBounds(354, 169, 34, 14);
		operationsPanel.add(lblSm);
		
		lblStampingSm = new JLabel("см");
		lblStampingSm.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblStampingSm.setBounds(354, 195, 34, 14);
		operationsPanel.add(lblStampingSm);
		
		imprTimes = new JTextField();
		imprTimes.setEnabled(false);
		imprTimes.setBounds(377, 167, 53, 20);
		operationsPanel.add(imprTimes);
		imprTimes.setColumns(10);
		
		stampTimes = new JTextField();
		stampTimes.setEnabled(false);
		stampTimes.setColumns(10);
		stampTimes.setBounds(377, 194, 53, 20);
		operationsPanel.add(stampTimes);
		
		lblStampingTimesOnProduct = new JLabel("раз(а) в продукте");
		lblStampingTimesOnProduct.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblStampingTimesOnProduct.setBounds(440, 194, 144, 20);
		operationsPanel.add(lblStampingTimesOnProduct);
		
		lblTimesOnProduct = new JLabel("раз(а) в продукте");
		lblTimesOnProduct.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblTimesOnProduct.setBounds(440, 168, 144, 20);
		operationsPanel.add(lblTimesOnProduct);
		
		// updateContent enables this checkbox only for the booklet product.
		isCreasing = new JCheckBox("биговка (без фальц.)"); // доступна только для буклета
		isCreasing.setFont(new Font("Courier New", Font.PLAIN, 12));
		isCreasing.setEnabled(false);
		isCreasing.setBounds(376, 137, 171, 23);
		operationsPanel.add(isCreasing);
		
		isCustomStamp = new JCheckBox("штамп");
		// Toggling the custom stamp empties its size and item-count fields and resets the price
		// checkbox. If that checkbox was ticked, unticking it fires its own listener, which
		// empties the price field as well.
		isCustomStamp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				boolean f = isCustomStamp.isEnabled() && isCustomStamp.isSelected();
				isStampCost.setEnabled(f);
				isStampCost.setSelected(false);				
				fstampHeight.setEnabled(f);
				fstampWidth.setEnabled(f);
				productOnStamp.setEnabled(f);
				fstampHeight.setText("");
				fstampWidth.setText("");
				productOnStamp.setText("");
			}
		});
		isCustomStamp.setEnabled(false);
		isCustomStamp.setFont(new Font("Courier New", Font.PLAIN, 12));
		isCustomStamp.setBounds(128, 217, 97, 23);
		operationsPanel.add(isCustomStamp);
		
		fstampHeight = new JTextField();
		fstampHeight.setEnabled(false);
		fstampHeight.setColumns(10);
		fstampHeight.setBounds(253, 220, 34, 20);
		operationsPanel.add(fstampHeight);
		
		fstampWidth = new JTextField();
		fstampWidth.setEnabled(false);
		fstampWidth.setColumns(10);
		fstampWidth.setBounds(313, 220, 34, 20);
		operationsPanel.add(fstampWidth);
		
		JLabel lblFstampX = new JLabel("x");
		lblFstampX.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblFstampX.setBounds(297, 222, 14, 14);
		operationsPanel.add(lblFstampX);
		
		JLabel lblFstampMm = new JLabel("мм");
		lblFstampMm.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblFstampMm.setBounds(354, 221, 34, 14);
		operationsPanel.add(lblFstampMm);
		
		productOnStamp = new JTextField();
		productOnStamp.setEnabled(false);
		productOnStamp.setColumns(10);
		productOnStamp.setBounds(377, 220, 53, 20);
		operationsPanel.add(productOnStamp);
		
		JLabel lblProductOnStamp = new JLabel("изделий на штампе");
		lblProductOnStamp.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblProductOnStamp.setBounds(440, 220, 144, 20);
		operationsPanel.add(lblProductOnStamp);
		
		isStampCost = new JCheckBox("своя цена штампа");
		// Ticking the box pre-fills "0.0", which Double.parseDouble accepts. Unticking it empties
		// the field, and setOperations then writes an empty cost attribute.
		isStampCost.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				boolean f = isStampCost.isEnabled() && isStampCost.isSelected();
				stampCost.setEnabled(f);
				if (f) 
					stampCost.setText("0.0");
				else
					stampCost.setText("");
			}
		});
		isStampCost.setFont(new Font("Courier New", Font.PLAIN, 12));
		isStampCost.setEnabled(false);
		isStampCost.setBounds(223, 249, 144, 23);
		operationsPanel.add(isStampCost);
		
		stampCost = new JTextField();
		stampCost.setEnabled(false);
		stampCost.setColumns(10);
		stampCost.setBounds(377, 250, 53, 20);
		operationsPanel.add(stampCost);
		
		lblRoubles = new JLabel("рублей");
		lblRoubles.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblRoubles.setBounds(440, 250, 144, 20);
		operationsPanel.add(lblRoubles);
		
		isPacking = new JCheckBox("упаковать");
		isPacking.setFont(new Font("Courier New", Font.PLAIN, 12));
		isPacking.setBounds(21, 137, 97, 23);
		operationsPanel.add(isPacking);
		
		calculate = new JButton("Посчитать");
		calculate.setFont(new Font("Courier New", Font.BOLD, 13));
		calculate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {			
				// Makes sure the output folder exists before the order file is opened.
				new File(input).mkdirs();	// создаем папку с заказом	
				// The file is opened, and so truncated, before buildOrder runs, so a failed build
				// leaves it empty.
				try (PrintWriter out = new PrintWriter(new File(orderFileName))) {
					out.print(buildOrder());
					out.close(); // файл заказа должен быть записан до расчета
					File orderFile = new File(orderFileName); // файл заказа
					File factorsFile = new File(customsPath + "factors.xml");
					File equipFile = new File(customsPath + "equipment.xml");
					File materialFile = new File(customsPath + "materials.xml");
					File productsFile = new File(productFileName);

					try {
						// Calculator.calculate receives the order file together with the
						// equipment, material, product and factor files. The total is rounded half
						// up, so 1234.5 is shown as "1235 руб". If the calculation fails, the
						// label keeps its previous value and calcResult keeps the previous result.
						calcResult = Calculator.calculate(orderFile, equipFile, materialFile, productsFile, factorsFile);
						totalCost.setText(Math.round(calcResult.getTotal()) + " руб");							
					} catch (Exception e) {
						e.printStackTrace();
						popUpWindow("Calculate fail", e.getMessage());
					}
					
				} catch (NumberFormatException e2) {
					popUpWindow("Ошибка при подсчете", "Тираж должен быть натуральным числом.");
				} 
				catch (Exception e1) {
					e1.printStackTrace();
					popUpWindow("Ошибка построения заказа", e1.getMessage());					
				}
			}
		});
		calculate.setBounds(26, 713, 143, 23);
		mainPanel.add(calculate);
		
		totalCost = new JLabel("0 руб");
		totalCost.setFont(new Font("Courier New", Font.BOLD, 12));
		totalCost.setBounds(187, 714, 159, 14);
		mainPanel.add(totalCost);

		JLabel lblCopies = new JLabel("штук");
		lblCopies.setFont(new Font("Courier New", Font.BOLD, 12));
		lblCopies.setBounds(271, 65, 81, 14);
		mainPanel.add(lblCopies);

		format = new JComboBox();
		format.setFont(new Font("Courier New", Font.PLAIN, 12));
		format.setName("");
		format.setMinimumSize(new Dimension(30, 20));
		format.setMaximumRowCount(50);
		format.setBounds(167, 97, 159, 20);
		mainPanel.add(format);

		JLabel lblFormat = new JLabel("Формат");
		lblFormat.setFont(new Font("Courier New", Font.BOLD, 12));
		lblFormat.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblFormat.setHorizontalAlignment(SwingConstants.RIGHT);
		lblFormat.setAlignmentX(1.0f);
		lblFormat.setBounds(10, 100, 134, 14);
		mainPanel.add(lblFormat);
		
		 // придает необходимые значения выпадающим спискам на момент запуска
		updateContent((String) product.getSelectedItem());

		detailed = new JButton("Подробно");
		detailed.setFont(new Font("Courier New", Font.BOLD, 13));
		detailed.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
				// The report is regenerated from calcResult on every click, so the detail window
				// always shows the latest successful calculation.
				detFrame.setVisible(true);
				if (calcResult == null)
					GUI.setDetailReport("Нет результата.");
				else
					GUI.setDetailReport(calcResult.prettyPrintRus());
				
			}
		});
		detailed.setBounds(424, 713, 134, 23);
		mainPanel.add(detailed);

		isCustomFormat = new JCheckBox("свой формат");
		isCustomFormat.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// The format list and the custom size fields are never enabled together.
				// buildOrder uses the custom fields whenever the box is ticked.
				format.setEnabled(!isCustomFormat.isSelected());
				cfHeight.setEnabled(isCustomFormat.isSelected());
				cfWidth.setEnabled(isCustomFormat.isSelected());
				
			}
		});
		isCustomFormat.setFont(new Font("Courier New", Font.PLAIN, 12));
		isCustomFormat.setVerticalAlignment(SwingConstants.BOTTOM);
		isCustomFormat.setBounds(332, 94, 143, 23);
		mainPanel.add(isCustomFormat);
		
		cfHeight = new JTextField();
		cfHeight.setEnabled(false);
		cfHeight.setBounds(222, 128, 44, 20);
		mainPanel.add(cfHeight);
		cfHeight.setColumns(10);
		
		JLabel lblHeight = new JLabel("высота:");
		lblHeight.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblHeight.setBounds(167, 128, 51, 20);
		mainPanel.add(lblHeight);
		
		JLabel lblWidth = new JLabel("ширина:");
		lblWidth.setFont(new Font("Courier New", Font.PLAIN, 12));
		lblWidth.setBounds(275, 128, 51, 20);
		mainPanel.add(lblWidth);
		
		cfWidth = new JTextField();
		cfWidth.setEnabled(false);
		cfWidth.setColumns(10);
		cfWidth.setBounds(332, 128, 44, 20);
		mainPanel.add(cfWidth);
		
		// для однополосного продукта число полос фиксировано и не редактируется;
		// при смене продукта то же делает слушатель списка продуктов
		Product p = Product.find((String) product.getSelectedItem(), productList);
		if (p.isSinglepage()) {						
			pagesBlock.setText(p.pagesOnSpread.toString());
			pagesBlock.setEditable(false);
		}	
	}
}
