/*
 * Tests RegulTics through its public delta field and marks() array, built from a two-element range
 * with either an int count or a double. The tests cover the spacing picked for a count, the marks
 * inside the range, and ranges that hold no mark at all.
 */
package de.sollera.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RegulTicsTest {

	@Test
	void choosesARoundSpacingForAboutCountMarks() {
		RegulTics t = new RegulTics(new double[] { 0, 1200 }, 10);
		assertEquals(100, t.delta, 1e-9);
		// A range of 0..1200 with spacing 100 gives 13 marks, 0 through 1200, so both ends of the
		// range count as marks.
		assertEquals(13, t.marks().length);
		assertEquals(20, new RegulTics(new double[] { -3, 170 }, 10).delta, 1e-9);
		assertEquals(0.5, new RegulTics(new double[] { 1, 5 }, 10).delta, 1e-12);
	}

	@Test
	void marksAreTheMultiplesOfDeltaInTheRange() {
		assertArrayEquals(new double[] { -20, 0, 20, 40 }, new RegulTics(new double[] { -25, 55 }, 20.0).marks(), 1e-9);
		assertArrayEquals(new double[] { 5 }, new RegulTics(new double[] { 5, 5 }, 5.0).marks(), 1e-9);
	}

	@Test
	void aRangeWithoutAMultipleHasNoMarks() {
		assertEquals(0, new RegulTics(new double[] { 0.1, 0.9 }, 1.0).marks().length);
		assertEquals(0, new RegulTics(new double[] { 7, 7 }, 10).marks().length);
	}
}
