package org.fenberex.dialmyapp.app;

/**
 * Declared type of CompanyProfileManager's onAirManager field, which nothing assigns or reads. It
 * is not Injectable, so injection leaves that field null.
 */
public class OnAirManager {
}
