package de.taldevan.marinenavigator;

import java.io.Serializable;

/**
 * A BSB polynomial (WPX/WPY/PWX/PWY) of order n in two variables a and b. The coefficients go by
 * degree, then by falling power of a: c0 + c1*a + c2*b + c3*a^2 + c4*a*b + c5*b^2 + c6*a^3 + ...
 * WPX/WPY take (longitude, latitude) and give the pixel x/y; PWX/PWY take (x, y) and give the
 * longitude/latitude.
 */
public class Polynomial implements Serializable {
	private final double[] coefficients;

	public Polynomial(int order) {
		coefficients = new double[(order + 1) * (order + 2) / 2];
	}

	/**
	 * values[0] is the order, the coefficients follow. A coefficient that is not a number takes
	 * fill; a negative fill refuses the line instead. Too few coefficients refuse it too.
	 */
	public boolean parse(String[] values, double fill) {
		if (values.length <= coefficients.length)
			return false;
		for (int i = 0; i < coefficients.length; i++) {
			try {
				coefficients[i] = Double.parseDouble(values[i + 1].trim());
			} catch (NumberFormatException e) {
				if (fill < 0)
					return false;
				coefficients[i] = fill;
			}
		}
		return true;
	}

	public double evaluate(double a, double b) {
		double sum = 0;
		int i = 0;
		for (int degree = 0; i < coefficients.length; degree++)
			for (int j = 0; j <= degree && i < coefficients.length; j++)
				sum += coefficients[i++] * Math.pow(a, degree - j) * Math.pow(b, j);
		return sum;
	}
}
