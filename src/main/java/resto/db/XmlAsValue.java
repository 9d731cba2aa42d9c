package resto.db;

import org.jetbrains.annotations.NotNull;

/**
 * Готовый XML, который передаётся конвертером как есть, в элементе с заданным именем.
 */
public class XmlAsValue {

    @NotNull
    private final String name;
    @NotNull
    private final String xml;

    public XmlAsValue(@NotNull String name, @NotNull String xml) {
        this.name = name;
        this.xml = xml;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getXml() {
        return xml;
    }

    @Override
    public String toString() {
        // Returns the XML, not the name, so string concatenation inserts the ready markup as is.
        return xml;
    }
}
