package beldetia.marvin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The user settings of the host program, kept by key.
 * 
 *
 */
public class UserSettings {

	/**
	 * Unset keys read as null. This is a plain HashMap with no locking.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

}
