/*
 * Receives writer state codes together with a string detail.
 */
package com.pi.piwriterproxy;

public interface IWriterStateCallback {
    public static final int WRITER_STATE_RECORD_FILE_NAME  = 4001;
    public void callback(int state, String extra);
}
