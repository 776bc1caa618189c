/*
 * Describes a printing material (paper, carton and so on) read from the attributes of XML
 * elements: its price per thousand sheets, sheet format, density and code. The static loaders
 * parse an XML file with external entity resolution turned off and build one object per child of
 * the root element, optionally keeping only the children whose tag name matches a type. filter and
 * getCheapest then narrow such lists by exact density. The copy constructors share the stored XML
 * element, so toXmlString shows the values read from XML, not later changes to cost1000 or format.
 */
package calculator.descriptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class PrintingMaterial implements Cloneable {
    public String TYPE, title; //type: paper, carton, ...; title: 'Классика'
    public double cost1000; 
    public Format format;
    public int density; //plotnost' listov v stope grammah(80, 105, ...)
    public int code;
    
    
    public final static String PAPER = "paper";
    public final static String CARTON = "carton";
    
    public final static String OFFSET = "offset";
    
    /**
     * Copy of the source element, taken once in the XML constructor and passed on by reference to
     * every copy; it is never updated when fields change.
     */
    private Element xmlRepr;
    
    
    public String toXmlString(){
        XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
        return out.outputString(xmlRepr);
    }

    @Override
    public PrintingMaterial clone() {
        return new PrintingMaterial(this);
    }
    
    /**
     * Makes a variant of an existing material with a new price and format; every other field,
     * including the stored XML element, comes from the parent.
     */
    public PrintingMaterial(PrintingMaterial parentMaterial, double cost1000, Format format) {
    	this(parentMaterial);
    	this.cost1000 = cost1000;
    	this.format = format.clone();
    }
    
    /**
     * All six attributes are required: a missing cost1000, density or code makes the parse call
     * throw a runtime exception.
     */
    public PrintingMaterial(Element xmlPaper) {
    	this.xmlRepr = (Element) xmlPaper.clone();
        this.TYPE = xmlPaper.getAttributeValue("type");
        this.title = xmlPaper.getAttributeValue("title");
        this.cost1000 = Double.parseDouble(xmlPaper.getAttributeValue("cost1000"));
        this.density = Integer.parseInt(xmlPaper.getAttributeValue("density"));
        
        // The format is written as height, "x", width: "60x90" gives h = 60 and w = 90, with
        // spaces trimmed; the split is case-sensitive, so "60X90" has no index 1 and throws.
        int h = Integer.parseInt(xmlPaper.getAttributeValue("format").split("x")[0].trim());
        int w = Integer.parseInt(xmlPaper.getAttributeValue("format").split("x")[1].trim());
        this.format = new Format(h,w);

        this.code = Integer.parseInt(xmlPaper.getAttributeValue("code"));
    }
    
    public PrintingMaterial(PrintingMaterial m) {
    	this.TYPE = m.TYPE;
    	this.title = m.title;
    	this.cost1000 = m.cost1000;
    	this.format = m.format.clone();
    	this.density = m.density;
    	this.code = m.code;
    	this.xmlRepr = m.xmlRepr;
    }
    
   
    
    /**
     * Matches on the element tag name, not the type attribute, ignoring case: TYPE "paper" keeps
     * <Paper> and <paper> children but skips <carton>.
     */
    public static List<PrintingMaterial> getMaterialList(String TYPE, File xmlMaterials) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document xmlDoc = builder.build(xmlMaterials);
        List<PrintingMaterial> paperList = new ArrayList<>();
        
        for(Element e : (List<Element>) xmlDoc.getRootElement().getChildren()) {
        	if(e.getName().toLowerCase().equals(TYPE.toLowerCase())) {
        		paperList.add(new PrintingMaterial(e));
        	}
        }
        
        return paperList;
    }
    
    /**
     * Unlike the file version, this matches the TYPE field and returns copies, so changing the
     * results leaves the input objects alone apart from the shared XML element.
     */
    public static List<PrintingMaterial> getMaterialList(String TYPE, List<PrintingMaterial> materialList) throws JDOMException, IOException {
        List<PrintingMaterial> paperList = new ArrayList<>();
        
        for(PrintingMaterial m : materialList) {
        	if(m.TYPE.toLowerCase().equals(TYPE.toLowerCase())) {
        		paperList.add(new PrintingMaterial(m));
        	}
        }
        
        return paperList;
    }
    
    /**
     * Works in two passes: the first takes the first material with the wanted density as the
     * candidate, and the second replaces it only on a strictly lower cost1000, so ties keep the
     * earliest. For entries (80, 5.0), (105, 1.0), (80, 3.0), (80, 3.0) and density 80, the third
     * entry is returned. The result is the list element itself; a null list or no match gives
     * null.
     */
    public static PrintingMaterial getCheapest(List<PrintingMaterial> materials, int density) {
    	if(materials == null)
    		return null;
    	PrintingMaterial best = null;
    	for(PrintingMaterial m : materials) {
    		if(m.density == density) {
    			best = m;
    			break;
    		}
    	}
    	
    	if(best == null)
    		return null;
    	
    	for(PrintingMaterial m : materials) {
    		if(m.density == density && m.cost1000 < best.cost1000)
    			best = m;
    	}
    	return best;
    }
    
    /**
     * A null list gives null rather than an empty list; matching elements are shared, not copied.
     */
    public static List<PrintingMaterial> filter(List<PrintingMaterial> materials, int density){
    	if(materials == null)
    		return null;
    	
    	List<PrintingMaterial> ans = new ArrayList<>();
    	for(PrintingMaterial m : materials) {
    		if(m.density == density) {
    			ans.add(m);
    		}
    	}
    	return ans;
    }
    
    /**
     * Compares ignoring case; a material read without a type attribute has a null TYPE and makes
     * this throw NullPointerException.
     */
    public boolean is(String type) {
    	return this.TYPE.toLowerCase().equals(type.toLowerCase());
    }
    
    
    /**
     * Keeps every child of the root, whatever its tag name.
     */
    public static List<PrintingMaterial> getMaterialList(File xmlMaterials) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document xmlDoc = builder.build(xmlMaterials);
        List<PrintingMaterial> paperList = new ArrayList<>();
        
        for(Element e : (List<Element>) xmlDoc.getRootElement().getChildren()) {
        	paperList.add(new PrintingMaterial(e));
        }
        return paperList;
    }
    

   @Override
   public String toString() {
       // code is left out of the text.
       return (TYPE + " " + title + ":\n  cost1000 = " + cost1000 + 
               ",\n  format = " + format + ",\n  density = " + density + ".");
   }
    
}
