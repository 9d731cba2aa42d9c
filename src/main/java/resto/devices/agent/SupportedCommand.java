/*
 * Describes a command by its name and resource name, plus a list of required parameters. The list
 * starts empty but is marked nullable and updatable, so readers must allow for null.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Updatable;

@DataClass
public class SupportedCommand {

    /**
     * The fresh empty string keeps the no-arg constructor from leaving the name null.
     */
    String name = new String();

    String resourceName = new String();

    @Nullable
    @Updatable
    List<RequiredParameter> parameters = new ArrayList<RequiredParameter>();

    public SupportedCommand() {
    }

    public SupportedCommand(String name, String resourceName) {
        this.name = name;
        this.resourceName = resourceName;
    }
}
