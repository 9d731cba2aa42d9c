/*
 * Data class holding a mutable list of text lines, initially empty.
 */
package resto.devices;

import java.util.ArrayList;
import java.util.List;

import resto.db.DataClass;

@DataClass
public class AgentDocument {
    private List<String> lines = new ArrayList<String>();
}
