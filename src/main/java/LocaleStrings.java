import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Simple class that allows getting internationalized strings.<br>
 * Reads key=value lines from a properties resource chosen by the device locale.
 */
public final class LocaleStrings  {


	// fields
	private Hashtable entries = new Hashtable();
	private boolean upperCaseMenus = false;


	private static Hashtable instances = new Hashtable();


	/**
	 * Candidates are tried in this order: name_locale, then name_ plus the first two locale chars,
	 * then name alone. Only a throwable moves on to the next candidate.
	 */
	private LocaleStrings(String name, String locale, boolean upperCaseMenus) {
		this.upperCaseMenus = upperCaseMenus;

		LineReader locReader = null;

		try {
			String localizedResourceFileName = new StringBuffer().append("/").append(name)
			.append("_").append(locale).append(".properties").toString();
			locReader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(localizedResourceFileName)));
		}
		catch (Throwable t) {}

		if (locReader == null) {
			try {
				// For example, "de_AT" becomes "de". A locale shorter than two chars throws here
				// and falls through to the plain name.
				String localePart = locale.substring(0, 2);
				String localizedResourceFileName = new StringBuffer().append("/").append(name)
				.append("_").append(localePart).append(".properties").toString();
				locReader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(localizedResourceFileName)));
			}
			catch (Throwable t) {}
		}

		if (locReader == null) {
			String localizedResourceFileName = new StringBuffer().append("/").append(name)
			.append(".properties").toString();
			// This last candidate is unguarded, so a failure here propagates out of the
			// constructor.
			locReader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(localizedResourceFileName)));
		}

		String line = null;
		try {
			while ((line = locReader.readLine()) != null) {
				// A blank line is passed over like a comment.
				char firstChar = line.length() > 0 ? line.charAt(0) : '#';
				if (firstChar != '#') {
					// The split is at the first '=', and nothing is trimmed, so "a=b=c" gives key
					// "a" and value "b=c". Lines without '=' are ignored.
					int idx = line.indexOf('=');
					if (idx > -1) {
						String key = line.substring(0, idx);
						String value = line.substring(idx + 1, line.length());
						entries.put(key, value);
					}
				}
			}
		}
		catch (Throwable t) {
		}

		try {locReader.close();} catch (Throwable t) {}
	}


	/**
	 * Returns null for an unknown key. When enabled, only keys starting with "menu." are
	 * upper-cased.
	 */
	public final String get(String name) {
		String hit = (String) entries.get(name);

		if (upperCaseMenus) {
			if (hit != null &&  name != null  && name.startsWith("menu.")) {
				hit = hit.toUpperCase();
			}
		}

		return hit;
	}


	/**
	 * The cache is keyed by name and locale, so upperCaseMenus only takes effect when an instance
	 * is first created.
	 */
	public static LocaleStrings getInstance(String name, boolean upperCaseMenus) {

		if (name == null) {
			return null;
		}

		String localeProp = System.getProperty("microedition.locale");

		if (localeProp == null) {
			localeProp = "";
		}
		else {
			// For example, "en-US" becomes "en_US", giving the key "name_en_US".
			localeProp = localeProp.replace('-', '_');
		}

		String resourceName = localeKey(name, localeProp);

		LocaleStrings instance = (LocaleStrings) instances.get(resourceName);
		if (instance == null) {

			LocaleStrings ls = new LocaleStrings(name, localeProp, upperCaseMenus);
			instances.put(resourceName, ls);

			instance = (LocaleStrings) instances.get(resourceName);

			if (instance == null  &&  resourceName.lastIndexOf('_') > -1) {
				instance = (LocaleStrings) instances.get(resourceName.substring(0, resourceName.lastIndexOf('_')));
			}

			if (instance == null) {
				instance = (LocaleStrings) instances.get(name);
			}

		}
		return instance;
	}


	/**
	 * Build a key for the keys map using resource name and locale.<br> 
	 * Example: given a resource name "test" and a locale "ru_RU" these
	 * command returns the string "test_ru_RU". For the empty locale
	 * the result would be "test".
	 * 
	 * @param baseName The resource name.
	 * @param locale
	 * @return A string referencing resource name and its locale.
	 */
	private static String localeKey(String baseName, String locale) {
		if (locale != null && locale.length() > 0) {
			return new StringBuffer().append(baseName)
			.append("_").append(locale).toString();
		}
		return baseName;
	}

}
