/*
 * Checks equality, hashing and wildcard matching of CellIdentifier and ApnIdentifier. An
 * identifier with no key fields is unequal even to another empty one. matches accepts null or an
 * empty identifier as matching anything, and rejects a different identifier type.
 */
package com.ericsson.bigdata.common.identifier;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class IdentifierTest {
	@Test
	void cellEqualityAndMatching() {
		CellIdentifier c = new CellIdentifier("4G", "240-01-1-7", "cellA");
		// c equals a cell with the same first field and name but no id string, and also one with
		// the same id but no name. Changing both, or changing the first field, breaks equality.
		assertEquals(c, new CellIdentifier("4G", null, "cellA"));
		assertEquals(c, new CellIdentifier("4G", "240-01-1-7"));
		// equal cells are found in a hash set
		assertTrue(new HashSet<>(List.of(c)).contains(new CellIdentifier("4G", null, "cellA")));
		assertNotEquals(c, new CellIdentifier("4G", "240-01-1-8", "cellB"));
		assertNotEquals(c, new CellIdentifier("5G", "240-01-1-7", "cellA"));
		// Two cells with neither an id nor a name are never equal, not even to each other.
		assertNotEquals(new CellIdentifier("4G", null), new CellIdentifier("4G", null));
		assertThrows(IllegalArgumentException.class, () -> new CellIdentifier(null, "1"));
		// Where the constructor throws on a null first argument, the factory returns null.
		assertNull(CellIdentifier.createCellIdentifier(null, "1"));

		assertTrue(c.matches(null));
		// A cell copied from a null cell has no fields and acts as a wildcard. It must also hash
		// without throwing.
		assertTrue(c.matches(new CellIdentifier((CellIdentifier) null)));
		assertDoesNotThrow(() -> new HashSet<>(List.of(new CellIdentifier((CellIdentifier) null))));
		assertTrue(c.matches(new CellIdentifier("4G", null)));
		assertTrue(c.matches(new CellIdentifier("4G", "240-01-1-7", "cellA")));
		// A name that differs from c's fails the match even when the id is left out.
		assertFalse(c.matches(new CellIdentifier("4G", null, "cellB")));
		assertFalse(c.matches(new CellIdentifier("5G", null)));
		assertFalse(c.matches(new ApnIdentifier()));
	}

	@Test
	void apnEqualityAndMatching() {
		ApnIdentifier a = ApnIdentifier.createApnIdentifier("internet");
		assertEquals(a, new ApnIdentifier(a));
		assertNotEquals(a, new ApnIdentifier("ims"));
		// Two empty APN identifiers are unequal, as with empty cells, yet each matches anything.
		assertNotEquals(new ApnIdentifier(), new ApnIdentifier());
		assertNull(ApnIdentifier.createApnIdentifier(null));
		assertTrue(a.matches(null) && a.matches(new ApnIdentifier()) && a.matches(new ApnIdentifier("internet")));
		assertFalse(a.matches(new ApnIdentifier("ims")) || a.matches(new CellIdentifier("4G", null)));
		// Consistent with string order: "internet" sorts after "ims" because n follows m at the
		// second character.
		assertTrue(a.compareTo(new ApnIdentifier("ims")) > 0);
	}
}
