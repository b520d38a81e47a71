package edu.pribelia.proteus.util.db;

/**
 * Storage back ends PredictionDBFactory can return.
 */
public enum DBType
{
	XML,				// XML files
	DB4O, 				// DB4O file
	SQL					// SQL queries
}
