/*
 * Checks a currency before it is saved and throws on the first problem it finds. Deleted
 * currencies pass untouched. Otherwise it gathers every non-deleted stored currency except the one
 * under check, and adds the main currency unless the checked one is main. It then requires a
 * unique code when one is given, a non-empty ISO name, and a unique ISO name.
 */
package resto.front.currency;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

public class CurrencyValidator {
    public static void validate(@NotNull CurrencyInfo currency) {
        // удалённые валюты не проверяем на ошибки
        if (currency.isDeleted()) {
            return;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Основная валюта берётся из свойств корпорации.
        CurrencyInfo mainCurrency = CorporationService.getCorporation().getCurrency();
        Stream<CurrencyEntity> otherCurrencyEntities = em.getAll(CurrencyEntity.class)
                .stream()
                .filter(ce -> !ce.isDeleted());
        if (currency instanceof CurrencyEntity) {
            final CurrencyEntity currencyEntity = (CurrencyEntity) currency;
            // Matching by id drops the stored copy of the entity being edited, so it does not
            // clash with itself; a CurrencyInfo that is not an entity skips this filter.
            otherCurrencyEntities = otherCurrencyEntities.filter(ce -> !Objects.equals(ce.getId(), currencyEntity.getId()));
        }
        List<CurrencyInfo> otherCurrencies = otherCurrencyEntities
                .map(ce -> (CurrencyInfo) ce)
                .collect(Collectors.toList());

        // Если мы не редактируем основную валюту, значит есть ещё и обязательная основная.
        if (!currency.isMain()) {
            otherCurrencies.add(mainCurrency);
        }

        // An empty code is not checked, so several currencies may leave it blank.
        if (StringUtils.isNotEmpty(currency.getCode())) {
            if (otherCurrencies.stream().anyMatch(cur -> StringUtils.equals(cur.getCode(), currency.getCode()))) {
                throw new DisplayableException(String.format(
                        LocalizationUtil.getMessage(RestoServerErrors.CurrencyValidator_CodeNotUnique),
                        currency.getCode()
                ));
            }
        }

        // ИСО-название - обязательно, и нельзя повторяться.
        if (StringUtils.isEmpty(currency.getIsoName())) {
            // This case throws a RestoException, unlike the two uniqueness checks, which throw
            // DisplayableException.
            throw RestoException.format("ISO name is not set in currency %s.", currency);
        }

        if (otherCurrencies.stream().anyMatch((cur) -> StringUtils.equals(cur.getIsoName(), currency.getIsoName()))) {
            throw DisplayableException.error(RestoServerErrors.CurrencyValidator_NameNotUnique);
        }
    }
}
