/*
 * Contract for handling one frontend message; may throw IOException.
 */
package eu.telverel.execware.backend.processors;

import eu.telverel.execware.backend.messages.MessageBase;

import java.io.IOException;

public interface MessageProcessor {
	void process(MessageBase message) throws IOException;
}
