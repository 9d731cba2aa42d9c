package resto.model;

/**
 * Base of the class model items: an item with a name.
 */
public abstract class AbstractInfo {

    private String name;

    /**
     * Leaves name null until a subclass or a framework fills it in.
     */
    protected AbstractInfo() {
    }

    protected AbstractInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
