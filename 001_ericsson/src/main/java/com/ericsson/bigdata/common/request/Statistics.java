package com.ericsson.bigdata.common.request;

/**
 * The different types of aggregates
 */
public enum Statistics {
    SUM,
    AVG,
    MAX,
    MIN,
    HIST,
    /**
     * PanelDataRequest's SQL builders do not support these two and throw IllegalArgumentException
     * for them.
     */
    COUNT,
    COUNT_DISTINCT
}
