/*
 * Holds an integer interval whose lower bound is excluded and whose upper bound is included.
 */
package calculator.descriptions;

public class Range {
	public Range(int min_val, int max_val) {
		super();
		this.min_val = min_val;
		this.max_val = max_val;
	}
	
	public boolean contains(int val) {
		// Range(1, 5) rejects 1 but accepts 5; when min_val >= max_val, no value matches.
		if((min_val < val) && (val <= max_val)) {
			return true;
		}
		return false;
	}
	int min_val;
	int max_val;
}
