package de.sollera.util;

/** IGES entity 158, the sphere: radius, then centre x, y, z */

public class IgesEnSphere
{
	public final static int TYPE = 158;
	
	public int form;
	
	public double radius;
	
	public double[] centre;
	
	/** Directory Entry colour number: 2 red, 3 green */
	public int colour;
	
	public IgesEnSphere(int form, double radius, double[] centre, int colour)
	{
		this.form = form;
		this.radius = radius;
		this.centre = centre;
		this.colour = colour;
	}
	
	/** the Parameter Data record, delimiters included */
	String[] parameters()
	{
		return new String[]{ TYPE + ",", radius + ",", centre[0] + ",",
			centre[1] + ",", centre[2] + ";" };
	}
	
	/**
	 * columns 1-72 of the two Directory Entry lines, pointing to nP Parameter Data lines from
	 * line pData on
	 */
	String[] directory(int pData, int nP)
	{
		return new String[]{
			String.format("%8d%8d%8d%8d%8d%8d%8d%8d%8s", TYPE, pData, 0, 0, 0, 0, 0, 0, "00000000"),
			String.format("%8d%8d%8d%8d%8d%8s%8s%8s%8d", TYPE, 0, colour, nP, form, "", "", "SPHERE", 0)
		};
	}
}
