package de.sollera.stl;

import static de.sollera.stl.Meshes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** StlF.visibleHull by rays and by cross sections, and the area-binned probe. */
class VisibleHullTest {

	@TempDir
	Path dir;

	SphereSet twoSpheres() {
		SphereSet s = new SphereSet();
		s.add(new Sphere(2, 5, 5, 3));
		s.add(new Sphere(8, 5, 5, 3));
		return s;
	}

	StlF cube() throws Exception {
		return read(writeBin(dir.resolve("cube.stl"), box(0, 0, 0, 10, 10, 10)));
	}

	@Test
	void raysFromTheCentresReachEveryFaceOfTheCube() throws Exception {
		for (int resol = 0; resol < 2; resol++) {
			StlF hull = cube().visibleHull(twoSpheres(), resol, 0.0, false, dir.resolve("r.stl").toString(), 0,
					null, 0, 0, null);
			assertEquals(12, hull.trias.size(), "resol " + resol);
			assertEquals(1000, hull.volume(), 1e-3);
		}
	}

	@Test
	void crossSectionsReportVolumesAndWritePostScriptPdfAndVrml() throws Exception {
		double[] nStat = new double[2];
		String oName = dir.resolve("hull.stl").toString();
		String out = run(() -> cube().visibleHull(twoSpheres(), 1, 1.0, true, oName, 0, nStat, 0x2a, 0, null))[0];

		Matcher m = Pattern.compile("Cumulative volume cross sections in plane \\d (\\S+) liters").matcher(out);
		double[] vol = new double[3];
		for (int i = 0; i < 3; i++) {
			assertTrue(m.find(), out);
			vol[i] = Double.parseDouble(m.group(1)) * 1e6;
		}
		assertEquals(Arrays.stream(vol).average().getAsDouble(), nStat[0], 1e-6);
		assertEquals(new Stat(vol).std(), nStat[1], 1e-6);
		assertEquals(1000, vol[1], 1e-6);

		Matcher n = Pattern.compile("Mean of 3 cumulative volumes from (\\d+) cross sections").matcher(out);
		assertTrue(n.find(), out);
		int sections = Integer.parseInt(n.group(1));

		String ps = Files.readString(dir.resolve("hull.ps"));
		assertTrue(ps.startsWith("%!PS-Adobe-2.0") && ps.endsWith("%%EOF\n"));
		assertEquals(sections, ps.split("%%Page: ").length - 1);
		assertTrue(Files.readString(dir.resolve("hull.wrl")).startsWith("#VRML V2.0 utf8"));
		try (PDDocument pdf = Loader.loadPDF(dir.resolve("hull.pdf").toFile())) {
			assertEquals(sections, pdf.getNumberOfPages());
			PDFTextStripper text = new PDFTextStripper();
			text.setStartPage(2);
			text.setEndPage(2);
			String page = text.getText(pdf);
			assertTrue(page.contains("xy plane slice z=") && page.contains("cumulative volume"), page);
			assertTrue(page.contains("10"), page);
		}
	}

	@Test
	void tenAreaBinsProbeTheLargestTriangles() throws Exception {
		StlF slab = read(writeBin(dir.resolve("slab.stl"), box(0, 0, 0, 10, 10, 20)));
		SphereSet s = new SphereSet();
		s.add(new Sphere(5, 5, 10, 4));
		for (int in2D : new int[] { 0, 5 }) {
			int[] flags = new int[slab.trias.size()];
			Arrays.fill(flags, Integer.MAX_VALUE);
			slab.allVisible(s, null, flags, 0, 0.0, in2D);
			for (int i = 0; i < flags.length; i++)
				assertNotEquals(Integer.MAX_VALUE, flags[i], "triangle " + i + " of area " + slab.trias.get(i).area());
		}
	}

	@Test
	void crossSectionFilesKeepTheDecimalPointInAnyLocale() throws Exception {
		String oName = dir.resolve("de.stl").toString();
		inGermanLocale(() -> cube().visibleHull(twoSpheres(), 0, 1.0, true, oName, 0, new double[2], 0x2a, 0, null));
		Pattern comma = Pattern.compile("\\d,\\d");
		assertFalse(comma.matcher(Files.readString(dir.resolve("de.wrl"))).find());
		try (PDDocument pdf = Loader.loadPDF(dir.resolve("de.pdf").toFile())) {
			for (PDPage page : pdf.getPages()) {
				String content = new String(page.getContents().readAllBytes());
				assertTrue(content.contains(" m ") && !comma.matcher(content).find(), content);
			}
		}
	}

	@Test
	void aRepeatedProbeRecordsTrianglesThatAnEarlierOneLeftUnseen() throws Exception {
		StlF slab = read(writeBin(dir.resolve("slab.stl"), box(0, 0, 0, 10, 10, 20)));
		int[] flags = new int[slab.trias.size()];
		Arrays.fill(flags, Integer.MAX_VALUE);
		for (double z : new double[] { 17, 3 }) {
			SphereSet s = new SphereSet();
			s.add(new Sphere(5, 5, z, 4));
			slab.allVisible(s, null, flags, 0, 0.0, 0);
		}
		for (int i = 0; i < flags.length; i++)
			if (slab.trias.get(i).cm()[2] == 0)
				assertEquals(1, flags[i], "bottom triangle " + i);
	}

	@Test
	void chainsSegmentsAcrossGapsKeepingBothEndsOfEachJoint() {
		Vector<LineSeg2D> s = new Vector<>();
		s.add(new LineSeg2D(1.1, 0, 2, 0));
		s.add(new LineSeg2D(2.1, 0, 3, 0));
		s.add(new LineSeg2D(0, 0, 1, 0));
		StringBuilder xs = new StringBuilder();
		for (PointVec2D p : new PolyLine2D(s, 0.01).pts.firstElement().vert)
			xs.append(p.x).append(' ');
		assertEquals("0.0 1.0 1.1 2.0 2.1 3.0 ", xs.toString());
	}
}
