/*
 * Holds a named operation with string parameters and reads them as text, integers, doubles or
 * booleans. Both constructors copy the name and the map into new objects, so later changes to the
 * caller's map do not reach the operation. clone reuses the map constructor for the same reason,
 * and equals compares name and parameters by value.
 */
package calculator.descriptions;

import java.util.HashMap;
import java.util.Map;

public class Operation implements Cloneable{
		
	public String name;
	public Map<String,String> parameters;
	
	public Operation(String name, Map<String,String> parameters){
		this.name = new String(name);
		this.parameters=new HashMap <String,String>(parameters);
	}
	
	/**
	 * Each entry has the form "key:value". The text before the first colon is the key and the text
	 * after it (up to any second colon) is the value, both trimmed; for example " count : 3 "
	 * gives count=3. An entry with no colon makes split return one element, and index 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Operation(String base, String ...params){
		this.name = new String(base);
		this.parameters=new HashMap <String,String>();
		for(String s : params){
			parameters.put(new String(s.split(":")[0].trim()),new String(s.split(":")[1].trim()));
			}
	}	
	
	public boolean contValue(String parameter){
		return parameters.containsValue(parameter);
	}
	
	public String get(String param){
		return parameters.get(param);
	}
	
	public Boolean check(String key,String value){
		if(parameters.containsKey(key) && parameters.get(key).equals(value))
			return true;
		else 
			return false;
	}
	
	/**
	 * A missing key passes null to parseInt, which throws NumberFormatException. getBool instead
	 * returns false for a missing value or any value other than "true".
	 */
	public Integer getInt(String key){
		return Integer.parseInt(parameters.get(key));
	}
	
	public Double getDouble(String key){
		return Double.parseDouble(parameters.get(key));
	}
	
	public Boolean getBool(String key){
		return Boolean.parseBoolean(parameters.get(key));
	}
		
	@Override
	public Operation clone() {
		return new Operation(this.name,this.parameters);	
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Operation other = (Operation) obj;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
