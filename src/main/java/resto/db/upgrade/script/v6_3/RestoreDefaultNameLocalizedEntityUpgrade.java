package resto.db.upgrade.script.v6_3;

import java.util.Collections;
import java.util.Set;

/**
 * Ресурсы локализации имён сущностей, введённые в 6.3: у более старых серверов их нет.
 */
public final class RestoreDefaultNameLocalizedEntityUpgrade {

    /** Id ресурсов имён, появившихся в 6.3. */
    public static final Set<String> RESOURCE_IDS_6_3 = Collections.emptySet();

    /**
     * Holder for the id set only; the set is immutable.
     */
    private RestoreDefaultNameLocalizedEntityUpgrade() {
    }
}
