/*
 * Operations EquationFunction can run, matched by exact constant name.
 */
package workstation.task;

public enum FunctionType {
	SOLVE, CALCULATE, GETLUDECOMPOSITION, GETEIGENVALUEDECOMPOSITION, GETINVERSEMATRIX, GETMATRIXDETERMINANT
}
