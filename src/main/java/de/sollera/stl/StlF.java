package de.sollera.stl;

import de.sollera.util.RegulTics;

import gnu.jpdf.PDFCatalog;
import gnu.jpdf.PDFDocument;
import gnu.jpdf.PDFInfo;
import gnu.jpdf.PDFPage;
import gnu.jpdf.PDFStream;

import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.security.ProviderException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A triangle mesh read from or written to STL, with its bounding box and a per-triangle visibility
 * record. Cuts, rotations and slices return new objects; uniq and splitLargAr change this one in
 * place.
 */
public class StlF {
  public Vector<StlTriF> trias;
  public Bbox3D bb;
  public String name;
  
  /**
   * One entry per triangle, kept parallel to trias. Integer.MAX_VALUE means not probed yet, 0
   * means probed and not seen, and any other value means seen, negative when seen from the back
   * side. The 3D probes store the 1-based sphere index; the cross-section probes store plus or
   * minus 1. Null until a visibility method allocates it.
   */
  public int[] visFlags;
  /**
   * The tolerance for uniq, set by updateBb. It is zero for an object made by the empty
   * constructor until updateBb runs.
   */
  public float epsResol;
  
  
  /**
   * When false, the batch writers leave an existing output file untouched.
   */
  public boolean BATCH_OVERWRITE;

  public final double STL_VRML_SCAL = 1.0;

  /** Uses every ALL_VISIBLE_MODth triangle per pass in the allVisible functions. */
  private int ALL_VISIBLE_MOD = 5;
 
  /**
   * @param t the triangles of the new {@link StlF}
   * @param n the name of the new {@link StlF}
   */
  public StlF(final Vector<StlTriF> t, final String n) {
    // The triangle references are shared with t; only the vector is new. No deduplication is done,
    // unlike in the file constructor.
    trias = new Vector<StlTriF>(t.size());
    trias.addAll(t);
    name = n;
    updateBb();
    BATCH_OVERWRITE = false;
    visFlags = null;
  } /* StlF(Vector, String) */
 
  public StlF(final StlTri[] t, final String n) {
    trias = new Vector<StlTriF>(t.length);
    for(int i=0; i<t.length; i++)
     trias.add(new StlTriF(t[i]));
    name = n;
    updateBb();
    BATCH_OVERWRITE = false;
    visFlags = null;
  } /* StlF(StlTri[], String) */
  
  /**
   * Creates an {@link de.sollera.stl.StlF} from the concatenation of two vectors 
   * of triangles.
   * @param a the first set of triangles in the {@link StlF}
   * @param b the second set of triangles in the {@link StlF}
   * @param n the name of the new {@link StlF}
   */
  public StlF(final Vector<StlTriF> a, final Vector<StlTriF> b, final String n) {
    trias = new Vector<StlTriF>(a.size() + b.size());
    trias.addAll(a);
    trias.addAll(b);
    name = n;
    updateBb();
    BATCH_OVERWRITE = false;
    visFlags = null;
  } /* StlF(Vector, Vector, String) */
  
  /**
   * Creates an empty, unnamed {@link StlF}.
   */
  public StlF() {
    name = new String("");
    trias = new Vector<StlTriF>();
    bb = new Bbox3D();
    BATCH_OVERWRITE = false;
    visFlags = null;
  } /* StlF() */
  
  /**
   * @param filename connected to the StlF object.
   * @throws FileNotFoundException thrown if the input file is missing
   * @throws ProviderException if the file is too short or malformed
   * @throws IOException when reading the input file.
   */
  public StlF(final String filename) throws FileNotFoundException, ProviderException, IOException {
    int i;
    
    // The first 80 characters are read as text only to tell ASCII from binary; each reader opens
    // the file again afterwards.
    FileReader fr = new FileReader(filename);
    BufferedReader br = new BufferedReader(fr);
    char[] name = new char[80];
    try {
      i = br.read(name,0,80);
    }
    catch(IOException err) {
      br.close();
      throw new ProviderException(err.toString() + ". Invalid STL file " + filename
                + " (Less than 5 bytes)");
    }
    // Five characters are needed to test for the word solid.
    if(i<5) {
      br.close();
      throw new ProviderException("Invalid STL file " + filename + " (Less than 5 bytes)");
    }
    trias = new Vector<StlTriF>();
    if(Character.toLowerCase(name[0])=='s' && Character.toLowerCase(name[1])=='o'
      && Character.toLowerCase(name[2])=='l' && Character.toLowerCase(name[3])=='i'
      && Character.toLowerCase(name[4])=='d' && !binaryLength(filename)) { // ASCII file
      br.close();
      fr.close();
      // Offset 5 skips "solid". The 75 characters may run into the following lines, hence the
      // split, which leaves an empty name when "solid" stands alone.
      this.name = new String(name,5,75);
      String[] lines = this.name.split("[\\r\\n]+"); // appears that a \n occurs with STLs first line.
      this.name = lines[0].trim();
      readCtorAsc(filename);
    }
    else { // Binary file
      br.close();
      fr.close();
      // trim also removes the NUL padding of a binary header, since it strips every character up
      // to U+0020.
      this.name = new String(name,0,80).trim();
      readCtorBin(filename);
    }
    // updateBb must run before uniq, because it sets the epsResol tolerance that uniq uses.
    updateBb();
    uniq();
    BATCH_OVERWRITE = false;
    visFlags = null;
  } /* StlF(String) */

  /**
   * @param filename connected to the STL file of ascii format.
   * @throws FileNotFoundException thrown if the input file is missing
   * @throws IOException when reading the input file.
   */
  private void readCtorAsc(final String filename) throws FileNotFoundException, IOException {
    FileReader fr = new FileReader(filename);
    BufferedReader br = new BufferedReader(fr);
    Point3F[] p3f = new Point3F[3];
    int readPt=0;
    // Skips the solid line. Facet normals in the file are ignored.
    br.readLine(); // "solid"
    try {
      for(;;) {
        String line = br.readLine();
        // At end of file readLine returns null and contains throws. That exception, like any
        // other, ends the read and keeps the triangles collected so far.
        if(line.contains("endsolid"))
          return;
        else if(line.contains("facet normal"))
          ;
        else if(line.contains("endfacet"))
          ;
        else if(line.contains("outer loop"))
          readPt = 0;
        else if(line.contains("endloop")) {
          // Only loops with exactly three vertices become triangles.
          if(readPt==3) {
            StlTriF trif = new StlTriF(p3f[0], p3f[1], p3f[2]);
            trias.add(trif);
          }
          readPt=0;
        }
        else {
          int q;
          if((q=line.indexOf("vertex"))>=0) {
            // The text after the keyword holds three numbers separated by any whitespace, e.g.
            // "vertex 1 2.5 -3".
            String[] str = line.substring(q+6).trim().split("\\s+");
            if(str.length>=3)
              p3f[readPt] = new Point3F(new Double(str[0]), new Double(str[1]), new Double(str[2]));
            readPt++;
          }
        }
      }
    }
    catch(Exception e) {
      return;
    }
    finally {
      br.close();
    }
  } /* readCtorAsc */

  /**
   * Many binary files also begin with the word solid, so the length tells them apart.
   * @param filename connected to the STL file.
   * @return true if the file holds 84 bytes and 50 for each triangle counted in bytes 80..83, in
   *         either byte order.
   * @throws IOException when reading the input file.
   */
  static boolean binaryLength(final String filename) throws IOException {
    try(RandomAccessFile raf = new RandomAccessFile(filename, "r")) {
      if(raf.length()<84)
        return false;
      raf.seek(80);
      int cnt = raf.readInt();
      return raf.length()==84+50*Integer.toUnsignedLong(cnt)
          || raf.length()==84+50*Integer.toUnsignedLong(Integer.reverseBytes(cnt));
    }
  } /* binaryLength */

  /**
   * @param filename connected to the STL file of binary format.
   * @throws FileNotFoundException thrown if the input file is missing
   * @throws ProviderException if the header or the triangle count cannot be read.
   */
  private void readCtorBin(final String filename) throws FileNotFoundException, ProviderException, IOException {
    int i, t, c, v, b, q;
    boolean intel;
    
    FileInputStream fi = new FileInputStream(filename);
    try {
      fi.skip(80);
    }
    catch(IOException err) {
      fi.close();
      throw new ProviderException(err.toString() + ". Invalid STL file length < 84 bytes");
    }
    byte[] cnt = new byte[4];
    try {
      i = fi.read(cnt,0,4);
    }
    catch(IOException err) {
      fi.close();
      throw new ProviderException("Invalid STL file " + filename + " (Invalid count of triangles))");
    }
    if(i<4) {
      fi.close();
      throw new ProviderException("Invalid STL file " + filename + " (Invalid count of triangles)");
    }
    // t reads the count big-endian and q reads it little-endian. A count of 1 stored
    // little-endian, bytes 01 00 00 00, gives q=1 and t=16777216; stored big-endian, it gives t=1
    // and q=16777216. Ties choose little-endian.
    t = ((int)(cnt[0]&0xFF))<<24 | ((int)(cnt[1]&0xFF))<<16
          | ((int)(cnt[2]&0xFF))<<8 | (int)(cnt[3]&0xFF);
    q = ((int)(cnt[3]&0xFF))<<24 | ((int)(cnt[2]&0xFF))<<16 
          | ((int)(cnt[1]&0xFF))<<8 | (int)(cnt[0]&0xFF);
    // the smaller non-negative count decides the byte order
    intel = true;
    if(q<0)
      intel = false;
    else if(t<0 || t>=q)
      intel = true; // guess little endian anyway
    else
      intel = false; 
    
    // Each 50-byte record holds the normal in bytes 0..11, which are skipped, then three vertices
    // of three floats in bytes 12..47, then an attribute word in bytes 48..49.
    byte coo[] = new byte[50];
    // The header count only picks the byte order. t is reused to count the records actually read,
    // and reading stops at the first short or failing read.
    t=0;
    while(true) {
      try {
        i = fi.read(coo,0,50);
      }
      catch(IOException err) {
        break;
      }
      if(i<50)
        break;
      Point3F[] corners = new Point3F[3];
      for(v=0; v<3; v++) {
        float[] fc = new float[3];
        for(c=0; c<3; c++) {
          int bits=0;
          // Vertex v, coordinate c starts at byte 12+12*v+4*c; for example v=2, c=1 gives bytes
          // 40..43. The detected order decides which of the four bytes is least significant.
          if(intel)
            for(b=0; b<4; b++) 
              bits |= ((int)(coo[12+b+12*v+4*c] & 0xFF))<<(8*b);
            else 
              for(b=0; b<4; b++)
                bits |= ((int)(coo[12+b+12*v+4*c] & 0xFF))<<(8*(3-b));
          fc[c] = Float.intBitsToFloat(bits);
        }
        corners[v] = new Point3F(fc);
      }
      // The attribute word is combined low byte first, whatever byte order was detected.
      short col = (short)( (coo[48] & 0xFF) | ((short)(coo[49]<<8)) );
      StlTriF trif = new StlTriF(corners[0], corners[1], corners[2], col);
      trias.add(trif);
      t++;
    }
    fi.close();
  } /* readCtorBin */

  /**
   *    @return an array of eighty bytes from the STLs header name, 
   *            followed by four using the number of triangles; 
   *            each triangle requires fifty more bytes
   *    @throws IOException if the byte array is too short.
   */
  public byte[] toByteArray() throws IOException {
    int i,j;
    
    byte zeroByte[] = new byte[1];
    zeroByte[0] = 0x000;
    // The size is 84 bytes plus 50 per triangle, e.g. 184 for two triangles.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(84+50*trias.size());
    // The name is encoded with the platform charset and cut after 80 bytes; shorter names are
    // padded with zero bytes.
    byte[] title = name.getBytes();
    for(i=0; i<title.length && i<80; i++)
      outputStream.write(title[i]);
    
    for(i=title.length; i<80; i++)
      outputStream.write(zeroByte);
    
    outputStream.write(Stl.int2Byte(trias.size()));
    for(i=0; i<trias.size(); i++) {
      // Normals come from getNorm, since the readers pass no normal to the triangles.
      float[] norm = trias.elementAt(i).getNorm();
      for(j=0; j<3; j++) 
        outputStream.write(Stl.int2Byte(Float.floatToRawIntBits(norm[j])));  
      for(j=0; j<3; j++)
        for(int k=0; k<3; k++)
          outputStream.write(Stl.int2Byte(Float.floatToRawIntBits(trias.elementAt(i).pts[j].coo[k])));
      outputStream.write(Stl.short2Byte(trias.elementAt(i).col));
    }
    return outputStream.toByteArray();
  } /* toByteArray() */
  
  /**
   * @param filename Name of the output file.
   * @param asTxt If true, then save through a Txt2File instance, else write directly in batch mode. 
   */
  public void writeAscii(final String filename, final boolean asTxt) {
    // asTxt saves through a Txt2File instance; otherwise an existing file is replaced only when
    // BATCH_OVERWRITE is set. Errors are printed, not thrown.
    if(asTxt)
      new Txt2File(this.toString(), "", filename);
    else
      try {
        File ff = new File(filename);
        if(!ff.exists() || BATCH_OVERWRITE)
          Txt2File.writeTxt(this.toString(), filename);
      }
    catch(Exception e) {
      e.printStackTrace();
    }
  } /* writeAscii */

  /**
   * @param filename Name of the output file.
   * @param asTxt If true, then save through a Txt2File instance, else write directly in batch mode. 
   */
  public void writeBin(final String filename, final boolean asTxt) {
    // In the asTxt path, errors open a modal error dialog. In batch mode an existing file is
    // reported and kept unless BATCH_OVERWRITE is set, and errors are printed.
    if(asTxt)
      try {
        byte[] output = toByteArray();
        new Txt2File(output, "", filename);
      }
      catch (Exception e) {
        JOptionPane pane = new JOptionPane(e.toString(), JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(null, "StlF.writeBin " + filename);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
      }
    else {
      try {
      File ff = new File(filename);
      if(ff.exists() && !BATCH_OVERWRITE)
        System.out.println(filename + " with " + trias.size() + " triangles not written, batch mode.");
      else
        Txt2File.writeBin(toByteArray(), filename);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  } /* writeBin */

  /**
   @return a String in ASCII STL format that represents the objects triangles.
  */
  @Override
  public String toString() {
    
    // The layout matches what readCtorAsc parses: one keyword per line, and vertex lines with
    // three numbers.
    String lineSep = System.getProperty("line.separator");
    StringWriter sw = new StringWriter();
    BufferedWriter out = new BufferedWriter(sw);
    int i, j, k;
    try {
      out.write("solid "+name+lineSep);
      for(i=0; i<trias.size(); i++) {
        out.write("facet normal");
        float[] norm = trias.elementAt(i).getNorm();
        for(j=0; j<3; j++)
          out.write(" " + norm[j]);	 
        out.newLine();
        out.write("outer loop");
        out.newLine();
        for(j=0; j<3; j++) {
          out.write("vertex");
          for(k=0; k<3; k++)
            out.write(" " + trias.elementAt(i).pts[j].coo[k]);
          out.newLine();
        }
        out.write("endloop");
        out.newLine();
        out.write("endfacet");
        out.newLine();
      }
      out.write("endsolid " + name);
      out.newLine();
      out.flush();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return sw.toString();
  } /* toString() */

  /**
   * @param filename connected to the output file.
   * @param step write only every n'th triangle.
   * @throws IOException when writing the output file.
   */
  public void writeGPlot(final String filename, final int step) throws IOException {
    // step must be at least 1, since i advances by step. Without triangles bb.bb is null, and the
    // bounding box line is left out.
    int i;
    
    FileWriter fw = new FileWriter(filename);
    BufferedWriter bw = new BufferedWriter(fw);
    String cmt = "#" + " " + trias.size() + " " + "triangles." + "\r\n";
    if(bb.bb!=null) {
      cmt += "#" + " " + "bounding box x" + " " + bb.bb[0].coo[0] + " .. " + bb.bb[1].coo[0];
      cmt += " " + "y" + " " + bb.bb[0].coo[1] + " .. " + bb.bb[1].coo[1] 
          + " " + "z" + " " + bb.bb[0].coo[2] + " .. " + bb.bb[1].coo[2];
    }
    bw.write(cmt, 0, cmt.length());
    bw.newLine();
    for(i=0; i<trias.size(); i+=step) {
      bw.write("#"+" "+i);
      bw.newLine();
      String str = trias.elementAt(i).toPltString();
      bw.write(str);
      bw.newLine();
      bw.newLine();
    }
    bw.close();
    fw.close();
  } /* writeGPlot(String, int) */

  /**
   * Updates the Stl objects Bbox3D.
   */
  private void updateBb() {
    bb=new Bbox3D();
    for(int i=0; i<trias.size(); i++)
      bb.extend(trias.elementAt(i));
    if(bb.bb!=null) {
      // The tolerance comes from the longest box extent: extents 100, 200 and 330 give 330 /
      // 3.3E07 = 1E-05.
      epsResol = (float)(bb.bb[1].coo[0] - bb.bb[0].coo[0]); 
      epsResol = Math.max(epsResol, (float)(bb.bb[1].coo[1] - bb.bb[0].coo[1]));
      epsResol = Math.max(epsResol, (float)(bb.bb[1].coo[2] - bb.bb[0].coo[2]));
      epsResol = (float)(epsResol / 3.3E07);
    }
    else
      epsResol = Float.MAX_VALUE;
  } /* updateBb() */

  /**
   * @param add the StlF whose triangles are appended to this one.
   */
  public void add(final StlF add) {
    trias.addAll(add.trias);
    updateBb();
  } /* add(StlF) */

  /**
   * @return one StlF per run of consecutive triangles of equal colour, in file order.
   */
  public Vector<StlF> sortColor() {
    Vector<StlF> sorted = new Vector<StlF>();
    Vector<StlTriF> run = new Vector<StlTriF>();
    short colorAll = 0;
    for(StlTriF trif : trias) {
      if(trif.col!=colorAll) {
        if(run.size()>0)
          sorted.add(new StlF(run, name));
        run.clear();
        colorAll = trif.col;
      }
      run.add(trif);
    }
    if(run.size()>0)
      sorted.add(new StlF(run, name));
    return sorted;
  } /* sortColor() */

  /**
   * @param n number of parts
   * @return n StlF of nearly equal triangle counts, in file order, each with this name.
   */
  public StlF[] split(final int n) {
    StlF[] parts = new StlF[n];
    for(int i=0; i<n; i++)
      parts[i] = new StlF(new Vector<StlTriF>(trias.subList(i*trias.size()/n, (i+1)*trias.size()/n)), name);
    return parts;
  } /* split(int) */

  /**
   * @return the total area over the objects triangles.
   */
  public double area() {
    double ret=0.0;
    for(StlTriF trif : trias)
      ret += trif.area();
    return ret;
  } /* area() */

  /**
   * @return a 2-element array of the minimum and the maximum of the objects triangle areas.
   */
  public double[] areaRange() {
    double[] ret = new double[2];
    // Empty input returns {+infinity, 0}. The maximum starts at 0 because areas are not negative.
    ret[0] = Double.POSITIVE_INFINITY;
    ret[1] = 0.0;
    for(StlTriF trif : trias) {
      ret[0] = Math.min(ret[0], trif.area());
      ret[1] = Math.max(ret[1], trif.area());
    }
    return ret;
  } /* areaRange() */

  /**
   * @param ind the triangle indices relative to the objects StlF.
   * @return a 2-element array of the minimum and the maximum of the 
   * objects triangle areas, only given by their array indices.
   */
  public double[] areaRange(final int[] ind) {
    // Every entry of ind must be a valid triangle index.
    double[] ret = new double[2];
    ret[0] = Double.POSITIVE_INFINITY;
    ret[1] = 0.0;
    for(int i=0; i<ind.length; i++) {
      double ar = trias.elementAt(ind[i]).area();
      ret[0] = Math.min(ret[0], ar);
      ret[1] = Math.max(ret[1], ar);
    }
    return ret;
  } /* areaRange() */

  /**
   * @param nM plane
   * @return the volume of the object that is cut off from the input plane objects positive side.
   */
  public double volume(final Plane nM) {
    double ret=0.0;
    for(StlTriF trif : trias)
      ret += trif.volume(nM);
    return ret;
  } /* volume(Plane) */

  /**
   @return the objects volume.
  */
  public double volume() {
    double ret=0.0;
    for(StlTriF trif : trias)
      ret += trif.volume();
    return ret;
  } /* volume() */

  /**
   @return the objects volume modified by the (constant) layer thickness.
  */
  public double volume(double thickPerArea) {
    // Subtracts a skin of constant thickness: area 2000 with thickPerArea 0.5 removes 1000.
    return volume() - thickPerArea * area();
  } /* volume(double) */

  /**
   @return the objects volume relative to the center of the bounding box.
  */
  public double volumeCentr() {
    // Subtracts, for each triangle, its area times the dot product of the box center with its
    // normPt, divided by 3. allVisProg reports the difference to volume() as the uncertainty. NaN
    // terms are skipped.
    if(this.trias.size()==0)
      return 0.0;
    double ret = volume();
    Point3D centr = bb.centr();
    for(StlTriF trif : trias) {
      Point3D spt = new Point3D(trif.normPt());
      double tp = trif.area() * centr.dotprod(spt) / 3.0;
      if(!Double.isNaN(tp))
        ret -= tp;
    }
    return ret;
  } /* volumeCentr() */
  
  /**
   * Subtraction of the (untrimmed) halfspace (infinite) from the object. Returns an StlF that does not overlap with the halfspace.
   * @param nM plane of the half that is cut off.
   * @param embed if true, then embed the cross section seams.
   * @return the StlF that is cut off at the input plane objects positive side.
   */
  public StlF minus(final Plane nM, final boolean embed) {
    // The flag reaches the four-argument form as unique; the cross section is always capped here.
    return minus(nM, -1.0, embed);
  } /* minus(Plane) */

  /**
   * Subtraction along all faces of a box.
   * @param bb box whose face planes cut the object one after the other.
   * @param embed if true, then reckon fewer dupl triangles and points.
   * @return what is left after cutting at all planes of the box.
   */
  public StlF minus(final Bbox3D bb, final boolean embed) {
    Plane[] planes = bb.toPlanes();
    StlF[] stl = new StlF[planes.length];
    // The faces are cut one after the other, each result feeding the next. Caps are never added;
    // the flag only selects deduplication. An empty intermediate result returns at once.
    stl[0] = minus(planes[0], -1.0, false, embed);
    for(int i=1; i<planes.length; i++) {
      stl[i] = stl[i-1].minus(planes[i], -1.0, false, embed);
      if(stl[i].trias.size()==0)
        return stl[i];
    }
    return stl[stl.length-1];
  } /* minus(Bbox3D, boolean) */
  
  /**
   * @param nM plane
   * @param epsQuot There might be triangles (like those well inside) that are within this quotient of the maximum length.
   * @param unique if true, then reckon fewer dupl triangles and points. The first triangle found with a set is kept.
   * @return the StlF that is cut off at the positive side of the plane.
   */
  public StlF minus(final Plane nM, final double epsQuot, final boolean unique) {
    return minus(nM, epsQuot, true, unique);
  } /* minus(Plane, double, boolean) */
    
  /**
   * @param nM plane
   * @param epsQuot There might be triangles (like those well inside) that are within this quotient of the maximum length.
   * @param embed if true, then embed the cross section seams.
   * @param unique if true, then reckon fewer dupl triangles and points. The first triangle found with a set is kept.
   * @return the StlF that is cut off at the positive side of the plane.
   */
  public StlF minus(final Plane nM, final double epsQuot, final boolean embed, final boolean unique) {
    StlF strip = new StlF();
    strip.name = name;
    Vector<LineSeg3D> hull;
    // A non-null hull makes each triangle cut record its seam points, which are then triangulated
    // into a cap.
    if(embed)
      hull = new Vector<LineSeg3D>();
    else
      hull = null;
    
    for(StlTriF trif : trias) {
      Vector<StlTriF> v = trif.minus(nM, epsQuot, hull);
      if(v.size()>0)
        strip.trias.addAll(v);
    }
    // The box and epsResol are set before the cap is added, so they come from the cut triangles
    // only, and uniq uses that tolerance.
    strip.updateBb();
    
    if(embed) {
      Vector<StlTriF> cap = new EmbedPolyLine3D(hull, nM).triangulateF();
      if(cap.size()>0)
        strip.trias.addAll(cap);
    }
    
    if(unique)
      strip.uniq();
    
    return strip;
  } /* minus(Plane, double, boolean, boolean) */

  /**
   * Decomposition into two volumes (front and back) that are both closed
   * by the triangulated cross section.
   * @param nM plane
   * @param epsQuot triangles that are within this quotient of the maximum length close to the plane are taken as intersecting it.
   * @param sep offset of the back part along z
   * @param unique if true, then reckon fewer dupl triangles and points. The first triangle found with a set is kept.
   * @return the front part and the back part, the latter shifted by sep along z.
   */
  public StlF[] minus(final Plane nM, final double epsQuot, final double sep, 
                      final boolean unique) {
    StlF[] strip = new StlF[2];
    // Front side without offset
    strip[0] = new StlF();
    strip[0].name = name;
    Vector<LineSeg3D> hull = new Vector<LineSeg3D>();
    
    for(StlTriF trif : trias) {
      Vector<StlTriF> v = trif.minus(nM, epsQuot, hull);
      if(v.size()>0)
        strip[0].trias.addAll(v);
    }
    
    Vector<StlTriF> cap = new EmbedPolyLine3D(hull, nM).triangulateF();
    if(cap.size()>0)
      strip[0].trias.addAll(cap);
    
    strip[0].updateBb();
    if(unique)
      strip[0].uniq();
    
    // Back side offset by depth
    Point3D depth = new Point3D(0.0, 0.0, sep);
    // The back part is cut with the negated plane, so it keeps the other side.
    Plane pl = nM.negate();
    strip[1] = new StlF();
    strip[1].name = name;
    hull = new Vector<LineSeg3D>();
    
    for(StlTriF trif : trias) {
      Vector<StlTriF> v = trif.minus(pl, epsQuot, hull);
      for(int i=0; i<v.size(); i++) {
        StlTriF t2 = v.elementAt(i);
        strip[1].trias.add(t2.translate(depth));
      }
    }
    
    // The front cap is reused for the back part, flipped to face the opposite way and shifted by
    // the same offset as the back triangles.
    if(cap.size()>0) {
      Vector<StlTriF> cap2 = new Vector<StlTriF>();
      for(StlTriF trif : cap)
        cap2.add(trif.flip().translate(depth));
      strip[1].trias.addAll(cap2);
    }
    
    strip[1].updateBb();
    if(unique)
      strip[1].uniq();
    
    return strip;
  } /* minus(Plane, double, double, boolean) */

  /**
   * Retain of this StlF only those elements that are not present 
   * in any of the provided StlFs.
   * @param cutFrom negated objects, from which we are cutting
   * @return what is left
   */
  public StlF minus(final Vector<StlF> cutFrom) {
    Vector<StlTriF> orig = new Vector<StlTriF>();
    for(StlTriF trif : trias) {
      if(trif.isInAny(cutFrom))
        continue;
      orig.add(trif);
    }
    
    // The result is not deduplicated.
    return new StlF(orig, name);
  } /* minus(Vector<StlF>) */

  /**
   * Retain of this StlF only those elements that are not present 
   * in any of the provided StlFs.
   * @param cutFrom negated objects, from which we are cutting
   * @param maxArea respect this maximum triangle size
   * @param minEdge bring it down to this minimum size
   * @return what is left, and those that are a larger subsets of the cut splitted and reassembled
   */
  public Vector<StlTriF> minus(final Vector<StlF> cutFrom, double maxArea, double minEdge) {
    Vector<StlTriF> orig = new Vector<StlTriF>();
    for(StlTriF trif : trias) {
      // Triangles that are small enough, or whose shortest edge is already at minEdge, are tested
      // whole. Larger ones are split first, so only the pieces inside a cut are dropped.
      if(trif.area() <= maxArea || trif.minEdge() <= minEdge) {
        if(trif.isInAny(cutFrom))
          continue;
        orig.add(trif);
      }
      else {
        Vector<StlTriF> twosubs = trif.splitArea(maxArea, minEdge);
        for(StlTriF subtri : twosubs) {
          if(subtri.isInAny(cutFrom))
            continue;
          orig.add(subtri);
        }
      }
    }
    
    return orig;
  } /* minus(Vector<StlF>, double, double) */

  /**
   * Simple check if a point is inside the closed hull.
   * @param a point to be searched in or around the hull.
   * @return true if the hull surrounds the point.
   */
  public boolean contains(final Point3F a) {
    LineSeg3D ab = new LineSeg3D(a, a.add(Point3D.RAND));
    int nx = ab.intercepts(trias);
    // Even-odd rule: an even number of crossings, zero included, means outside. This is only
    // meaningful for a closed surface.
    if(nx % 2 == 0)
      return false;
    return true;
  } /* contains(Point3F) */
  
  /**
   * @param pl plane
   * @return the numbers of those triangles that are hit (partially or touching, but not fully above or below) by the plane.
   */
  public int[] hitByPlaneA(final Plane pl) {
    Vector<Integer> ret = new Vector<Integer>();
    
    for(int i=0; i<trias.size(); i++) {
      StlTriF trif = trias.elementAt(i);
      short numSid = 0;
      for(int k=0; k<3; k++) {
        // Vertices on the plane count as positive. One or two counted vertices mean the triangle
        // straddles or touches the plane; a triangle lying in the plane counts three and is left
        // out.
        if(pl.splitF(trif.pts[k])[1].dotprod(pl.norm)>=0.0)
          numSid++;
      }
      if(numSid==1 || numSid==2)
        ret.add(new Integer(i));
    }
    int[] arr = new int[ret.size()];
    for(int i=0; i<arr.length; i++)
      arr[i] = ret.elementAt(i).intValue();
    return arr;
  } /* hitByPlaneA(Plane) */
  
  /**
   * @param pl plane
   * @return the vector of those triangles that are hit (partially or touching, but not fully above or below) by the plane.
   */
  public Vector<StlTriF> hitByPlane(final Plane pl) {
    // Same test as hitByPlaneA, returning the triangles instead of their indices.
    Vector<StlTriF> ret = new Vector<StlTriF>();
    
    for(StlTriF trif : trias) {
      short numSid = 0;
      for(int k=0; k<3; k++) {
        if(pl.splitF(trif.pts[k])[1].dotprod(pl.norm)>=0.0)
          numSid++;
      }
      if(numSid==1 || numSid==2)
        ret.add(trif);
    }
    return ret;
  } /* hitByPlane(Plane) */
  
  /**
   * Minus Even Odd count.
   * @param eyes the subtracted object
   * @return the parts of this object outside of the other one, and the flipped parts of the other one inside this one
   */
  public Vector<StlTriF> minusEO(StlF eyes) {
    int fp=0;
    Vector<StlTriF> tria1 = new Vector<StlTriF>();
    // Progress is printed at most once a minute; the same timer carries over through all four
    // steps.
    long time = new Date().getTime() / 1000 /* seconds */;
    for(StlTriF othis : trias) {
      tria1.addAll(othis.intersected(eyes.trias));
      long now = new Date().getTime() / 1000;
      if(now - time > 60) {
        System.out.println("have "+ tria1.size() + " " + (fp+1) + " / " + trias.size() + " "
                          + 100*(fp+1)/trias.size() + "% step 1 done");
        time = now;
      }
      fp++;
    }
    
    fp=0;
    Vector<StlTriF> tria2 = new Vector<StlTriF>();
    for(StlTriF oeye : eyes.trias) {
      tria2.addAll(oeye.intersected(trias));
      long now = new Date().getTime() / 1000;
      if(now - time > 60) {
        System.out.println(fp+1 + " / " + eyes.trias.size() + " " 
                          + 100*(fp+1)/eyes.trias.size() + "% step 2 done");
        time = now;
      }
      fp++;
    }
    
    Vector<StlTriF> v = new Vector<StlTriF>();
    v.addAll(tria1);
    v.addAll(tria2);
    StlF dbg = new StlF(v, "");
    String fn = "d:\\users\\someuser\\tmp\\tmpX.stl";
    dbg.writeBin(fn, false);
    
    System.out.println(fn);
    
    v.clear();
    fp=0;
    // Pieces of this object survive when their cmPt lies outside eyes.
    for(StlTriF otr1 : tria1) {
      if(!eyes.contains(otr1.cmPt()))
        v.add(otr1);
      fp++;
      long now = new Date().getTime() / 1000;
      if(now - time > 60) {
        System.out.println(fp + " / " + tria1.size() + " " 
                          + 100*fp/tria1.size() + "% step 3 done");
        time = now;
      }
    }
    
    fp = 0;
    // Pieces of eyes survive, flipped, when their cmPt lies inside this object.
    for(StlTriF otr2 : tria2) {
      if(contains(otr2.cmPt()))
        v.add(otr2.flip());
      fp++;
      
      long now = new Date().getTime() / 1000;
      if(now - time > 60) {
        System.out.println(fp + " / " + tria2.size() + " " 
                          + 100*fp/tria2.size() + "% step 4 done");
        time = now;
      }
    }
    
    return v;
  } /* minusEO(StlF) */
  
  /**
   * @param eyes the spheres
   * @param maxDist max. allowance to correct for numerical errors
   * @return the triangles that are not farther than maxDist from the spheres.
   */
  public Vector<StlTriF> minus(Vector<Sphere> eyes, final double maxDist) {
    Vector<StlTriF> tria = new Vector<StlTriF>();
    // Despite the name, the triangles within maxDist of the spheres are the ones kept.
    for(StlTriF trif : trias) {
      double dist = trif.distance(eyes);
      if(dist<=maxDist)
        tria.add(trif);
    }
    
    return tria;
  } /* minus(Vector<Sphere>, double) */
  
  /**
   * @param eyes the spheres
   * @param maxDist max. allowance to correct for numerical errors
   * @return the triangles that are not farther than maxDist from the spheres.
   */
  public Vector<StlTriF> minus(final SphereSet eyes, final double maxDist) {
    Vector<StlTriF> tria = new Vector<StlTriF>();
    for(StlTriF trif : trias) {
      double dist = trif.distance(eyes);
      if(dist<=maxDist)
        tria.add(trif);
    }
    
    return tria;
  } /* minus(SphereSet, double) */
  
  /**
   * Inside: Returns those parts of the 'inside' that are embedded into (around or on the boundary of) the target.
   * @param insideCand The objects to check of being in (on the boundary or inside of) 'this'
   * @return Yes-list
   */
  public Vector<StlTriF> insideConcav(final StlF insideCand) {
    
    // There is one plane per face of this object, and each candidate is clipped by all of them in
    // turn, so what survives lies on the kept side of every face plane at once.
    Plane[] mPlanes = new Plane[trias.size()];
    for(int i=0; i<trias.size(); i++)
      mPlanes[i] = new Plane(trias.elementAt(i));
    
    // Candidates that are not closer than half the box diagonal to the box center are skipped
    // before clipping.
    double radius = 0.5 * bb.spaceDiag();
    Point3D center = bb.centr();
    
    Vector<StlTriF> ret = new Vector<StlTriF>();
    
    for(StlTriF unknown : insideCand.trias) {
      double dist = unknown.distance(center, radius);
      if(dist>=radius)
        continue;
      
      Vector<StlTriF> disk = new Vector<StlTriF>();
      disk.add(unknown);
      
      for(int i=0; i<mPlanes.length; i++) {
        Vector<StlTriF> discplan = new Vector<StlTriF>();
        for(StlTriF trif : disk) {
          Vector<StlTriF> v = trif.minus(mPlanes[i], -1.0, null);
          discplan.addAll(v);
        }
        
        disk = discplan;
      }
      ret.addAll(disk);
    }
    
    return ret;
  } /* insideConcav(StlF) */
  
  /**
   * Slice into another StlF with applied plane limits.
   * @param zback remove all above this height
   * @param zbase remove all below this height
   * @return the sheet that is left
   */
  public StlF chopSlice(final double zback, final double zbase) {
    double[] pln = new double[4];
    pln[0] = pln[1] = 0.0; 
    pln[2] = -1.0;
    pln[3] = zback;
    // The two planes face opposite ways, so only the slab between zbase and zback remains.
    Plane plnCutAbove = new Plane(pln);
    pln[2] = 1.0;
    pln[3] = -zbase;
    Plane plnCutBelow = new Plane(pln);
    
    StlF sheet = new StlF();
    sheet.name = name;
    
    for(StlTriF trif : trias) {
      Vector<StlTriF> cut1 = trif.minus(plnCutAbove, -1.0, null);
      for(StlTriF t2 : cut1) {
        Vector<StlTriF> cut2 = t2.minus(plnCutBelow, -1.0, null);
        sheet.trias.addAll(cut2);
      }
    }
    sheet.updateBb();
    sheet.uniq();
    
    return sheet;
  } /* chopSlice(double, double) */
  
  /**
   * Slice into another StlF with applied plane limits; this works for tilted
   * plane normals.
   * @param zback offset of the first limiting plane
   * @param zbase offset of the second limiting plane
   * @param normLimit definition of the plane orientation
   * @return the sheet that is left
   */
  public StlF chopSlice(final double zback, final double zbase, final double[][] normLimit) {
    Plane plnCutAbove = new Plane(normLimit, zback).negate();
    Plane plnCutBelow = new Plane(normLimit, zbase);
    
    StlF sheet = new StlF();
    sheet.name = name;
    
    for(StlTriF trif : trias) {
      Vector<StlTriF> cut1 = trif.minus(plnCutAbove, -1.0, null);
      for(StlTriF t2 : cut1) {
        Vector<StlTriF> cut2 = t2.minus(plnCutBelow, -1.0, null);
        sheet.trias.addAll(cut2);
      }
    }
    sheet.updateBb();
    sheet.uniq();
    
    return sheet;
  } /* chopSlice(double, double, double[][]) */
  
  /**
   * @param diff the 3D-offset by which the StlF has to be translated.
   * @return the thus translated StlF.
   */
  public StlF translate(final double[] diff) {
    Vector<StlTriF> transTr = new Vector<StlTriF>(trias.size());
    for(int i=0; i<trias.size(); i++) {
      StlTriF temp = trias.elementAt(i).translate(diff);
      transTr.add(temp);
    }
    return new StlF(transTr, name);
  } /* translate() */

  /**
   * @param cosa cos of the rotational angle in x-y plane with respect to x-axis
   * @param sina sin of the rotational angle in x-y plane with respect to x-axis
   * @return the thus rotated StlF (in positive mathematical sense).
   */
  public StlF rotatez(final double cosa, final double sina) {
    Vector<StlTriF> rotTr = new Vector<StlTriF>(trias.size());
    for(int i=0; i<trias.size(); i++)
      rotTr.add(trias.elementAt(i).rotatez(cosa, sina));
    // Deduplication uses the tolerance of this, unrotated, object.
    StlTriF.uniq(rotTr, epsResol);
    return new StlF(rotTr, name);
  } /* rotatez(double, double) */

  /**
   * @param alpha the rotational angle in x-y plane with respect to x-axis
   * @return the thus rotated StlF (in positive mathematical sense).
   */
  public StlF rotatez(final double alpha) {
    return rotatez(Math.cos(alpha), Math.sin(alpha));
  } /* rotatez(double) */

  /**
   * @param m the 3D-rotational matrix that can consist of 9 or fewer (top-left corner) 3x3 elements.
   * @return the thus rotated StlF.
   */
  public StlF rotate(final double[][] m) {
    Vector<StlTriF> rotTr = new Vector<StlTriF>(trias.size());
    for(int i=0; i<trias.size(); i++)
      rotTr.add(trias.elementAt(i).rotate(m));
    StlTriF.uniq(rotTr, epsResol);
    return new StlF(rotTr, name);
  } /* rotate(double[][]) */

  /**
   * @param a defines the 3D-rotational matrix in Bryant angles.
   * @return the thus rotated StlF.
   */
  public StlF rotateB(final double[][] a) {
    Vector<StlTriF> rotTr = new Vector<StlTriF>(trias.size());
    for(int i=0; i<trias.size(); i++)
      rotTr.add(trias.elementAt(i).rotateB(a));
    StlTriF.uniq(rotTr, epsResol);
    return new StlF(rotTr, name);
  } /* rotateB(double[][]) */

  /**
   *    @return a relocated copy where the bounding box is centered around the origin.
   */
  public StlF center() {
    // Moves the box midpoint to the origin: x from 10 to 30 gives a shift of -20.
    Point3F translz = new Point3F(-0.5*(bb.bb[0].coo[0] + bb.bb[1].coo[0]),
                                -0.5*(bb.bb[0].coo[1] + bb.bb[1].coo[1]),
                                -0.5*(bb.bb[0].coo[2] + bb.bb[1].coo[2]));
    Vector<StlTriF> v = StlTriF.translate(trias, translz);
    StlF ret = new StlF(v, this.name);
    ret.uniq();
    return ret;
  } /* center() */
  
  /**
   * @param pt point for which the distance is to be computed.  
   * @return the minimum distance between a set of 3D-triangles and 
   * a 3D-point.
   */
  public double distance(final Point3D pt) {
    if(trias.size()==0)
      return Double.POSITIVE_INFINITY;
  
    double dist = trias.firstElement().distance(pt);

    // The running minimum is passed as a bound to each triangle.
    for(int i=1; i<trias.size(); i++)
      dist = Math.min(dist, trias.elementAt(i).distance(pt, dist));

    return dist;
  } /* distance(Point3D) */

  /**
   * @param pt for which the distance is to be computed.  
   * @param skipIndex index of the triangle that is left out.
   * @return the minimum distance between a set of 3D-triangles and 
   * a 3D-point.
   */
  public double distance(final Point3D pt, final int skipIndex) {
    // With one triangle or none, nothing would remain after skipping.
    if(trias.size() <= 1)
      return Double.POSITIVE_INFINITY;
  
    double dist = (skipIndex!=0) ? trias.firstElement().distance(pt) 
                                 : trias.elementAt(1).distance(pt);

    for(int i=1; i<trias.size(); i++)
      if(i!=skipIndex)
        dist = Math.min(dist, trias.elementAt(i).distance(pt, dist));

    return dist;
  } /* distance(Point3D, int) */

  /**
   * @param pt the point for that the closest point on the skin is requested.
   * @return The closest point.
   */
  public Point3D closPt(final Point3D pt) {
    if(trias.size()==0)
      return null;
       
    Point3D ret =  trias.firstElement().closPt(pt, -1.0);
    double minDist = ret.distance(pt);
  
    for(int i=1; i<trias.size(); i++) {
      Point3D x2 = trias.elementAt(i).closPt(pt, minDist);
      if(x2==null)
        continue;
      double dSq = x2.distance(pt);
      // An exact hit at distance 0 cannot be beaten and ends the search.
      if(dSq==0.0)
        return x2;
      if(dSq<minDist) {
        minDist=dSq;
        ret = x2;
      }
    }
    return ret;
  } /* closPt(Point3D) */

  /**
   * @param sep separator appended after center and after size.
   * @return a VRML2.0 specific string of the bounding box (by center and size).
   */
  public String vrmlBbox(final String sep) {
    String ibb;
    // Without triangles there is no box, and VRML's defaults stand for none.
    if(bb.bb==null)
      return "";
    ibb = new String("bboxCenter");
    for(int i=0; i<3; i++) {
      float c = (float)(bb.bb[1].coo[i] + bb.bb[0].coo[i]) / 2.0f;
      // Locale.US keeps the decimal point whatever the default locale is.
      ibb += String.format(Locale.US, " %f", STL_VRML_SCAL * c);
    }
    ibb += sep;
    ibb += "bboxSize";
    for(int i=0; i<3; i++) {
      float c = (float)(bb.bb[1].coo[i] - bb.bb[0].coo[i]);
      ibb += String.format(Locale.US, " %f", STL_VRML_SCAL * c);
    }
    ibb += sep;
    return ibb;
  } /* vrmlBbox() */

  /**
   * Repetitive removals of equal triangles or points.
   */
  public void uniq() {
    StlTriF.uniq(trias, epsResol);
  } /* uniq() */

  /**
   * Stores sequence information in visFlags which triangle number first has been hit 
   * by a straight line that is cast from the center in the sphere direction to 
   * the outside. If usability for outside, then unsigned positive, otherwise negative int.
   * @param sphs set of offset spheres with individual radius
   * @param tessel resolution for the icosahedral vertex tessellation; faster for tessel=0.
   * @param oName approximate names of files so that the user can observe the (partial) results during runtime.
   */
  public void visible(final SphereSet sphs, int tessel, final String oName) {
    // Allocated lazily, so flags from earlier calls are kept.
    if(visFlags==null) {
      visFlags = new int[trias.size()];
      for(int i=0; i<visFlags.length; i++)
        visFlags[i] = Integer.MAX_VALUE;
    }
    
    Vector<Sphere> aSph = sphs.sphs;
    long time = new Date().getTime() / 1000 /* seconds */;
    
    Point3F[] st0 = Icosa.vertices(Point3F.ORIG, 1.0 /* radius */, tessel+1);
    for(Point3F s0 : st0) {
      for(int i=0; i<aSph.size(); i++) {
        Sphere sphi = aSph.elementAt(i);
        // The probe segment runs from the sphere center outward, one radius long, along the
        // icosahedron direction.
        Point3D aa = sphi.add(s0, sphi.radius);
        LineSeg3D ls3d = new LineSeg3D(sphi, aa);
        int triIndex = ls3d.firstHit(trias);
        // Only the first sphere to reach a triangle is recorded. Its index is stored 1-based, so 0
        // stays free for probed and unseen.
        if(triIndex>=0 && visFlags[triIndex]==Integer.MAX_VALUE) {
          visFlags[triIndex] = i+1;
          // seen from the back side
          if(s0.dotprod(trias.elementAt(triIndex).normPt()) < 0.0)
            visFlags[triIndex] *= -1;
        }
        
        long now = new Date().getTime() / 1000;
        if(now - time > 90) { 
          allVisProg(visFlags, oName, 0, 0.0, false);
          time = now;
        }
      }
    }
    
  } /* visible(SphereSet, int, String) */

  /**
   * Stores in flags which triangle has been hit first 
   * by a straight line that is cast from the sphere centers to 
   * the triangles, scanned in area ranges. If seen from the outside, then positive, otherwise negative int.
   * @param sphs set of offset spheres with individual radius
   * @param oName approximate names of files so that the user can observe the (partial) results during runtime.
   * @param flags the found hit indices are stored here.
   * @param start first triangle index of the scan; if positive, then all areas are scanned at once.
   * @param reportVol if positive, then the progress reports include volumes.
   * @param mode 5 scans the small areas first and keeps unseen triangles in the progress reports.
   */
  public void allVisible(final SphereSet sphs, final String oName, 
          final int[] flags, final int start, final double reportVol, final int mode) {
    // start>0 scans all areas in one call; otherwise ten area bins are scanned one after the other.
    if(start>0) { 
      allVisible(sphs, oName, flags, areaRange(), start, reportVol, mode);
    }
    else {
      // ten logarithmic area intervals
      double[] areaMinMax = areaRange();
      // The bin floor is at least epsResol squared, so smaller triangles fall below every bin in
      // this mode.
      areaMinMax[0] = Math.max(areaMinMax[0], epsResol*epsResol);
      // This is the ratio of each bin: areas 0.01 .. 100 give (1E04)^0.1 = 2.51, so the bins run
      // from 0.01..0.0251 up to 39.8..100.
      double interval = Math.pow(areaMinMax[1]/areaMinMax[0], 0.1);
      if(mode==5)
        for(int i=0; i<10; i++) { // smallest areas first
          double[] loHiInt = new double[2];
          loHiInt[0] = areaMinMax[0] * Math.pow(interval,i);
          loHiInt[1] = (i==9) ? areaMinMax[1] : loHiInt[0] * interval;
          System.out.println("Triangle areas " + loHiInt[0] + " .. " 
                  + loHiInt[1] + " sq. mm " + (9-i) + " / " + 10 + " start...");
          allVisible(sphs, oName, flags, loHiInt, start, reportVol, mode);
        }
      else
        for(int i=9; i>=0; i--) { // largest areas first
          double[] loHiInt = new double[2];
          loHiInt[0] = areaMinMax[0] * Math.pow(interval,i);
          loHiInt[1] = (i==9) ? areaMinMax[1] : loHiInt[0] * interval;
          System.out.println("Triangle areas " + loHiInt[0] + " .. " 
                  + loHiInt[1] + " sq. mm " + (9-i) + " / " + 10 + " start...");
          allVisible(sphs, oName, flags, loHiInt, start, reportVol, mode);
        }
    }
  } /* allVisible() */

  /**
   * Stores in flags which triangle has been hit first 
   * by a straight line that is cast from the sphere centers to 
   * the triangles. If seen from the outside, then positive, otherwise negative int.
   * @param sphs set of offset spheres with individual radius
   * @param oName approximate names of files so that the user can observe the (partial) results during runtime.
   * @param flags the hit indices stored here.
   * @param triaInterv select triangles by area range
   * @param start first triangle index of the scan.
   * @param reportVol if positive, then the progress reports include volumes.
   * @param mode 5 keeps unseen triangles in the progress reports.
   */
  public void allVisible(final SphereSet sphs, final String oName, 
        final int[] flags, final double triaInterv[], final int start, final double reportVol, final int mode) {
    
    final boolean keepUntested = (mode==5);
    
    // probing through the vertices is switched off, the triangle centers are probed instead
    int byVertex = 0;
    
    long time = new Date().getTime() / 1000;
    Vector<Sphere> aSph = sphs.sphs;
    // Interleaved order: with ALL_VISIBLE_MOD 5 and start 0, pass 0 visits 0, 5, 10 and pass 1
    // visits 1, 6, 11, so partial output spreads over the whole mesh.
    for(int q=0; q<ALL_VISIBLE_MOD; q++) {
      for(int fp=start+q; fp<trias.size(); fp+=ALL_VISIBLE_MOD) {
        // Triangles already seen are skipped. Those flagged 0 in an earlier bin or call are probed
        // again.
        if(flags[fp]!=Integer.MAX_VALUE && flags[fp]!=0)
          continue;
        StlTriF oth = trias.elementAt(fp);
        double area = oth.area();
        // Both bin limits are inclusive.
        if(area<triaInterv[0] || area>triaInterv[1])
          continue;
        
        long now = new Date().getTime() / 1000;
        if(now - time > 90 && oName!=null) { 
          // Gives an approximate count of triangles scanned: 100 triangles, start 0, q=1 and fp=6
          // give 106 / 5 = 21.
          int prop = q*(trias.size()-start) + fp - start;
          allVisProg(flags, oName, prop / ALL_VISIBLE_MOD, reportVol, keepUntested);
          time = now;
        }
      
        if(byVertex!=0) {
          for(int pt=0; pt<3; pt++) {
            if(oth.pts[pt].flags>0)
              continue;
            
            float[] cot = oth.pts[pt].coo;
            for(int i=0; i<aSph.size(); i++) {
              Sphere sphi = aSph.elementAt(i);
              Point3D c2c = new Point3D(cot[0] - sphi.coo[0],
                                        cot[1] - sphi.coo[1],
                                        cot[2] - sphi.coo[2]).normalize();
              // cheap test 
              double dist = Math.hypot(Math.hypot(sphi.coo[0] - cot[0],
                                    sphi.coo[1] - cot[1]),
                                    sphi.coo[2] - cot[2]);
              if(dist>2.5*sphi.radius)
                continue;
              
              Point3D aa = sphi.add(c2c, sphi.radius);
              int triIndex = new LineSeg3D(sphi, aa).firstHit(trias);
              if(triIndex>0) {
                StlTriF hitTri = trias.elementAt(triIndex);
                flags[triIndex] = i+1;
                if(c2c.dotprod(hitTri.normPt()) < 0.0)
                  flags[triIndex] *= -1;
                if(triIndex==fp)
                  oth.pts[pt].flags = 1;
              }
              else if(triIndex<0)
                oth.pts[pt].flags = 1;
              if(oth.pts[pt].flags!=0)
                break;
            }
          }
          if(oth.pts[0].flags + oth.pts[1].flags + oth.pts[2].flags == 3 && flags[fp]==Integer.MAX_VALUE)
            flags[fp] = 1;
        }
        else {
          double[] oc = oth.cm();
          for(int i=0; i<aSph.size(); i++) {
            Sphere sphi = aSph.elementAt(i);
            Point3D ca2o = new Point3D(oc[0] - sphi.coo[0],
                                      oc[1] - sphi.coo[1],
                                      oc[2] - sphi.coo[2]).normalize();
            // cheap test 
            double dist = Math.hypot(Math.hypot(sphi.coo[0] - oc[0],
                                    sphi.coo[1] - oc[1]),
                                    sphi.coo[2] - oc[2]);
            // The probe only reaches one radius from the center, so distant spheres are dropped
            // before the costlier ray test.
            if(dist>2.5*sphi.radius)
              continue;

            Point3D probePt = sphi.add(ca2o, sphi.radius);
            int triIndex = new LineSeg3D(sphi, probePt).firstHit(trias);
            // The first triangle hit is recorded, which need not be fp, also when an earlier bin or
            // call left it probed and unseen (0). The sphere loop stops once fp itself is seen.
            if(triIndex>=0 && (flags[triIndex]==Integer.MAX_VALUE || flags[triIndex]==0)) {
              StlTriF hitTri = trias.elementAt(triIndex);
              flags[triIndex] = i+1;
              if(ca2o.dotprod(hitTri.normPt()) < 0.0)
                flags[triIndex] *= -1;
            }
            if(flags[fp]!=Integer.MAX_VALUE && flags[fp]!=0)
              break;
          }
        }
        // No sphere reached this triangle, so it is marked as probed and unseen.
        if(flags[fp]==Integer.MAX_VALUE)
          flags[fp] = 0;
      }
    }
  } /* allVisible(SphereSet, String, int[], double[], int, double, int) */

  /**
   * Stores in flags the visibility of the triangles, found in plane cross sections
   * along the three axes.
   * @param sphs set of offset spheres with individual radius
   * @param oName approximate names of files so that the user can observe the (partial) results during runtime.
   * @param flags the found hit indices are stored here.
   * @param plSp number of slices along the cube root of the bounding box volume.
   * @param reportVol if positive, then volumes are reported and a PDF may be written.
   * @param nStat receives mean and standard deviation of the three cumulative volumes.
   * @param pl2d output selection: 2 VRML, 8 PostScript, 0x20 PDF.
   * @param psFlags 0x20 groups the VRML slices of each axis.
   * @param fw protocol channel, may be null.
   */
  public void allVisible2D(final SphereSet sphs, final String oName, 
        int[] flags, final int plSp, final double reportVol, final double[] nStat, 
        final int pl2d, final int psFlags, final FileWriter fw) {
    
    BufferedWriter ps = null;
    StringWriter psText = new StringWriter();
    Bbox2D pBBx = new Bbox2D(40.0, 575.0, 60.0, 822.0);
    boolean useTikz = true;
    // The PostScript is collected in memory and written at the end, only if the target file does
    // not exist yet. PDF and VRML follow the same rule.
    if( (pl2d & 8)!=0 ) {
      sphs.radRange();
      
      try {
        ps = new BufferedWriter(psText);
        ps.write("%!PS-Adobe-2.0");     ps.newLine();
        ps.write("%%BoundingBox: 10 10 585 832"); ps.newLine();
        ps.write("/m { moveto } bind def "); ps.newLine();
        ps.write("/l { lineto } bind def "); ps.newLine();
        ps.write("/s { stroke } bind def ");   ps.newLine();
        ps.write("/Courier findfont 10 scalefont setfont");  ps.newLine();
      }
      catch(Exception ex) {
        ps=null;
      }
    }
    
    PDFDocument pdf;
    PageFormat pf = null;
    // oName must contain .stl here; the title and the file names are cut at its last occurrence.
    if(reportVol>0.0 && (pl2d & 0x20)!=0) {
      pdf = new PDFDocument();
      PDFInfo info = pdf.getPDFInfo();
      int lst = oName.lastIndexOf(".stl");
      info.setTitle("VLVC " + oName.substring(0, lst));
      info.setAuthor( System.getenv("USERNAME") );
      PDFCatalog catalog = pdf.getPDFCatalog();
      catalog.setPageLayout(1);
      catalog.lang = new String("en");
      Paper paper = new Paper();
      paper.setSize(595.8425196850394, 842.7401574803149);
      paper.setImageableArea(10.0, 10.0, 585.0, 832.0);
      pf = new PageFormat();
      pf.setPaper(paper);
    }
    else {
      pdf = null;
    }
    
    StringWriter vrmlText = new StringWriter();
    BufferedWriter vrml;
    if( (pl2d & 2)!=0 ) {
      vrml = new BufferedWriter(vrmlText);
      try {
        vrml.write("#VRML V2.0 utf8"); vrml.newLine();
        vrml.write("Transform {"); vrml.newLine();
        // The VRML is scaled by 0.001. The translation is written only as a comment.
        vrml.write("scale 0.0010 0.0010 0.0010"); vrml.newLine();
        vrml.write("# translation ");
        for(int i=0; i<3; i++)
          vrml.write(" " + -0.001 * (bb.bb[1].coo[i] + bb.bb[0].coo[i]) / 2.0);
        vrml.newLine();
        vrml.write("children [");vrml.newLine();
      }
      catch(Exception e) {
      }
    }
    else {
      vrml = null;
    }
    
    // Target slice thickness, taken from the cube root of the box volume.
    double dZ = Math.cbrt(bb.volume()) / plSp;
    long time = new Date().getTime() / 1000;
    int zPos=1;
    double zVol[] = new double[3];
    for(int axis=0; axis<3; axis++) {
      // The sweep axis is (axis+2)%3, with in-plane axes axis and axis+1. Axis 0 sweeps z over an
      // x-y plane, 1 sweeps x over y-z, and 2 sweeps y over z-x.
      double ax3min = bb.bb[0].coo[(axis+2)%3];
      double ax3max = bb.bb[1].coo[(axis+2)%3];
      // Rounds dZ so each axis holds a whole number of slices: extent 100 with dZ 30 gives 3
      // slices of 33.33. dZ carries over from the previous axis, so later axes start from the
      // adjusted value.
      dZ = (ax3max-ax3min) / (int)(0.5 + (ax3max-ax3min)/dZ);
      double bbax12[][] = new double[2][2];
      bbax12[0][0] = bb.bb[0].coo[(axis+0)%3]; // x
      bbax12[0][1] = bb.bb[1].coo[(axis+0)%3];
      bbax12[1][0] = bb.bb[0].coo[(axis+1)%3]; // y
      bbax12[1][1] = bb.bb[1].coo[(axis+1)%3];
      
      Point3D perp1, perp2;
      switch(axis) {
      case 0:
        perp1 = Point3D.XDIR; 
        perp2 = Point3D.YDIR; 
        break;
      case 1:
        perp1 = Point3D.YDIR;
        perp2 = Point3D.ZDIR;
        break;
      default:
        perp1 = Point3D.ZDIR;
        perp2 = Point3D.XDIR;
        break;
      }
      
      RegulTics[] rTic = new RegulTics[2];
      double[] xx=null, yy=null;
      int NCYTCS = 10; // count
      if(useTikz && pdf!=null) {
        rTic[1] = new RegulTics(bbax12[1], NCYTCS);
        yy = rTic[1].marks();
        rTic[0] = new RegulTics(bbax12[0], rTic[1].delta); // same tick spacing along the first axis
        xx = rTic[0].marks();
      }
      
      // transformation from the model plane to the page
      double[] page2OrSc = new double[6];
      try {
        Bbox2D somebb = new Bbox2D();
        somebb.extend(new Point2D.Double(bb.bb[0].coo[axis],bb.bb[0].coo[(axis+1)%3]));
        somebb.extend(new Point2D.Double(bb.bb[1].coo[axis],bb.bb[1].coo[(axis+1)%3]));
        double[] allW = new double[2];
        double[] allOri = new double[2];
        allW[0] = somebb.bb[1].x - somebb.bb[0].x; 
        allW[1] = somebb.bb[1].y - somebb.bb[0].y; 
        allOri[0] = pBBx.bb[1].x - pBBx.bb[0].x; 
        allOri[1] = pBBx.bb[1].y - pBBx.bb[0].y; 

        allW[0] = allOri[0] / allW[0]; 
        allW[1] = allOri[1] / allW[1]; 
        
        // Uses one scale, the smaller of page over model in each direction, so the drawing keeps
        // its aspect ratio: a page of 500 by 700 and a model of 200 by 100 give 2.5. The offset
        // maps the model minimum onto the page minimum.
        double scale = Math.min(allW[0], allW[1]);
        allW[0] = scale * somebb.bb[0].x;
        allW[1] = scale * somebb.bb[0].y;
        
        allOri[0] = pBBx.bb[0].x - allW[0];
        allOri[1] = pBBx.bb[0].y - allW[1];
        
        // Stored as a PostScript/PDF matrix [a b c d e f] = [scale 0 0 scale ox oy].
        page2OrSc[4] = allOri[0];
        page2OrSc[5] = allOri[1];
        page2OrSc[3] = scale;
        page2OrSc[0] = scale;
        page2OrSc[2] = 0.0;
        page2OrSc[1] = 0.0;

      }
      catch(Exception e) {
        ps=null;
      }
      
      try {
        if( vrml!=null && (psFlags & 0x20)!=0 ) {
          vrml.write("Group { children ["); vrml.newLine();
        }
      }
      catch(Exception ex) {
      }
      double accum = 0.0;
      // Levels sit at slice centers: 3 slices of 33.33 from 0 give levels 16.67, 50 and 83.33.
      for(double level = ax3min + dZ/2.0; level < ax3max; level += dZ) {
        PDFStream content;
        
        if(pdf!=null) {
          content = new PDFStream();
          PDFPage page = new PDFPage(pf);
          pdf.add(page);
          pdf.add(content);
          page.add(content);
          page.getFont("/Type1", "Courier", 0);
        }
        else
          content = null;
        
        Point3D orig;
        switch(axis) {
        case 0:
          orig = new Point3D(0.0, 0.0, level); 
          break;
        case 1:
          orig = new Point3D(level, 0.0, 0.0);
          break;
        default:
          orig = new Point3D(0.0, level, 0.0);
          break;
        }
        Plane xy = new Plane(orig, perp1, perp2);
        double area;
        // the last slice reports the statistics of the three volumes
        if(level + dZ > ax3max && axis==2)
          area = allVisible2D(sphs, xy, axis, oName, flags, ps, zPos, 
                            page2OrSc, reportVol, dZ, accum, content, vrml, psFlags, zVol);
        else
          area = allVisible2D(sphs, xy, axis, oName, flags, ps, zPos, 
                            page2OrSc, reportVol, dZ, accum, content, vrml, psFlags, null);
        
        try {
          // These appends come after the cm matrix that allVisi2DPdf wrote, so the ticks are
          // placed in model coordinates.
          if(content!=null && useTikz) {
            content.append("BT"); // begin text stream
            content.append("1 Tr 0.8 0.2 0.2 RG"); //  RGB red-green-blue stroking colour
            content.append("/F1 8 Tf");
            double[] lastpt = new double[2];
            // Td moves relative to the previous text position, so each offset is taken from the
            // last label. Only every second mark is labelled.
            for(int q=0; q<xx.length; q+=2) {
              content.append(
                      String.format(Locale.US, "%f %f Td (%.0f) Tj", 
                              xx[q] - lastpt[0],
                              bbax12[1][1] - lastpt[1],
                              xx[q]
                      )
              );
              lastpt[0] = xx[q];
              lastpt[1] = bbax12[1][1];
            }
            for(int q=0; q<yy.length; q+=2) {
              content.append(
                      String.format(Locale.US, "%f %f Td (%.0f) Tj", 
                              bbax12[0][0] - lastpt[0],
                              yy[q] - lastpt[1],
                              yy[q]
                      )
              );
              lastpt[0] = bbax12[0][0];
              lastpt[1] = yy[q];
            }
            content.append("ET"); // end text stream

            for(int q=0; q<xx.length; q++) {
              content.append(
                      String.format(Locale.US, "%f %f m %f %f l S", 
                              xx[q], bbax12[1][0],
                              xx[q], bbax12[1][1]
                      )
              );
            }
            for(int q=0; q<yy.length; q++) {
              content.append(
                      String.format(Locale.US, "%f %f m %f %f l S", 
                              bbax12[0][0], yy[q],
                              bbax12[0][1], yy[q]
                      )
              );
            }
          }
        }
        catch(Exception e) {
        }

        accum += area;

        long now = new Date().getTime() / 1000;
        if(now - time > 60 && oName!=null) { 
          allVisProg(flags, oName, 0, 0.0, false);
          time = now;
        }
        zPos++;
      }
      // Midpoint-rule volume: the sum of the slice areas times the slice thickness.
      zVol[axis] = accum * dZ;
      if(reportVol>0.0) {
        // Cubic millimetres divided by 1000*1000 give liters; for example 2.5E06 gives 2.5.
        System.out.println("Cumulative volume cross sections in plane " + axis + " " + zVol[axis] / (1000.*1000.) + " liters");
        try {
          if(fw!=null)
            fw.write("Cumulative volume cross sections in plane " + axis + " " + zVol[axis] / (1000.*1000.) + " liters");
        }
        catch(Exception e) {
        }
      }
      
      try {
        if( vrml!=null && (psFlags & 0x20)!=0 ) {
          vrml.write("] } "); vrml.newLine();
        }
      }
      catch(Exception e) {
      }
     
    }
    
    try {
      if(vrml!=null) {
        vrml.write("] } "); vrml.newLine();
      }
    }
    catch(Exception e) {
    }

    if(reportVol>0.0) {
      // The spread of the three per-axis volumes serves as the accuracy estimate.
      Stat stat = new Stat(zVol);
      nStat[0] = stat.mean();
      nStat[1] = stat.std();
      System.out.println("Mean of 3 cumulative volumes from " + (zPos-1) + " cross sections is " + nStat[0] / (1000.*1000.) + " +- " + nStat[1] / (1000.*1000.) + " liters");
      try {
        if(fw!=null)
          fw.write("Mean of 3 cumulative volumes from " + (zPos-1) + " cross sections is " + nStat[0] / (1000.*1000.) + " +- " + nStat[1] / (1000.*1000.) + " liters");
      }
      catch(Exception e) {
      }
    }
    
    if(ps!=null)
      try {
        ps.write("%%Trailer"); ps.newLine();
        ps.write("%%EOF");     ps.newLine();
        ps.flush();
        int lst = oName.lastIndexOf(".stl");
        String psFull = oName.substring(0,lst) + ".ps";
        File ff = new File(psFull);
        if(!ff.exists())
          Txt2File.writeTxt(psText.toString(), psFull);
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    
    if(pdf!=null)
      try {
        int lst = oName.lastIndexOf(".stl");
        String pdfFull = oName.substring(0,lst) + ".pdf";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pdf.write(baos);
        File ff = new File(pdfFull);
        if(!ff.exists())
          Txt2File.writeBin(baos.toByteArray(), pdfFull);
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      
    
    if(vrml!=null)
      try {
        vrml.flush();
        int lst = oName.lastIndexOf(".stl");
        String wrlFull = oName.substring(0,lst) + ".wrl";
        File ff = new File(wrlFull);
        if(!ff.exists())
          Txt2File.writeTxt(vrmlText.toString(), wrlFull);
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    
  } /* allVisible2D(SphereSet, String, int[], int, double, double[], int, int, FileWriter) */
  
  /**
   * Store the hit indices from the visible triangles by a 2-d method.
   * A certain probe point on the plane is not behind another line segment on this plane.
   * @param sphs set of offset spheres with individual radius
   * @param nF the cutting plane
   * @param axis direction of the plane of interest
   * @param oName approximate names of files so that the user can observe the (partial) results during runtime.
   * @param flags the found hit indices are stored here.
   * @param ps PostScript output, may be null
   * @param zPos current page number
   * @param xform from model coordinates to the A4 sheet
   * @param reportVol unused here
   * @param dZ slice thickness
   * @param cumulativeArea area of the previous slices
   * @param pdfPage PDF content stream, may be null
   * @param vrml VRML output, may be null
   * @param psFlags unused here
   * @param zVol cumulative volumes of the three axes, or null
   * @return the area covered by all visible triangle plane projections.
   */
  public double allVisible2D(final SphereSet sphs, final Plane nF, final int axis,
          final String oName, int[] flags, final BufferedWriter ps, final int zPos,
          final double[] xform, final double reportVol, final double dZ, final double cumulativeArea, 
          PDFStream pdfPage, final BufferedWriter vrml, final int psFlags, double[] zVol) {
    
    // only the triangles cut by the plane
    int[] triPoints = hitByPlaneA(nF);
    // An entry stays null when its triangle yields no intersection segment, and the later loops
    // skip it.
    LineSeg2D[] lin2d = new LineSeg2D[triPoints.length];
    for(int i=0; i<triPoints.length; i++) {
      int ncut = triPoints[i];
      LineSeg3D l3d = trias.elementAt(ncut).interc(nF);
      if(l3d!=null)
        lin2d[i] = nF.project(l3d);
    }
    
    Vector<Circle> circles = new Vector<Circle>();
    
    for(Sphere sp : sphs.sphs) {
      Circle cr = new Circle(sp, nF);
      // A NaN radius means the sphere does not reach this plane.
      if(Double.isNaN(cr.radius))
        continue;
      circles.add(cr);
    }
    Collections.sort(circles);
    
    long time = new Date().getTime() / 1000;
    // flagging the convex hull with +-1
    for(int fp=0; fp<triPoints.length; fp++) {
      int atFP = triPoints[fp];
      // Triangles already seen keep their flag; unprobed and previously unseen ones are tried.
      if(flags[atFP]!=Integer.MAX_VALUE && flags[atFP]!=0)
        continue;
      if(lin2d[fp] == null)
        continue;
      StlTriF oth = trias.elementAt(atFP);
      
      boolean found = false;
      for(int k=0; k<circles.size() && !found; k++) {
        Circle ci2d = circles.elementAt(k);
        // Sight line from the circle center to the segment midpoint.
        LineSeg2D c2fp = new LineSeg2D(ci2d, lin2d[fp].midPoint());
        boolean hit = false;
        for(int j=0; j<triPoints.length && !hit; j++) {
          if(j==fp)
            continue;
          if(lin2d[j]==null)
            continue;
          double c2fij = c2fp.interceptCoo(lin2d[j]);
          // Only crossing parameters strictly between 0 and 1 block the sight line; touching at an
          // end does not.
          if(c2fij>0.0 && c2fij<1.0)
            hit = true;
        }
        if(!hit) {
          found = true;
          // Seen along the normal gives +1 and against it gives -1, the same sign rule as the 3D
          // probes.
          if( nF.embed(c2fp.lim[0]).to(nF.embed(c2fp.lim[1])).dotprod(oth.normPt()) >= 0.0 )
            flags[atFP] = 1;
          else
            flags[atFP] = -1;
        }
        
        long now = new Date().getTime() / 1000;
        if(now - time > 60 && oName!=null) { 
          allVisProg(flags, oName, 0, 0.0, false);
          time = now;
        }
      }
    }
    
    // Checking visibility+orientation at angle
    Vector<LineSeg2D> selTri = new Vector<LineSeg2D>();
    for(int rt=0; rt<triPoints.length; rt++) {
      int tt = triPoints[rt];
      if((flags[tt]==1 || flags[tt]==-1) && lin2d[rt] != null) {
        PointVec2D norm2D = nF.project(trias.elementAt(tt).normPt());
        // This is the cross product of the projected normal and the segment direction, times the
        // flag. Segments are flipped so this is not negative, which puts the signed normal to the
        // right of the direction. Normal (0,1) on segment (0,0)-(1,0) gives -1 for flag 1, so that
        // segment is reversed.
        double norm2zlin = norm2D.x * (lin2d[rt].lim[1].y - lin2d[rt].lim[0].y)
                         - norm2D.y * (lin2d[rt].lim[1].x - lin2d[rt].lim[0].x);
        norm2zlin *= flags[tt];
        if(norm2zlin >= 0.0)
          selTri.add(lin2d[rt]);
        else
          selTri.add(lin2d[rt].flip());
      }
    }
        
    Vector<LineSeg2D> selTriMerged = new Vector<LineSeg2D>();
    PointVec2D outPt = new PointVec2D(0.0, 0.0);
    // The merged segments and their enclosed area are what the pages draw in green.
    double rArea = LineSeg2D.area(selTri, selTriMerged, outPt);
    
    try {
    for(LineSeg2D seg : selTriMerged) {
      vrml.write(seg.toVrml(nF));
      vrml.newLine();
    }
    }
    catch(Exception e){
    }
    
    if(ps!=null)
      try {
        allVisi2DPS(axis, -nF.normalForm()[3], lin2d, flags, triPoints, circles, ps, zPos,
                xform, rArea, selTriMerged, outPt, dZ);
      }
      catch(Exception e) {
      }
    
    if(pdfPage!=null)
      try {
        double[] nfv = nF.normalForm();
        int lst = oName.lastIndexOf(".stl");
        String pdfFull = oName.substring(0,lst) + ".pdf";
        allVisi2DPdf(axis, -nfv[3], lin2d, flags, triPoints, circles, zPos,
                xform, rArea, rArea + cumulativeArea,
                selTriMerged, outPt, dZ, pdfPage, pdfFull, zVol);
      }
      catch(Exception e) {
      }
    
    return rArea;
  } /* allVisible2D(SphereSet, Plane, int, String, int[], BufferedWriter, int, double[], double, double, double, PDFStream, BufferedWriter, int, double[]) */
  
  /**
   * Write a page of the cut and the visible line segments.
   * @param axis 0=x1, 1=x2, 2=x3.
   * @param level location of the plane along this axis
   * @param lin2d the triangle cuts
   * @param flags recognizing the visibility
   * @param triPoints index numbers of the cut triangles
   * @param circles the sphere cuts
   * @param ps the modified bufferedwriter
   * @param zPos current page number
   * @param xform linear transformation parameter from big to small
   * @param rArea area over the visible routes
   * @param selTriMerged the merged visible line segments
   * @param outPt any point in/near the drawing
   * @param dZ slice thickness
   */
  protected void allVisi2DPS(final int axis, final double level, LineSeg2D[] lin2d, int[] flags,
        int[] triPoints, final Vector<Circle> circles, final BufferedWriter ps, final int zPos,
        final double[] xform, final double rArea, Vector<LineSeg2D> selTriMerged, 
        final PointVec2D outPt, final double dZ) throws IOException {
    ps.write("%%Page: " + zPos);
    ps.newLine();
    // Resets the matrix so the label uses fixed page coordinates before the model transform is
    // applied.
    ps.write("initmatrix");
    ps.newLine();
    switch(axis) {
    case 0:
      ps.write(" 20 20 m (z=" + level);
      break;
    case 1:
      ps.write(" 20 20 m (x=" + level);
      break;
    default:
      ps.write(" 20 20 m (y=" + level);
      break;
    }
    ps.write(", green area " + rArea + "sq. mm, volume " + rArea*dZ/(1000.*1000.) + " liters) show ");
    ps.newLine();
    ps.write("[" + xform[0]+" "+xform[1]+" "+xform[2]+" "+xform[3]+" "+xform[4]+" "+xform[5]+"] concat");
    ps.newLine();
    ps.write("0.5 0.5 0.5 setrgbcolor");
    ps.newLine();
    for(int fp=0; fp<lin2d.length; fp++) {
      if(lin2d[fp] != null) {
        ps.write("" + lin2d[fp].lim[0].x + " " + lin2d[fp].lim[0].y + " m " + 
                           lin2d[fp].lim[1].x + " " + lin2d[fp].lim[1].y + " l s");
        ps.newLine();
      }
    }
    
    // the visible segments in green
    ps.write("0. 0.8 0. setrgbcolor");
    ps.newLine();
    for(LineSeg2D fp : selTriMerged) {
      if(fp==null)
        continue;
      ps.write("" + fp.lim[0].x + " " + fp.lim[0].y + " m " + 
                        fp.lim[1].x + " " + fp.lim[1].y + " l s");
      ps.newLine();
    }
    
    ps.write("showpage");
    ps.newLine();
  } /* allVisi2DPS(int, double, LineSeg2D[], int[], int[], Vector<Circle>, BufferedWriter, int, double[], double, Vector<LineSeg2D>, PointVec2D, double) */
 
  /**
   * Write the visible triangle cuts to a PDF page.
   * @param axis 0=x1, 1=x2, 2=x3.
   * @param level location of the plane along this axis
   * @param lin2d the triangle cuts
   * @param flags recognizing the visibility
   * @param triPoints index numbers of the cut triangles
   * @param circles the sphere cuts
   * @param zPos current page number
   * @param xform linear transformation parameter from big to small
   * @param rArea area over the visible routes
   * @param cumulativeArea of this and the previous planes
   * @param selTriMerged selected line segments, merged
   * @param outPt any point in/near the drawing
   * @param dZ slice thickness
   * @param pdfPage the PDF content stream
   * @param fileName name of the PDF file
   * @param zVol cumulative volumes of the three axes, or null
   */
  protected void allVisi2DPdf(final int axis, final double level, final LineSeg2D[] lin2d, final int[] flags,
        final int[] triPoints, final Vector<Circle> circles, final int zPos,
        final double[] xform, final double rArea, final double cumulativeArea,
        Vector<LineSeg2D> selTriMerged, 
        final PointVec2D outPt, final double dZ, PDFStream pdfPage, final String fileName,
        double[] zVol)
          throws IOException {
    
    pdfPage.append("BT"); // begin text stream
    pdfPage.append("/F1 10 Tf");
    pdfPage.append(" 20 50 Td ");
    switch(axis) {
    case 0:
      pdfPage.append("(xy plane slice z=" + level + " mm) Tj");
      break;
    case 1:
      pdfPage.append("(yz plane slice x=" + level + " mm) Tj");
      break;
    default:
      pdfPage.append("(zx plane slice y=" + level + " mm) Tj");
      break;
    }
    pdfPage.append("0 -10 Td (green area " + rArea + " sq. mm, volume " + rArea * dZ / (1000.*1000.) + " liters) Tj ");
    // The first page shows the date and file name instead of a running total.
    if(zPos==1) {
      pdfPage.append("0 -10 Td (" + (new Date()).toString() + " " + (new File(fileName)).getName() + ") Tj");
    }
    else {
      pdfPage.append("0 -10 Td (cumulative volume " + cumulativeArea * dZ / (1000.*1000.) + " liters) Tj ");
    }
    
    if(zVol!=null) {
      // On the last slice of axis 2, entries 0 and 1 are already set, and the running total fills
      // entry 2.
      zVol[2] = cumulativeArea * dZ;
      Stat volStats = new Stat(zVol);
      pdfPage.append("0 -10 Td (mean of 3 cumulative volumes " + (volStats.mean() / (1000.*1000.)) + " +- " + volStats.std() / (1000.*1000.) + " liters) Tj ");
    }
    pdfPage.append("ET"); // end text stream
    
    pdfPage.append("" + xform[0]+" "+xform[1]+" "+xform[2]+" "+xform[3]+" "+xform[4]+" "+xform[5]+" cm");
    
    pdfPage.append("0.5 0.5 0.5 RG");
    
    for(int fp=0; fp<lin2d.length; fp++) {
      if(lin2d[fp] != null) {
        pdfPage.append(lin2d[fp].toPdfString() + " S");
      }
    }
    
    // the visible segments in green
    pdfPage.append("0. 0.8 0. RG");
    for(LineSeg2D fp : selTriMerged) {
      if(fp!=null)
        pdfPage.append(fp.toPdfString() + " S");
    }
  } /* allVisi2DPdf(int, double, LineSeg2D[], int[], int[], Vector<Circle>, int, double[], double, double, Vector<LineSeg2D>, PointVec2D, double, PDFStream, String, double[]) */
  
  /**
   * Writes the intermediate result to a binary STL file and reports it.
   * @param flags vector of normal-visibility indicators
   * @param fileName name of the binary STL file
   * @param scanned number of triangles scanned so far; reported if positive
   * @param reportVol if positive, then the volume is reported too
   * @param keepUntested if false, then discard unseen triangles
   */
  public void allVisProg(int[] flags, final String fileName, final int scanned,
          final double reportVol, final boolean keepUntested) {
    
    Vector<StlTriF> remainder = subpart(flags, keepUntested);
    StlF dbg = new StlF(remainder, "");
    // Progress files are always replaced.
    dbg.BATCH_OVERWRITE = true;
    dbg.writeBin(fileName, false);
    if(scanned>0)
      System.out.println("partial " + fileName + " (" + scanned + " / " + trias.size() + " " 
              + 100*scanned/trias.size() + "% scanned)");
    else
      System.out.println("partial " + fileName);
    System.out.println("contains " + remainder.size() + " triangles with " + dbg.area()/(1000.*1000.) + " sq. m");
    if(reportVol>0.0) {
      double[] vols = new double[2];
      vols[0] = dbg.volume() / (1000.*1000.);
      vols[1] = dbg.volumeCentr() / (1000.*1000.);
      System.out.println("and " + vols[1] + " +- " + Math.abs(vols[1]-vols[0]) + " liters.");
    }
  } /* allVisProg(int[], String, int, double, boolean) */
  
  /**
   * @param vFl only those indices not Integer.MAX_VALUE or "not visible".
   * @return how many visible flags.
   */
  private int visCount(int[] vFl) {
    int szfl = 0;
    for(int i=0; i<vFl.length; i++) {
      if(vFl[i] == Integer.MAX_VALUE)
        continue;
      if(vFl[i] == 0)
        continue;
      szfl++;
    }
    return szfl;
  } /* visCount(int[]) */
  
  /**
   * @param vFl the visibility flags
   * @param keepUntested if false, then discard unseen triangles
   * @return the flagged triangles, those with negative flags flipped.
   */
  public Vector<StlTriF> subpart(int[] vFl, boolean keepUntested) {
    Vector<StlTriF> v = new Vector<StlTriF>();
    for(int i=0; i<vFl.length; i++) {
      // Flag 0 is always dropped, untested triangles stay only when keepUntested is true, and triangles
      // with negative flags are flipped.
      if(vFl[i] == 0)
        continue;
      if(! keepUntested)
        if(vFl[i] == Integer.MAX_VALUE)
          continue;
      if(vFl[i] > 0)
        v.add(trias.elementAt(i));
      else
        v.add(trias.elementAt(i).flip());
    }
    return v;
  } /* subpart(int[], boolean) */
  
  /**
   * @param addTrNr splits the addTrNr largest triangles or less into two each.
   */
  public void splitLargAr(int addTrNr) {
    if(addTrNr<=0)
      return;
    
    if(addTrNr>trias.size())
      addTrNr = trias.size();
    
    int[] largest = new int[addTrNr];
    for(int i=0; i<addTrNr; i++)
      largest[i] = i;
    double[] areas = areaRange(largest);
    // Keeps the addTrNr largest triangles seen so far, replacing the smallest of them when a
    // larger one turns up; areas[0] is that smallest area.
    for(int i=addTrNr; i<trias.size(); i++) {
      double ar = trias.elementAt(i).area();
      if(ar > areas[0]) {
        largest[minInArr(largest)] = i;
        areas = areaRange(largest);
      }
    }
    
    System.out.println("splitting " + areas[0] + " .. " + areas[1] + " sq mm");
    
    // visFlags must already be allocated. It grows by addTrNr so it stays parallel to trias: 10
    // triangles with 2 split give 12 triangles and 12 flags.
    int[] nwFlgs = new int[visFlags.length + addTrNr];
    for(int i=0; i<visFlags.length; i++)
      nwFlgs[i] = visFlags[i];
    for(int i=visFlags.length; i<nwFlgs.length; i++)
      nwFlgs[i] = Integer.MAX_VALUE;
    // Works from the highest index down, so removing a triangle never shifts an index still
    // waiting. Both halves go to the end with flag Integer.MAX_VALUE.
    int maxTr = maxInArr(largest);
    while(maxTr>=0) {
      StlTriF[] halves = trias.elementAt(maxTr).split2();
      trias.removeElementAt(maxTr);
      trias.add(halves[0]);
      trias.add(halves[1]);
      // Shifts the flags after maxTr down by one, as the removal does in trias.
      for(int i=maxTr; i<nwFlgs.length-1; i++)
        nwFlgs[i] = nwFlgs[i+1];
      nwFlgs[nwFlgs.length-1] = Integer.MAX_VALUE;
      maxTr = maxInArr(largest);
    }
    
    visFlags = nwFlgs;
  } /* splitLargAr(int) */
  
  /**
   * @param arr of StlF indices; the returned entry is erased (set to -1).
   * @return the largest triangle index in the list, or -1.
   */
  private int maxInArr(int[] arr) {
    double mx = -1;
    int i1 = -1;
    // Used entries are set to -1, so once all are used the result is -1, which ends the caller's
    // loop.
    for(int i=0; i<arr.length; i++)
      if(arr[i]>mx) {
        mx=arr[i];
        i1=i;
      }
    if(i1>=0)
      arr[i1] = -1;

    return (int)mx;
  } /* maxInArr(int[]) */

  /**
   * @param arr of StlF indices
   * @return the position in the list of the tria with smallest area. 
   */
  private int minInArr(int[] arr) {
    double mn = Double.MAX_VALUE;
    int i1 = -1;
    // Returns a position in arr, not a triangle index.
    for(int i=0; i<arr.length; i++) {
      StlTriF an = trias.elementAt(arr[i]);
      if(an.area() < mn) {
        mn=an.area();
        i1=i;
      }
    }
    return i1;
  } /* minInArr(int[]) */

  /**
   * @param sphs list of sphere centers
   * @param resol resolution level: icosahedral tessellation, or 2^(resol+2) slices in the cross section method
   * @param tol if positive, then volumes are computed and reported
   * @param byPlanes true if the cross section method is used
   * @param oName name for exchange data
   * @param mode 5 keeps unseen triangles in the hull
   * @param nStat resulting statistics
   * @param pl2d output selection of the cross section method
   * @param psFlags VRML grouping of the cross section method
   * @param fw protocol channel
   * @return the hull.
   */
  public StlF visibleHull(final SphereSet sphs, 
          final int resol, final double tol, final boolean byPlanes, final String oName, 
          final int mode, final double[] nStat, final int pl2d, final int psFlags,
          final FileWriter fw) {
    
    if(visFlags==null) {
      visFlags = new int[trias.size()];
      for(int i=0; i<visFlags.length; i++)
        visFlags[i] = Integer.MAX_VALUE;
    }
    // mode 5 keeps untested triangles in the hull.
    final boolean keepUntested = (mode==5);
    if(byPlanes) {
      // The slice count is 2^(resol+2): resol 2 gives 16 slices per cube root of the box volume.
      allVisible2D(sphs, oName, visFlags, (1<<(resol+2)), tol, nStat, pl2d, psFlags, fw);
    }
    else
      visible(sphs, resol, oName);
    Vector<StlTriF> v = subpart(visFlags, keepUntested);
    StlF hull = new StlF(v, name);
    return hull;
  } /* visibleHull(SphereSet, int, double, boolean, String, int, double[], int, int, FileWriter) */
  
  /**
   * @param args command line
   * @throws IOException when reading the file
   * @throws ProviderException if the file is malformed
   */
  public static void main(final String[] args) throws IOException, ProviderException {
    
    // args[0] is the path of the STL file.
    final String fn = args[0];
    StlF b = new StlF(fn);
    System.out.println("volume " + b.volume());
    System.out.println("surface area " + b.area());
  }
  
} /* class */
