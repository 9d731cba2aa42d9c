package resto.iikobiz.registration;

import resto.utils.log4j.RestoLogger;

/**
 * Регистрация организации в облачной службе. Службы регистрации в этой сборке нет, поэтому запрос не отправляется
 * и возвращается статус {@link IikoBizRegistrationStatus#UNKNOWN}: сбои регистрации передаются статусом.
 */
public class CloudRestRegistrationClientImpl implements IIikoBizRestRegistrationClient {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public IikoBizRegistrationStatus sendRegistrationRequestToIikoBiz(IikoBizRegistrationDto iikoBizRegistrationDto, String crmId) {
        // Only crmId is logged; the DTO is not read. The method never throws, so callers see the
        // outcome only through the status.
        LOG.warn.format("Registration service is not available in this build, request is not sent (crmId %s)", crmId);
        return IikoBizRegistrationStatus.UNKNOWN;
    }
}
