/*
 * Holds a list of spheres and moves them between text files, triangle meshes and 3D export
 * formats. loadSpheres fills the list from a text file whose marker lines split IN from OUT
 * spheres, and writeTxt writes the same layout back. rmSmall, zeroOverlap and clusters filter or
 * group the list in place or into new sets. toIcos turns each sphere into an icosahedron mesh
 * trimmed where neighbours overlap, and writeStl, writeVrml, writeIges and writeXT export the set.
 * The sphs vector is public and shared by reference with the constructor argument and with sets
 * built by clusters.
 */
package de.sollera.stl;

import de.sollera.util.Iges;
import de.sollera.util.IgesEnSphere;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/** class for a set of spheres, e.g. the in or out spheres of a VLVC */

public class SphereSet
{
	public Vector<Sphere> sphs;
	
	/**
	 * Marker texts for the IN section (bit 1) and the OUT section (bit 2); loadSpheres matches
	 * them on read and writeTxt emits them on write.
	 */
	protected final static String[] IOSPH = new String[]{
		"VIPER_LVC_INSPHERES",
		"VIPER_LVC_OUTSPHERES"
	};
	
	static boolean debugUsr = false;

	public final static double STL_VRML_SCAL = 0.001;
	
	/**
	 * Limit on how many leading clusters clustersN counts when sub is false.
	 */
	public static int MAX_SUBVOL_NR = 4;
	
	public SphereSet()
	{
		sphs = new Vector<Sphere>();
	}
	
	public SphereSet(Vector<Sphere> sphs)
	{
		this.sphs=sphs;
	}

	public SphereSet(String fi)
	{
		this(fi,3);
	}
	
	SphereSet(String fi, int mask)
	{
		sphs = new Vector<Sphere>();
		
		loadSpheres(fi, mask);
	}
	
	/**
	 * Returns {smallest radius, largest radius}; an empty set yields {Double.MAX_VALUE, 0}.
	 */
	public double[] radRange()
	{
		double[] range = new double[2];
		range[0] = Double.MAX_VALUE;
		range[1] = 0;
		
		for(Sphere sph : sphs)
		{
			range[0] = Math.min(range[0], sph.radius);
			range[1] = Math.max(range[1], sph.radius);
		}
		
		return range;
	}
	
	public void loadSpheres(String fi, int mask)
	{
		File f = new File(fi);
		
		if(f.canRead()&&f.exists())
		try(BufferedReader in = new BufferedReader(new FileReader(fi))){
			/** if a mask of 1 is given, only the IN spheres are read, if 2
				only the OUT, if 3 both */
			int mask0 = 0;
			
			String line;
			
			while((line = in.readLine())!=null)
			{
				// A marker only counts if it does not start at column 0; writeTxt writes it after
				// "# ", which satisfies this.
				if(line.indexOf(IOSPH[0])>0)
				{ mask0=1; continue; }
				else if(line.indexOf(IOSPH[1])>0)
				{ mask0=2; continue; }
				else if(line.indexOf("#")>=0)
				{
					continue;
				}
				
				if((mask0&mask)==0) continue;
				
				// The limit of 4 puts any extra tokens into the radius field. A value that fails
				// to parse throws, which ends reading; spheres added before that stay in the set.
				String[] val = line.trim().split("\\s+", 4);
				
				if(val.length<4) continue;
				
				double[] cent = new double[4];			
				
				for(int i = 0; i<4; ++i)
					cent[i] = new Double(val[i]);
				
				Sphere sph = new Sphere(cent[0], cent[1], cent[2], cent[3]);
				
				sphs.add(sph);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		else
		{
			System.err.println("Cannot read " + fi);
		}
	}
	
	public void add(Sphere s)
	{
		sphs.add(s);
	}
	
	public void addAll(SphereSet ss)
	{
		sphs.addAll(ss.sphs);
	}
	
	/** remove the smallest spheres with diameter smaller than minDia */
	
	public int[] rmSmall(double minDia)
	{
		int[] rmtot = new int[2];
		
		for(int i = sphs.size()-1; i>=0; --i)
		{
			if(2*sphs.elementAt(i).radius<minDia)
			{
				sphs.removeElementAt(i);
				++rmtot[0];
			}
			else
				++rmtot[1];
		}
		
		return rmtot;
	}
	
	/** remove all spheres that overlap with one of a given set of other
		spheres */
	
	public void zeroOverlap(SphereSet others, double tolerance)
	{
		// go backwards so that removing does not shift the unvisited spheres
		
		for(int i = sphs.size()-1; i>=0; --i)
		{
			Sphere si = sphs.elementAt(i);
			
			for(Sphere sOther : others.sphs)
			{
				if(si.overlaps(sOther, tolerance))
				{
					sphs.removeElementAt(i);
					break;
				}
			}
			
		}
	}
	
	/**
	 * Returns the index of the first sphere whose radius, shrunk by rCrop, strictly contains p, or
	 * -1 if none does. With radius 5 and rCrop 1, r1 is 4, and a point at distance 3 gives 9 < 16,
	 * so it is inside. Spheres with radius <= rCrop are skipped.
	 */
	public int contains(Point3D p, double rCrop)
	{
		for(int i = 0; i<sphs.size(); ++i)
		{
			Sphere si = sphs.elementAt(i);
			
			double r1 = si.radius-rCrop;
			
			if(r1>0)
				if(si.distanceSq(p)<r1*r1) return i;
		}
		
		return -1;
	}
	
	/**
	 * Returns a new set; this set is unchanged. Cosine and sine are computed once and shared by
	 * all spheres.
	 */
	public SphereSet rotatez(double theta)
	{
		double cos = Math.cos(theta), sin=Math.sin(theta);
		
		SphereSet rotated = new SphereSet();
		
		for(Sphere sph : sphs)
		{
			rotated.add(sph.rotatez(cos, sin));	
		}
		
		return rotated;
	}
	
	/** build up the clusters of overlapping spheres of this set */
	
	public Vector<SphereSet> clusters(double tolerance)
	{
		Vector<SphereSet> clus = new Vector<SphereSet>();
				
		for(Sphere si : sphs)
		{
			// 1st sphere: new SphereSet
			
			if(clus.size()==0)
			{
				SphereSet gy = new SphereSet();
				gy.add(si);
				
				clus.add(gy);
			}
			
			// spheres > 1st
			
			else
			{
				// Collects, in ascending order, the indices of the existing clusters that the
				// sphere overlaps; unused slots stay -1.
				int[] iclus = new int[clus.size()];
				
				for(int i = 0;i<clus.size();++i)
					iclus[i]=-1;
				
				int ii = 0;					
											
				for(int k = 0; k<clus.size(); ++k)
				{
					iclus[ii] = si.overlaps(clus.elementAt(k), tolerance);
							
					if(iclus[ii]>=0)
					{
						iclus[ii]=k;
						++ii;									
					}
				}
				
				/** if the sphere does not overlap with any of the existing
					SphereSets, start a new SphereSet out of the sphere inserted
					at the end of the clus vector */
				
				if(iclus[0]<0)
				{
					SphereSet gy = new SphereSet();
					gy.add(si);
					clus.add(gy);
				}
				else
				{
					// The sphere joins the first cluster it touches; any other clusters it touches
					// are merged into that one.
					clus.elementAt(iclus[0]).add(si);
					
					/** if more than 1 set is met: append all spheres to the 0*/
					
					for(int k = iclus.length-1; k>0; --k)
					{
						if(iclus[k]<0) continue;
						
						clus.elementAt(iclus[0]).addAll(clus.elementAt(iclus[k]));
						clus.remove(iclus[k]);
					}				
					
				}								
			}
		}
		
		return clus;
	}
	
	/**
	 * Counts leading clusters until one is too small. With sub the limit is 50 clusters of at
	 * least 1 sphere; otherwise it is MAX_SUBVOL_NR clusters of at least minsz spheres. For
	 * example, sizes {9,7,2} with minsz 3 give 2.
	 */
	public static int clustersN(Vector<SphereSet> ssv, boolean sub,
		int minsz)
	{
		int nclus = 0;
		
		// count the leading clusters that are large enough, up to a limit
		
		for(int s = 0; s<Math.min(ssv.size(), sub?50:MAX_SUBVOL_NR); ++s)
		{
			if(ssv.elementAt(s).sphs.size()<(sub?1:minsz)) break;
			
			++nclus;
		}
		
		return nclus;
	}
	
	/** total volume of the sphere set according to order */
	
	double volume(int order)
	{
		double sum = 0;
		
		// Only order 1, the plain sum of sphere volumes, is computed; any other order prints a
		// notice and returns 0.
		switch(order)
		{
			case 1:
			  for(Sphere s : sphs)	
				  sum += s.volume();
			  break;
			  
			default:
				System.out.println("Order " + order + " not implemented");
		}
		
		return sum;
	}
	
	/** constructing the regular icosahedron approximating sphere number
		i. parts cut off by overlapping spheres are removed. */
	
	public StlF toIcos(int i, int nStl, boolean addOffs)
	{		
		
		Sphere si = sphs.elementAt(i);
		
		StlF stl;
		
		/* approximate with one StlF that is subdivided according to nStl */
		
		if(nStl>1)
			stl = new StlF(Icosa.toStlSplitS(si, nStl), "");
		else
			stl = new StlF(Icosa.toStl(si), "");
		
		// Each other sphere that overlaps sphere i without lying inside it cuts the mesh at the
		// plane between the two. The loop stops once the mesh has no triangles left.
		for(int k = 0; k<sphs.size(); ++k)
		{	
			if(stl.trias.size()<=0) break;
			
			if(i!=k)
			{
				Sphere sk = sphs.elementAt(k);
				
				if(sk.overlaps(si) && !si.contains(sk))
				{						
					Plane plane = new Plane(si, sk);

					stl = stl.minus(plane.negate(), 0, addOffs, false);
				}
			}
		}
		
		return stl;
	}
	
	/** all spheres of the set as one StlF */
	
	public StlF toIcos(int nleg)
	{
		// Concatenates the trimmed meshes of all spheres, each built without offsets.
		Vector<StlTriF> trias = new Vector<StlTriF>();
		
		for(int i = 0; i<sphs.size(); ++i)
		{
			trias.addAll(toIcos(i, nleg, false).trias);
		}
		
		StlF stl = new StlF(trias, "");
		
		return stl;
	}
	
	public void writeStl(String fi, String name, int nleg)
	{
		StlF stl = toIcos(nleg);
		
		stl.name = name;
		
		stl.writeBin(fi, false);		
	}
	
	/**
	 * Each sphere becomes a translated VRML Sphere node inside one Transform scaled by 0.001. Col
	 * bit 1 makes it green, bit 2 makes it red, and with neither bit no appearance is written.
	 * With boxi given, spheres outside it are skipped unless full is set.
	 */
	public void writeVrml(String fi, String name, Bbox3D boxi, boolean full,
			String addStuff, int col)
	{
		try
		{
			StringWriter wri = new StringWriter();
		
			BufferedWriter bw = new BufferedWriter(wri);
			
			String nl = System.getProperty("line.separator");
		
			bw.write(vrmlHdr(nl, name));
			
			bw.write(addStuff);
			bw.newLine();
			bw.write("Transform {"); bw.newLine();			
			bw.write("scale 0.0010 0.0010 0.0010");
			bw.newLine();
			
			bw.write("children"); bw.newLine();
			bw.write("["); bw.newLine();
		  	
		  	if(sphs!=null)
		  	for(int i =0; i<sphs.size(); ++i)
		  	{
		  		Sphere si = sphs.elementAt(i);
		  		
		  		if(boxi!=null)
		  			if(!boxi.contains(si) && (!full)) continue;
		  		
				bw.write("Transform { "); bw.newLine();
		  		
				bw.write("translation " + 
					si.coo[0] + " " +
					si.coo[1] + " " +
					si.coo[2]);
				
				bw.newLine();
				bw.write("children Shape {"); bw.newLine();				
		  		  	
		  	  	bw.write("geometry Sphere { radius " + si.radius + " } ");
		  	  	bw.newLine();
		  	  	
		  	  	if((col&1)!=0)
		  	  		bw.write("appearance Appearance { material Material { " +
		  	  			"diffuseColor 0 1 0 } }");
		  	  	else if((col&2)!=0)
		  	  		bw.write("appearance Appearance { material Material { " +
		  	  			"diffuseColor 1 0 0 } }");
		  	  	
		  	  	bw.newLine();
		  	  	bw.write("}"); bw.newLine();
		  	  	bw.write("}"); bw.newLine();
		  	}

		  	bw.write("]"); bw.newLine();
		  	bw.write("}"); bw.newLine();
			
			bw.flush();
			
			try
			{
				Txt2File.writeTxt(wri.toString(), fi);
			}
			catch(Exception e)
			{
				System.out.println(fi + " not written");
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the VRML header with a title from name and an info list holding class name, current
	 * date and USERNAME environment value.
	 */
	String vrmlHdr(String nl, String name)
	{
		String out = new String("#VRML V2.0 utf8" + nl);
		
		out+="WorldInfo {" + nl;
		out+="title \"VLVC " + name + "\"" + nl; 
		out+="info [";
		
		out+="\"N.o.v.a. " + getClass().getName() + "\",";
		out+="\""+new Date().toString()+"\", \"" + 
			System.getenv("USERNAME")+ "\"";
		
		out+="]" + nl;
		out+="}" + nl;
		
		return out;
	}
	
	/** IGES file */
	
	public void writeIges(String fi, String indx12, Bbox3D boxi,
		boolean full, String addStuff, int col)
	{
		try
		{
			Iges iges = new Iges();
			
			iges.gsec.indx4 = new File(fi).getName();
			iges.gsec.indx5 = getClass().getName();
			iges.gsec.indx12 = indx12;
			
			// An empty list still produces a file, with default global settings and no entities.
			if(sphs!=null)
			{
				iges.gsec.indx14 = 2;
				iges.gsec.indx15 = new String("MM");
				
				Bbox3D bbox = new Bbox3D();
				
				for(int i = 0; i<sphs.size(); ++i)
				{
					Sphere si = sphs.elementAt(i);
					
				  	if(boxi!=null)
				  		if(!boxi.contains(si) && !full) continue;
				  	
				  	bbox.extend(new Bbox3D(si));
				  	
				  	IgesEnSphere en;
				  	
				  	// Col bit 2 selects 2 as the last IgesEnSphere argument; otherwise 3 is used.
				  	if((col&2)!=0)
				  	{
				  		en = new IgesEnSphere(0, si.radius, si.coo, 2);
				  	}
				  	else
				  	{
					  	en = new IgesEnSphere(0, si.radius, si.coo, 3);
				  	}
				  	
				  	iges.desec.append(en);
				}
				
				// Both global values come from the largest coordinate of the box around the
				// written spheres.
				iges.gsec.indx20 = (float)bbox.maxCoo();
				iges.gsec.indx19 = iges.gsec.indx20/33000000;
			}
			
			byte[] out = iges.toBytes();
			
			try
			{
				Txt2File.writeBin(out, fi);
			}
			catch(Exception e)
			{
				System.out.println(e.toString() + ": " + fi + " not written");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes the layout loadSpheres reads back: comment lines, then the marker for what (bit 1 IN,
	 * else bit 2 OUT), then one "x y z r" line per kept sphere.
	 */
	public void writeTxt(String fi, String name, Bbox3D boxi,
			boolean full, String addStuff, int what)
	{
		try
		{
			StringWriter wri = new StringWriter();
		
			BufferedWriter bw = new BufferedWriter(wri);
			bw.write("# " + name);
			bw.newLine();
			bw.write("# N.o.v.a. " + getClass().getName());
			bw.newLine();
			bw.write("# " + new Date().toString() + " " + 
					System.getenv("USERNAME"));
			bw.newLine();
			bw.write(addStuff);
			bw.newLine();
	  	
		  	if(sphs!=null)
		  	{
		  		if((what&1)!=0)
		  			bw.write("# " + IOSPH[0] + " " + sphs.size() + 
		  				" sphere centers and radii");
		  		else if((what&2)!=0)
		  			bw.write("# " + IOSPH[1] + " " + sphs.size() + 
		  				" sphere centers and radii");
		  		
		  		bw.newLine();
		  		
				for(int i =0; i<sphs.size(); ++i)
			  	{
			  		Sphere si = sphs.elementAt(i);
			  		
			  		if(boxi!=null)
			  			if((!boxi.contains(si)) && (!full)) continue;
					
					bw.write(si.coo[0] + " " +
						si.coo[1] + " " +
						si.coo[2]);
					
					bw.write(" " + si.radius);
					
					bw.newLine();
			  	}
		  	}	
		  	
			bw.flush();
			
			try
			{
				Txt2File.writeTxt(wri.toString(), fi);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** sort the spheres by their natural order */
	
	@SuppressWarnings("unchecked")
	public void sort()
	{
		Collections.sort(sphs);
	}
	
	public static void main(String[] args)
	{
		// The input name is assumed to end in a 4-character extension, which is replaced by .stl
		// and .wrl for the two outputs.
		String fi = args[0];
		
		SphereSet sphs = new SphereSet(fi);
		
		int nleg = 1;
		
		if(args.length>1)
			nleg = new Integer(args[1]);
		if(nleg<1) nleg = 1;
		
		sphs.writeStl(fi.substring(0, fi.length()-4) + ".stl", "", nleg);
		
		sphs.writeVrml(fi.substring(0, fi.length()-4) + ".wrl", "", new Bbox3D(),
			true, "", 0);
	}
	
    public void writeXT(String fi, String parasolid)
    {
    	// An empty set writes nothing. An existing file at fi is also never overwritten (see
    	// below).
    	if(sphs.size()<=0) return;
    	
		try
		{
			String nl = System.getProperty("line.separator");
		
			StringWriter wri = new StringWriter();
			
			BufferedWriter bw = new BufferedWriter(wri);
			
			bw.write(xtHdr(parasolid, nl, sphs.size()));
						
			int iTyp = 53;
			int iName = 1;
			int iInd = 2;
			// Each sphere takes two indices, starting at 2, so iAtt = 2 + 2n is the index the
			// trailing positioner record receives. With n = 3, spheres use 2..7 and iAtt is 8.
			int iAtt = iInd + 2*sphs.size();
			
			for(int i = 0; i<sphs.size(); ++i)
			{
				Sphere si = sphs.elementAt(i);
				
				// Sphere record followed by links to neighbouring indices, then centre and radius
				// in US locale so the decimal point is always '.'.
				bw.write(iTyp + " " + iInd + " " + (iName) + " 0 " + " 0 ");
				bw.write((i<(sphs.size()+2)? (iInd+1) : 0) + " ");
				bw.write((i>0? (iInd-2) : 0) + " 0 + ");
				
				bw.write(String.format(Locale.US, "%.7g %.7g %.7g %.7g ", 
						si.coo[0], si.coo[1], si.coo[2], si.radius));
				
				bw.write(" 0 0 1 1 0 0 ");			
				bw.newLine();					
				
				++iName;
				++iInd;
					
				// write overlaid attribute
					
				bw.write(91 + " " + iInd + " " +  (iName) + " " + iAtt +
							" 0 0 0 ");
				bw.write((i<(sphs.size()-1)? (iInd+2) : 0) + " ");
				bw.write((i>0? (iInd-2) : 0)+ " 0 + ");		
				bw.newLine();	

				++iName;
				++iInd;					
			}		
						
			// positioner attribute
				
			bw.write(90 + " " + iInd + " " + (iName) + " 0 1 0 0 1 3 ");			
			++iName;					
			++iInd;							
			bw.newLine();
				
			// REF_ATTRIB_TAG
				
			bw.write(10 + " 1 " + (iInd-1) + " " + (iInd-1)
							+ " 0 0 0 0 0 0 1.0e4 1.0e-8 0 0 0 1 0 1 0 ");			
			
			++iInd;
			bw.newLine();
				
			// end of index section
				
			bw.write("1 0");				
			
			bw.newLine();
			bw.flush();
			
			if(!new File(fi).exists())
			{
				try
				{
					Txt2File.writeTxt(wri.toString(), fi);
				}
				catch(Exception e) { e.printStackTrace(); }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}			
    }
    
    /**
     * Builds the fixed header lines, with user, date, container name and sphere count, followed by
     * a 'T' line that prefixes its text with that text's length.
     */
    String xtHdr(String parasolid, String nl, int n)
    {
    	int userFieldSize = 0;
    	
    	String out = new String("**"
    		+ "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    			+ "************" + nl);
    	
    	out+=("**"
    		+ "PARASOLID !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~0123456789"
    			+ "************" + nl);
    	
		Date dt  = new Date();
		
		SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy");
		
    	out+=("**"
    		+ "PART1;USER=" + System.getenv("USERNAME")
    			+ ";FORMAT=text;GUISE=transmit;DATE=" + fmt.format(dt) + ";" + nl);    	

    	out+=("**"
    		+ "PART2;SCH=SCH_1200000_12006"
    			+ ";USFLD_SIZE=" + userFieldSize + ";" + nl);
    	
    	out+=("**"
    		+ "PART3;CONTAINER=" + parasolid
    			+ ";SPHERES=" + n + ";" + nl);
    	
    	out+=("**"
    		+ "END_OF_HEADER***************************************************" 
    			+ nl);
    	
    	String cStr = ": TRANSMIT FILE created by " + getClass().getName();
    	
    	out+=("T" + cStr.length() + 
    		cStr + " SCH_1200000_12006"
    			+ userFieldSize + nl);    	    	
    	
    	return out;
    }
}
