/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package edu.pribelia.proteus.util.domainImage;

public class ConservedDomainImage {
}
