package de.sollera.stl;

import static de.sollera.stl.Meshes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProviderException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.jreality.scene.Transformation;

/** Reading STL files, and the operations on Stl and StlF meshes. */
class MeshTest {

	@TempDir
	Path dir;

	final Plane z3 = new Plane(new Point3D(0, 0, 3), Point3D.ZDIR);

	StlF cubeF() throws Exception {
		return read(writeBin(dir.resolve("cube.stl"), box(0, 0, 0, 10, 10, 10)));
	}

	Stl cube() throws Exception {
		return new Stl(writeBin(dir.resolve("cube.stl"), box(0, 0, 0, 10, 10, 10)).toString());
	}

	@Test
	void readsAsciiAndBothByteOrdersInBothPrecisions() throws Exception {
		float[][][] b = box(1, 2, 3, 4, 6, 8);
		Path[] files = { writeAscii(dir.resolve("a.stl"), b),
				writeBin(dir.resolve("le.stl"), b, null, ByteOrder.LITTLE_ENDIAN),
				writeBin(dir.resolve("be.stl"), b, null, ByteOrder.BIG_ENDIAN) };
		for (Path f : files) {
			StlF sf = read(f);
			Stl sd = new Stl(f.toString());
			assertEquals(12, sf.trias.size(), f.toString());
			assertEquals(60, sf.volume(), 1e-4, f.toString());
			assertEquals(60, sd.volume(), 1e-9, f.toString());
			assertEquals(f.toString().endsWith("a.stl") ? "ascii" : "binary", sd.name);
		}
		// many binary files begin with the word solid too
		byte[] bin = Files.readAllBytes(files[1]);
		System.arraycopy("solid part".getBytes(), 0, bin, 0, 10);
		Path solid = Files.write(dir.resolve("solid.stl"), bin);
		assertEquals(60, read(solid).volume(), 1e-4);
		assertEquals(60, new Stl(solid.toString()).volume(), 1e-9);
	}

	@Test
	void refusesFilesShorterThanFiveBytes() throws Exception {
		Path tiny = Files.writeString(dir.resolve("tiny.stl"), "sol");
		assertThrows(ProviderException.class, () -> new StlF(tiny.toString()));
		assertThrows(ProviderException.class, () -> new Stl(tiny.toString()));
	}

	@Test
	void cutsByAPlaneWithAndWithoutCap() throws Exception {
		Stl capped = cube().minus(z3, -1, true), open = cube().minus(z3, -1, false);
		assertEquals(300, capped.volume(), 1e-9);
		assertEquals(320, capped.area(), 1e-9);
		assertEquals(220, open.area(), 1e-9);
		StlF cappedF = cubeF().minus(z3, false), openF = cubeF().minus(z3, -1, false, false);
		assertEquals(300, cappedF.volume(), 1e-3);
		assertEquals(220, openF.area(), 1e-3);
	}

	@Test
	void aCutThatLeavesNothingGivesAnEmptyMesh() throws Exception {
		Plane below = new Plane(new Point3D(0, 0, -1), Point3D.ZDIR);
		assertEquals(0, cubeF().minus(below, false).trias.size());
		assertEquals(0, cube().minus(below, -1, true).trias.size());
		assertEquals(0, cubeF().minus(new Bbox3D(20, 30, 0, 10, 0, 10), true).trias.size());
	}

	@Test
	void cutsIntoTwoClosedParts() throws Exception {
		Stl[] d = cube().minus(z3, -1, 100.0);
		StlF[] f = cubeF().minus(z3, -1, 100.0, true);
		assertEquals(300, d[0].volume(), 1e-6);
		assertEquals(300, f[0].volume(), 1e-3);
		// the back part, closed by the flipped cap, is shifted by 100 along z
		assertEquals(700, d[1].volume(), 1e-6);
		assertEquals(700, f[1].volume(), 1e-3);
		assertEquals(103, f[1].bb.bb[0].coo[2], 1e-4);
	}

	@Test
	void cutsByABoxAndIntoSlices() throws Exception {
		StlF inBox = cubeF().minus(new Bbox3D(2, 8, -1, 11, -1, 11), false);
		assertEquals(2, inBox.bb.bb[0].coo[0], 1e-5);
		assertEquals(8, inBox.bb.bb[1].coo[0], 1e-5);
		assertEquals(2 * 6 * 10 + 2 * 6 * 10, inBox.area(), 1e-3);

		StlF sheet = cubeF().chopSlice(2, 5);
		assertEquals(120, sheet.area(), 1e-3);
		assertEquals(2, sheet.bb.bb[0].coo[2], 1e-5);
		assertEquals(5, sheet.bb.bb[1].coo[2], 1e-5);
	}

	@Test
	void translatesRotatesAndCentres() throws Exception {
		Stl d = cube();
		d.translate(new Point3D(1, 2, 3));
		assertEquals(1, d.trias.firstElement().pts[0].coo[0], 1e-12);
		assertEquals(3, new Bbox3D(d.trias).bb[0].coo[2], 1e-12);
		assertEquals(13, d.bb.bb[1].coo[2], 1e-12);

		double[][] rz = { { 0, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } };
		StlF r = cubeF().rotate(rz);
		assertArrayEquals(new double[] { -10, 0, 0 }, r.bb.bb[0].coo, 1e-5);
		assertEquals(1000, r.volume(), 1e-3);
		assertArrayEquals(new double[] { 0, 10, 10 }, cube().rotatez(0, 1).bb.bb[1].coo, 1e-9);

		StlF c = read(writeBin(dir.resolve("o.stl"), box(10, 20, 30, 12, 24, 36))).center();
		assertArrayEquals(new double[] { -1, -2, -3 }, c.bb.bb[0].coo, 1e-5);
	}

	@Test
	void measuresDistanceAndTellsInsideFromOutside() throws Exception {
		assertEquals(5, cubeF().distance(new Point3D(15, 5, 5)), 1e-5);
		assertEquals(5, cube().distance(new Point3D(5, 5, 15)), 1e-9);
		assertEquals(Math.sqrt(3), cubeF().distance(new Point3D(-1, -1, -1)), 1e-5);
		// beyond the obtuse corner (10,0,0) the edge to (11,1,0) is the nearest
		StlTri obtuse = new StlTri(new Point3D(0, 0, 0), new Point3D(10, 0, 0), new Point3D(11, 1, 0));
		assertEquals(Math.hypot(0.6, 0.6), obtuse.distance(new Point3D(11, -0.2, 0)), 1e-9);
		assertTrue(cubeF().contains(new Point3F(5, 5, 5)));
		assertFalse(cubeF().contains(new Point3F(11, 5, 5)));
		assertTrue(new Point3D(1, 9, 2).inside(cubeF().trias));
		assertFalse(new Point3D(1, 9, -2).inside(cubeF().trias));
	}

	@Test
	void rotatesByATransformation() {
		// quarter turn about z, then shift by (1,2,3)
		Transformation t = new Transformation(new double[] { 0, -1, 0, 1, 1, 0, 0, 2, 0, 0, 1, 3, 0, 0, 0, 1 });
		assertArrayEquals(new double[] { 1, 3, 3 }, new Point3D(1, 0, 0).rotate(t).coo, 1e-12);
		assertArrayEquals(new float[] { -1, 2, 4 }, new Point3F(0, 2, 1).rotate(t).coo, 1e-6f);
		StlTri tri = new StlTri(new Point3D(1, 0, 0), new Point3D(0, 1, 0), new Point3D(0, 0, 1), (short) 7).rotate(t);
		assertArrayEquals(new double[] { 1, 2, 4 }, tri.pts[2].coo, 1e-12);
		assertEquals(7, tri.col);
		StlTriF triF = new StlTriF(new Point3F(1, 0, 0), new Point3F(0, 1, 0), new Point3F(0, 0, 1)).rotate(t);
		assertArrayEquals(new float[] { 0, 2, 3 }, triF.pts[1].coo, 1e-6f);
		Sphere s = new Sphere(2, 0, 0, 5).rotate(t);
		assertArrayEquals(new double[] { 1, 4, 3 }, s.coo, 1e-12);
		assertEquals(5, s.radius);
	}

	@Test
	void writesAGnuplotFileOfAnEmptyCut() throws Exception {
		Stl empty = cube().minus(new Plane(new Point3D(0, 0, -1), Point3D.ZDIR), -1, true);
		empty.writeGPlot(dir.resolve("e.gp").toString(), 2);
		assertEquals("# 0 triangles.", Files.readAllLines(dir.resolve("e.gp")).get(0));
	}

	@Test
	void findsWhereTwoPlanesMeet() {
		Plane xy = new Plane(new Point3D(1, 2, 0), Point3D.ZDIR), x3 = new Plane(new Point3D(3, 5, 7), Point3D.XDIR);
		LineSeg3D m = new LineSeg3D(xy, x3);
		for (Point3D p : m.lim) {
			assertEquals(3, p.coo[0], 1e-12);
			assertEquals(0, p.coo[2], 1e-12);
		}
	}

	@Test
	void extendingAnEmptyBoxLeavesTheOtherBoxAlone() {
		Bbox3D unit = new Bbox3D(0, 1, 0, 1, 0, 1), b = new Bbox3D();
		b.extend(unit);
		b.extend(new Point3D(5, 5, 5));
		assertArrayEquals(new double[] { 1, 1, 1 }, unit.bb[1].coo);
		assertArrayEquals(new double[] { 5, 5, 5 }, b.bb[1].coo);
	}

	@Test
	void trianglesThatCrossTheOtherCollideWhicheverVertexComesFirst() {
		StlTri inX0 = new StlTri(new Point3D(0, 0, 0), new Point3D(0, 10, 0), new Point3D(0, 0, 10));
		StlTri crossX = new StlTri(new Point3D(1, 1, 1), new Point3D(1, 2, 1), new Point3D(-1, 1, 2));
		assertEquals(0, crossX.leftCollides(inX0, true));
		StlTri inZ0 = new StlTri(new Point3D(0, 0, 0), new Point3D(10, 0, 0), new Point3D(0, 10, 0));
		StlTri crossZ = new StlTri(new Point3D(1, 1, 1), new Point3D(2, 1, 1), new Point3D(1, 2, -1));
		assertEquals(0, crossZ.downCollides(inZ0, true));
	}
}
