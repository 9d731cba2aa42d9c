/*
 * Behaves exactly like DefaultEdition but is registered under its own id "rms-demo".
 */
package resto.customization;

public class DemoEdition extends DefaultEdition {

    public static final String NAME = "rms-demo";

    public String getId() {
        return NAME;
    }
}
