/*
 * Replaces ${name} placeholders in text with values from a Properties object, and applies that to
 * every value of another Properties object. Also copies the properties under a prefix, with the
 * prefix cut from their names.
 */
package resto.utils;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.RestoException;

public class PropertiesUtils {

    public static String substituteProperties(String text, Properties properties, boolean failOnUnknownParameters) {
        StringBuffer result = new StringBuffer(text.length());

        // The reluctant match stops at the first closing brace, so "${a}-${b}" yields the names a
        // and b rather than one name spanning both.
        Matcher matcher = Pattern.compile("\\$\\{(.+?)\\}").matcher(text);
        while (matcher.find()) {
            String propName = matcher.group(1);
            String value = properties.getProperty(propName);
            if (value != null) {
                // quoteReplacement keeps any $ or backslash in a value literal instead of reading
                // it as a group reference.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value));
            } else {
                // Without the flag, an unknown placeholder stays in the output as written, because
                // appendTail later copies it along with the rest.
                if (failOnUnknownParameters) {
                    throw RestoException.format("Unknown parameter: %s", propName);
                }
            }
        }
        // An empty buffer is taken to mean no replacement was made, and the input is returned as
        // is.
        if (result.length() == 0)
            return text;

        matcher.appendTail(result);

        return result.toString();
    }

    public static void substituteProperties(Properties where, Properties properties, boolean failOnUnknownParameters) {
        for (Object keyObj : where.keySet()) {
            // Every key must be a String, or this cast throws.
            String key = (String)keyObj;
            where.setProperty(key, substituteProperties(where.getProperty(key), properties, failOnUnknownParameters));
        }
    }

    public static Properties getPropertiesWithPrefix(Properties properties, String prefix) {
        Properties resultProperties = new Properties();
        // stringPropertyNames also covers defaults. With prefix "db.", the key "db.url" is copied
        // as "url".
        for (String propertyName: properties.stringPropertyNames()) {
            if (propertyName.startsWith(prefix)) {
                String propertyValue = properties.getProperty(propertyName);
                resultProperties.setProperty(propertyName.substring(prefix.length()), propertyValue);
            }
        }
        return resultProperties;
    }
}
