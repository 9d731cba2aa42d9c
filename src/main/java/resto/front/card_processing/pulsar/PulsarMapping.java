/*
 * Persisted singleton entity for the "Pulsar" card processing, typed to the Pulsar driver and
 * terminal settings, that also maps card system names to payment types. getInstance fetches the
 * single stored instance from the EntityManager, and getPaymentType passes the name straight to
 * the embedded CardSystemMapping.
 */
package resto.front.card_processing.pulsar;

import org.hibernate.validator.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card_processing.CardProcessingMapping;
import resto.front.card_processing.CardSystemMapping;
import resto.front.payment.PaymentType;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("mapping")
public class PulsarMapping extends CardProcessingMapping<PulsarDriver, PulsarTerminalSettings> {
    /**
     * Package-visible so other Pulsar classes, such as PulsarVerificator, log through this logger.
     */
    static final RestoLogger LOG = RestoLogger.getLogger(PulsarMapping.class);

    /**
     * Final and created with the entity, so it is never null, and marked updatable so edits to the
     * mapping are persisted.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private final CardSystemMapping cardSystemMapping = new CardSystemMapping();

    public static PulsarMapping getInstance() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(PulsarMapping.class);
    }

    /**
     * КОНСТРУКТОР ДЛЯ БДШНОГО ЗАГРУЗЧИКА - НЕ удалять!!!
     */
    protected PulsarMapping() {
    }

    /**
     * Saves at once, so an entity made this way is stored under the fixed name "Pulsar" without a
     * separate save call.
     */
    public PulsarMapping(Guid id) {
        super(id, "Pulsar");
        save();
    }

    public PaymentType getPaymentType(String cardSystemName) {
        return cardSystemMapping.getPaymentType(cardSystemName);
    }

}
