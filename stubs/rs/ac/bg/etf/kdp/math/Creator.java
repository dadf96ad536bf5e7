/*
 * STAND-IN for the course math library rs.ac.bg.etf.kdp.math, which no package registry
 * serves. Written from its callers in this project alone; see README.md.
 */
package rs.ac.bg.etf.kdp.math;

/**
 * Creates the library's objects.
 */
public class Creator {

	public static Connector createConnector() {
		return new Connector();
	}

	public static Equations createEquations() {
		return new Equations();
	}
}
