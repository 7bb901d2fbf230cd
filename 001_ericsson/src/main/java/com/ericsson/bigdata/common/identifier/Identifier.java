package com.ericsson.bigdata.common.identifier;

/**
 * An Identifier is a wrapper around various object types (long, String, ...) which it is
 * used to uniquely identify an object e.g. IMSI, IMEI, Cell, ...
 */
public abstract class Identifier {

}
