/*
 * Lists fixed relative time periods, each paired with a human-readable label that getName returns.
 */
package com.ericsson.bigdata.common.request;

public enum PredefinedTimePeriod {
    PREVIOUS_5_MINUTES("Previous 5 minutes"),
    PREVIOUS_HOUR("Previous hour"),
    PREVIOUS_DAY("Previous day"),
    PREVIOUS_WEEK("Previous week"),
    PREVIOUS_MONTH("Previous month"),
    CURRENT_5_MINUTES("Current 5 minutes"),
    CURRENT_HOUR("Current hour"),
    CURRENT_DAY("Current day"),
    CURRENT_WEEK("Current week"),
    CURRENT_MONTH("Current month"),
    CURRENT_YEAR("Current year");

    /**
     * Human-readable name of the period
     */
    private String name;

	/**
	 * Leaves name null; every constant declared here uses the String constructor instead, so
	 * getName never returns null for them.
	 */
	PredefinedTimePeriod() {
	}

	PredefinedTimePeriod( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
