/*
 * Stand-in for the Pig build that Hawk was written against: stock Apache Pig has no
 * RemotePythonException, which HawkScriptError classifies. An exception with a message, nothing
 * more.
 */
package org.apache.pig.scripting.streaming.python;

public class RemotePythonException extends Exception {

    public RemotePythonException(String message) {
        super(message);
    }
}
