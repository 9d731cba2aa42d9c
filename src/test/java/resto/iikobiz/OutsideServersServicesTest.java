/*
 * Calls admin services whose external servers this build cannot reach, and checks the replies a
 * client receives. Most calls go through the local success helper, which requires resultStatus
 * SUCCESS and returns the parsed Answer for checking individual fields. The SMS test also reads
 * the event log afterwards to confirm that the failure was recorded as an event.
 */
package resto.iikobiz;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.licensing.LicenseService;

/**
 * Службы, за которыми внешние серверы, недоступные этой сборке: ответ заменителя доходит до клиента
 * в том виде, в каком его читает служба.
 */
public class OutsideServersServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static Answer success(String service, String method, String args) throws Exception {
        Answer answer = StartedServer.admin(service, method, args);
        // The whole answer is the assertion message, so a failing status shows the full reply.
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
        return answer;
    }

    @Test
    public void smsFailureIsReturnedAndRecorded() throws Exception {
        // The send fails, yet the call itself reports SUCCESS. The failure is carried in the
        // isError and errorText fields instead.
        Answer sms = success("smsSending", "sendSms",
                "<args><request><text>Order 42</text><receiver>+70000000042</receiver></request></args>");
        assertEquals("true", sms.get("isError"));
        assertTrue(sms.get("errorText").contains("+70000000042"));
        // Events are read from revision -1. The test then expects a failed-SMS event that names
        // the same receiver number.
        Answer events = success("events", "getEventsByRevision", "<args><fromRevision>-1</fromRevision></args>");
        assertTrue(events.body, events.body.contains("sendingSmsFailedEvent"));
        assertTrue(events.body.contains("+70000000042"));
    }

    @Test
    public void registrationFailureIsStatus() throws Exception {
        // A registration that cannot reach its server still completes, returning the status
        // UNKNOWN rather than an error.
        assertEquals("UNKNOWN", success("RegistrationService", "sendRegistrationRequest",
                "<args><iikoBizRegistrationDto/></args>").get("returnValue"));
    }

    @Test
    public void connectionChecksRunLicenseTestsAndReportFailReasons() throws Exception {
        String body = success("iikoBizConnectionService", "runAllTests", "<args/>").body;
        // Splitting on "<i>" gives one more piece than there are list items. For example,
        // "a<i>b<i>c" gives 3 pieces and 2 items, so the expected 8 here means 8 test results.
        assertEquals(8, body.split("<i>").length - 1);
        // без лицензии crmId нет; идентификатор оборудования - этой машины
        assertTrue(body, body.contains("<success>false</success><message>CrmId is not set in the license</message>"
                + "<connectionTestType>CRM_ID_CHECK</connectionTestType>"));
        // The hardware check succeeds, and its message is LicenseService.HARDWARE_IDS joined with
        // ", ".
        assertTrue(body.contains("<success>true</success><message>" + String.join(", ", LicenseService.HARDWARE_IDS)
                + "</message><connectionTestType>HARDWARE_ID_CHECK</connectionTestType>"));
        // The two failing connection tests each report a distinct fail reason, not just success
        // false.
        assertTrue(body.contains("<connectionTestType>IIKO_BIZ_EXCHANGE</connectionTestType>"
                + "<connectionFailReason>RABBIT_MQ_CONNECTION</connectionFailReason>"));
        assertTrue(body.contains("<connectionTestType>NOMENCLATURE_UPLOAD</connectionTestType>"
                + "<connectionFailReason>RMS_API_CONNECTION</connectionFailReason>"));
        assertEquals("CHECK_DISABLED", success("iikoBiz", "getCheckExchange", "<args/>").get("returnValue"));
    }

    @Test
    public void exchangesReportTheirError() throws Exception {
        // This exchange reports its error in errorMessage inside a successful answer. The two
        // calls below fail with SYSTEM_ERROR and put the text in errorString, so they skip the
        // success helper.
        assertTrue(success("customer", "forceExchangeIikoBiz", "<args/>").get("errorMessage").contains("not available"));
        for (String[] call : new String[][] {{"externalHierachy", "forceUploadToIikoBiz"}, {"city", "forceCitiesExportToIikoNet"}}) {
            Answer answer = StartedServer.admin(call[0], call[1], "<args/>");
            assertEquals(answer.toString(), "SYSTEM_ERROR", answer.get("resultStatus"));
            assertTrue(answer.get("errorString").contains("not available"));
        }
    }
}
