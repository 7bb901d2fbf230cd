/*
 * Opens named files from some location and closes every stream it has opened.
 */
package com.ericsson.bigdata.common.config;

import java.io.IOException;
import java.io.InputStream;

public interface ExternalFileOpenIF {

	public InputStream openStream(String fileName) throws IOException;

	public void closeAll();
}
