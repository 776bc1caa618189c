/*
 * Builds printing machine descriptions from an XML equipment file. getMachineList parses the file
 * and passes each child of the root named "machine" to the element constructor. That constructor
 * reads text children into the public fields and keeps a private copy of the element for
 * toXmlString. The copy constructor, which clone calls, duplicates both the fields and that stored
 * element.
 */
package calculator.equipment;

import calculator.descriptions.Format;

import exceptions.CalculatorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class PrintingMachine implements Cloneable {
	public String type;
	public String slug;
	public String title;
	public int printSectionsCount;
	public Boolean containsWd;
	public Format paperFormat;
	public Boolean canPaperTurn;
	public int clapper;
	public int outlet;
	public int techField;

	private Element xmlRepr;

	public final static String OFFSET = "offset";
	public final static String DIGITAL = "digital";

	@SuppressWarnings("unchecked")
	public PrintingMachine(Element xmlMachine) {
		// Cloning detaches the stored element from the parsed document, so later changes to one do
		// not affect the other.
		xmlRepr = (Element) xmlMachine.clone();

		this.type = xmlMachine.getChildText("type");
		this.slug = xmlMachine.getChildText("slug");
		this.title = xmlMachine.getChildText("title");
		// Each numeric child must be present and a plain integer, or parseInt throws
		// NumberFormatException and no machine is built.
		this.clapper = Integer.parseInt(xmlMachine.getChildText("clapper"));
		this.printSectionsCount = Integer.parseInt(xmlMachine.getChildText("print_sections"));
		// Only the presence of wd_section or paper_turn sets the flag; their content is ignored.
		this.containsWd = xmlMachine.getChild("wd_section") != null;
		this.canPaperTurn = xmlMachine.getChild("paper_turn") != null;
		// Yes, height goes first
		int h = Integer.parseInt(xmlMachine.getChildText("paper_format").split("x")[0].trim());
		// For a paper_format of "720 x 1020", h is 720 and w is 1020; text without an "x" makes
		// index 1 throw ArrayIndexOutOfBoundsException.
		int w = Integer.parseInt(xmlMachine.getChildText("paper_format").split("x")[1].trim());
		this.paperFormat = new Format(h, w);
		this.outlet = Integer.parseInt(xmlMachine.getChildText("outlet"));
		this.techField = Integer.parseInt(xmlMachine.getChildText("technical_field"));
	}

	public PrintingMachine(PrintingMachine parent) {
		// A null type, slug or title in the parent throws NullPointerException here.
		this.type = new String(parent.type);
		this.slug = new String(parent.slug);
		this.title = new String(parent.title);
		this.printSectionsCount = parent.printSectionsCount;
		this.containsWd = parent.containsWd;
		this.paperFormat = parent.paperFormat.clone();
		this.canPaperTurn = parent.canPaperTurn;
		this.clapper = parent.clapper;
		this.outlet = parent.outlet;
		this.techField = parent.techField;
		this.xmlRepr = (Element) parent.xmlRepr.clone();
	}

	@Override
	public PrintingMachine clone() {
		return new PrintingMachine(this);
	}

	@Override
	public String toString() {
		return new StringBuilder("PrintingMachine ")
				.append(slug).append("(").append(type).append("):")
				.append("\n  title = ").append(title)
				.append(",\n  printSectionsCount = ").append(printSectionsCount)
				.append(",\n  containsWd = ").append(containsWd)
				.append(",\n  clapper = ").append(clapper)
				.append(",\n  outlet = ").append(outlet)
				.append(",\n  tech field = ").append(techField)
				.append(",\n  paperFormat = ").append(paperFormat)
				.append(",\n  canPaperTurn = ").append(canPaperTurn)
				.append(".")
				.toString();
	}

	public String toXmlString() {
		// The stored element is printed, so the output shows the XML as read, not later changes to
		// the public fields.
		XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
		return out.outputString(xmlRepr);
	}

	public static List<PrintingMachine> getMachineList(File xmlEquipment) throws IOException, CalculatorException {
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document xmlDoc;
		try {
			xmlDoc = builder.build(xmlEquipment);
		} catch (JDOMException ex) {
			// Only the message is kept, so the parser's cause and stack trace are lost.
			throw new CalculatorException(ex.getMessage());
		}
		List<PrintingMachine> machineList = new ArrayList<PrintingMachine>();
		for (Object o: xmlDoc.getRootElement().getChildren()) {
			Element e = (Element)o;
			// Other children are skipped, so a file without machine elements yields an empty list.
			if (e.getName().equals("machine")) {
				machineList.add(new PrintingMachine(e));
			}
		}
		return machineList;
	}
}
