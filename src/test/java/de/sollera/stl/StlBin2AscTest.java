package de.sollera.stl;

import static de.sollera.stl.Meshes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The STL tool, run through its main as a user runs it. */
class StlBin2AscTest {

	@TempDir
	Path dir;

	String f(String name) {
		return dir.resolve(name).toString();
	}

	void main(String... args) throws Exception {
		StlBin2Asc.main(args);
	}

	@Test
	void convertsBetweenAsciiAndBinaryAndCentres() throws Exception {
		writeBin(dir.resolve("in.stl"), box(10, 0, 0, 30, 10, 10));
		main(f("in.stl"), f("a.stl"));
		assertTrue(Files.readString(dir.resolve("a.stl")).startsWith("solid binary"));
		main("-r", f("a.stl"), f("b.stl"));
		assertEquals(84 + 12 * 50, Files.size(dir.resolve("b.stl")));
		main("-c", f("b.stl"), f("c.stl"));
		main("-c", "-r", f("a.stl"), f("d.stl"));
		for (String out : new String[] { "b.stl", "c.stl", "d.stl" })
			assertEquals(2000, read(dir.resolve(out)).volume(), 1e-3);
		assertTrue(Files.readString(dir.resolve("c.stl")).startsWith("solid"));
		for (String out : new String[] { "c.stl", "d.stl" }) {
			Bbox3D bb = read(dir.resolve(out)).bb;
			assertArrayEquals(new double[] { -10, -5, -5 }, bb.bb[0].coo, 1e-6);
			assertArrayEquals(new double[] { 10, 5, 5 }, bb.bb[1].coo, 1e-6);
		}
	}

	@Test
	void mergesAllInputsIntoOneBinary() throws Exception {
		writeAscii(dir.resolve("1.stl"), box(0, 0, 0, 1, 1, 1));
		writeBin(dir.resolve("2.stl"), box(2, 0, 0, 3, 1, 1));
		writeBin(dir.resolve("3.stl"), box(4, 0, 0, 5, 1, 1));
		main("-m", f("1.stl"), f("2.stl"), f("3.stl"), f("m.stl"));
		StlF m = read(dir.resolve("m.stl"));
		assertEquals(36, m.trias.size());
		assertEquals(3, m.volume(), 1e-5);
	}

	@Test
	void splitsIntoNFilesHoldingEachTriangleOnce() throws Exception {
		writeBin(dir.resolve("in.stl"), box(0, 0, 0, 1, 1, 1));
		main("-s", "5", f("in.stl"), f("part"));
		Set<String> seen = new HashSet<>();
		int total = 0;
		for (int i = 0; i < 5; i++) {
			StlF part = read(dir.resolve("part_" + i + ".stl"));
			assertTrue(part.trias.size() == 2 || part.trias.size() == 3);
			assertEquals("binary", part.name);
			for (StlTriF t : part.trias)
				seen.add(t.toString());
			total += part.trias.size();
		}
		assertEquals(12, total);
		assertEquals(12, seen.size());
		assertFalse(Files.exists(dir.resolve("part_5.stl")));
	}

	@Test
	void cutsAlongAPlaneGivenByCoefficientsOrThreePoints() throws Exception {
		writeBin(dir.resolve("a.stl"), box(0, 0, 0, 10, 10, 10));
		writeBin(dir.resolve("b.stl"), box(0, 0, 0, 10, 10, 10));
		main("-C", f("a.stl"), "0", "0", "2", "-6");
		main("-C", f("b.stl"), "0", "0", "3", "2", "0", "3", "0", "2", "3");
		writeBin(dir.resolve("c"), box(0, 0, 0, 10, 10, 10));
		main("-C", f("c"), "0", "0", "2", "-6");
		for (String name : new String[] { "a", "b", "c" }) {
			StlF below = read(dir.resolve(name + "Cut0.stl")), above = read(dir.resolve(name + "Cut1.stl"));
			assertEquals(300, below.volume(), 1e-3);
			assertEquals(700, above.volume(), 1e-3);
			assertEquals(3, below.bb.bb[1].coo[2], 1e-6);
			assertEquals(3, above.bb.bb[0].coo[2], 1e-6);
		}
	}

	@Test
	void capsACutThroughAHoleWhereverTheLoopsStart() throws Exception {
		for (int k = 0; k < 32; k += 3) {
			writeBin(dir.resolve("t" + k + ".stl"), rotate(tube(), k));
			main("-C", f("t" + k + ".stl"), "0", "0", "1", "-5");
			for (int side = 0; side < 2; side++) {
				StlF half = read(dir.resolve("t" + k + "Cut" + side + ".stl"));
				assertEquals(420, half.volume(), 1e-3, "start " + k);
				assertEquals(448, half.area(), 1e-3, "start " + k);
			}
		}
	}

	@Test
	void splitsByColourRuns() throws Exception {
		int[] cols = new int[12];
		for (int i = 0; i < 12; i++)
			cols[i] = i < 6 ? 0x8080 : 0xFF80;
		writeBin(dir.resolve("c.stl"), box(0, 0, 0, 1, 1, 1), cols, java.nio.ByteOrder.LITTLE_ENDIAN);
		main("-L", f("c.stl"));
		assertEquals((short) 0x8080, read(dir.resolve("cL0.stl")).trias.firstElement().col);
		assertEquals(6, read(dir.resolve("cL1.stl")).trias.size());
		assertFalse(Files.exists(dir.resolve("cL2.stl")));
		for (String name : new String[] { "upper.STL", "bare" }) {
			writeBin(dir.resolve(name), box(0, 0, 0, 1, 1, 1), cols, java.nio.ByteOrder.LITTLE_ENDIAN);
			main("-L", f(name));
		}
		assertEquals(6, read(dir.resolve("upperL1.stl")).trias.size());
		assertEquals(6, read(dir.resolve("bareL1.stl")).trias.size());

		writeBin(dir.resolve("one.stl"), box(0, 0, 0, 1, 1, 1));
		String out = run(() -> main("-L", f("one.stl")))[0];
		assertTrue(out.contains("only one color"));
		assertFalse(Files.exists(dir.resolve("oneL0.stl")));
	}

	/** a.stl: cube 0..10, b.stl: cube 5..15 */
	void overlappingCubes() throws Exception {
		writeBin(dir.resolve("a.stl"), box(0, 0, 0, 10, 10, 10));
		writeBin(dir.resolve("b.stl"), box(5, 5, 5, 15, 15, 15));
	}

	@Test
	void recoloursTheTrianglesThatCollide() throws Exception {
		overlappingCubes();
		main("-x", f("a.stl"), f("b.stl"), f("x.stl"));
		StlF x = read(dir.resolve("x.stl"));
		Set<Short> cols = new HashSet<>();
		for (StlTriF t : x.trias)
			cols.add(t.col);
		assertEquals(Set.of(StlTriF.rgbColToShort(0.4f, 0F, .5f), StlTriF.rgbColToShort(0.1f, .8f, .5f)), cols);
		assertTrue(x.trias.size() > 0 && x.trias.size() < 24);

		// one triangle in the plane x=0 and one that passes through it
		writeBin(dir.resolve("p.stl"), new float[][][] { { { 0, 0, 0 }, { 0, 10, 0 }, { 0, 0, 10 } } });
		writeBin(dir.resolve("q.stl"), new float[][][] { { { -1, 1, 1 }, { -1, 2, 1 }, { 1, 1, 2 } } });
		main("-x", f("q.stl"), f("p.stl"), f("pq.stl"));
		assertEquals(2, read(dir.resolve("pq.stl")).trias.size());
	}

	@Test
	void subtractsOneClosedMeshFromAnother() throws Exception {
		overlappingCubes();
		main("-S", f("a.stl"), f("b.stl"), f("s.stl"));
		StlF s = read(dir.resolve("s.stl"));
		assertEquals(875, s.volume(), 1e-3);
		assertEquals(600, s.area(), 1e-3);
	}

	@Test
	void printsUsageOnWrongArguments() throws Exception {
		String[] none = run(() -> main());
		assertTrue(none[1].contains("Incorrect number (0)") && none[1].contains("Usage"));
		String[] bad = run(() -> main("-q", "a.stl", "b.stl"));
		assertTrue(bad[1].contains("Unrecognized first option -q") && bad[1].contains("Usage"));
	}
}
