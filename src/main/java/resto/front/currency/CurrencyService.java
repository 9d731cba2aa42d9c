package resto.front.currency;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

@RemoteService(name = "currency")
public class CurrencyService {
    /**
     * Сохраняет <em>виртуальную</em> валюту, описание которой хранится в свойстве корпорации <code>currency</code>
     *
     * Для сохранения <em>реальных</em> валют используйте выделенный объект. См. описание @saveCurrencyEntity.
     *
     * @param currency - валюта, которую хотим сохранить
     */
    @Op
    public static void saveCurrency(@Arg("currency") @NotNull Currency currency) {
        // Validation throws before the corporation is touched, so an invalid currency is never
        // stored.
        CurrencyValidator.validate(currency);

        Corporation corporation = CorporationService.getCorporation();
        corporation.setCurrency(currency);
    }

    /**
     * Сохраняет валюту.
     *
     * @param currencyWrapper - валюта, которую нужно сохранить
     */
    @Op
    public static void saveCurrencyEntity(@Arg("currency") @NotNull ByValue<CurrencyEntity> currencyWrapper) {
        CorporationService.getCorporation().getCurrency();

        // The wrapper is unpacked and validated first. Only a currency that passes is merged
        // through the entity manager.
        CurrencyEntity currency = currencyWrapper.value();
        CurrencyValidator.validate(currency);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.mergeSaveOrUpdate(currency);
    }

    /**
     * Удаляет или восстанавливает валюту
     *
     * @param delete true, если требуется удалить валюту, или false, если нужно восстановить ранее удалённую валюту
     */
    @Op
    public static void deleteOrRestore(@Arg("currency") @NotNull CurrencyEntity currency,
                                       @Arg("delete") boolean delete) {
        // Only the deleted flag changes and nothing is checked here. The validator skips deleted
        // currencies in any case.
        currency.setDeleted(delete);
    }
}
