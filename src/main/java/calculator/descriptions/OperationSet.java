/*
 * Indexes operations by name in a hash map, so a name maps to at most one operation and iteration
 * order is unspecified. The map constructor wraps each inner parameter map in an Operation. putAll
 * lets entries from another set replace entries with the same name.
 */
package calculator.descriptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OperationSet implements Iterable<Operation> {
	private Map<String,Operation> map=new HashMap<String, Operation>();
	
	public OperationSet(){}
	
	public OperationSet(Map<String,Map<String,String>> operations){
		this();
		for(String name:operations.keySet())
			map.put(name, new Operation(name,operations.get(name)));
	}
	
	public Operation get(String name){
		return map.get(name);
	}
	
	/**
	 * Unlike check and contValue, this needs the operation to exist; an unknown oName makes
	 * map.get return null.
	 */
	public String get(String oName,String pName){
		return map.get(oName).get(pName);
	}
	
	public boolean contains(String name){
		return map.containsKey(name);
	}
	
	public boolean contValue(String name,String value){
		if(map.containsKey(name) && map.get(name).contValue(value))
			return true;
		else
			return false;
	}
	
	/**
	 * A known operation without the parameter yields null from get, so equals returns false.
	 */
	public boolean check(String operation, String parameter,String value){
		if(contains(operation) && value.equals(get(operation,parameter)))
			return true;
		else 
			return false;
	}
	
	public void putAll(OperationSet operSet){
		map.putAll(operSet.map);
	}
	
	@Override
	public Iterator<Operation> iterator() {
		return map.values().iterator();
	}

}
