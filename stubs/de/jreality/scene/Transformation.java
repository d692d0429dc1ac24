/*
 * Stand-in for jReality's de.jreality.scene.Transformation, which no registry here serves: a
 * row-major 4x4 matrix, with only the members that this project calls.
 */
package de.jreality.scene;

public class Transformation {

	private final double[] matrix;

	public Transformation(double[] matrix) {
		this.matrix = matrix.clone();
	}

	public double[] getMatrix() {
		return matrix.clone();
	}
}
