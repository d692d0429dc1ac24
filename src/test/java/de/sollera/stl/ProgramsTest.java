package de.sollera.stl;

import static de.sollera.stl.Meshes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs other than the STL tool, run through their mains. */
class ProgramsTest {

	@TempDir
	Path dir;

	@Test
	void sphereSetWritesCutIcosahedraAndVrml() throws Exception {
		Path txt = Files.writeString(dir.resolve("spheres.txt"),
				"# VIPER_LVC_INSPHERES 2\n0 0 0 5\n6 0 0 5\n");
		SphereSet.main(new String[] { txt.toString(), "2" });
		StlF both = read(dir.resolve("spheres.stl"));
		double one = new StlF(Icosa.toStlSplitS(new Sphere(0, 0, 0, 5), 2), "").volume();
		// two subdivided icosahedra, less what each loses where the spheres overlap
		assertTrue(both.volume() > 1.5 * one && both.volume() < 1.9 * one, "" + both.volume());
		assertTrue(both.bb.bb[0].coo[0] < -4.9 && both.bb.bb[1].coo[0] > 10.9);
		String wrl = Files.readString(dir.resolve("spheres.wrl"));
		assertTrue(wrl.startsWith("#VRML V2.0 utf8"));
		assertEquals(2, wrl.split("geometry Sphere \\{ radius 5.0").length - 1);
		assertTrue(wrl.contains("translation 6.0 0.0 0.0"));
	}

	@Test
	void icosaPrintsVolumesAndWritesGeodesicSpheres() throws Exception {
		for (int s = 1; s < 30; s++)
			Files.deleteIfExists(Path.of("IcosaSplit" + s + ".stl"));
		String[] lines = run(() -> Icosa.main(new String[0]))[0].trim().split("\\R");
		assertEquals(29, lines.length);
		for (int s = 1; s < 30; s++) {
			String[] col = lines[s - 1].split(" ");
			assertEquals("" + s, col[0]);
			assertEquals(Icosa.fillV[s], Double.parseDouble(col[2]), 1e-6);
			assertEquals(Double.parseDouble(col[1]) * 0.75 / Math.PI, Double.parseDouble(col[2]), 1e-12);
		}
		assertEquals(20 * 29 * 29, read(Path.of("IcosaSplit29.stl")).trias.size());
	}

	@Test
	void tetraWritesARegularTetrahedron() throws Exception {
		Files.deleteIfExists(Path.of("Tetra2.stl"));
		Tetra.main(new String[] { "2.5" });
		StlF t = read(Path.of("Tetra2.stl"));
		assertEquals(4, t.trias.size());
		assertEquals(Math.pow(2.5, 3) / (6 * Math.sqrt(2)), t.volume(), 1e-5);
		assertEquals(new Tetra(2.5).volume(), t.volume(), 1e-5);
		assertEquals(1 / (6 * Math.sqrt(2)), new Tetra(1).volume(), 1e-12);
	}

	@Test
	void wynnPrintsTheLimitOfItsSeries() throws Exception {
		double limit = Double.parseDouble(run(() -> Wynn.main(new String[0]))[0].trim());
		assertEquals(2 - Math.sqrt(2), limit, 1e-5);
	}

	@Test
	void stlReportsVolumeAreaAndThePartBelowAPlane() throws Exception {
		Files.createDirectories(Path.of("/tmp/demo"));
		Files.deleteIfExists(Path.of("/tmp/demo/tst.stl"));
		Path in = writeAscii(dir.resolve("big.stl"), box(0, 0, 0, 1200, 1000, 1200));
		String out = run(() -> Stl.main(new String[] { in.toString() }))[0];
		assertTrue(out.contains("volume 1.44E9"), out);
		assertTrue(out.contains("area 7680000.0"), out);
		assertTrue(out.contains("liq ") && out.contains("immersed area "), out);
		for (String f : new String[] { "tstF.gp", "tst.gp", "tst.stl" })
			assertTrue(Files.exists(Path.of("/tmp/demo", f)), f);
		assertTrue(new Stl("/tmp/demo/tst.stl").volume() < 1.44E9);
	}

	@Test
	void stlFReportsVolumeAndArea() throws Exception {
		Path in = writeBin(dir.resolve("box.stl"), box(0, 0, 0, 2, 3, 4));
		String out = run(() -> StlF.main(new String[] { in.toString() }))[0];
		assertTrue(out.contains("volume 24.0"), out);
		assertTrue(out.contains("surface area 52.0"), out);
	}
}
