/*
 * Drives the nomenclature services of a running server through XML service calls and checks their
 * answers. The class-wide setup starts the server once and creates a measure unit and four
 * products with fixed ids that the tests reuse, so every test depends on that setup. Helpers build
 * the XML argument strings: product registers a product, priceList and chart assemble price-list
 * and assembly-chart fragments from pairs of values, and error asserts a failure status and
 * message. Each test sends one or more calls, and some tests create entities that later calls in
 * the same test read back.
 */
package resto.back;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/**
 * Службы номенклатуры через ServicesServlet на запущенном сервере: товары, схемы модификаторов, техкарты,
 * наценки, прайс-листы, пополнение склада, внешняя иерархия.
 */
public class BackProductsServicesTest {

    /**
     * Fixed GUIDs let setup, helpers and tests refer to the same entities without reading ids back
     * from answers.
     */
    static final String KG = "11111111-0000-0000-0000-000000000001";
    static final String POTATO = "11111111-0000-0000-0000-000000000003";
    static final String FRIES = "11111111-0000-0000-0000-000000000004";
    static final String OIL = "11111111-0000-0000-0000-000000000007";
    static final String SAUCE = "11111111-0000-0000-0000-000000000008";
    static final String STORE = "11111111-0000-0000-0000-000000000005";
    /**
     * Holds a whole date element rather than a bare value, so it is concatenated straight into
     * argument XML. The moment it names lies inside the period of the price lists below and after
     * the charts' start date.
     */
    static final String DATE = "<date>2026-12-12T10:00:00.000Z</date>";

    /**
     * Runs once before all tests of the class, so the products it creates are shared by every test
     * and exist before any test starts.
     */
    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        createProducts();
    }

    /** Единица измерения, группа и товары: картофель и масло (товары), картофель фри (блюдо), соус (модификатор). */
    static void createProducts() throws Exception {
        // The unit is created first because each product created below names KG as its main unit.
        success(StartedServer.admin("products", "createOrUpdateMeasureUnit", "<args><unit cls=\"MeasureUnit\" eid=\"" + KG
                + "\"><name><customValue>kg</customValue></name><fullName><customValue>kilogram</customValue></fullName>"
                + "<mainUnit>true</mainUnit><code>KG</code></unit><deleted>false</deleted></args>"));
        // The type argument sets each product's role in the tests: GOODS for ingredients and
        // price-list lines, DISH for the product that gets a chart, and MODIFIER for the one that
        // a price list rejects and a modifier schema accepts.
        product(POTATO, "Potato", "P1", "GOODS");
        product(FRIES, "Fries", "P2", "DISH");
        product(OIL, "Oil", "P3", "GOODS");
        product(SAUCE, "Sauce", "P4", "MODIFIER");
    }

    /**
     * Sends createProduct with KG as main unit and both override flags false. It returns the
     * answer handed back by success, so callers can inspect the saved product.
     */
    static Answer product(String id, String name, String num, String type) throws Exception {
        return success(StartedServer.admin("products", "createProduct", "<args><product cls=\"Product\" eid=\"" + id + "\"><name><customValue>"
                + name + "</customValue></name><num>" + num + "</num><type>" + type + "</type><mainUnit>" + KG
                + "</mainUnit></product><overrideFastCode>false</overrideFastCode><overrideCode>false</overrideCode></args>"));
    }

    /**
     * Asserts a failed call: resultStatus must equal status exactly, while errorString need only
     * contain message, so callers pass a distinctive fragment such as a product name or a
     * permission code. The whole answer text serves as the assertion message, and the answer is
     * returned for further checks.
     */
    static Answer error(Answer answer, String status, String message) {
        assertEquals(answer.toString(), status, answer.get("resultStatus"));
        assertTrue(answer.toString(), answer.get("errorString").contains(message));
        return answer;
    }

    /**
     * Builds the priceLists argument for one list from alternating product-id and cost-price
     * values; an odd count throws ArrayIndexOutOfBoundsException when the missing price is read. A
     * null supplier gives an independent list with no supplier or supplierProduct elements, while
     * a non-null supplier fills both.
     */
    static String priceList(String cls, String id, String from, String to, String supplier, String... productsAndPrices) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < productsAndPrices.length; i += 2) {
            // Each item id is the list id with its fourth group replaced by 000 plus the 1-based
            // pair number. For example, list 11111111-0000-0000-0000-000000000050 gives
            // 11111111-0000-0000-0001-000000000050 for its first pair. The group stays four digits
            // only up to nine pairs.
            items.append("<i cls=\"").append(cls).append("Item\" eid=\"").append(id, 0, 19).append("000").append(i / 2 + 1).append(id.substring(23))
                    .append("\">").append(supplier != null ? "<supplierProduct>" + productsAndPrices[i] + "</supplierProduct>" : "")
                    .append("<nativeProduct>").append(productsAndPrices[i]).append("</nativeProduct>")
                    .append("<containerId>00000000-0000-0000-0000-000000000000</containerId><costPrice>")
                    .append(productsAndPrices[i + 1]).append("</costPrice></i>");
        }
        // Each date gets a midnight UTC time appended, and both the delete-with-same-date and
        // save-with-errors flags are false.
        return "<priceLists><i cls=\"" + cls + "\" eid=\"" + id + "\">" + (supplier != null ? "<supplier>" + supplier + "</supplier>" : "")
                + "<dateFrom>" + from + "T00:00:00.000Z</dateFrom><dateTo>" + to + "T00:00:00.000Z</dateTo><items>" + items
                + "</items></i></priceLists><deleteWithSameDate>false</deleteWithSameDate><saveWithErrors>false</saveWithErrors>";
    }

    /**
     * Adds NOTIFY as the default deviation action and returns the raw answer without passing it
     * through success, so tests can assert either outcome.
     */
    static Answer independentPriceList(String id, String from, String to, String... productsAndPrices) throws Exception {
        return StartedServer.admin("independentPriceLists", "updatePriceListWithSettings", "<args>"
                + priceList("IndependentPriceList", id, from, to, null, productsAndPrices)
                + "<defaultDeviationAction>NOTIFY</defaultDeviationAction></args>");
    }

    @Test
    public void products() throws Exception {
        Answer group = success(StartedServer.admin("products", "createProductGroup", "<args><productGroup cls=\"ProductGroup\" "
                + "eid=\"11111111-0000-0000-0000-000000000002\"><name><customValue>Kitchen</customValue></name><num>G1</num>"
                + "<type>PRODUCTS</type></productGroup></args>"));
        // The group check only looks for the echoed num G1, not for the other saved fields.
        assertTrue(group.body, group.body.contains("<num>G1</num>"));
        Answer category = success(StartedServer.admin("products", "createProductCategory", "<args><name>Snacks</name></args>"));
        // A category created from a bare name comes back with that name as its customValue.
        assertTrue(category.body, category.get("returnValue").contains("<customValue>Snacks</customValue>"));
        // новый товар сохраняется с пользователем, который его создал
        Answer created = product("11111111-0000-0000-0000-000000000009", "Salt", "P9", "GOODS");
        assertTrue(created.body, created.get("returnValue").contains("<userCreated>"));
    }

    @Test
    public void independentPriceLists() throws Exception {
        // The list has two lines, potato at 30 and oil at 90, and a save with no problems returns
        // an empty messages element.
        Answer saved = success(independentPriceList("11111111-0000-0000-0000-000000000050", "2026-12-01", "2026-12-31", POTATO, "30", OIL, "90"));
        assertEquals("<messages></messages>", saved.get("returnValue"));
        // DATE falls inside the saved period, so the lookup returns this list with oil's price of
        // 90.
        Answer actual = success(StartedServer.admin("independentPriceLists", "getIndependentPriceListByDate", "<args>" + DATE + "</args>"));
        assertTrue(actual.body, actual.get("returnValue").contains("<nativeProduct>" + OIL + "</nativeProduct>"));
        assertTrue(actual.body, actual.get("returnValue").contains("<costPrice>90</costPrice>"));
        // модификатор в прайс-листе - ошибка проверки
        error(independentPriceList("11111111-0000-0000-0000-000000000053", "2027-01-01", "2027-01-31", SAUCE, "10"), "DISPLAYABLE_ERROR", "Sauce");
    }

    @Test
    public void supplierPriceLists() throws Exception {
        // The supplier is the id of the user that the admin call runs as. Both the lookup below
        // and the error for an unknown id treat suppliers as User entities.
        String supplier = StartedServer.admin("authorization", "getCurrentAuthInfo", "<args/>").get("user");
        // Supplier lists take the priceLists fragment directly, with no deviation settings. The
        // prices 31 and 91 differ from the independent list's 30 and 90, which keeps the two
        // lists' lines apart in the answers.
        success(StartedServer.admin("supplierPriceLists", "updatePriceLists", "<args>"
                + priceList("SupplierPriceList", "11111111-0000-0000-0000-000000000071", "2026-12-01", "2026-12-31", supplier, POTATO, "31", OIL, "91")
                + "</args>"));
        Answer lists = success(StartedServer.admin("supplierPriceLists", "getBySuppliersAndDate", "<args><supplierIds><i>" + supplier
                + "</i></supplierIds>" + DATE + "</args>"));
        assertTrue(lists.body, lists.get("returnValue").contains("<costPrice>91</costPrice>"));
        // An id with no User behind it fails as a SYSTEM_ERROR that names the missing entity type.
        error(StartedServer.admin("supplierPriceLists", "getSupplierPriceLists", "<args><supplierId>11111111-0000-0000-0000-000000000099</supplierId></args>"),
                "SYSTEM_ERROR", "Entity not found: User");
    }

    @Test
    public void modifierSchemas() throws Exception {
        // Sends a default amount of 1 and a maximum of 2 for the sauce modifier.
        Answer schema = success(StartedServer.admin("modifierSchemas", "createOrUpdateModifierSchema", "<args><modifierSchema cls=\"ModifierSchema\" "
                + "eid=\"11111111-0000-0000-0000-000000000020\"><name><customValue>Sauces</customValue></name><modifiers><i><modifier>" + SAUCE
                + "</modifier><defaultAmount>1</defaultAmount><maximumAmount>2</maximumAmount></i></modifiers></modifierSchema></args>"));
        // количество по умолчанию в схеме обнуляется
        assertTrue(schema.body, schema.get("returnValue").contains("<defaultAmount>0</defaultAmount>"));
        // Deletes the same eid with delete=true, and only success is checked.
        success(StartedServer.admin("modifierSchemas", "deleteOrRestoreModifierSchema",
                "<args><modifierSchema>11111111-0000-0000-0000-000000000020</modifierSchema><delete>true</delete></args>"));
        // A new eid with a non-zero free-of-charge amount must fail validation as a SYSTEM_ERROR.
        error(StartedServer.admin("modifierSchemas", "createOrUpdateModifierSchema", "<args><modifierSchema cls=\"ModifierSchema\" "
                + "eid=\"11111111-0000-0000-0000-000000000021\"><name><customValue>Bad</customValue></name><modifiers><i><modifier>" + SAUCE
                + "</modifier><freeOfChargeAmount>1</freeOfChargeAmount></i></modifiers></modifierSchema></args>"),
                "SYSTEM_ERROR", "Free of charge amount must be 0");
    }

    @Test
    public void priceMarkup() throws Exception {
        // цена от предыдущей цены продажи: округление до целых
        Answer prices = success(StartedServer.admin("priceMarkup", "calculatePricesWithFixedMarkupAndThresholdForDepartments", "<args><products>"
                + "<i><product>" + FRIES + "</product></i><i><product>" + POTATO + "</product></i></products><departments null=\"true\"/>" + DATE
                + "<markupOptions><priceSourceKind>COST_PRICE</priceSourceKind><thresholdPercent>10</thresholdPercent><markupPercent>50</markupPercent>"
                + "<isNdsIncludedInMarkup>true</isNdsIncludedInMarkup><roundRule><roundMode>MATH</roundMode><precision>1</precision></roundRule>"
                + "</markupOptions><priceCategory null=\"true\"/></args>"));
        // The request covers two products, with departments and price category sent as null, a
        // cost-price source, a 10% threshold, a 50% markup and math rounding at precision 1. Only
        // the presence of both products in the answer is checked, not the computed prices.
        assertTrue(prices.body, prices.get("returnValue").contains("<product>" + FRIES + "</product>"));
        assertTrue(prices.body, prices.get("returnValue").contains("<product>" + POTATO + "</product>"));
    }

    @Test
    public void storeReplenishment() throws Exception {
        // Requests replenishment of potato and oil at the store from
        // BackStoreServicesTest.store(), with no supplier, type PREV and grouping by store and
        // supplier. excludeZeroAmounts is false, and the checks expect a line for each product.
        Answer store = success(StartedServer.admin("storeReplenishment", "calculateReplenishments", "<args>" + DATE + "<supplier null=\"true\"/>"
                + "<productsAndStores><i><first cls=\"Product\">" + POTATO + "</first><second cls=\"Store\">" + BackStoreServicesTest.store()
                + "</second></i><i><first cls=\"Product\">" + OIL + "</first><second cls=\"Store\">" + BackStoreServicesTest.store()
                + "</second></i></productsAndStores><excludeZeroAmounts>false</excludeZeroAmounts><useSupplierPrices>true</useSupplierPrices>"
                + "<groupByStore>true</groupByStore><groupBySupplier>true</groupBySupplier><type>PREV</type>"
                + "<averageAlgorithmParameters null=\"true\"/><includeStoreRemains>true</includeStoreRemains></args>"));
        assertTrue(store.body, store.get("returnValue").contains("<product>" + POTATO + "</product>"));
        assertTrue(store.body, store.get("returnValue").contains("<product>" + OIL + "</product>"));
    }

    @Test
    public void externalHierarchy() throws Exception {
        // The hierarchy holds one group node and one product node; the product node's parentId is
        // the group's id and its product is the fries dish.
        success(StartedServer.admin("externalHierachy", "updateExternalHierarchy", "<args><externalHierachy cls=\"ExternalHierarchy\" "
                + "eid=\"11111111-0000-0000-0000-000000000040\"><hierarchy><i cls=\"ExternalHierarchyGroup\"><id>11111111-0000-0000-0000-000000000041"
                + "</id><name>Menu</name><order>1</order></i><i cls=\"ExternalHierarchyProduct\"><id>11111111-0000-0000-0000-000000000042</id>"
                + "<parentId>11111111-0000-0000-0000-000000000041</parentId><name>Fries</name><order>2</order><product>" + FRIES + "</product></i></hierarchy></externalHierachy></args>"));
        // After the hierarchy is saved, the forced upload call is expected to fail as a
        // SYSTEM_ERROR.
        error(StartedServer.admin("externalHierachy", "forceUploadToIikoBiz", "<args/>"), "SYSTEM_ERROR", "not available");
    }

    /**
     * Saves one chart under a chart element with overwrite false and returns the answer, whose
     * status callers check for OK or SELF_REFERENCE.
     */
    static Answer saveChart(String id, String product, String... itemProductsAndAmounts) throws Exception {
        return success(StartedServer.admin("productCharts", "saveAssemblyChart", "<args>" + chart("chart", id, product, itemProductsAndAmounts)
                + "<overwrite>false</overwrite></args>"));
    }

    /** Техкарта товара product с 1 декабря 2026 в элементе tag; ингредиенты - пары товар, количество. */
    static String chart(String tag, String id, String product, String... itemProductsAndAmounts) {
        // Values come in pairs of ingredient id and amount, and an odd count throws when the
        // missing amount is read.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < itemProductsAndAmounts.length; i += 2) {
            String amount = itemProductsAndAmounts[i + 1];
            // The same amount fills the in, middle and out fields, and every item points back to
            // the chart's own id.
            items.append("<i cls=\"AssemblyChartItem\"><product>").append(itemProductsAndAmounts[i]).append("</product><amountIn>").append(amount)
                    .append("</amountIn><amountMiddle>").append(amount).append("</amountMiddle><amountOut>").append(amount)
                    .append("</amountOut><assemblyChart>").append(id).append("</assemblyChart></i>");
        }
        // The tag lets one builder serve both a single chart argument (chart) and list entries
        // (i). The assembled amount of 1 makes the ingredient amounts apply to one unit of the
        // product.
        return "<" + tag + " cls=\"AssemblyChart\" eid=\"" + id + "\"><product>"
                + product + "</product><dateFrom>2026-12-01T00:00:00.000Z</dateFrom><assembledAmount>1</assembledAmount>"
                + "<writeoffStrategy>ASSEMBLE</writeoffStrategy><productSizeAssemblyStrategy>COMMON</productSizeAssemblyStrategy>"
                + "<versionCompatibility>V_7_0</versionCompatibility><items>" + items + "</items></" + tag + ">";
    }

    @Test
    public void productChartsAndInfo() throws Exception {
        // Fries are made from 0.2 potato and 0.01 oil.
        assertEquals("OK", saveChart("11111111-0000-0000-0000-000000000015", FRIES, POTATO, "0.2", OIL, "0.01").get("status"));
        // The tree is requested for a date after the chart's start date, and the chart must appear
        // by its eid.
        Answer tree = success(StartedServer.admin("productCharts", "getAssemblyChartsTree", "<args><dateFrom>2026-12-05T00:00:00.000Z</dateFrom>"
                + "<products><i>" + FRIES + "</i></products><department null=\"true\"/></args>"));
        assertTrue(tree.body, tree.get("returnValue").contains("<chart eid=\"11111111-0000-0000-0000-000000000015\">"));
        // на три порции картофеля фри: 3 * 0.2 картофеля и 3 * 0.01 масла
        Answer amounts = success(StartedServer.admin("productsInfo", "getDisassembledAmounts", "<args><productSizeSet><k><product>" + FRIES
                + "</product></k><v>3</v></productSizeSet>" + DATE + "<store>" + BackStoreServicesTest.store() + "</store></args>"));
        // The exact comparison fixes the key order, potato before oil, and a scale of nine
        // decimals, so 3 × 0.01 = 0.03 appears as 0.030000000.
        assertEquals("<k cls=\"Product\">" + POTATO + "</k><v cls=\"java.math.BigDecimal\">0.600000000</v><k cls=\"Product\">" + OIL
                + "</k><v cls=\"java.math.BigDecimal\">0.030000000</v>", amounts.get("returnValue"));
        // The top ingredients of the dish over a one-day range must include potato.
        Answer top = success(StartedServer.admin("products", "getTopIngredients", "<args><dishes><i>" + FRIES + "</i></dishes>"
                + "<dateFrom>2026-12-05T00:00:00.000Z</dateFrom><dateTo>2026-12-06T00:00:00.000Z</dateTo></args>"));
        assertTrue(top.body, top.get("returnValue").contains(POTATO));
        // техкарта, ссылающаяся на свой товар, не сохраняется
        assertEquals("SELF_REFERENCE", saveChart("11111111-0000-0000-0000-000000000018", OIL, OIL, "1").get("status"));
        // Deleting an id with no chart behind it fails as a SYSTEM_ERROR.
        error(StartedServer.admin("productCharts", "deleteAssemblyChart", "<args><chartId>11111111-0000-0000-0000-000000000099</chartId></args>"),
                "SYSTEM_ERROR", "Item not found by id");
    }

    /** Список из двух техкарт сохраняется (в складской сессии вызова) и читается обратно. */
    @Test
    public void assemblyChartListSaved() throws Exception {
        // The dish is created inside this test and used only by this test's chart.
        String mash = "11111111-0000-0000-0000-000000000016";
        product(mash, "Mash", "P5", "DISH");
        // Both charts travel in one charts element built with the i tag: mash from 0.3 potato, and
        // the sauce modifier from 0.05 oil.
        success(StartedServer.admin("productCharts", "saveAssemblyChartList", "<args><charts>" + chart("i", "11111111-0000-0000-0000-000000000017",
                mash, POTATO, "0.3") + chart("i", "11111111-0000-0000-0000-000000000019", SAUCE, OIL, "0.05") + "</charts></args>"));
        // Reading both products back on a date after the charts' start shows that both charts were
        // stored.
        Answer tree = success(StartedServer.admin("productCharts", "getAssemblyChartsTree", "<args><dateFrom>2026-12-05T00:00:00.000Z</dateFrom>"
                + "<products><i>" + mash + "</i><i>" + SAUCE + "</i></products><department null=\"true\"/></args>"));
        assertTrue(tree.body, tree.get("returnValue").contains("<chart eid=\"11111111-0000-0000-0000-000000000017\">"));
        assertTrue(tree.body, tree.get("returnValue").contains("<chart eid=\"11111111-0000-0000-0000-000000000019\">"));
    }

    /** Пользователь без права на редактирование техкарт не сохраняет и не удаляет техкарту. */
    @Test
    public void assemblyChartNeedsEditPermission() throws Exception {
        // A fixed id lets the permission and password calls below target the created user.
        String user = "22222222-0000-0000-0000-000000000041";
        // The login name ivan is the one that the calls below authenticate with.
        success(StartedServer.admin("users", "createUser", "<args><user cls=\"User\" eid=\"" + user + "\"><name><customValue>Ivan Petrov"
                + "</customValue></name><loginName>ivan</loginName><pin>73591</pin><employee>true</employee>"
                + "<mainRole>5e5e7714-2b58-42ba-852b-535d9be94fbd</mainRole><ediSystem>2b0454db-383c-4d41-b2ca-57bff51821e9</ediSystem></user></args>"));
        // Sets CAN_EDIT_ASSEMBLY_CHART to DENY for this user.
        success(StartedServer.admin("permission", "setPermissionsForUser", "<args><user>" + user
                + "</user><permissionsMap><k>CAN_EDIT_ASSEMBLY_CHART</k><v>DENY</v></permissionsMap></args>"));
        // A password hash is stored so that this user can authenticate in the calls below, which
        // send a login and a password instead of running as admin.
        success(StartedServer.admin("permission", "setPasswordForUser", "<args><user>" + user
                + "</user><passwordSha1Hash>8cb2237d0679ca88db6464eac60da96345513964</passwordSha1Hash></args>"));
        // The save is refused as a DISPLAYABLE_ERROR whose text names the denied permission.
        error(StartedServer.call("productCharts", "saveAssemblyChart", "ivan", "12345", "<args>" + chart("chart",
                "11111111-0000-0000-0000-000000000061", POTATO, OIL, "0.4") + "<overwrite>false</overwrite></args>"),
                "DISPLAYABLE_ERROR", "CAN_EDIT_ASSEMBLY_CHART");
        // The delete hits the same permission error.
        error(StartedServer.call("productCharts", "deleteAssemblyChart", "ivan", "12345",
                "<args><chartId>11111111-0000-0000-0000-000000000015</chartId></args>"), "DISPLAYABLE_ERROR", "CAN_EDIT_ASSEMBLY_CHART");
    }

    /** Пакетное сохранение товара с модификатором, который не лежит в группе. */
    @Test
    public void productsAndGroupsWithModifier() throws Exception {
        // Every collection except productsToCreateOrUpdate is sent as null. The single burger dish
        // lists the sauce modifier without placing it in any group, and only success is checked.
        success(StartedServer.admin("products", "updateProductsAndGroups", "<args><categoriesToCreateOrUpdate null=\"true\"/>"
                + "<categoriesToDelete null=\"true\"/><categoriesToUnDelete null=\"true\"/><productsToCreateOrUpdate><i cls=\"Product\" "
                + "eid=\"11111111-0000-0000-0000-000000000031\"><name><customValue>Burger</customValue></name><num>P31</num><type>DISH</type>"
                + "<mainUnit>" + KG + "</mainUnit><modifiers><i><modifier>" + SAUCE + "</modifier></i></modifiers></i></productsToCreateOrUpdate>"
                + "<productsToDelete null=\"true\"/><productsToUnDelete null=\"true\"/><groupsToCreateOrUpdate null=\"true\"/>"
                + "<groupsToDelete null=\"true\"/><groupsToUnDelete null=\"true\"/></args>"));
    }
}
