package org.fenberex.dialmyapp.app;

/**
 * Checked exception with no members, message or cause of its own.
 */
public class IllegalStateAppNull extends Exception {}
