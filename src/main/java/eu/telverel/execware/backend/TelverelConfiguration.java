/*
 * Loads the properties file lazily on the first getInstance call and shares one Properties object
 * with every caller. The synchronized accessor keeps two concurrent first calls from reading the
 * file twice.
 */
package eu.telverel.execware.backend;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Holds the settings read once from telverel.properties in the folder named by the environment
 * variable TELVEREL_CONFIG_DIR.
 */
public class TelverelConfiguration {
	private static TelverelConfiguration instance;
	private final Properties telverelProperties = new Properties();

	private TelverelConfiguration() {
		// If TELVEREL_CONFIG_DIR is unset, getenv gives null and Paths.get throws
		// NullPointerException. A missing or unreadable file comes out as UncheckedIOException,
		// and instance then stays null, so a later call tries again.
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getenv("TELVEREL_CONFIG_DIR"), "telverel.properties"))) {
			telverelProperties.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized TelverelConfiguration getInstance() {
		if (instance == null) {
			instance = new TelverelConfiguration();
		}
		return instance;
	}

	public Properties getTelverelProperties() {
		// The live object is returned, so a setProperty made through it is seen by every later
		// reader.
		return telverelProperties;
	}
}
