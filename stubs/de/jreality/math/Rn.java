/*
 * Stand-in for jReality's de.jreality.math.Rn, which no registry here serves. Only the member
 * that this project calls.
 */
package de.jreality.math;

public final class Rn {

	private Rn() {
	}

	/**
	 * dst = m * src for a row-major 4x4 matrix m and a 4-vector src; dst may be src.
	 */
	public static double[] matrixTimesVector(double[] dst, double[] m, double[] src) {
		double[] res = new double[4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				res[i] += m[4 * i + j] * src[j];
		System.arraycopy(res, 0, dst, 0, 4);
		return dst;
	}
}
