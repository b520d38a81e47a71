package edu.pribelia.proteus.program.exception;

/** Exception representing an operation attempted without being initialized */
public class NotInitializedException extends RuntimeException
{
    
}
