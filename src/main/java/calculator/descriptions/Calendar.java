/*
 * Builds a calendar description from one JSON object: name, binding type, padding count, three
 * height-by-width formats and the common operations list.
 */
package calculator.descriptions;

import org.json.simple.JSONObject;

public class Calendar {

	public String name;
	public Format spiegelFormat;
	public Format paddingFormat;
	public Format blockFormat;
	public int paddingCount;

	public String bindingType;

	public Operation[] operations;

	public Calendar(JSONObject json) {
		this.name = (String) json.get("name");
		bindingType = (String) json.get("binding_type");
		// Going through toString accepts the count as a JSON number or a numeric string; a missing
		// key throws.
		paddingCount = Integer.parseInt(json.get("padding_count").toString());
		spiegelFormat = new Format(json.get("spiegel_format").toString());
		paddingFormat = new Format(json.get("padding_format").toString());
		blockFormat = new Format(json.get("block_format").toString());
		operations = Product.getOperations(json, "common_operations");
	}

}
