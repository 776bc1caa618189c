/*
 * Represents a pricing coefficient: a numeric value under a base name, qualified by string
 * parameters. Factors are read from an XML file whose root children each become one Factor. The
 * static lookups scan a list for the first factor whose base and parameters match, optionally
 * choosing among from/to ranges.
 */
package calculator.descriptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Factor implements Cloneable{
	
	/**
	 * base is the XML element name. When read from a file, map holds lowercased attribute pairs;
	 * the varargs constructor keeps case as given, while the getValue lookups lowercase their
	 * queries.
	 */
	double value;
	String base;
	Map<String, String> map;
	
	public Factor(double value, String base, Map<String, String> map) {
		this.value = value;
		this.base = new String(base);
		this.map = new HashMap<>(map);
	}
	
	/**
	 * Each param is "key:value", split at the colon and trimmed, without lowercasing. A param
	 * lacking a colon throws ArrayIndexOutOfBoundsException.
	 */
	public Factor(double value, String base, String...params){
		this.value = value;
		this.base = new String(base);
		map = new HashMap<>();
		for(String param: params){
			map.put(new String(param.split(":")[0].trim()), new String(param.split(":")[1].trim()));
		}
	}

	@Override
	public String toString(){
		if(map != null && map.size() > 0){
			return base + " : {\n"+"    cost : "+value+",\n    parameters : "+map+"\n}";
		} else {
			return base + " : {"+"    cost : "+value+"\n}";
		}
	}



	/**
	 * Equal when base, parameter map and value match. Values are compared by bit pattern, so 0.0
	 * and -0.0 differ and NaN equals NaN.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Factor other = (Factor) obj;
		if (base == null) {
			if (other.base != null)
				return false;
		} else if (!base.equals(other.base))
			return false;
		if (map == null) {
			if (other.map != null)
				return false;
		} else if (!map.equals(other.map))
			return false;
		if (Double.doubleToLongBits(value) != Double.doubleToLongBits(other.value))
			return false;
		return true;
	}



	@Override
	public Factor clone(){
		// Goes through the map-copying constructor, so the clone's map is independent of this one.
		return new Factor(value, base, map);
	}
	
	/**
	 * Returns the value of key from the first factor with this base that has it, or null.
	 */
	public static String getAttribute(List<Factor> factors, String base, String key){
		for(Factor f : factors){
			if(base.equals(f.base) && f.map.containsKey(key)) return f.map.get(key);
		}
		return null;
	}

	/**
	 * Each child of the root element is one factor: its name is the base, its text the value (0.0
	 * when empty), and its attributes the parameters, with names and values lowercased.
	 */
	public static List<Factor> getFactorList(File file) throws JDOMException, IOException{
		SAXBuilder builder = new SAXBuilder();
		Document xmlFactors = builder.build(file);
		List<Factor> factors = new ArrayList<>();

		for(Element factor : (List<Element>) xmlFactors.getRootElement().getChildren()){
			String base = factor.getName();
			Double value = 0.0;
			if(!factor.getText().equals("")) value = Double.parseDouble(factor.getText());
			Map<String, String> map = new HashMap<>();
			for(Attribute a : (List<Attribute>) factor.getAttributes()){
				map.put(a.getName().toLowerCase(), a.getValue().toLowerCase());
			}
			factors.add(new Factor(value, base, map));
		}

		return factors;
	}

	/**
	 * Pairs are lowercased and split as in the constructor. The first factor with this base and
	 * exactly this parameter set wins, so an extra or missing parameter means no match and a null
	 * result.
	 */
	public static Number getValue(List<Factor> factors, String base, String... pairs){
		Map<String, String> map = new HashMap<>();
		for(String pair : pairs){
			map.put(pair.toLowerCase().split(":")[0].trim(), pair.toLowerCase().split(":")[1].trim());
		}

		for(Factor f : factors) {
			if (base.equals(f.base) && f.map.equals(map) && f.base.equals(base)) {
				return f.value;
			}
		}
		return null;
	}

	/**
	 * Reads from and to from a copy of the factor's map, removes them, and compares the rest with
	 * pairs. A factor is kept only if inRange lies in [from, to), or on the right side of the
	 * single bound given: with from 100 and to 500, 250 matches and 500 does not. A factor with
	 * neither bound is always skipped by this overload.
	 */
	public static Number getValue(List<Factor> factors, String base, double inRange, String... pairs){
		Map<String, String> map = new HashMap<>();
		for(String pair : pairs){
			map.put(pair.toLowerCase().split(":")[0].trim(), pair.toLowerCase().split(":")[1].trim());
		}

		for(Factor f : factors) {
			if (base.equals(f.base)){
				Map<String, String> fmap = new HashMap<>(f.map);
				Integer minRange = fmap.containsKey("from") ? Integer.parseInt(fmap.remove("from")) : null;
				Integer maxRange = fmap.containsKey("to") ? Integer.parseInt(fmap.remove("to")) : null;
				if(
								minRange == null && maxRange == null ||
								minRange == null && inRange >= maxRange ||
								maxRange == null && inRange < minRange ||
								(minRange != null && maxRange != null) &&
								!(minRange <= inRange && inRange < maxRange)) continue;
				if(fmap.equals(map)) return f.value;
			}
		}
		return null;
	}

}
