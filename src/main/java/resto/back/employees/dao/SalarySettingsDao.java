/*
 * Manages the single SalarySettings entity. initialize ensures it exists through the entity
 * manager's get-or-create, getOrCreateSingleton returns it, and saveOrUpdate saves edits, logging
 * XML of both the stored original and the modified value at trace level.
 */
package resto.back.employees.dao;

import java.util.Objects;

import resto.back.employees.SalarySettings;
import resto.config.ServerComponent;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.utils.Factory;
import resto.utils.log4j.RestoLogger;

public class SalarySettingsDao implements ServerComponent {
    public static final RestoLogger LOG = RestoLogger.getLogger(SalarySettingsDao.class);

    private EntityManager em;

    public SalarySettingsDao(EntityManager em) {
        this.em = em;
    }


    public void saveOrUpdate(ByValue<SalarySettings> settings) {
        // Throws NullPointerException when no original entity is found, before any logging or
        // saving happens.
        SalarySettings originalEntity = Objects.requireNonNull(EntityUtil.getOriginalEntity(settings));

        // The guard avoids building two XML strings unless trace logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Updating SalarySettings:%nOriginal: %s%nModified: %s%n",
                    XMLConverter.INSTANCE.getXml(originalEntity),
                    XMLConverter.INSTANCE.getXml(settings.value())));
        }

        EntityUtil.saveOrUpdateEntity(settings);
    }

    /**
     * Default settings get an id built by Guid.named from a fixed name.
     */
    public static final Factory<SalarySettings> DEFAUL_SETTINGS_FACTORY =
            () -> new SalarySettings(Guid.named("resto.back.employees.payroll.SalarySettings"));

    public SalarySettings getOrCreateSingleton() {
        return em.getOrCreateSingleton(SalarySettings.class, DEFAUL_SETTINGS_FACTORY);
    }

    @Override
    @Transactional
    public void initialize() {
        // Runs in a transaction so the singleton exists before other code asks for it.
        getOrCreateSingleton();
    }
}
