/*
 * Tests DocumentNumberingState against a DocumentNumberManager subclass whose template is a plain
 * field set by the test and whose database-backed lookups throw. The locator returns that manager
 * for DocumentNumberManager and an EntityManager proxy for every other type. One state object is
 * reused throughout, so its counter carries over between steps. Their order is significant:
 * registering a taken number, drawing numbers, then swapping templates while the counter stays
 * put. The last part checks date placeholders for an ordinary document and for a menu-change
 * order.
 */
package resto.back.documents.numbering;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

import resto.back.documents.DocumentType;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;

/** Нумерация документов по шаблону: счётчик с шириной маркера, пропуск занятых номеров, дата документа. */
public class DocumentNumberBuilderTest {
    /**
     * Every method call on this proxy returns null.
     */
    private static final Object ENTITY_MANAGER = Proxy.newProxyInstance(DocumentNumberBuilderTest.class.getClassLoader(),
            new Class<?>[]{EntityManager.class}, (proxy, method, args) -> null);

    /** Менеджер без базы: шаблон задаётся тестом, занятые номера регистрируются вручную. */
    private static class Manager extends DocumentNumberManager {
        private String template;

        Manager() {
            super(null);
        }

        @Override
        public DocumentNumberingSettings getSettings(DocumentNumberingState state) {
            // Settings are rebuilt from the template field on each call, so assigning a new
            // template changes the next number an existing state builds.
            return new DocumentNumberingSettings(null, state.getDocumentType(), template);
        }

        protected EntityManager getEntityManager() {
            return (EntityManager) ENTITY_MANAGER;
        }

        /**
         * This and the next two overrides throw, so any numbering path that needs stored state or
         * inherited settings fails the test immediately.
         */
        protected DocumentNumberingState getState(DocumentType documentType, DepartmentEntity department, int year) {
            throw new UnsupportedOperationException();
        }

        public DocumentNumberingSettings getSettingsWithInheritance(DocumentType documentType, CorporatedEntity entity) {
            throw new UnsupportedOperationException();
        }

        public DocumentNumberingSettings getOrCreateSettings(DocumentType documentType, CorporatedEntity entity) {
            throw new UnsupportedOperationException();
        }

        void clear() {
        }
    }

    /**
     * Static and shared, so the template left by one step stays in effect until it is reassigned.
     */
    private static final Manager MANAGER = new Manager();

    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            return type.cast(type == DocumentNumberManager.class ? MANAGER : ENTITY_MANAGER);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    @Test
    public void numbers() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            // The taken number is registered for the year computed with no document, matching the
            // null documents passed to the state below.
            int year = DocumentNumberManager.documentYear(null);
            MANAGER.template = "ПН-###";
            MANAGER.register(DocumentType.INCOMING_INVOICE, year, "ПН-002", 1);
            DocumentNumberingState state = new DocumentNumberingState(DocumentType.INCOMING_INVOICE, null);
            // Занятый номер пропускается, счётчик состояния сдвигается за него
            assertEquals(Arrays.asList("ПН-001", "ПН-003", "ПН-004"), state.getNextNumbers(3));
            // Listing three numbers does not consume them. The counter only moved past the taken
            // 002 to 3, so getNew yields 003 and incrementValue moves it to 4.
            assertEquals(3, state.getCurrentAutoIncrementValue());
            assertEquals("ПН-003", state.getNew(null));
            state.incrementValue();
            assertEquals("ПН-004", state.getNew(null));

            // Ширина счётчика - длина первого маркера; длинное число не обрезается
            MANAGER.template = "#/##";
            state.setCurrentAutoIncrementValue(12);
            // Both markers are replaced with the same counter value 12, and the two digits exceed
            // the one-character first marker.
            assertEquals("12/12", state.getNew(null));
            MANAGER.template = "Z-#";
            // Asking for zero numbers returns an empty list and leaves the counter at 12, as the
            // next number shows.
            assertEquals(Arrays.asList(), state.getNextNumbers(0));
            assertEquals("Z-12", state.getNew(null));

            // Без документа приказ о меню датируется завтрашним днём, прочие документы - сегодняшним
            MANAGER.template = "{YYYY}.{mm}.{dd}";
            DateTime now = new DateTime();
            assertEquals(now.toString("yyyy.MM.dd"), state.getNew(null));
            DocumentNumberingState menuState = new DocumentNumberingState(DocumentType.MENU_CHANGE, null);
            assertEquals(now.plusDays(1).toString("yyyy.MM.dd"), menuState.getNew(null));
        });
    }
}
