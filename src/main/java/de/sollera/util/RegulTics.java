package de.sollera.util;

/** regularly spaced tick marks over a range, at multiples of a round spacing */

public class RegulTics
{
	public double[] range;
	
	/** spacing of the marks */
	public double delta;
	
	/**
	 * The spacing is 1, 2 or 5 times a power of ten, chosen to give about count marks over
	 * [range[0], range[1]].
	 */
	public RegulTics(double[] range, int count)
	{
		this.range = range;
		
		double raw = (range[1]-range[0])/count;
		double pow = Math.pow(10, Math.floor(Math.log10(raw)));
		double mant = raw/pow;
		
		if(mant<1.5) delta = pow;
		else if(mant<3.5) delta = 2*pow;
		else if(mant<7.5) delta = 5*pow;
		else delta = 10*pow;
	}
	
	public RegulTics(double[] range, double delta)
	{
		this.range = range;
		this.delta = delta;
	}
	
	/** the multiples of delta in the range, ascending */
	public double[] marks()
	{
		double first = Math.ceil(range[0]/delta);
		int n = delta>0 ? (int)(Math.floor(range[1]/delta)-first)+1 : 0;
		
		double[] m = new double[Math.max(n, 0)];
		
		for(int i = 0; i<m.length; ++i)
			m[i] = (first+i)*delta;
		
		return m;
	}
}
