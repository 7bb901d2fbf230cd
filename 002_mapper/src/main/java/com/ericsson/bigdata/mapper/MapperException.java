/*
 * Unchecked exception, carrying only a message, used for mapper failures.
 */
package com.ericsson.bigdata.mapper;

public class MapperException extends RuntimeException{
	private static final long serialVersionUID = -4055303205613403731L;
	public MapperException(String s) {
        super(s);
    }
  
}
