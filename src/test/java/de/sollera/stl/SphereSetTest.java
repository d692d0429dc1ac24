package de.sollera.stl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SphereSet's writers and readers, and the operations on a set. */
class SphereSetTest {

	@TempDir
	Path dir;

	SphereSet three() {
		SphereSet s = new SphereSet();
		s.add(new Sphere(0, 0, 0, 5));
		s.add(new Sphere(6, 0, 0, 4));
		s.add(new Sphere(100, 0, 0, 1));
		return s;
	}

	@Test
	void writesIgesWithOneSphereEntityPerSphere() throws Exception {
		Path igs = dir.resolve("s.igs");
		three().writeIges(igs.toString(), "RECV", null, true, "", 2);
		List<String> lines = Files.readAllLines(igs);
		int[] count = new int[128];
		for (String l : lines) {
			assertEquals(80, l.length(), l);
			count[l.charAt(72)]++;
			assertEquals(count[l.charAt(72)], Integer.parseInt(l.substring(73).trim()), l);
		}
		assertEquals(6, count['D']);
		assertEquals(3, count['P']);
		String global = "";
		for (String l : lines)
			if (l.charAt(72) == 'G')
				global += l.substring(0, 72).trim();
		assertTrue(global.startsWith("1H,,1H;,5Hs.igs,5Hs.igs,24Hde.sollera.stl.SphereSet,"), global);
		assertTrue(global.contains(",4HRECV,1.0,2,2HMM,") && global.endsWith(";"), global);

		double[][] expect = { { 5, 0, 0, 0 }, { 4, 6, 0, 0 }, { 1, 100, 0, 0 } };
		for (int e = 0; e < 3; e++) {
			String d1 = lines.get(count['S'] + count['G'] + 2 * e), d2 = lines.get(count['S'] + count['G'] + 2 * e + 1);
			assertEquals("158", d1.substring(0, 8).trim());
			assertEquals("2", d2.substring(16, 24).trim());
			String p = lines.get(count['S'] + count['G'] + count['D'] + Integer.parseInt(d1.substring(8, 16).trim()) - 1);
			assertEquals(2 * e + 1, Integer.parseInt(p.substring(65, 72).trim()));
			String[] par = p.substring(0, 64).trim().replace(";", "").split(",");
			assertEquals("158", par[0]);
			for (int k = 0; k < 4; k++)
				assertEquals(expect[e][k], Double.parseDouble(par[k + 1]));
		}
		assertEquals(String.format("S%7dG%7dD%7dP%7d", 1, count['G'], 6, 3), lines.get(lines.size() - 1).substring(0, 32));
	}

	@Test
	void writesTextReadBackVrmlAndParasolid() throws Exception {
		SphereSet s = three();
		Path txt = dir.resolve("s.txt");
		s.writeTxt(txt.toString(), "set", null, true, "", 2);
		assertEquals(s.sphs.toString(), new SphereSet(txt.toString()).sphs.toString());
		assertEquals(0, new SphereSet(txt.toString(), 1).sphs.size());

		s.writeVrml(dir.resolve("s.wrl").toString(), "set", null, true, "", 1);
		String wrl = Files.readString(dir.resolve("s.wrl"));
		assertEquals(3, wrl.split("diffuseColor 0 1 0").length - 1);
		assertTrue(wrl.contains("translation 100.0 0.0 0.0") && wrl.contains("radius 4.0"));

		s.writeXT(dir.resolve("s.x_t").toString(), "box");
		List<String> xt = Files.readAllLines(dir.resolve("s.x_t"));
		assertTrue(xt.get(4).startsWith("**PART3;CONTAINER=box;SPHERES=3;"));
		assertTrue(xt.get(7).startsWith("53 2 1 0  0 3 0 0 + 0.000000 0.000000 0.000000 5.000000 "), xt.get(7));
		assertEquals("1 0", xt.get(xt.size() - 1));
	}

	@Test
	void skipsDataLinesBeforeAnyMarkerAndReadsByMask() throws Exception {
		Path txt = Files.writeString(dir.resolve("m.txt"), "1 1 1 1\n# VIPER_LVC_INSPHERES\n2 2 2 2\n"
				+ "# VIPER_LVC_OUTSPHERES\n3 3 3 3\n");
		assertEquals(2, new SphereSet(txt.toString()).sphs.size());
		assertEquals(2.0, new SphereSet(txt.toString(), 1).sphs.firstElement().radius);
		assertEquals(3.0, new SphereSet(txt.toString(), 2).sphs.firstElement().radius);
	}

	@Test
	void clustersRemovesSmallAndOverlapping() {
		Vector<SphereSet> clus = three().clusters(0.0);
		assertEquals(2, clus.size());
		assertEquals(2, clus.get(0).sphs.size());

		SphereSet s = three();
		assertArrayEquals(new int[] { 1, 2 }, s.rmSmall(3.0));
		assertEquals(2, s.sphs.size());

		SphereSet others = new SphereSet();
		others.add(new Sphere(10, 0, 0, 1));
		s.zeroOverlap(others, 0.0);
		assertEquals(1, s.sphs.size());
		assertEquals(5.0, s.sphs.firstElement().radius);
	}

	@Test
	void parasolidEndsTheAttributeChainAndKeepsTheDecimalPointInAnyLocale() throws Exception {
		Meshes.inGermanLocale(() -> three().writeXT(dir.resolve("s.x_t").toString(), "box"));
		List<String> xt = Files.readAllLines(dir.resolve("s.x_t"));
		assertTrue(xt.get(7).contains(" + 0.000000 0.000000 0.000000 5.000000 "), xt.get(7));
		// the attributes at 3, 5 and 7 each name the next one, the last one none
		assertTrue(xt.get(8).startsWith("91 3 2 8 0 0 0 5 0 0 "), xt.get(8));
		assertTrue(xt.get(12).startsWith("91 7 6 8 0 0 0 0 5 0 "), xt.get(12));
	}
}
