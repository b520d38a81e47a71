/*
 * Holds two public doubles, q3 and sov, both zero by default; clone builds a new Score from them
 * instead of calling Object.clone.
 */
package edu.pribelia.proteus.util;

public class Score implements Cloneable {
	public double q3 = 0.0;
	public double sov = 0.0;
	
	public Score ( ) {
		
	}
	
	public Score ( double q3, double sov ) {
		this.q3 = q3;
		this.sov = sov;
	}
	
	public String toString ( ) {
		return "q3 = " + q3 + " sov = " + sov;
	}
	
	public Score clone( ) {
		return new Score( q3, sov );
	}

}
