/*
 * Collects the cost breakdown of one printed product and its parts, then renders it as a JDOM
 * element tree and as Russian or English text. Callers fill the public fields. The first call to
 * getXmlFormat, getTotal or either prettyPrint method runs init, which builds the tree under root
 * and sums totalPrice, paperCountOnCirculation and totalTime; later calls reuse that tree. The
 * text printers read only from the tree, walking the operations and materials subtrees through
 * deepPrint and translating names through Dictionary for the Russian output.
 */
package calculator.descriptions;

import calculator.equipment.PrintingMachine;

import exceptions.CalculatorException;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class CalculationResult {
	/**
	 * Per-part figures filled by the caller. init reads every field here except printingCost, so
	 * any of them other than itselfPrintingInfo left null makes init fail.
	 */
	public static class PartResult {
		public String partName;
		public PrintingMachine machine;
		public double printingCost;
		public ResultTree operations;
		public ResultTree materials;
		public int paperCount;
		public Pair<Integer, Format> worksheetCutting;	// сколько, что режем
		public Pair<Orientation, int[]> optimalLayout;	// ориентация и раскладка по двум сторонам листа
		public PrintingMaterial printingMaterial;
		public double workingTime;
		public double sheetsOnProduct;
		public String itselfPrintingInfo;
		public long worksheetRuns;

		/**
		 * Part cost is operations plus materials plus this part's printingCost; init does not call
		 * this and adds only the top-level printingCost to the total.
		 */
		public double calculate() {
			return operations.getCost() + materials.getCost() + printingCost;
		}
	}

	public String productName;
	public int circulation;
	public List<PartResult> parts;
	public ResultTree operations;
	public ResultTree materials;
	public List<Factor> factors;
	/**
	 * Null until init runs; getTotal and the printers treat null as the sign that the tree and
	 * totals are not built yet. It holds the unrounded sum, while the TOTAL attribute carries its
	 * ceiling.
	 */
	public Double totalPrice;
	public double printingCost;
	private   Element root;
	/**
	 * Recomputed by init as the sum of every part's paperCount.
	 */
	public int paperCountOnCirculation;
	public PrintingMachine printingMachine;
	public Format spreadFormat;
	public Format format;
	public double weight;
    /**
     * Accumulated by init from each part's workingTime and then rounded to three decimals.
     */
    public double totalTime = 0.0;




	public static final String TAB = "    ";

	/**
	 * Builds the tree on first use; this check is on root, while the other entry points check
	 * totalPrice, and init sets both.
	 */
	public Element getXmlFormat(){
		if(root==null) init();
		return root;
	}

	/**
	 * Returns the Russian dictionary entry for word, or word itself when lookup fails. A missing
	 * entry makes toRu return null, and new String(null) throws NullPointerException, which lands
	 * in the same catch as an unreadable localization file.
	 */
	String rus(String word){
		try {
			return new String(Dictionary.toRu(word));
		} catch (CalculatorException | NullPointerException e) {
			return word;
		}
	}

	/**
	 * Renders one subtree, indenting each level by one more TAB. An element with children prints
	 * its name and total_cost attribute, then its children one level deeper; a leaf prints its
	 * name and text. Any lang other than en or eng, such as the rus passed by prettyPrintRus,
	 * translates names through rus.
	 */
	private StringBuilder deepPrint(Element root, int tabs, String lang){
		StringBuilder res = new StringBuilder();
		for(int i=0; i<tabs; i++){
			res.append(TAB);
		}

		if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("eng")){
			if(root.getChildren().size() != 0){
				res.append(root.getName()).append(": ").append(root.getAttributeValue("total_cost")).append("\n");
				for(Element c : (List<Element>) root.getChildren()){
					res.append(deepPrint(c, tabs+1, lang));
				}
			} else {
				res.append(root.getName()).append(": ").append(root.getText()).append("\n");
			}
		} else {
			if(root.getChildren().size() != 0){
				res.append(rus(root.getName())).append(": ").append(root.getAttributeValue("total_cost")).append("\n");
				for(Element c : (List<Element>) root.getChildren()){
					res.append(deepPrint(c, tabs+1, lang));
				}
			} else {
				res.append(rus(root.getName())).append(": ").append(root.getText()).append("\n");
			}
		}
		return res;
	}

	/**
	 * Every value is read from the tree built by init, so the text reflects the fields as they
	 * were at the first build.
	 */
	public String prettyPrintRus(){
		if(totalPrice == null) init();
		StringBuilder res = new StringBuilder();

		res.append("Продукт").append(": ").append(rus(root.getAttributeValue("name"))).append("\n");
		res.append("Формат").append(": ").append(root.getChildText("format")).append("\n");
		res.append("Вес").append(": ").append(root.getChildText("weight")).append("\n");
		res.append("Формат разворота").append(": ").append(root.getChildText("spread_format")).append("\n");
		res.append("Тираж").append(": ").append(root.getChildText("circulation")).append("\n");

		res.append(deepPrint(root.getChild("operations"), 0, "rus"));
		res.append(deepPrint(root.getChild("materials"), 0, "rus"));

		// One block per part element, in the order init added them; the header is the part name
		// translated.
		for(Element part : (List<Element>) root.getChild("parts").getChildren()){
			res.append(rus(part.getName())).append("\n");
			res.append(TAB).append("Печатная машина").append(": ").append(part.getChildText("machine")).append("\n");

			res.append(deepPrint(part.getChild("operations"), 1, "rus"));
			res.append(deepPrint(part.getChild("materials"), 1, "rus"));

			res.append(TAB).append("Количество листов на продукт").append(": ").append(part.getChildText("sheets_on_product")).append("\n");
			// init always writes this child, empty when there is no itselfPrintingInfo, so the
			// empty-string test selects the NO branch.
			String itself = part.getChildText("itself_printing");
			if(itself != null && !itself.equals("")) {
				res.append(TAB).append("Печать сама на себя").append(": ").append("ДА.").append(" "+itself).append("\n");
			} else {
				res.append(TAB).append("Печать сама на себя").append(": ").append("НЕТ.").append("\n");
			}
			res.append(TAB).append("Бумага").append(": ").append(part.getChildText("paper")).append("\n");
			res.append(TAB).append("Количество листов бумаги").append(": ").append(part.getChildText("paper_count")).append("\n");
			res.append(TAB).append("Обрезной формат бумаги").append(": ").append(part.getChildText("cutting_sheet_format")).append("\n");
			res.append(TAB).append("Оптимальная раскладка").append(": ").append(part.getChildText("optimal_layout")).append(" разворотов на лист\n");
			res.append(TAB).append("Ориентация продукта при раскладке").append(": ").append(rus(part.getChildText("orientation"))).append("\n");
			res.append(TAB).append("Количество прогонов печатной машины").append(": ").append(part.getChildText("worksheet_runs")).append("\n");
			res.append(TAB).append("Время печати").append(": ").append(part.getChildText("print_time")).append("\n");
		}

		// printing holds the ceiling of printingCost and TOTAL the ceiling of totalPrice, both as
		// double text such as 196.0.
		res.append("Стоимость печати").append(": ").append(root.getChild("printing").getText()).append("\n");
		res.append("Общее количество бумаги").append(": ").append(root.getChildText("Total_paper_count")).append("\n");
		res.append("ИТОГО").append(": ").append(root.getAttributeValue("TOTAL"));

		return res.toString();
	}

	/**
	 * Same layout as prettyPrintRus, with English labels and untranslated names.
	 */
	public String prettyPrintEng(){
		if(totalPrice == null) init();
		StringBuilder res = new StringBuilder();

		res.append("Product").append(": ").append(root.getAttributeValue("name")).append("\n");
		res.append("Format").append(": ").append(root.getChildText("format")).append("\n");
		res.append("Weight").append(": ").append(root.getChildText("weight")).append("\n");
		res.append("Spread format").append(": ").append(root.getChildText("spread_format")).append("\n");
		res.append("Circulation").append(": ").append(root.getChildText("circulation")).append("\n");

		res.append(deepPrint(root.getChild("operations"), 0, "eng"));
		res.append(deepPrint(root.getChild("materials"), 0, "eng"));

		for(Element part : (List<Element>) root.getChild("parts").getChildren()){
			res.append(part.getName()).append("\n");
			res.append(TAB).append("Printing machine").append(": ").append(part.getChildText("machine")).append("\n");

			res.append(deepPrint(part.getChild("operations"), 1, "eng"));
			res.append(deepPrint(part.getChild("materials"), 1, "eng"));

			res.append(TAB).append("Sheets on product").append(": ").append(part.getChildText("sheets_on_product")).append("\n");
			String itself = part.getChildText("itself_printing");
			if(itself != null && !itself.equals("")) {
				res.append(TAB).append("Printing on itself").append(": ").append("YES.").append(" "+itself).append("\n");
			} else {
				res.append(TAB).append("Printing on itself").append(": ").append("NO.").append("\n");
			}
			res.append(TAB).append("Paper").append(": ").append(part.getChildText("paper")).append("\n");
			res.append(TAB).append("Paper count").append(": ").append(part.getChildText("paper_count")).append("\n");
			res.append(TAB).append("Paper cutting count").append(": ").append(part.getChildText("cutting_sheet_format")).append("\n");
			res.append(TAB).append("Optimal layout").append(": ").append(part.getChildText("optimal_layout")).append(" spread on sheet\n");
			res.append(TAB).append("Product orientation").append(": ").append(part.getChildText("orientation")).append("\n");
			res.append(TAB).append("Worksheet runs").append(": ").append(part.getChildText("worksheet_runs")).append("\n");
			res.append(TAB).append("Pringint time").append(": ").append(part.getChildText("print_time")).append("\n");
		}

		res.append("Printing cost").append(": ").append(root.getChild("printing").getText()).append("\n");
		res.append("Common sheets count").append(": ").append(root.getChildText("Total_paper_count")).append("\n");
		res.append("TOTAL").append(": ").append(root.getAttributeValue("TOTAL"));

		return res.toString();
	}


	/**
	 * Returns the unrounded sum. For example, operations 100, materials 50, one part with 20 and
	 * 10, and printingCost 15.2 give 195.2 here, while TOTAL in the tree shows 196.0.
	 */
	public double getTotal() {
		if(totalPrice == null) init();
		return totalPrice;
	}

	/**
	 * Assumes productName, operations, materials, parts and each part's objects are set. The
	 * printers look children up by name, so the order of addContent calls only affects the XML
	 * layout.
	 */
	private void init() {
		root = new Element("product");
		root.setAttribute(new Attribute("name", productName));

		root.addContent(operations.toXML());
		root.addContent(materials.toXML());
		addChild(root, "spread_format", spreadFormat);
		addChild(root, "format", format);
		addChild(root, "circulation", circulation);
		addChild(root, "weight", round(weight, 0));
		root.addContent(new Element("parts"));

		// Starts from the product-level costs; each part's operations and materials are added
		// inside the loop, and printingCost after it.
		totalPrice = operations.getCost() + materials.getCost();
		paperCountOnCirculation = 0;

		for(PartResult partResult : parts) {
			// The part element is named after partName and then fetched back by name. getChild
			// returns the first match, so two parts with the same name put all their children into
			// the first element.
			root.getChild("parts").addContent(new Element(partResult.partName));
			Element partElement = root.getChild("parts").getChild(partResult.partName);
			partElement.addContent(partResult.operations.toXML());
			partElement.addContent(partResult.materials.toXML());
			addChild(partElement, "machine", partResult.machine.title);
			addChild(partElement, "print_time", round(partResult.workingTime, 3));
            totalTime += partResult.workingTime;
			addChild(partElement, "paper_count", partResult.paperCount);
			// Text is the cutting format followed by the count, for example a Format string
			// followed by " (x4)" for four pieces.
			addChild(partElement, "cutting_sheet_format", partResult.worksheetCutting.second + " (x" + partResult.worksheetCutting.first + ")");
			// Spreads per sheet is the product of the two layout counts, so {2, 3} gives 6.
			addChild(partElement, "optimal_layout", partResult.optimalLayout.second[0]*partResult.optimalLayout.second[1]);
			addChild(partElement, "orientation", partResult.optimalLayout.first);
			// Text is the material's cost1000, a comma, and its title.
			addChild(partElement, "paper", partResult.printingMaterial.cost1000+", " + partResult.printingMaterial.title);
			addChild(partElement, "sheets_on_product", round(partResult.sheetsOnProduct, 3));
			addChild(partElement, "worksheet_runs", partResult.worksheetRuns);

			if(partResult.itselfPrintingInfo != null && !partResult.equals("")) {
				addChild(partElement, "itself_printing", partResult.itselfPrintingInfo);
			} else {
				addChild(partElement, "itself_printing", "");
			}

			paperCountOnCirculation += partResult.paperCount;
			totalPrice += partResult.operations.getCost() + partResult.materials.getCost();
		}

		// Only the top-level printingCost enters the total; per-part printingCost is not summed
		// anywhere in init.
		addChild(root, "printing", Math.ceil(printingCost));
		totalTime = round(totalTime, 3);
		addChild(root, "total_time", totalTime);
		totalPrice += printingCost;
		setAttribute(root, "TOTAL", Math.ceil(totalPrice));
		addChild(root, "Total_paper_count", paperCountOnCirculation);
	}

	/**
	 * Adds an element with text and retrieves it by name, so it relies on parent having no earlier
	 * child of that name; init uses each name once per parent.
	 */
	private void addChild(Element parent, String childName, Object text){
		parent.addContent(new Element(childName));
		parent.getChild(childName).setText(String.valueOf(text));
	}

	private void setAttribute(Element element, String attribute, Object value){
		element.setAttribute(new Attribute(attribute, String.valueOf(value)));
	}

	/**
	 * Rounds half up to n decimals by scaling: round(2.3456, 3) scales to 2345.6, Math.round gives
	 * 2346, and dividing back yields 2.346.
	 */
	public static double round(double d, int n){
		double pow = Math.pow(10, n);
		double ans = d * pow;
		ans = Math.round(ans);
		ans /= pow;
		return ans;
	}
}
