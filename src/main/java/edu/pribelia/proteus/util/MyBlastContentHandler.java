/*
 * Declares an empty class with no members or behavior.
 */
package edu.pribelia.proteus.util;

public class MyBlastContentHandler {}
