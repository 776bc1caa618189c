/*
 * Holds one product description parsed from a JSON object: names in two languages, a type string,
 * folding, binding, felling and mono-picture flags, page and folding counts, allowed formats and
 * two groups of named operations. getProducts reads a file whose top level is an object and makes
 * a Product from each value, wrapping I/O failures in CalculatorException. Lookup helpers then
 * select products by their English or Russian name. Only calendar products fill the padding count
 * and the three calendar formats; for other types these keep their default values. toJSON writes a
 * subset of the fields back out.
 */
package calculator.descriptions;

import exceptions.CalculatorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Product {
	public String name, name_ru;
    public String[] formats;
    public String bindingType;
    public Integer pagesOnSpread, foldingCount;
    /**
     * Primitive flags: each must be present in the source JSON, or unboxing in the constructor
     * fails.
     */
    public boolean isFolded, isBind,isFelling, isMonoPicture;
    public Operation[] blockOperations, commonOperations;
    public String type;
    public Format spiegelFormat;
    public Format paddingFormat;
    public Format blockFormat;
    public int paddingCount;
    
    public final static String SINGLEPAGE = "singlepage";
    public final static String PACKET = "packet";
    public final static String CALENDAR = "calendar";
    public final static String MULTIPAGE = "multipage";

    
    public boolean isMultipage() {
    	return this.type.equalsIgnoreCase(Product.MULTIPAGE);
    }
    
    public boolean isSinglepage() {
    	return this.type.equalsIgnoreCase(Product.SINGLEPAGE);
    }

   /**
    * Casting a missing boolean key gives null, and unboxing it into a primitive field throws
    * NullPointerException. Page and folding counts are parsed from toString, so a JSON number 2
    * and a string "2" both work, but a missing key throws.
    */
   public Product(JSONObject jp) {
	   name = (String) jp.get("name");
	   name_ru = (String) jp.get("name_ru");
	   type = (String) jp.get("type");
       
	   isMonoPicture = (Boolean) jp.get("is_mono_picture");
       isBind = (Boolean) jp.get("is_bind");
       isFolded = (Boolean) jp.get("is_folded");
       isFelling = (Boolean) jp.get("is_felling");

       bindingType = (String) jp.get("binding_type");
       pagesOnSpread = Integer.parseInt(jp.get("pages_on_spread").toString());
       foldingCount = Integer.parseInt(jp.get("folding_count").toString());
       
       // A missing type key fails here with NullPointerException; any case of "calendar" selects
       // the calendar fields.
       if(type.equalsIgnoreCase(Product.CALENDAR)) {
    	   paddingCount = Integer.parseInt(jp.get("padding_count").toString());
    	   spiegelFormat = new Format(jp.get("spiegel_format").toString());
    	   paddingFormat= new Format(jp.get("padding_format").toString());
    	   blockFormat = new Format(jp.get("block_format").toString());
       }
       
       // Missing formats or operation keys give null through the NullPointerException caught in
       // the helpers.
       this.formats = getArray(jp, "formats");
       
       this.blockOperations = getOperations(jp,"block_operations");
       this.commonOperations = getOperations(jp,"common_operations");
   }
   
   /**
    * Leaves out the mono-picture flag and the calendar fields.
    */
   public JSONObject toJSON() {
	   Map map = new LinkedHashMap();
	   map.put("name", name);
	   map.put("name_ru", name_ru);
	   map.put("formats", formats == null ? null : Arrays.asList(formats));
	   map.put("block_operations", Arrays.asList(blockOperations));
	   map.put("common_operations", Arrays.asList(commonOperations));
	   map.put("is_folded", isFolded);
	   map.put("is_felling", isFelling);
	   map.put("folding_count", foldingCount);
	   map.put("is_bind", isBind);
	   map.put("binding_type", bindingType);
	   map.put("pages_on_spread", pagesOnSpread);
	   
	   map.put("type", type);
	
	   return new JSONObject(map);
   }
   
   public String toJSONString() {
       return toJSON().toJSONString();
   }
   
   /**
    * Each top-level value must be a JSON object, or the cast throws ClassCastException; the keys
    * are ignored. Product order follows the parsed object's iteration order, which need not be the
    * file order. ParseException passes through unchanged.
    */
   public static List<Product> getProducts(File productJSONFile) throws CalculatorException, ParseException {
       List<Product> productList = new ArrayList<>();
       JSONParser jparser = new JSONParser();
       
       try (FileReader reader = new FileReader(productJSONFile)) {
           JSONObject pj = (JSONObject) jparser.parse(reader);
           
           for(Object p : pj.values()) {
               productList.add(new Product((JSONObject) p));
           }
       } catch (FileNotFoundException e) {
           throw new CalculatorException(e.getMessage());
       } catch (IOException e) {
           throw new CalculatorException(e.getMessage());
       } catch (ParseException e) {
          throw e;
       }
       
       return productList;
   }
   
   /**
    * "ru", "rus" or "russian", in any case, selects Russian names; any other value selects
    * English. Names come out in list order.
    */
   public static String[] getProductNames(List<Product> productList, String LANG) {
       List<String> ans = new ArrayList<>();
       
       for(Product p : productList) {
           if(LANG.equalsIgnoreCase("ru") || LANG.equalsIgnoreCase("rus") || LANG.equalsIgnoreCase("russian"))
        	   ans.add(new String(p.name_ru));
           else
        	   ans.add(new String(p.name));
       }
       String[] aa = new String[ans.size()];
       ans.toArray(aa);
       return aa;
   }
   
   /**
    * Only the query is trimmed; the first product that matches wins, and null means none matched.
    */
   public static Product find(String name, List<Product> productList){
	   for(Product p : productList) {
		   if(p.is(name.trim())) {
			   return p;
		   }
	   }
	   return null;
   }

	/**
	 * Matches if either name equals the query ignoring case, so "BOOKLET" matches the name
	 * "booklet".
	 */
	public boolean is(String name) {
		if(!this.name.equalsIgnoreCase(name) && !this.name_ru.equalsIgnoreCase(name))
			return false;
		return true;
	}
   
   /**
    * A missing key makes the cast value null and the NullPointerException becomes a null result; a
    * non-string element throws ClassCastException, which is not caught.
    */
   private String[] getArray(JSONObject o, String var){
	   try {
	   Object[] t = ((Collection)o.get(var)).toArray();
       String[] ans = new String[t.length];
       for(int i = 0; i < ans.length; ++i) {
           ans[i] = (String) t[i];
       }
       return ans;
       }
	   catch(NullPointerException e){
		   return null;
	   }
   }
   
   /**
    * The value must be an object mapping each operation name to an array of strings;
    * {"lamination": ["gloss"]} gives one Operation named lamination with parameter gloss.
    * Operations follow the key iteration order. A missing group, or a null array under any name,
    * makes the whole result null.
    */
   public static Operation[] getOperations(JSONObject o, String type){
       try {
    	  JSONObject jsOpers = (JSONObject) o.get(type);
          Operation[] opers = new Operation[jsOpers.keySet().size()];
          int ind = 0;
          for (Object name : jsOpers.keySet()) {
              Object[] t = ((Collection)jsOpers.get(name)).toArray();
              String[] params = new String[t.length];
              for(int i = 0; i < params.length; ++i) {
                  params[i] = (String) t[i];
              }
              opers[ind++] = new Operation((String)name, params);
          }
          return opers;
       }
       catch(NullPointerException e){
           return null;
       }
   }
}
