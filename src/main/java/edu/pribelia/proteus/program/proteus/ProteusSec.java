/*
 * Declares an empty class with only a no-argument constructor.
 */
package edu.pribelia.proteus.program.proteus;

public class ProteusSec {

    public ProteusSec() {
    }

}
