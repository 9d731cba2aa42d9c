/*
 * Checks that changing the cash receipt account of an already saved external API payment type
 * reaches the entity table. Creation and change run in separate transactions, and a forced flush
 * writes the pending entities. A direct JDBC query then reads the stored XML and looks for the new
 * account id.
 */
package resto.front.payment;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.accounting.ChartOfAccounts;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;

/** Тип оплаты внешнего API: смена счёта приёма наличных у сохранённого типа. */
public class ExternalApiPaymentTypeTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    @Test
    public void changedCashReceiptAccountReachesDatabase() throws Exception {
        ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Guid id = Guid.next();
        // The payment type is saved in its own transaction, so the change below applies to an
        // entity that is already stored.
        em.runTransacted(() -> new ExternalApiPaymentType(id, "Api", null, PaymentGroup.NON_CASH,
                accounts.getCashInTheWay(), null));
        em.runTransacted(() -> em.get(ExternalApiPaymentType.class, id).setCashReceiptAccount(accounts.getOtherExpense()));
        // Forces the synchronizer to write now rather than later, so that the query below can see
        // the change.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        // The connection URL comes from a system property, and ?::uuid casts the string parameter
        // to uuid in PostgreSQL syntax.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             PreparedStatement query = connection.prepareStatement("SELECT xml FROM entity WHERE id = ?::uuid")) {
            query.setString(1, id.toString());
            ResultSet row = query.executeQuery();
            assertTrue(row.next());
            // The stored XML must contain the new account's id directly after the opening
            // cashReceiptAccount tag.
            assertTrue(row.getString(1).contains("<cashReceiptAccount>" + accounts.getOtherExpense().getId()));
        }
    }
}
