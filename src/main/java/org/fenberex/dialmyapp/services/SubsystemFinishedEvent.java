package org.fenberex.dialmyapp.services;

/**
 * EventBus event a subsystem posts when the work started by its handleIntent is done; the workers
 * and WakeupService that woke it wait for this event.
 */
public class SubsystemFinishedEvent {
    /**
     * WakeupService matches this name ignoring case and ignores a null name, so such an event
     * stops no pending start.
     */
    private final String subsystemName;

    public SubsystemFinishedEvent(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public String getSubsystemName() {
        return subsystemName;
    }
}
