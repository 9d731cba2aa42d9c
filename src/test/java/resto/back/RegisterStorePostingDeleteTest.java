/*
 * Processes an invoice with the shared helper, then reads its postings through the admin call
 * accounts.getTransactionsByDocumentId and takes the id of the first one. It then deletes that
 * posting in two ways. A direct EntityManager delete must fail with a "closed storeSession"
 * message and leave the balance at 10. The journal call accounts.deleteRegisterRecord must succeed
 * and leave the store with no amounts. The server starts once for the class with manual store
 * correction allowed and constraint-violation checks off.
 */
package resto.back;

import static org.junit.Assert.*;
import static resto.StartedServer.success;
import static resto.back.IncomingInventoryProcessingTest.*;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.accounting.AccountingTransaction;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

/**
 * Складская проводка проведённой накладной: удаление через менеджер сущностей вне сессии склада отвергается и не
 * меняет остаток в памяти, удаление из журнала проводок ({@code accounts.deleteRegisterRecord}) открывает сессию и
 * меняет остаток.
 */
public class RegisterStorePostingDeleteTest {

    @BeforeClass
    public static void start() throws Exception {
        // Settings are passed as alternating name and value strings.
        StartedServer.start("accounting-transaction-allow-manual-store-correction", "true",
                "accounting-transaction-check-constraints-violating", "false");
    }

    @Test
    public void deleteStorePosting() throws Exception {
        processedInvoice();
        String postings = success(StartedServer.admin("accounts", "getTransactionsByDocumentId", "<args><documentId>" + INVOICE
                + "</documentId></args>")).get("returnValue");
        // The id is the 36 characters after the first eid=" in the reply. Adding 5 skips the five
        // characters of eid=" and adding 41 is 5 + 36, the length of a textual UUID.
        String posting = postings.substring(postings.indexOf("eid=\"") + 5, postings.indexOf("eid=\"") + 41);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        try {
            em.delete(AccountingTransaction.class, Guid.parseUUID(posting), true);
            fail("store posting deleted outside a store session");
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null", so a missing message fails the
            // assertion instead of throwing NullPointerException.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("closed storeSession"));
        }
        // The balance must still be 10 after the rejected delete, so the failed attempt changed
        // nothing in memory.
        assertBalance("10.000000000");

        success(StartedServer.admin("accounts", "deleteRegisterRecord", "<args><id>" + posting + "</id></args>"));
        String balance = success(StartedServer.admin("store", "getStoreBalance", "<args><timestamp>2026-12-12T10:00:00.000Z</timestamp><store>"
                + BackProductsServicesTest.STORE + "</store></args>")).get("returnValue");
        // An empty amounts element means no quantity is left in the store once the posting is
        // removed.
        assertTrue(balance, balance.contains("<amounts></amounts>"));
    }
}
