/*
 * Lists the prediction method choices for a run; settings default to ALL.
 */
package edu.pribelia.proteus.program;

public enum MethodSettings { ALL, PSIPRED, JNET, TRANSSEC, PSIPRED_JNET}
