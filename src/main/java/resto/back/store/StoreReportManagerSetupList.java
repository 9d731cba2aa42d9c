/*
 * Persisted and cached root entity holding saved report layouts, grouped first by report type and
 * then by a string key within each type.
 */
package resto.back.store;

import java.util.EnumMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Хранилище менеджера отчетов
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class StoreReportManagerSetupList extends PersistedEntity {
    @NotNull
    private Map<StoreReportManagerSetupType, Map<String, StoreReportManagerSetup>> list = new EnumMap<>(StoreReportManagerSetupType.class);

    /**
     * Creates the holder with the given id and saves it at once.
     */
    public StoreReportManagerSetupList(Guid id) {
        super(id);
        save();
    }

    public StoreReportManagerSetupList() {
    }

    public Map<StoreReportManagerSetupType, Map<String, StoreReportManagerSetup>> getList() {
        return list;
    }

    /**
     * Replacing the whole map calls update(); changing the map returned by getList in place does
     * not go through this call.
     */
    public void setList(Map<StoreReportManagerSetupType, Map<String, StoreReportManagerSetup>> list) {
        this.list = list;
        update();
    }


}
