package resto.iikobiz.registration;

import resto.RestoException;

/**
 * Регистрация организации в iikoBiz. Службы регистрации iikoBiz в этой сборке нет, поэтому запрос завершается ошибкой.
 */
public class IikoBizRestRegistrationClientImpl implements IIikoBizRestRegistrationClient {

    @Override
    public IikoBizRegistrationStatus sendRegistrationRequestToIikoBiz(IikoBizRegistrationDto iikoBizRegistrationDto, String crmId) {
        throw RestoException.format("Registration in iikoBiz is not available in this build (crmId %s)", crmId);
    }
}
