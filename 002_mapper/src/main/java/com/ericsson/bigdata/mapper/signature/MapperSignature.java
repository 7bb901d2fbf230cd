/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ericsson.bigdata.mapper.signature;

public class MapperSignature {

}
