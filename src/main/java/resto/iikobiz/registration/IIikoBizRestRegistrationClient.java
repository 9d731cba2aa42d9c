/*
 * Contract for sending a registration request with its CRM id.
 */
package resto.iikobiz.registration;

public interface IIikoBizRestRegistrationClient {
    IikoBizRegistrationStatus sendRegistrationRequestToIikoBiz(IikoBizRegistrationDto iikoBizRegistrationDto, String crmId);
}
