package de.sollera.stl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.ProviderException;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Represents the list of @Trias in a 3D object.
 */
public class Stl
{
  /** The list of @Trias in a 3D object.
   */
  public Vector<StlTri> trias;
  
  /** The bounding box of the list @Trias.
   */
  public Bbox3D bb;
  
  /** The @String name of the 3D object.
   */
  public String name;
  
  /** Resolution derived from the bounding box size, Float.MAX_VALUE if there is no bounding box.
   */
  public float epsResol;

  /** If set, non-interactive writes overwrite existing files.
   */
  public boolean BATCH_OVERWRITE;

  /** Class constructor. Creates a new empty @Stl object.
   */
    public Stl() 
    { 
	// epsResol stays 0 here; it is set only by updateBb.
	name  = new String("");
	trias = new Vector<StlTri>(); 
	bb    = new Bbox3D();
	BATCH_OVERWRITE = false;
    }
    
  /** Class constructor. Creates a new Stl object with the given triangles and name.
   * @param trias Stl triangles
   * @param name  Stl solid name
   */
    public Stl(Vector<StlTri> trias, String name)
    {
	// The given vector is stored by reference; later changes to it change this object, and bb is
	// not recomputed for them.
	this.trias = trias;
	this.name = name;
	updateBb();
	BATCH_OVERWRITE = false;
    }
    
  /** Class constructor. Creates a new Stl object with the triangles defined by the two input lists and the name.
   * @param trias1 First triangle list.
   * @param trias2 Second triangle list.
   * @param name  Stl solid name
   */
    public Stl(Vector<StlTri> trias1, Vector<StlTri> trias2, String name)
    {
	this.trias = new Vector<StlTri>();
	trias.addAll(trias1);
	trias.addAll(trias2);
	this.name = name;
	updateBb();
	BATCH_OVERWRITE = false;
    }

  /** Class constructor. Creates a new Stl object with the triangles 
  
  defined by the given STL file.
  
      * @param path File path in which Stl is defined.
      * @throws FileNotFoundException 
      * @throws ProviderException 
      * @throws IOException 
      */
      public Stl(String path) throws FileNotFoundException, ProviderException, IOException
      {
	  char buff[] = new char[80];
	  FileReader    fr = new FileReader(path);
	  BufferedReader os = new BufferedReader(fr);
	  int i = 0;
	  try {
	      i = os.read(buff, 0, 80);
	  } catch (IOException e) {
	      os.close();
	      throw new ProviderException(e.toString()+". Invalid STL file "+path+" (Less than 5 bytes)");
	  }
	  // An empty file makes read return -1, which also fails here.
	  if (i < 5) {
	      os.close();
	      throw new ProviderException ("Invalid STL file "+path+" (Less than 5 bytes)");
	  }
	  trias = new Vector<StlTri>();
	  // The first five characters, in any case, and the file length decide between the ASCII and
	  // binary readers.
	  if (Character.toLowerCase(buff[0]) 	  == 's' &&
	      Character.toLowerCase(buff[1]) 	  == 'o' &&
	      Character.toLowerCase(buff[2]) 	  == 'l' &&
	      Character.toLowerCase(buff[3]) 	  == 'i' &&
	      Character.toLowerCase(buff[4]) 	  == 'd' &&
	      !StlF.binaryLength(path)) 
	  {
	      // Both readers are closed here because readCtorAsc and readCtorBin reopen the file by
	      // path and read it from the start.
	      os.close() ;
	      fr.close() ;
	      // Offset 5 skips "solid", and only the first line is kept, so "solid part\nfacet normal
	      // ..." gives "part" and "solid\nfacet normal ..." gives "". trim also drops the '\0'
	      // chars left when fewer than 80 were read.
	      name  = new String(buff, 5, 75);
	      String[] names = name.split("[\\r\\n]+");
	      name  = names[0].trim();
	      this.readCtorAsc(path);
	  } else {
	      os.close() ;
	      fr.close() ;
	      // The whole 80-char header becomes the name; trim drops NULs and spaces at both ends.
	      name  = new String(buff, 0, 80).trim();
	      this.readCtorBin(path);
	  }
	  // updateBb must run before uniq, because uniq uses epsResol, which updateBb derives.
	  this.updateBb();
	  this.uniq();
	  BATCH_OVERWRITE = false;
      }

  /** Adds new triangles to the list of @Trias
   * @param add New triangles to be appended
   */
  public void add(Vector<StlTri> add)
  {
      trias.addAll(add);
      updateBb();
  }
    
  /** Adds a new @Stl to list of @Trias 
   * @param add New @Stl to be appended
   */
  public void add(Stl add)
  {
      this.add(add.trias);
  }
  
  /** Split list of @Trias according to color in a vector of @Stl 
   * @return vector of @Stl which contains all input @Trias grouped by consecutive color.
   */
public Vector<Stl> sortColor()
{
	Vector<Stl> sorted_list = new Vector<Stl>();
	Vector<StlTri> actList  = new Vector<StlTri>();
	short colorAll = 0;

	for (int i=0; i<trias.size(); i++) {
	   StlTri trAux = trias.elementAt(i);
	   // colorAll starts at 0, so leading triangles of color 0 start the first group without a
	   // break. Groups are runs of equal consecutive colors, so one color can appear in several
	   // groups.
	   if(trAux.col!=colorAll){
		   if( actList.size()>0 ) {
			   sorted_list.add(new Stl(actList,name));
			   // A fresh vector is needed because Stl(Vector, String) keeps the vector it is given
			   // rather than copying it.
			   actList = new Vector<StlTri>();
		   }
		   colorAll = trAux.col;
	   }
	   actList.add(trAux);
	}
	if( actList.size()>0 ) {
		   sorted_list.add(new Stl(actList,name));
		}
	return sorted_list;
}

  /** It reads a STL in Bin format.
   * @param path Path of binary stl file to be read.
   * @throws ProviderException 
   * @throws FileNotFoundException 
   */
 private void readCtorBin(String path) throws FileNotFoundException, ProviderException, IOException
  {
      int nTr = 0;
      FileInputStream is = new FileInputStream(path);
      boolean cont = true;
      try {
    	   is.skip(80);
      } catch (IOException e) {
	  is.close();
	  throw new ProviderException(e.toString()+". Invalid STL file length < 84 bytes");
      }
      byte bInt[] = new byte[4];
      int ret = 0;
      try {
	  ret = is.read(bInt, 0, 4);
      } catch (IOException e) {
	  is.close();
	  throw new ProviderException ("Invalid STL file "+path+" (Invalid count of triangles))");
      }
      if (ret < 4) {
	  is.close();
	  throw new ProviderException ("Invalid STL file "+path+" (Invalid count of triangles)");
      }
      
      // This reads the header count big-endian; bEndian below is the same four bytes read
      // little-endian.
      int  nTr2        = ((bInt[0] & 0x000000ff) << 24 ) | ((bInt[1] & 0x000000ff) << 16)
                       | ((bInt[2] & 0x000000ff) <<  8 ) |  (bInt[3] & 0x000000ff);
      int  bEndian     = ((bInt[3] & 0x000000ff) << 24 ) | ((bInt[2] & 0x000000ff) << 16)
              	         | ((bInt[1] & 0x000000ff) <<  8 ) |  (bInt[0] & 0x000000ff);
      // true: the file is read as little-endian
      boolean bEndianOK;
      // A negative reading cannot be a triangle count, so the other byte order is chosen.
      if(bEndian < 0){
        bEndianOK = false;
        nTr = nTr2;	  
      }
      else if(nTr2 < 0) {
        bEndianOK = true;     
    	nTr = bEndian;	
      } else { 
        // When both readings are non-negative, bEndianOK is true whenever the big-endian reading
        // is at least the little-endian one. For count bytes 0C 00 00 00 that is 201326592 against
        // 12, so the floats below are read little-endian.
        bEndianOK = nTr2 >= bEndian;
        if(bEndianOK)
          nTr = nTr2;
        else
          nTr = bEndian;	  
      }

      // cont never changes, so the loop ends only on a short or failed read. The header count does
      // not limit how many records are taken.
      for(int i=0; cont; i++) {
        Point3D pts[] = new Point3D[3];
        byte bNorm[] = new byte[50]; // 4*3*4+2 = 50
        int ret1 = 0;
		try {
		   ret1 = is.read(bNorm, 0,50);
		} catch (IOException e) {
		   break;
		}
		if (ret1 < 50) {
		   break;
		}
    	int byte1,byte2,byte3,byte4,iFloat;
    	float []Norm = new float[3];
    	for(int j=0; j<3; j++){
    	   for(int k=0; k<3; k++){
    		   if(!bEndianOK) {
          	      // Each 50-byte record holds a 12-byte normal (skipped), nine 4-byte floats and a
          	      // 2-byte attribute. Vertex j, coordinate k starts at 12+12*j+4*k, so j=1, k=2
          	      // gives 32.
          	      byte1  = bNorm[12+3+12*j+4*k];
    		      byte2  = bNorm[12+2+12*j+4*k];
    		      byte3  = bNorm[12+1+12*j+4*k];
    		      byte4  = bNorm[12+0+12*j+4*k];
    		   } else { 
    		     byte1  = bNorm[12+0+12*j+4*k];
    		     byte2  = bNorm[12+1+12*j+4*k];
    		     byte3  = bNorm[12+2+12*j+4*k];
    		     byte4  = bNorm[12+3+12*j+4*k];
    		   }
               iFloat =  (byte4 & 0x000000ff) << 24 | (byte3 & 0x000000ff) << 16 
          	           | (byte2 & 0x000000ff) <<  8 |  byte1 & 0x000000ff;	   
    	       Norm[k] = Float.intBitsToFloat(iFloat);
    	       // The point for vertex j is rebuilt after each coordinate, so the one kept is built
    	       // once all three values are in Norm.
    	       pts[j] = new Point3D(Norm);
    	   }
    	}
      	
        byte hi = bNorm[49];
        byte lo = bNorm[48];
        // The attribute is always taken little-endian, whatever bEndianOK says; byte 48 = 0x1F and
        // byte 49 = 0x7C give 0x7C1F.
        short col = (short)((lo & 0xff)|(hi<<8));
        StlTri actTri = new StlTri(pts[0],pts[1],pts[2],col);
        trias.add(actTri);
        nTr++;
      } ;
      is.close();
  }
    
    /** Converts a @Int to a @Byte array
     * @param val Value to be converted
     * @return Array of converted value
     */
  public static byte[] int2Byte(int val)
  {
    byte aux[] = new byte[4];
    // Little-endian, as binary STL uses: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
    aux[0] = new Integer((val & 0x000000ff)      ).byteValue();  // LSB 
    aux[1] = new Integer((val>>8  & 0x000000ff)  ).byteValue(); 
    aux[2] = new Integer((val>>16 & 0x000000ff)  ).byteValue(); 
    aux[3] = new Integer((val>>24 & 0x000000ff)  ).byteValue();  // MSB
    return aux;
  }
  
    /** Converts a @Short to a @Byte array
     * @param val Value to be converted
     * @return Array of converted value
     */
 public static byte[] short2Byte(short val)
  {
    byte aux[] = new byte[2];
    aux[0] = new Integer((val & 0x00ff)      ).byteValue(); // LSB 
    aux[1] = new Integer((val>>8 & 0x00ff)   ).byteValue(); // MSB
    return aux;
  }

  /** Converts in a @Byte array the actual @Stl object.
   * @return @Byte array with the actual @Stl info.
   * @throws IOException 
   */
 public byte[] toByteArray() throws IOException
 {
   byte [] nullByte    = new  byte[1];
    nullByte[0]        = (byte) 0;
    // Size is 84 header bytes plus 50 per triangle; two triangles give 184.
    byte[] stlData     = new byte[84 + 50*trias.size()];
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream(84 + 50*trias.size());
    // The header is the name in the platform charset, cut at 80 bytes or padded with zero bytes to
    // 80.
    byte[] bytes = name.getBytes();
    for(int i=0; i<bytes.length; i++) {
    	if(i>=80)  break;
    	byteOut.write(bytes[i]); // 80 Byte Header
    }
    for(int i=bytes.length; i<80; i++){
       byteOut.write(nullByte);
    }
    // Each record is the normal and three vertices, all 4-byte floats, then the 2-byte color. This
    // matches the layout readCtorBin expects in little-endian mode.
    byteOut.write(int2Byte(trias.size()));
    for(int i=0; i<trias.size(); i++) {
      	trias.elementAt(i).getNorm();
      	for(int j=0; j<3; j++)
            byteOut.write(int2Byte(Float.floatToRawIntBits((float)trias.elementAt(i).norm[j])));
      	for(int l=0; l<3; l++)
      		for(int j=0; j<3; j++)
            byteOut.write(int2Byte(Float.floatToRawIntBits((float)trias.elementAt(i).pts[l].coo[j])));
      	byteOut.write(short2Byte(trias.elementAt(i).col)); // attribute (color)
    }
    stlData = byteOut.toByteArray();
    return stlData;
 }
  
   /** Converts in a @String the actual @Stl object and writes to STL file as ASCII.
     * @param path File path in which Stl will be serialized.
     * @param verbose Interactive mode; otherwise an existing file is only overwritten if BATCH_OVERWRITE is set.
     */
    public void writeAscii(String path, boolean verbose)
    {
    	if(verbose) {
	       new Txt2File(this.toString(),"",path);
    	} else {
    	   try {
           	   // Without BATCH_OVERWRITE an existing file is left untouched and nothing reports
           	   // it; write errors are only printed.
           	   if(!new File(path).exists() || BATCH_OVERWRITE){
           	      Txt2File.writeTxt(this.toString(),path);
           	   }
            } catch (Exception exc) { exc.printStackTrace(); }
    	}
    }
    
     /**  Converts in a @Byte array the actual @Stl object and writes to STL file at binary form.
      * @param path File path in which Stl will be serialized.
      * @param verbose Interactive mode; otherwise an existing file is only overwritten if BATCH_OVERWRITE is set.
      */
    public void writeBin(String path, boolean verbose)
    {
    	if(verbose) {
    	   byte [] stlData;
		   try {
	 			stlData   = this.toByteArray();
	 			new       Txt2File(stlData,"",path);
	 		}  
	 		catch (Exception exc) 
	 		{
	            JOptionPane pane = new JOptionPane(exc.toString(), JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
	            JDialog     dlog = pane.createDialog(null, "Stl.writeBin " + path);
	            dlog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	            // The dialog from createDialog is modal, so this call blocks until it is closed.
	            dlog.setVisible(true);
	        }
    	} else {
    	   try {
           	      if(!new File(path).exists() || BATCH_OVERWRITE) {
           	      Txt2File.writeBin(this.toByteArray(),path);
           	   }
            } catch (Exception exc) { exc.printStackTrace(); }
    	}
    }

  /** Converts the actual @Stl object into an ASCII @String object.
   * @return @String which represents the actual @Stl object as an ASCII file.
   */
 public String toString()
  {
    String eol = System.getProperty("line.separator");
    String res = new String("solid "+name+eol);
    for(int i=0; i<trias.size(); i++) {
      	// Numbers are appended through string concatenation, which formats floats the same in
      	// every locale.
      	res += "facet normal";
      	trias.elementAt(i).getNorm();
      	for(int j=0; j<3; j++) res += " " + (float)trias.elementAt(i).norm[j];
      	res += eol;
      	res += "outer loop"+eol;
      	for(int l=0; l<3; l++){
      		res += "vertex";
      		for(int j=0; j<3; j++) res += " " + (float)trias.elementAt(i).pts[l].coo[j];
      		res += eol;
      	}
      	res += "endloop"+eol;
      	res += "endfacet"+eol;
    }
    res += "endsolid "+name+eol;
    return res;
  }

   /** Reads and creates the corresponding @Stl object from a given STL file in ASCII format.
     * Reading stops silently at the end of the file or at the first malformed line.
     * @param path File path in which Stl is defined.
     * @throws FileNotFoundException 
     * @throws IOException 
     */
 private void readCtorAsc(String path) throws FileNotFoundException, IOException
  {
    FileReader    fr = new FileReader(path);
    BufferedReader os = new BufferedReader(fr);
    Point3D[]pts = new Point3D[3];
    int nVert = 0;
    int ipos = 0;
    // The first line is the solid header, already handled by the constructor.
    os.readLine();
    try {
    // The loop ends at a line containing "endsolid". At end of file readLine gives null, and the
    // resulting exception is swallowed, like a malformed number or a fourth vertex overflowing
    // pts, keeping the triangles read so far.
    while(true) {
    	String lin;
    		
    		lin = os.readLine();
    		 if(lin.contains("endsolid"))
    			break;  // stop at the first endsolid
    	
    		if(lin.contains("facet normal")||lin.contains("endfacet")) {
    	       continue;
    	    }
    	    if(lin.contains("outer loop")) {
    	      nVert = 0;
    	      continue;
    	    }
    	    if(lin.contains("endloop")) {
    	      // A triangle is added only with exactly three vertex lines. A vertex line with fewer
    	      // than three numbers still counts, leaving its slot with whatever it held before.
    	      if(nVert==3){
    	         StlTri actTri = new StlTri(pts[0],pts[1],pts[2]);
    	         trias.add(actTri);
    	   	   }
    	      nVert = 0;
    	      continue;
    	    }
    	    if((ipos=lin.indexOf("vertex")) >= 0 ){
    	      String [] str = lin.substring(ipos+"vertex".length()).trim().split("\\s+");
    	      if(str.length >= 3){
    	        // Each vertex gets a new Point3D, so triangles already added keep their own points
    	        // even though pts is reused.
    	        pts[nVert] = new Point3D((new Double(str[0])).doubleValue(), (new Double(str[1])).doubleValue(), (new Double(str[2])).doubleValue());
    	      }
    	      nVert++;
    	    }
    }
    } catch (Exception e) {}
    os.close();
  }
    
    /** Creates a Gnuplot file with the list of @Trias.
     * @param name File path in which the list is saved.
     * @param decim Decimation factor applied to the list of @Trias.
     * @throws IOException 
     */
  public void writeGPlot(String name, int decim) throws IOException
  {
    FileWriter    fw = new FileWriter(name);
    BufferedWriter bw = new BufferedWriter(fw);
    String str  = new String("# "+trias.size()+" triangles.\r\n");
    // An object without triangles has no bounding box (bb.bb null), so its line is left out.
    if (bb.bb != null)
    {
    str +=              "# bounding box x "+bb.bb[0].coo[0]+" .. "+bb.bb[1].coo[0];
    str +=                          " y "+bb.bb[0].coo[1]+" .. "+bb.bb[1].coo[1];
    str +=						    " z "+bb.bb[0].coo[2]+" .. "+bb.bb[1].coo[2];
    }
    bw.write(str,0,str.length());
    bw.newLine();
    // decim must be at least 1; 0 never advances i. With decim 2 and five triangles, triangles 0,
    // 2 and 4 are written.
    for(int i=0; i<trias.size(); i+=decim)
    {
    	bw.write("# "+(i));
    	bw.newLine();
    	bw.write(trias.elementAt(i).toPltString());
    	bw.newLine();
    	bw.newLine();
    }
    bw.close();
    fw.close();
  }
    
  /** Recalculates the bounding box of the actual @Stl object.
   */
  private void updateBb()
{
    bb     = new Bbox3D();
    for(int i=0; i<trias.size(); i++) {
        bb.extend(trias.elementAt(i)); 
    }
    if(bb.bb != null) {
      epsResol =    (float)(bb.bb[1].coo[0] - bb.bb[0].coo[0]);
      epsResol = Math.max(epsResol,((float)(bb.bb[1].coo[1] - bb.bb[0].coo[1])));
      epsResol = Math.max(epsResol,((float)(bb.bb[1].coo[2] - bb.bb[0].coo[2])));
      // Resolution is the largest bounding-box extent divided by 33,000,000; an extent of 3300
      // gives 0.0001.
      epsResol = (float) (epsResol / 33000000.0);
    } else {
      epsResol = Float.MAX_VALUE;
    }
}
   
   /** Calculates the total surface area of the actual @Stl object.
    * @return Total surface area of the actual @Stl object.
    */
  public double area()
  {
    double area = 0.0;
    for(int i=0; i<trias.size(); i++) {
  		area += trias.elementAt(i).area();
  	}
    return area;
  }

  /** Calculates the total volume of the actual @Stl object.
   * @param plane Reference plane.
   * @return Total volume of the actual @Stl object.
   */
  public double volume(Plane plane)
  {
    double volume = 0.0;
    for(int i=0; i<trias.size(); i++) {
  		volume += trias.elementAt(i).volume(plane);
  	}
    return volume;
  }
  
  /** Calculates the total volume of the actual @Stl object.
   * @return Total volume of the actual @Stl object.
   */
  public double volume()
  {
    double volume = 0.0;
    for(int i=0; i<trias.size(); i++) {
  		volume += trias.elementAt(i).volume();
  	}
    return volume;
  }
  
  /** Calculates the total volume of the actual @Stl object reduced by a layer of thickness h.
   * @param h Height.
   * @return Total volume minus h times the total surface area.
   */
  public double volume(double h){
	  // Volume 100, area 40 and h 0.5 give 80.
	  return volume()-h*area();
  }

  /** Removes the volume under a reference plane from the actual @Stl object.
   * @param plane Reference plane.
   * @return @Stl object which represents the remaining volume.
   */
  public Stl minus(Plane plane)
  {
    // The default sense is -1.0, with a cap layer.
    return minus(plane, -1.0, true);
  }
  
  /** Removes the volume under a reference plane from the actual @Stl object and closes it with a cap layer.
   * @param plane Reference plane.
   * @param h Passed on as sense.
   * @return @Stl object which represents the immersed volume.
   */
  public Stl minus(Plane plane, double h)
  {
    return minus(plane, h, true);
  }

   /** Removes the volume under a reference plane from the actual @Stl object and apply 
    * a geometric transformation to the plane in order 
    * to close the volume.
    * @param plane Reference plane.
    * @param sense Valid edges with the same (or opposite) sense of rotation as the Plane plane in degrees.
    * @param capLayer Whether the cut is closed by a triangulated cap layer.
    * @return @Stl object which represents the immersed volume.
    */
  public Stl minus(Plane plane, double sense, boolean capLayer)
  {
    Stl stl   = new Stl();
    stl.name  = name;
    Vector<LineSeg3D> cutTrias;
    if(capLayer) {
    	cutTrias = new Vector<LineSeg3D>();
    } else {
    	cutTrias = null;
    }
    for(StlTri tri:trias) {
        // tri.minus receives cutTrias, which is null when no cap is wanted.
        Vector<StlTri> tri_v = tri.minus(plane,sense, cutTrias);
        if(tri_v.size()>0) stl.trias.addAll(tri_v);
    }
    // The bounding box and epsResol are computed before the cap triangles are added, so they cover
    // only the cut triangles. No uniq pass runs here.
    stl.updateBb();
    if( capLayer ) {
        Vector<StlTri> capTrias = new EmbedPolyLine3D(cutTrias,plane).triangulate();
        if(capTrias.size()>0) {
           stl.trias.addAll(capTrias);  
        }
    }
    return stl;
  }
  
     /** Removes the volume under a reference plane from the actual @Stl object and apply 
      * a geometric transformation to the plane in order 
      * to close the volume. In this way we obtain two volumes: one
      * which represents the immersed volume \f$\mathnormal{V_{im}}\f$ and the raised up other which 
      * represents the rest of the volume outside the reference plane \f$\mathnormal{V_{out}}\f$ .
      * @param plane Reference plane.
      * @param sense Valid edges with the same (or opposite) sense of rotation as the Plane plane in degrees.
      * @param dzStl Axial distance between the two object (\f$\mathnormal{V_{im}}\f$ and \f$\mathnormal{V_{out}}\f$).
      * @return The immersed volume and the translated rest of the volume.
      */
  public Stl[] minus(Plane plane, double sense, double dzStl)
  {
	 Stl[]aux =  new Stl[2];
     aux[0]      =  new Stl();
     aux[0].name =  name;
     Vector<LineSeg3D> cutTrias = new Vector<LineSeg3D>();
     for(StlTri tri:trias) {
         Vector <StlTri> tri_v = tri.minus(plane,sense,cutTrias);
         if(tri_v.size()>0) aux[0].trias.addAll(tri_v);
     }
     Vector<StlTri> capTrias = new EmbedPolyLine3D(cutTrias,plane).triangulate();
     if(capTrias.size()>0) aux[0].trias.addAll(capTrias);
     aux[0].updateBb();
     aux[0].uniq();
     Point3D pp = new Point3D(0.,0.,dzStl);
     Plane z0;
     // The negated plane keeps the other side of the cut, and those pieces are lifted by dzStl
     // along z.
     z0         = plane.negate();
     aux[1]     = new Stl();
     aux[1].name = name;
     cutTrias    = new Vector<LineSeg3D>();
     for(StlTri tri:trias) {
    	Vector <StlTri> tri_v =  tri.minus(z0,sense,cutTrias);
    	for(int i=0; i<tri_v.size(); i++) aux[1].trias.add(tri_v.elementAt(i).translate(pp));
     }
     if(capTrias.size()>0) {
    	Vector<StlTri> capTrias2 = new Vector<StlTri>();
    	for( StlTri tri:capTrias ) {
    		// The same cap closes the second body, flipped so its orientation is opposite and
    		// moved by the same dzStl.
    		capTrias2.add(tri.flip().translate(pp));
    	}
    	aux[1].trias.addAll(capTrias2);
     }
     aux[1].updateBb();
     aux[1].uniq();
     return aux;
  }
  
  /** Translates the actual @Stl object along a certain direction.
   * @param center Direction of translation.
   */
  public void translate(Point3D center)
  {
    for(int i=0; i<trias.size(); i++) trias.set(i, trias.elementAt(i).translate(center));
    // Translation keeps the extents, so epsResol stays valid, and the box is moved rather than
    // recomputed.
    bb.translate(center);
  }

  /** Translates the actual @Stl object along a certain direction defined in array format.
   * @param aux Direction of translation in array format (x,y,z)
   * @return @Stl object which represents the translated space defined by the vector aux.
   */
 public Stl translate(double aux[])
  {
    Vector<StlTri> mtrias = new Vector<StlTri>();
    for(int i=0; i<trias.size(); i++) {
   		mtrias.add(trias.elementAt(i).translate(aux));	
   	}
    return new Stl(mtrias, name);
  }

  /** Rotates the actual @Stl object in z-axis (or x-y plane).
   * @param cosinus Cosinus of the angle in which the @Stl is rotated.
   * @param sinus Sinus of the angle in which the @Stl is rotated.
   * @return @Stl object which represents the rotated @Stl.
   */
   public Stl rotatez(double cosinus, double sinus)
  {
    Vector<StlTri> mtrias = new Vector<StlTri>();
    for(int i=0; i<trias.size(); i++) {
   		mtrias.add(trias.elementAt(i).rotatez(cosinus, sinus));	
   	}
    // uniq runs with this object's epsResol. The returned Stl then derives its own, which may
    // differ once rotation changes the extents.
    StlTri.uniq(mtrias,epsResol);
    return new Stl(mtrias, name);
  }
   
   /** Rotates the actual @Stl object in z-axis (or x-y plane).
    * @param phi Rotation angle in z-axis (radians).
    * @return @Stl object which represents the rotated @Stl.
    */
   public Stl rotatez(double phi)
   {
     return rotatez(Math.cos(phi),Math.sin(phi));
   }

     /** Applies a direct rotation defined by the given rotation matrix A to the actual @Stl object.
      * @param A Rotation matrix.
      * @return @Stl which represents the rotated @Stl.
      */
  public Stl rotate(double A[][])
  {
    Vector<StlTri> mtrias = new Vector<StlTri>();
    for(int i=0; i<trias.size(); i++) {
   		mtrias.add(trias.elementAt(i).rotate(A));	
   	}
    StlTri.uniq(mtrias,epsResol);
    return new Stl(mtrias, name);
  }
  
  /** Applies an inverse rotation defined by the given matrix A to the actual @Stl object.
   * @param A Rotation matrix.
   * @return @Stl which represents the rotated @Stl.
   */
 public Stl rotateB(double A[][])
  {
    Vector<StlTri> mtrias = new Vector<StlTri>();
    for(int i=0; i<trias.size(); i++) {
   		mtrias.add(trias.elementAt(i).rotateB(A));	
   	}
    StlTri.uniq(mtrias, epsResol);
    return new Stl(mtrias, name);
  }

   /** Calculates the distance of the closest @StlTri of the @Stl to a given @Point3D.
    * @param pt The point with respect to which the distance to the @Stl must be calculated.
    * @return The distance of the actual @Stl object to a certain given @Point3D
    */
  public double distance(Point3D pt)
  {
    // An empty object is infinitely far from any point.
    if(trias.size()==0) return Double.POSITIVE_INFINITY;
    double min  = trias.firstElement().distance(pt);
    for(int i=1; i<trias.size(); i++) {
        // The current minimum is handed to each triangle along with the point.
        min = Math.min(min,trias.elementAt(i).distance(pt, min));
    }
    return min;
  }

  final public double STL_VRML_SCAL = 1.0; 

  /** Creates the following VRML Bbox attributes:
   *  bboxCenter -- center of the bounding box
   *  bboxSize   -- xyz extent of the bounding box.
   * Each line is terminated with the End-Of-Line (EOL) tag given in the parameter eol.
   * @param eol	EOL tag.
   * @return @String containing the attributes as a vrml string.
   */
  public String vrmlBbox(String eol)
  {
     int      i;
     float    size;
     float    center;
     // Without triangles there is no box, and VRML's defaults stand for none.
     if (bb.bb == null)
         return "";
     String   re = new String("bboxCenter");
     for(i=0; i<3; i++) {
         center = (float) (bb.bb[1].coo[i] + bb.bb[0].coo[i]) / 2.0f;
         // Locale.US keeps the decimal point a '.', whatever the default locale. Bounds 0 and 10
         // give center 5.000000 and size 10.000000.
         re += String.format(Locale.US, " %f",(STL_VRML_SCAL*center));
     }
     re += eol;
     re += "bboxSize";
     for(i=0; i<3; i++) {
         size = (float) (bb.bb[1].coo[i] - bb.bb[0].coo[i]);
         re += String.format(Locale.US, " %f",(STL_VRML_SCAL*size));
     }
     re +=  eol;
     return re;
  }
  
  /** Remove topologically redundant @StlTri elements in the actual @Stl object.
   */
  public void uniq()
  {
	StlTri.uniq(trias,epsResol);
  }

  /** Tests the use of the different @Stl operations.
   * @param args Path of STL file to be tested.
   * @throws IOException 
   */
  public static void main(String[] args) throws IOException, ProviderException
  {
      // The STL path must be the first argument, and /tmp/demo must exist for the output files.
      String fp = args[0]; 
      Stl tst   = new Stl(fp);
      tst.writeGPlot("/tmp/demo/tstF.gp",2);
      System.out.println("volume "+tst.volume());
      System.out.println("area "+tst.area());
      {
          Point3D org = new Point3D(  2600.0f,   0.0f, 600.0f);
		  double   theta =   Math.toRadians(17.0);
		  double   phi =   Math.toRadians(336.0);
		  Point3D clh  = new Point3D(theta,phi);
	          Plane   plh  = new Plane(org,clh);
                  Stl     liq  = tst.minus(plh,0.1);
                  System.out.println("liq "+tst.volume(plh));
                  System.out.println("immersed area "+liq.area());
		  liq.writeGPlot("/tmp/demo/tst.gp",2);
		  liq.writeBin("/tmp/demo/tst.stl",false);
      }
  }
}
