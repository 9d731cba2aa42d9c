package resto.db;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;

/**
 * Менеджер сущностей в памяти, записывающий изменения в базу асинхронно: при фиксации
 * транзакции копии изменённых сущностей ставятся в очередь {@link EntitiesFlushTimer}.
 * Транзакция, начатая вне потока {@link RestoExecutor}, идёт в его контексте (с сессией терминала);
 * в потоке исполнителя (в том числе вне контекста, как старт сервера) — на месте.
 */
public class AsyncEntityManager extends AbstractMemoryEntityManager {

    @Override
    public <T> T callTransacted(@NotNull Callable<T> command, boolean readOnly) {
        final RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        if (executor.isInsideContext() || executor.isOnExecutor()) {
            return super.callTransacted(command, readOnly);
        }
        // The task returns nothing, so the result comes back through this reference. A null result
        // stays null.
        final AtomicReference<T> result = new AtomicReference<>();
        RestoServiceLocator.get(AsyncEntityManagerUtil.class).callNowWithSessionAndContext(
                () -> result.set(super.callTransacted(command, readOnly)));
        return result.get();
    }

    @Override
    protected void commitStorage(@NotNull Tx tx) {
        // Any entity with a backup was changed in this transaction. Deleted ones are removed so
        // they are not also flushed as updated.
        List<CachedEntity> updated = new ArrayList<>(tx.backup.keySet());
        updated.removeAll(tx.deleted);
        RestoServiceLocator.get(EntitiesFlushTimer.class).enqueue(tx.revision,
                copies(tx.created), copies(updated), copies(tx.deleted));
    }

    /**
     * Deep copies keep the queued state fixed while later transactions go on changing the cached
     * entities.
     */
    private static List<CachedEntity> copies(Iterable<CachedEntity> entities) {
        List<CachedEntity> result = new ArrayList<>();
        for (CachedEntity entity : entities) {
            result.add(XMLConverter.INSTANCE.deepClone(entity, false));
        }
        return result;
    }
}
