/*
 * Maps the type strings that label history and notification arrays to enum constants.
 */
package com.quatefen.open.pasona.model;

public enum PasonaArrayType {
    LEAVE("leaveRequestHistory"),
    EVENT("eventHistory"),
    HEALTH("HealthManagement"),
    PERSONAL("PersonalNotification"),
    IMPORTANT("ImportantNotifications"),
    COMMUNITY("Communitys"),
    ;

    public final String type;

    PasonaArrayType(String type) {
        this.type = type;
    }

    /**
     * Matches exactly and case-sensitively, so "Communitys" gives COMMUNITY while "communitys" or
     * null throws IllegalArgumentException.
     */
    public static PasonaArrayType fromCode(String code) {
        for (PasonaArrayType type: PasonaArrayType.values()) {
            if (type.type.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }
}
