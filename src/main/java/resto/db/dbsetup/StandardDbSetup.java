/*
 * Fills a new database with its starting data for one edition. setup builds a corporation whose
 * currency comes from the database's default locale. When the edition is not a chain, it adds a
 * legal entity and a department and binds the server instance to them. It then creates predefined
 * entities and default settings objects. The id given to the constructor is what
 * DbSetupManagerImpl compares with the edition id when it picks a setup, and
 * createDocumentNumberingDefaultSettings gives documents their default numbering template.
 */
package resto.db.dbsetup;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.Department;
import resto.chain.corporation.JurPerson;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.event.EventsJournalPreset;
import resto.front.card_processing.hoist.HoistMapping;
import resto.front.card_processing.plastek.PlastekMapping;
import resto.front.card_processing.pulsar.PulsarMapping;
import resto.front.currency.Currency;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.deliveryLogistics.LogisticsSettings;
import resto.front.upgrade.settings.ServerUpgradeSettings;
import resto.front.upgrade.settings.ServerUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.localization.RestoLocale;
import resto.localization.RestoMessageSourceAccessor;
import resto.replication.ServerInstance;
import resto.watchdog.notification.NotificationConfiguration;

/**
 * Начальное заполнение новой базы (после CafeSetup): сеть с валютой по локали базы, вне сети — юрлицо и подразделение сервера,
 * предопределённые сущности и настройки-одиночки. Нумерация документов по умолчанию — автосчётчик.
 */
public class StandardDbSetup implements DbSetup {

    /**
     * Compared with Edition.getId() by DbSetupManagerImpl, which throws if no DbSetup bean has a
     * matching id.
     */
    private final String id;

    public StandardDbSetup(@NotNull String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setup(boolean freshCafe) {
        // The default locale of the database messages decides both which currency is used and the
        // language in which its symbol is shown.
        final Locale locale = RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocaleAccessor().getLocale();
        // У локали без страны (например, "en") валюты нет: берётся поддерживаемая локаль того же языка.
        final Locale currencyLocale = !locale.getCountry().isEmpty() ? locale : RestoLocale.getSupportedLocales().stream()
                .filter(supported -> supported.getLanguage().equals(locale.getLanguage())).findFirst().orElse(Locale.US);
        // Currency.getInstance needs a locale with a country, which the fallback above guarantees.
        final java.util.Currency localeCurrency = java.util.Currency.getInstance(currencyLocale);
        // The symbol is rendered for the original locale, so its form follows the database
        // language even when the currency came from a fallback locale.
        final String symbol = localeCurrency.getSymbol(locale);
        // The symbol fills two constructor parameters and the fourth is empty. The last argument
        // is the ISO numeric code as text, for example "840" for US dollars.
        final Corporation corporation = new Corporation(Guid.next(), "Corporation",
                new Currency(localeCurrency.getCurrencyCode(), symbol, symbol, "", String.valueOf(localeCurrency.getNumericCode())));
        // Chain editions get no department here. For the others, the ServerInstance singleton is
        // bound to the new department.
        if (!EditionManager.INSTANCE.current().isChain()) {
            // Подразделение сервера — в юрлице сети, сервер привязан к нему
            final Department department = new Department(Guid.next(), "Department", new JurPerson(Guid.next(), "Legal entity", corporation));
            RestoServiceLocator.get(EntityManager.class).getSingleton(ServerInstance.class).setDepartment(department);
        }
        // Uses the fixed id PredefinedGuids.NO_CONCEPTION, so this entry has the same id in every
        // database set up this way.
        new Conception(PredefinedGuids.NO_CONCEPTION.getId(), "", "No conception");

        new NotificationConfiguration().save();
        new LogisticsSettings().save();
        new DeliveryRestrictions().save();
        new PulsarMapping(Guid.next());
        new PlastekMapping(Guid.next());
        new HoistMapping(Guid.next()).save();
        // Upgrade settings and state use predefined ids, and the state starts as IDLE.
        new ServerUpgradeSettings(PredefinedGuids.SERVER_UPGRADE_SETTINGS.getId()).save();
        new ServerUpgradeState(PredefinedGuids.SERVER_UPGRADE_STATE.getId(), ServerUpgradeStatus.IDLE).save();
        EventsJournalPreset.createAndSaveDefault();
    }

    @Override
    public DocumentNumberingSettings createDocumentNumberingDefaultSettings(CorporatedEntity corporatedEntity, DocumentType documentType) {
        // Every corporated entity and document type gets the same template "#", the automatic
        // counter named in the class comment.
        return new DocumentNumberingSettings(corporatedEntity, documentType, "#");
    }
}
