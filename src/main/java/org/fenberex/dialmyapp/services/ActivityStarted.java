package org.fenberex.dialmyapp.services;

/**
 * EventBus event posted when one of the SDK's call screens opens, so a pending repeated start of
 * that screen (StartActivityWorker) is cancelled.
 */
public class ActivityStarted {
}
