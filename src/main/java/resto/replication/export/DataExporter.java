package resto.replication.export;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.replication.ReplicationContext;

/**
 * Интерфейс репликации данных на Рм из УОС.
 */
public interface DataExporter<T extends CachedEntity> {

    /**
     *
     * @param criterion дополнительное условие для выборки сущностей
     * @param forcedEntityIds множество гуидов, сущности которых также должны быть подгружены
     * @return данные, выгруженные из УОС
     */
    EntitiesExport<T> getExportedData(@Nullable Criterion criterion, @Nullable Collection<Guid> forcedEntityIds, String rootAlias, ReplicationContext replicationContext, UpdatableConversionContext context);

    /**
     * Exporters may report a subclass of T as the class they export.
     */
    Class<? extends T> getDataClass();
}
