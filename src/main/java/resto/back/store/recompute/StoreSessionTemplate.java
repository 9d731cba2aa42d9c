package resto.back.store.recompute;

import java.util.concurrent.Callable;

import resto.core.RestoServiceLocator;

/**
 * Шаблон складской сессии: настройки, с которыми действие выполняется внутри {@link StoreSession}.
 * Настройки неизменяемы: каждый сеттер возвращает шаблон с новым значением.
 */
public interface StoreSessionTemplate {
    /**
     * @return шаблон с настройками по умолчанию
     */
    static StoreSessionTemplate create() {
        // Each call gets a new template from the StoreSessionTemplateFactory registered in the
        // locator.
        return RestoServiceLocator.get(StoreSessionTemplateFactory.class).create();
    }

    /** Выполняет действие в складской сессии и возвращает его результат. */
    <T> T exec(Callable<T> action);

    /** Выполняет действие в складской сессии. */
    void exec(Runnable action);

    /**
     * Templates are immutable, so always use the returned template. The receiver keeps its old
     * settings.
     */
    StoreSessionTemplate enablePermissions();

    StoreSessionTemplate enableWarnings();

    StoreSessionTemplate disableStoreCostsRecalculating();

    StoreSessionTemplate setCheckPermissions(boolean checkPermissions);

    StoreSessionTemplate setEnableWarnings(boolean enableWarnings);

    StoreSessionTemplate setOfferAutomaticInventoriesToCorrectNegativeBalances(boolean offerAutomaticInventoriesToCorrectNegativeBalances);

    StoreSessionTemplate setRecalculateStoreCosts(boolean recalculateStoreCosts);
}
