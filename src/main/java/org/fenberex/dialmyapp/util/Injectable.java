package org.fenberex.dialmyapp.util;

/**
 * Marker for types that BaseApplication.inject fills into fields: subsystems come from the
 * InjectingRef manager, other Injectable types are created through their (Context) constructor.
 */
public interface Injectable {
}
