/*
 * Checks Factor lookups against a fixed in-memory list: value lookups by a number within a range,
 * value lookups by exact pairs, and reading an attribute of a named factor. The list mixes ranged
 * and unranged cutting costs, so each assertion shows which entry a query picks.
 */
package calculator.descriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FactorTest {

	/**
	 * Entries 1 and 2 split cutting cost at 100, entries 3 and 4 differ only by a type pair, entry
	 * 5 has an upper bound only, and the last carries a min_format attribute.
	 */
	final List<Factor> factors = Arrays.asList(
			new Factor(1, "cost", "operation:cutting", "from:0", "to:100"),
			new Factor(2, "cost", "operation:cutting", "from:100"),
			new Factor(3, "cost", "operation:cutting"),
			new Factor(4, "cost", "operation:cutting", "type:double"),
			new Factor(5, "cost", "operation:folding", "to:10"),
			new Factor(0, "folding", "min_format:100x140"));

	@Test
	public void rangedLookupMatchesFromInclusiveToExclusive() {
		// With a number, only ranged entries match: from is inclusive and to exclusive, so 99.5
		// gives 1 and 100 gives 2, and a missing from leaves folding open downward, so -50 gives
		// 5.
		assertEquals(1.0, Factor.getValue(factors, "cost", 0, "operation:cutting"));
		assertEquals(1.0, Factor.getValue(factors, "cost", 99.5, "operation:cutting"));
		assertEquals(2.0, Factor.getValue(factors, "cost", 100, "operation:cutting"));
		assertEquals(2.0, Factor.getValue(factors, "cost", 1e9, "operation:cutting"));
		assertNull(Factor.getValue(factors, "cost", -1, "operation:cutting"));
		assertEquals(5.0, Factor.getValue(factors, "cost", -50, "operation:folding"));
		assertNull(Factor.getValue(factors, "cost", 10, "operation:folding"));
		// Entry 4 has no range, so a numeric query cannot reach it.
		assertNull(Factor.getValue(factors, "cost", 5, "operation:cutting", "type:double"));
	}

	@Test
	public void plainLookupMatchesExactlyItsPairs() {
		assertEquals(3.0, Factor.getValue(factors, "cost", "operation:cutting"));
		// Keys and values match regardless of case and of spaces around the colon.
		assertEquals(3.0, Factor.getValue(factors, "cost", "Operation : CUTTING"));
		// Pair order does not matter, but every pair must match exactly, so folding, whose only
		// entry also carries a bound, gives null.
		assertEquals(4.0, Factor.getValue(factors, "cost", "type:double", "operation:cutting"));
		assertNull(Factor.getValue(factors, "cost", "type:double"));
		assertNull(Factor.getValue(factors, "cost", "operation:folding"));
		assertNull(Factor.getValue(factors, "price", "operation:cutting"));
	}

	@Test
	public void attributeOfAFactor() {
		assertEquals("100x140", Factor.getAttribute(factors, "folding", "min_format"));
		assertNull(Factor.getAttribute(factors, "folding", "max_format"));
		assertNull(Factor.getAttribute(factors, "brace_binding", "min_format"));
	}
}
