/*
 * Computes the mean and the sample standard deviation over a double array, which is kept by
 * reference or copied from a Vector.
 */
package de.sollera.stl;

import java.util.Vector;

/** basic statistics (mean, standard deviation) of a set of values */

public class Stat
{
	public double[] val;
	
	public Stat(double[] val)
	{
		this.val = val;
	}
	
	public Stat(Vector<Double> vec)
	{
		val = new double[vec.size()];
		
		for(int i = 0; i <val.length; ++i)
			val[i] = vec.elementAt(i);
	}
	
	public double mean()
	{
		// An empty array has no mean, so NaN is returned.
		if(val.length==0) return Double.NaN;
		
		double sum = 0;
		
		for(int i = 0; i < val.length; ++i)
			sum+=val[i];
		
		return sum/val.length;
	}
	
	/**
	 * Sample deviation dividing by n-1, for example {1,2,3} gives mean 2, sum 2 and result 1. It
	 * needs at least two values; otherwise it returns NaN.
	 */
	public double std()
	{
		if(val.length <= 1) return Double.NaN;
		
		double mean = mean();

		double sum = 0;
		
		for(int i = 0; i < val.length; ++i)
			sum+=(val[i]-mean)*(val[i]-mean);
		
		return Math.sqrt(sum/(val.length-1));			
	}
}
