/*
 * A PlastekDriver that reports the same fixed string as both its agent model and its driver name,
 * and says it is not an agent driver. It carries a VirtualPlastekSettings that starts as a new
 * instance and can be replaced.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class VirtualPlastekDriver extends PlastekDriver {
    private VirtualPlastekSettings settings = new VirtualPlastekSettings();
    
    @ConstructorWithoutArgs(publicInSharp=true)
    protected VirtualPlastekDriver() {}
    
    public VirtualPlastekSettings getSettings() {
        return settings;
    }

    /**
     * The reference is stored as given, so passing null makes getSettings return null.
     */
    public void setSettings(VirtualPlastekSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getAgentModel() {
        return "VirtualPlastekDriver";
    }

    @Override
    public String getDriverName() {
        return "VirtualPlastekDriver";
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }
    
    
}
