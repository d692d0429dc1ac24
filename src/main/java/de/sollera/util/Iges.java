package de.sollera.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * An IGES file in the fixed 80-column ASCII form: Start, Global, Directory Entry, Parameter Data
 * and Terminate sections.
 */

public class Iges
{
	/** Global section; each field is named by its parameter number */
	public static class Gsec
	{
		/** file name */
		public String indx4 = "";
		/** native system ID */
		public String indx5 = "";
		/** product ID for the receiving system */
		public String indx12 = "";
		/** units flag, 1 inch, 2 mm */
		public int indx14 = 1;
		/** units name */
		public String indx15 = "INCH";
		/** minimum user-intended resolution */
		public double indx19 = 1.0E-6;
		/** approximate maximum coordinate */
		public double indx20 = 0.0;
	}
	
	/** Directory Entry section: the entities in file order */
	public static class Desec
	{
		public Vector<IgesEnSphere> entities = new Vector<IgesEnSphere>();
		
		public void append(IgesEnSphere en)
		{
			entities.add(en);
		}
	}
	
	public Gsec gsec = new Gsec();
	
	public Desec desec = new Desec();
	
	public byte[] toBytes()
	{
		StringBuilder out = new StringBuilder();
		
		int nS = line(out, "IGES file " + gsec.indx4, 'S', 1);
		
		String date = new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date());
		
		Vector<String> g = new Vector<String>();
		String[] gpar = {
			holl(","), holl(";"), holl(gsec.indx4), holl(gsec.indx4), holl(gsec.indx5),
			holl("1.0"), "32", "38", "6", "308", "15", holl(gsec.indx12), "1.0",
			"" + gsec.indx14, holl(gsec.indx15), "1", "1.0", holl(date),
			"" + gsec.indx19, "" + gsec.indx20, holl(System.getProperty("user.name")), "",
			"11", "0", holl(date) };
		for(int i = 0; i<gpar.length; ++i)
			g.add(gpar[i] + (i<gpar.length-1 ? "," : ";"));
		
		int nG = 0;
		for(String l : pack(g, 72))
			nG = line(out, l, 'G', nG+1);
		
		StringBuilder d = new StringBuilder();
		StringBuilder p = new StringBuilder();
		int nD = 0, nP = 0;
		for(IgesEnSphere en : desec.entities)
		{
			Vector<String> pl = new Vector<String>();
			for(String t : en.parameters())
				pl.add(t);
			pl = pack(pl, 64);
			
			for(String l : en.directory(nP+1, pl.size()))
				line(d, l, 'D', ++nD);
			
			for(String l : pl)
				line(p, String.format("%-64s %7d", l, nD-1), 'P', ++nP);
		}
		out.append(d).append(p);
		
		line(out, String.format("S%7dG%7dD%7dP%7d", nS, nG, nD, nP), 'T', 1);
		
		return out.toString().getBytes(StandardCharsets.US_ASCII);
	}
	
	/** appends one 80-column line and returns its sequence number */
	static int line(StringBuilder out, String text, char section, int seq)
	{
		out.append(String.format("%-72s%c%7d\n", text, section, seq));
		return seq;
	}
	
	/** string constant in Hollerith form */
	static String holl(String s)
	{
		return s.length() + "H" + s;
	}
	
	/** joins the parameters to lines of at most width columns, breaking between parameters */
	static Vector<String> pack(Vector<String> par, int width)
	{
		Vector<String> lines = new Vector<String>();
		String l = "";
		
		for(String t : par)
		{
			if(l.length()+t.length()>width && l.length()>0)
			{
				lines.add(l);
				l = "";
			}
			
			while(t.length()>width)
			{
				lines.add(t.substring(0, width));
				t = t.substring(width);
			}
			
			l += t;
		}
		
		lines.add(l);
		
		return lines;
	}
}
