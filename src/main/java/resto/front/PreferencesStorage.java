package resto.front;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

/**
 * Класс, который хранит preferences в виде пар имя-значение,
 * чтобы не делать для каждого preferences отдельный getter и setter.
 */
@DataClass
public class PreferencesStorage {
	/**
	 * Backs every named preference, so adding one needs no new field; values are looked up by
	 * exact name.
	 */
	@NotNull
	private Map<String, String> preferences = new HashMap<String, String>();

	private String jsVarName;

	protected PreferencesStorage() {

	}

	public PreferencesStorage(String jsVarName) {
		this.jsVarName = jsVarName;
	}

	protected Map<String, String> getPreferences() {
		return preferences;
	}

	public void setPreference(String name, String value) {
		preferences.put(name, value);
	}

	public void removePreference(String name) {
		preferences.remove(name);
	}

	/**
	 * Returns null both for an unknown name and for a name stored with a null value.
	 */
	public String getPreference(String name) {
		return preferences.get(name);
	}
}
