/*
 * Wraps a parsed order XML document and reads and edits its root-level parameters and operations,
 * plus the parameters, operations and materials stored under each child of the parts element. Most
 * accessors locate elements through getElement with XPath built from part and operation names, so
 * those names must be valid XML element names. Setters first add the element if it is absent, then
 * write its text. getExtented parses the file twice, keeps one copy as read, and fills the other
 * with derived formats, page and spread counts, weight and added operations chosen from product
 * and factor settings.
 */
package calculator.descriptions;

import exceptions.CalculatorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class Order implements Cloneable {

	/**
	 * Part names cached by getParts on first call and never refreshed afterwards.
	 */
	private List<String> parts;
	private Document xmlDocOrder;
	
	/**
	 * Part names; getExtented reads parts named with these same literals.
	 */
	public static final String BLOCK = "block";
	public static final String COVER = "cover";

	/**
	 * External general and parameter entities and external DTDs are switched off, so the builder
	 * reads only the given file. Parse errors and IO errors are both rethrown as
	 * CalculatorException.
	 */
	public Order(File file) throws CalculatorException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			xmlDocOrder = builder.build(file);
		} catch (JDOMException e) {
			throw new CalculatorException("Error has occured in buidlding order. " + e.getMessage());
		} catch (IOException e) {
			throw new CalculatorException(e.getMessage());
		}
	}
	
	
	
	/**
	 * Returns a second, edited copy of the order; the first copy, order, stays as parsed and is
	 * used where the original values are needed, such as the binding type, densities and the part
	 * loop for creasing. Calendar products take a short path and return early. Other products get
	 * cutting, circulation, spread format, auto-bracing, binding-driven operations, page and
	 * spread counts, weight and creasing, in that order.
	 */
	public static Order getExtented(File orderFile,List<Product> products,List<Factor> factors) throws CalculatorException{
		Order order=new Order(orderFile);
		Order extendedOrder=new Order(orderFile);
		
		Double worksheets = null;
		Double autoWorksheetCount = null;
		
		Product product = Product.find(order.getProductName(),products);

		// Calendars use the product's spiegelFormat for both format and spread_format and keep the
		// page counts as given, without rounding to multiples of four.
		if (product.name.toLowerCase().startsWith("calendar")) {

			Format spiegelFormat = product.spiegelFormat;
			extendedOrder.setParameterValue("format", spiegelFormat);
			extendedOrder.setParameterValue("spread_format", spiegelFormat);

			double weight = 0;
			for (String part : extendedOrder.getParts()) {
				int pages = extendedOrder.getPages(part);
				extendedOrder.setParameterValue(part, "spreads", pages / product.pagesOnSpread);
				extendedOrder.setParameterValue(part, "pages", pages);
				// Weight adds, for each part, the product of the format dimensions divided by
				// 1E06, times the density, times the spread count. For example, 210x297 gives
				// 0.06237, and with density 80, 8 pages and 2 pages per spread that is
				// 0.06237*80*4 = 19.9584.
				weight += Core.mul(spiegelFormat.asArray()) / 1E06 * extendedOrder.getDensity(part) * pages / product.pagesOnSpread;
			}
			extendedOrder.setParameterValue("weight", weight);

			extendedOrder.addOperation("calendar_assembly");

			return extendedOrder;
		}

		extendedOrder.setParameterValue("folding_count", product.foldingCount);

		// Cutting is added to every part unless binding exists with type termo_glue.
		// operationsAttributeEquals requires a present binding operation to carry a type
		// attribute.
		if (!extendedOrder.operationsAttributeEquals("binding", "type", "termo_glue")) {
			for (String part : extendedOrder.getParts()) {
				extendedOrder.addOperation(part, "cutting");
			}
		}

		if (product.isFelling) {
			Operation felling = extendedOrder.getOperations("block").get("felling");
			// A felled product must have a felling operation on the block part. getBool gives
			// false if custom is absent, but getInt needs a numeric count.
			if (felling.getBool("custom")) {
				// calculate circulation
				Integer circulation = extendedOrder.getCirculation();
				// Integer division drops the remainder; for example, 1000 / 3 stores 333.
				circulation = circulation / felling.getInt("count");
				extendedOrder.setParameterValue("circulation", circulation.toString());
			}
		}

		// *********************************************************************************************
		// Add spread format, widened by the folding count when the product is not felled
		Format spreadFormat = extendedOrder.getFormat();

		// Widths scale by foldingCount + 1; for example, a 297x210 format with foldingCount 1
		// becomes 297x420. getFormat builds a new Format, so this does not change the stored
		// format text.
		if (!product.isFelling) {
			int ratio = product.foldingCount + 1;
			spreadFormat.width *= ratio;

		} else {
			Operation felling = extendedOrder.getOperations("block").get("felling");
			if (felling.getBool("custom")) {
				// A custom felling replaces the spread format with the felling's height and width.
				spreadFormat = new Format(felling.getInt("height"), felling.getInt("width"));
			}
		}

		extendedOrder.setParameterValue("spread_format", spreadFormat);

		Boolean autoBracing = false;

		// Auto-bracing needs the spread to fit auto_binding max_format, to be at least as wide as
		// brace_binding min_format, and to have a sheet count within the density limit computed
		// below.
		if (product.type.equalsIgnoreCase("multipage")&& product.bindingType.equalsIgnoreCase("brace")) {

			Format maxBindFormat = new Format(Factor.getAttribute(factors,"auto_binding", "max_format"));
			Format minBindFormat = new Format(Factor.getAttribute(factors,"brace_binding", "min_format"));

			autoBracing = spreadFormat.isMatching(maxBindFormat) && spreadFormat.width >= minBindFormat.width;
			// calculate worksheet count for auto binding (brace binding)

			worksheets = 0.0;

			for (String part : order.getParts()) {
				worksheets += order.getPages(part);
			}
			// One worksheet per four pages; for example, a 16-page block and a 4-page cover give
			// 20 / 4 = 5.
			worksheets = worksheets / 4;

			Integer blockDensity = order.getDensity("block");
			Integer coverDensity = (order.containsPart("cover")) ? order.getDensity("cover") : blockDensity;

			// For example, max_density 1000, cover density 300 and block density 100 give (1000 -
			// 300) / 100 = 7. Five worksheets are within 7, so auto-bracing stays true. Without a
			// cover part, the block density stands in for it.
			autoWorksheetCount = (Factor.getValue(factors,"max_density").doubleValue() - coverDensity) / blockDensity;

			autoBracing = autoBracing && worksheets <= autoWorksheetCount;
		}

		if (extendedOrder.containsOperation("binding")) {
			// The type is read from the unedited order, and binding here must carry a type
			// attribute.
			String type = order.getOperationAttributes("binding").get("type");
			switch (type) {
			case "brace":
				// Manual bracing adds selection and sets folding to 1 on every part.
				if (!autoBracing) {
					extendedOrder.addOperation("selection");
					for (String part : extendedOrder.getParts()) {
						extendedOrder.setOperationValue(part, "folding", 1);
					}
				}
				break;
			case "spring":
				extendedOrder.addOperation("perforation");
				// Spring binding always adds perforation, and adds selection unless the product is
				// a single picture.
				if (!(product.isMonoPicture)) {
					extendedOrder.addOperation("selection");
				}
				break;
			case "pva_glue":
				break;
			case "termo_glue":
				break;
			default:
				break;
			}

		}

		double weight = 0;
		// The area comes from the final spread format, so it includes any widening or custom
		// felling applied above.
		double area = Core.mul(spreadFormat.asArray()) / 1E06;

		for (String part : extendedOrder.getParts()) {

			if (!(product.isFelling)) {

				int pages = extendedOrder.getPages(part);

				// Pages round to spread multiples: fewer than 3 become 2, otherwise the count
				// rounds up to a multiple of 4. For example, 3 becomes 4, 5 becomes 8, and 8 stays
				// 8.
				if (pages < 3)
					pages = 2;
				else
					pages = 4 * (pages / 4 + ((pages % 4 == 0) ? 0 : 1)); // computes
																			// pages
																			// of
																			// part

				extendedOrder.setParameterValue(part, "spreads", pages / product.pagesOnSpread); // computes
																							// spread
																							// count
				extendedOrder.setParameterValue(part, "pages", pages);

				weight += area * extendedOrder.getDensity(part)
						* pages / product.pagesOnSpread;
			} else {
				// A felled part always counts as one spread of pagesOnSpread pages, so its weight
				// is area times density alone.
				extendedOrder.setParameterValue(part, "spreads", 1);
				extendedOrder.setParameterValue(part, "pages", product.pagesOnSpread);

				weight += area * extendedOrder.getDensity(part);
			}

		}

		extendedOrder.setParameterValue("weight", weight);
		for (String part : order.getParts()) {
			// Creasing is considered for parts that are folded or brace-bound (manually or
			// automatically). It is added only when the part's density reaches
			// min_density_for_creasing.
			if (autoBracing || extendedOrder.containsOperation(part, "folding") || extendedOrder.operationsAttributeEquals("binding","type", "brace")) {
				int minDen = Factor.getValue(factors,"min_density_for_creasing").intValue();
				try {
					if (Integer.parseInt(order.getParameterValue(part, "density")) >= minDen) {
						extendedOrder.addOperation(part, "creasing");
					}
				} catch (NumberFormatException e) {
					// The rethrown exception names the part; the text of the original exception is
					// not carried over.
					throw new NumberFormatException("in part " + part + ". Invalid density");
				}
			}
		}		
		
		return extendedOrder;	
	}
	
	/**
	 * Returns false when the operation is absent. When the operation is present it must have the
	 * attribute, because get would otherwise return null before equals is called.
	 */
	public boolean operationsAttributeEquals(String operation, String attr, String value)throws CalculatorException{
		if(containsOperation(operation))
			if(getOperationAttributes(operation).get(attr).equals(value))
				return true;
		return false;
	}
	
	public boolean operationsAttributeEquals(String part, String operation, String attr, String value)throws CalculatorException{
		if(containsOperation(part,operation))
			if((getOperationAttributes(part,operation)).get(attr).equals(value))
				return true;
		return false;
	}
		
	
	/**
	 * get pages count for part
	 * @param part : part name
	 * @throws CalculatorException if part name doesn't exit 
	 * @returns pages count 
	 */
	public int getPages(String part)throws CalculatorException {
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");

		// A part without a pages element counts as 0 pages; non-numeric text throws
		// NumberFormatException.
		Element e = getElement("//*/parts/" + part + "/pages");
		if(e==null)
			return 0;
		return Integer.parseInt(e.getText());
	}
		
	/**
	 * add operation
	 * @param operName : operation name
	 */
	public void addOperation(String operName) throws CalculatorException {
		// Requires a root-level operations element. An existing operation of the same name is left
		// as is, so repeated calls add nothing.
		if (!containsOperation(operName))
			xmlDocOrder.getRootElement().getChild("operations").addContent(new Element(operName));
	}
	
	/**
	 * add operation for part
	 * @param operName : operation name
	 * @param part : part name
	 * @throws CalculatorException if part not exists
	 */
	public void addOperation(String part, String operName) throws CalculatorException {
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		
		// Creates the part's operations element on first use, then selects it again so e refers to
		// the attached element.
		Element e = getElement("//*/parts/" + part + "/operations");
		if (e == null) {
			xmlDocOrder.getRootElement().getChild("parts").getChild(part).addContent(new Element("operations"));
			e= getElement("//*/parts/" + part + "/operations");
		}
		if (! containsOperation(part, operName))
			e.addContent(new Element(operName));
	}
	
	/**
	 * set value of operation 
	 * @param operName : operation name
	 * @param value : operation value
	 * @throws CalculatorException 
	 */
	public void setOperationValue(String operName, Object value) throws CalculatorException {
		// Adds the operation if it is missing, so setting a value never fails for an absent
		// root-level operation.
		addOperation(operName);
		xmlDocOrder.getRootElement().getChild("operations").getChild(operName).setText(value.toString());
	}
	
	/**
	 *  set value of operation for particular part 
	 * @param part : part instance
	 * @param operName : operation name
	 * @param value : operatoin value
	 * @throws CalculatorException
	 */
	public void setOperationValue(String part, String operName, Object value) throws CalculatorException {
		// Throws CalculatorException through addOperation when the part does not exist.
		addOperation(part,operName);
		Element e=getElement("//*/parts/" + part + "/operations/"+operName);
		e.setText(value.toString());
	}
	
	/**
	 * get operation's attributes
	 * @param operation : operation name
	 * @return Map<String,String>: attribute : value
	 * @throws CalculatorException if operation doesn't exit
	 */
	public Map<String,String> getOperationAttributes(String operation) throws CalculatorException {
		if (!containsOperation(operation))
			throw new CalculatorException("Operation " + operation.toUpperCase() + " doesn't exist.");
		
		Map<String, String> attributes = new HashMap<>();		
		// The path matches an operations element at any depth, so the first such element in
		// document order supplies the attributes.
		Element e = getElement("//operations/" + operation);		
		for (Attribute a : (List<Attribute>) e.getAttributes())			
			attributes.put(a.getName(), a.getValue());
		
		return attributes;
	}
	
	/**
	 * Checks the part first and then the operation, each with its own message, and returns
	 * attribute name to value.
	 */
	public Map<String,String> getOperationAttributes(String part,String operation) throws CalculatorException {
		if(!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		
		if(!containsOperation(part, operation))
			throw new CalculatorException("Part "+part.toUpperCase()+" doesn't contain operation "+operation);
		
		Map<String,String> attributes=new HashMap<>();		
		Element e=getElement("//*/parts/"+part+"/operations/"+operation);
		
		for(Attribute a:(List<Attribute>) e.getAttributes())
			attributes.put(a.getName(),a.getValue());
		
		return attributes;
	}
		
	/**
	 * add parameter for part
	 * @param part : part name
	 * @param paramName : parameter name 
	 */
	public void addParameter(String part, String paramName) throws CalculatorException {
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		if (!containsParameter(part, paramName))
			xmlDocOrder.getRootElement().getChild("parts").getChild(part).addContent(new Element(paramName));
	}
	
	/**
	 * add parameter
	 * @param paramName : parameter name 
	 */
	public void addParameter(String paramName) throws CalculatorException {		
		// Only direct children of the root are checked and created.
		if (!containsParameter(paramName))
			xmlDocOrder.getRootElement().addContent(new Element(paramName));
	}
	
	/**
	 * set parameter value
	 * @param part : part name
	 * @param paramName : parameter name 
	 * @param value : parameter value 
	 */
	public void setParameterValue(String part, String paramName, Object value) throws CalculatorException {
		addParameter(part, paramName);
		
		String res="";
		// Only int arrays are supported; they are joined with "x", so {210, 297} becomes
		// "210x297". Other array types fail the cast, and an empty array makes substring throw.
		if(value.getClass().isArray()){
			for(Object item:(int[])value)
			res+=item.toString()+"x";
			res=res.substring(0, res.length()-1);
		}else res=value.toString();
		
		xmlDocOrder.getRootElement().getChild("parts").getChild(part).getChild(paramName).setText(res);
	}
	
	/**
	 * set parameter value
	 * @param paramName : parameter name 
	 * @param value : parameter value
	 */
	public void setParameterValue(String paramName, Object value) throws CalculatorException {		
		addParameter(paramName);		
		String res="";
		// Same formatting as the part overload, but writes a direct child of the root.
		if(value.getClass().isArray()){
			for(Object item:(int[])value)
			res+=item.toString()+"x";
			res=res.substring(0, res.length()-1);
		}else res=value.toString();
		xmlDocOrder.getRootElement().getChild(paramName).setText(res);
	}
	
	/**
	 * get parameter value
	 * @param parameter : parameter name
	 */
	public String getParameterValue(String parameter) {
		// Reads only a direct child of the root; the parameter must exist.
		return xmlDocOrder.getRootElement().getChild(parameter).getText();
	}

	/**
	 * get parameter value for part
	 * @param part : part name
	 * @param parameter : parameter name
	 */
	public String getParameterValue(String part, String parameter) {
		return xmlDocOrder.getRootElement().getChild("parts").getChild(part).getChild(parameter).getText();
	}

	/**
	 * remove operation for part
	 * @param part : part name
	 * @param operation : operation name
	 * @throws CalculatorException 
	 */
	public void removeOperation(String part, String operation) throws CalculatorException {
		if(!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		// Removes the first child with this name under the part's operations element, which must
		// exist.
		xmlDocOrder.getRootElement().getChild("parts").getChild(part).getChild("operations").removeChild(operation);
	}
	
	/**
	 * get product name
	 * @return String
	 */
	public String getProductName() {
		// The product name is the root's name attribute; getExtented looks the product up with it.
		return xmlDocOrder.getRootElement().getAttributeValue("name");
	}

	
	/**
	 * get product's circulation
	 * @return int 
	 */
	public int getCirculation() {
		// A missing circulation element or a failing XPath both give 0. Non-numeric text still
		// throws NumberFormatException.
		try {
			Element e = getElement("//circulation");
			int circulation = 0;
			if (e != null) {
				circulation = Integer.parseInt(e.getText());
			}
			return circulation;
		} catch (CalculatorException e) {
			return 0;
		}
	}
	
	/**
	 * get product's format
	 * @return Format
	 * @throws CalculatorException 
	 */
	public Format getFormat() throws CalculatorException {
		Element e=getElement("//format");
		// The text has the form "HxW", height first; for example, "297x210" gives height 297 and
		// width 210. The first format element anywhere in the document is used.
		int h = Integer.parseInt(e.getText().trim().split("x")[0]);
		int w = Integer.parseInt(e.getText().trim().split("x")[1]);
		return new Format(h, w);
	}
	
	/**
	 * set product's format
	 * @throws CalculatorException 
	 */
	public void setFormat(int height,int width) throws CalculatorException {
		// Writes to the root-level format element, which getFormat reads when no earlier format
		// element precedes it in document order.
		String format=height+"x"+width;
		setParameterValue("format",format);
	}
	
	/**
	 * get product's spread format
	 * @return Format
	 * @throws CalculatorException 
	 */
	public Format getSpreadFormat() throws CalculatorException {
		Element e=getElement("//spread_format");
		int h = Integer.parseInt(e.getText().trim().split("x")[0]);
		int w = Integer.parseInt(e.getText().trim().split("x")[1]);
		return new Format(h, w);
	}
	
	/**
	 * get operation's value
	 * @return String
	 * @throws CalculatorException 
	 */
	public String getOperationValue(String operName) throws CalculatorException {
		// Returns null when no operations element at any depth contains this operation.
		Element e=getElement("//operations/"+operName);
		if(e!=null){
			if(e.getText()!=null && e.getText()!="")
				return e.getText();
			else
				return null;
		}else return null;
	}
	
	/**
	 * get operation's value
	 * @param part : part name
	 * @param operName : operation name  
	 * @return String
	 * @throws CalculatorException 
	 */
	public String getOperationValue(String part,String operName) throws CalculatorException {
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		
		Element e=getElement("//*/parts/"+part+"/operations/"+operName);
		if(e!=null){
			if(e.getText()!=null && e.getText()!="")
				return e.getText();
			else
				return null;
		}else return null;
	}
	
	/**
	 * select the first element matching the XPath expression
	 * @param path : XPath expression
	 * @return Element or null if nothing matches
	 * @throws CalculatorException
	 */
	public Element getElement(String path) throws CalculatorException{
		// The expression is compiled on each call. Only the first matching node is returned, and
		// null is returned when nothing matches. Both compile and select failures become
		// CalculatorException with the path in the message.
		XPath xpath=null;
		try {
			xpath=XPath.newInstance(path);
			try {
				return (Element)xpath.selectSingleNode(xmlDocOrder);
			} catch (JDOMException ex) {
				throw new CalculatorException("Can't select single node from "+path);
			}
		} catch (JDOMException e) {
			throw new CalculatorException("Can't create instanse of XPath with path = "+path);
		}
		
	}
	
	public OperationSet getOperations(String part) throws CalculatorException {
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		
		XPath xpath=null;
		try {			
			xpath=XPath.newInstance("//*/parts/"+part+"/operations/*");
		}catch (JDOMException e1) {
			throw new CalculatorException("Can't parse path = //*/parts/"+part+"/operations/*");
		}
		
		Map<String,Map<String, String>> partOpers=new HashMap<String,Map<String,String>>();
		
		try {
			// Each child of the part's operations becomes one Operation holding its attributes
			// plus "value" set to the element text. Text is put last, so it wins over an attribute
			// named value.
			for(Element e:(List<Element>) xpath.selectNodes(xmlDocOrder)){
				Map<String,String> operParams=new HashMap<String, String>();
				for(Attribute a:(List<Attribute>) e.getAttributes())
					operParams.put(a.getName(), a.getValue());
				operParams.put("value", e.getText());
				partOpers.put(e.getName(),operParams);
			}
		} catch (JDOMException e) {
			throw new CalculatorException("Can't select single node from //*/parts/"+part+"/operations/*."+e.getMessage());
		}
		
		return new OperationSet(partOpers);
	}
	
	public OperationSet getOperations() {
		
		Map<String,Map<String, String>> partOpers=new HashMap<String,Map<String,String>>();
		
		// Requires a root-level operations element. Here "value" is put first, so an attribute
		// named value overrides the element text, the reverse of the part overload.
		for(Element e:(List<Element>) xmlDocOrder.getRootElement().getChild("operations").getChildren()){
			Map<String,String> operParams=new HashMap<String, String>();
			operParams.put("value", e.getText());
			for(Attribute a:(List<Attribute>) e.getAttributes())
				operParams.put(a.getName(), a.getValue());			
			partOpers.put(e.getName(),operParams);
		}	
		return new OperationSet(partOpers);
	}
		
	
	/**
	 * get parts list
	 * @return List<String>
	 * @throws CalculatorException 
	 */
	public List<String> getParts() throws CalculatorException {
		// Names come from the children of the first parts element. With no parts element the
		// cached list stays empty for the life of the object.
		if(parts==null){
			Element e=getElement("//parts");
			parts=new ArrayList<String>();
			if(e!=null)
			for(Object o : e.getChildren()){
				Element childrenElement = (Element)o;
				parts.add(childrenElement.getName());
			}
		}
		return parts;
	}
	
	/**
	 * get materials and it's count for part
	 * @param part : part name
	 * @returns Map<Matrial name, Count>
	 * @throws CalculatorException
	 */
	public Map<String,String> getMaterials(String part) throws CalculatorException{
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");		
		
		Map <String,String> materials=new HashMap<String, String>();
		
		XPath xpath=null;
		try {
			xpath = XPath.newInstance("//*/parts/" + part + "/materials/*");
		} catch (JDOMException e1) {
			throw new CalculatorException("Can't parse path = //*/parts/" + part + "/materials/*");
		}
		
		List<Element> matElements;
		try {
			// Each material is returned as element name mapped to its text.
			matElements = xpath.selectNodes(xmlDocOrder);
		} catch (JDOMException e1) {
			throw new CalculatorException("Can't select single node from //*/parts/" + part + "/materials/*. "+e1.getMessage());
		}
		if (matElements != null)
			for (Element e : matElements)
				materials.put(e.getName(), e.getText());
		
		return materials;			
	}
	
	/**
	 * get operations' materials names for the whole order 
	 * @param operations
	 * @return set of material names
	 */
	public Set<String> getFullMaterialsList(Map<String, Map<String, String>> operations) {		
		// Paper, form and chemicals are always included. Other materials follow from operation
		// keys: film needs uf_varnishing with selected "true", and spring needs a binding of type
		// spring. uf_varnishing must then carry selected, and binding must carry type.
		List<String> mList = new ArrayList<>();
		mList.add("paper");
		mList.add("form");
		mList.add("chemicals");
		
		if (operations.containsKey("vd_varnishing")) {
			mList.add("vd_varnish");
		}
		if (operations.containsKey("uf_varnishing")) {
			mList.add("uf_varnish");
			if ((operations.get("uf_varnishing")).get("selected").equals("true")) {
				mList.add("film");
			}
		}
		
		if (operations.containsKey("lamination")) {
			mList.add("laminat");
		}
		
		if ((operations.containsKey("binding"))&&((operations.get("binding")).get("type")).equals("spring")){
			mList.add("spring");
		}

		if (operations.containsKey("impression")||operations.containsKey("stamping")) {
		mList.add("cilche");
		}
		// The set removes duplicates and does not keep insertion order.
		return new HashSet<>(mList);
	}
	
	/**
	 * get fr\bk chromacity for part
	 * @param part : part name
	 * @return int[] 2-element array where [0] - fr, [1] - bk
	 * @throws CalculatorException
	 */
	public int[] getChromacity(String part) throws CalculatorException{
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		
		Element e=getElement("//*/parts/"+part+"/chromacity");
		int[] chroma=new int[2];
		
		// Front and back counts are separated by "x"; for example, "4x1" gives {4, 1}. The part
		// must have a chromacity element.
		chroma[0]=Integer.parseInt(e.getText().trim().split("x")[0]);
		chroma[1]=Integer.parseInt(e.getText().trim().split("x")[1]);
		
		return chroma;
	}
		
	/**
	 * get pantone count for part
	 * @param part : part name
	 * @throws CalculatorException
	 * @return int
	 */
	public int getPantoneCount(String part) throws CalculatorException{
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		
		Element e=getElement("//*/parts/"+part+"/chromacity");
		// A chromacity element without a pantone attribute counts as 0.
		if(e.getAttribute("pantone")==null)
			return 0;
		else 
			return Integer.parseInt(e.getAttributeValue("pantone"));
	}
	
	/**
	 * get density for part
	 * @param part : part name
	 * @throws CalculatorException
	 * @return Integer
	 */
	public Integer getDensity(String part) throws CalculatorException{
		if (!containsPart(part))
			throw new CalculatorException("Part " + part.toUpperCase() + " not found.");
		
		Element e=getElement("//*/parts/"+part+"/density");
		// The part must have a density element with integer text.
		return Integer.parseInt(e.getText());
	}
		
	/**
	 * check if partsLis contains part
	 * @param part part : name
	 * @throws CalculatorException
	 * @return boolean
	 */
	boolean containsPart(String part) throws CalculatorException {
		return getParts().contains(part);
	}
	
	boolean containsOperation(String operation) {
		// Rebuilds the full root-level operation set on each call, so cost grows with the number
		// of operations.
		return getOperations().contains(operation);
	}
	
	boolean containsOperation(String part, String operation) throws CalculatorException {
		if (containsPart(part) && getOperations(part).contains(operation)) {
			return true;
		}
		return false;
	}
	
	boolean containsParameter(String part, String paramName) throws CalculatorException {
		
		if(!containsPart(part))
			return false;
				
		// Matches the parameter at any depth under the part, not only as a direct child.
		if(getElement("//*/parts/"+part+"/"+paramName)!=null)
			return true;
		else 
			return false;
	}
	
	private boolean containsParameter(String paramName) {
		
		if(xmlDocOrder.getRootElement().getChild(paramName)!=null)
			return true;
		else 
			return false;
	}
	
		
	@Override
	public String toString() {		
		// Pretty-printed XML of the current document, including every edit made so far.
		XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
		return out.outputString(xmlDocOrder);
	}
	
}
