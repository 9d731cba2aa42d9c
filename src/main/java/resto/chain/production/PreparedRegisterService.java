/*
 * Builds prepared-register documents, which list ordered products together with the nested
 * products that have assembly charts, and turns a register into an internal transfer of raw
 * ingredients. createPreparedRegisterForDocuments sums the product items of source documents per
 * department and passes each sum to createPreparedRegisterDocument, which expands the orders with
 * getPreparedProducts. createInternalTransfer refuses to run inside an open transaction, then runs
 * formInternalTransfer in a new one. That method expands the selected register items down to
 * chart-less ingredients through getIngredientsForPreparedRegister and
 * getIngredientsForAssemblyChart. Both expansions look up charts by date and keep the products on
 * the current recursion path in a set, so that cycles are broken.
 */
package resto.chain.production;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.InternalTransfer;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Рецепт-раскладка заготовок
 *
 */
@RemoteService(name = "preparedRegister")
public class PreparedRegisterService {

    /**
     * Shared logger; it writes only warnings, for chart cycles and for register items that have no
     * chart.
     */
    private final static RestoLogger LOG = RestoLogger.getLogger();


    /**
     * Builds a register for one department. Its items are the ordered products plus the nested
     * charted products, and each item gets the same amount for both amount arguments and the
     * product's main unit. The date argument only selects the charts.
     */
    @Op
    public static PreparedRegisterDocument createPreparedRegisterDocument(@Arg("date")Date date, @Arg("departmentTo") DepartmentEntity departmentTo, @Arg("incomingMap") Map<Product, BigDecimal> incomingMap) {
        // Copying into an AmountMap lets the order be passed to getPreparedProducts and later
        // subtracted from its result.
        AmountMap<Product, BigDecimal> orderMap = AmountMap.newInstance();
        for (Map.Entry<Product, BigDecimal> entry : incomingMap.entrySet()) {
            orderMap.add(entry.getKey(), entry.getValue());
        }

        // The fresh set is the empty recursion path; the top-level ordered products are never put
        // into it.
        AmountMap<Product, BigDecimal> totalMap = getPreparedProducts(date, departmentTo, orderMap, new LinkedHashSet<>());

        // Выбрасываем не его собственные составляющие
        AmountMap<Product, BigDecimal> orderMapNew = AmountMap.newInstance();
        // Only ordered products that cannot have charts are collected here. Their ordered amount
        // is taken back out of the total, while ordered products that may have charts keep their
        // ordered amount.
        for (Product product : orderMap.getKeys()) {
            if (!product.mayHaveAssemblyCharts()) {
                orderMapNew.add(product, orderMap.getAmount(product));
            }
        }
        totalMap.subtractAll(orderMapNew);

        // The document is dated with the current time, not with the date argument, and takes the
        // next PREPARED_REGISTER number.
        PreparedRegisterDocument document = new PreparedRegisterDocument(Calendar.getInstance().getTime(),
                DocumentService.getNextDocumentNumber(DocumentType.PREPARED_REGISTER),
                departmentTo);
        for (Product product : totalMap.getKeys()) {
            PreparedRegisterItem item = new PreparedRegisterItem(document, product, totalMap.getAmount(product), totalMap.getAmount(product), product.getMainUnit());
            document.addItem(item);
        }

        return document;
    }

    /**
     * Makes one register per single department of the documents and drops documents whose
     * getSingleDepartment is null. Example: two documents of department K with items A 2 and A 3,
     * plus one of department B with A 1, give two registers ordering A 5 for K and A 1 for B.
     * groupingBy gives no guaranteed department order, so the returned documents do not follow the
     * input order.
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Collection<PreparedRegisterDocument> createPreparedRegisterForDocuments(@Arg("documentIds") @NotNull Collection<Guid> documentIds, @Arg("date") @NotNull Date date) {
        Collection<PreparedRegisterDocument> resultDocuments = new ArrayList<>();
        Map<DepartmentEntity, List<AbstractDocument<?>>> documentsByDepartment = DocumentService.getAbstractDocuments(documentIds)
                .stream()
                .filter(doc -> doc.getSingleDepartment() != null)
                .collect(Collectors.groupingBy(AbstractDocument::getSingleDepartment));

        for (Map.Entry<DepartmentEntity, List<AbstractDocument<?>>> entry: documentsByDepartment.entrySet()) {
            Map<Product, BigDecimal> orderMap = new HashMap<>();
            // Only ProductDocumentItem items count; other item kinds are ignored.
            entry.getValue().stream()
                    .map(AbstractDocument::getItems)
                    .flatMap(Collection::stream)
                    .filter(item -> item instanceof ProductDocumentItem)
                    .map(i -> (ProductDocumentItem) i)
                    .forEach(i -> {
                                // The first item of a product seeds its amount, and later items of
                                // the same product are added to it. Every amount passes through
                                // DecimalUtils.guardNulls first.
                                final BigDecimal existingProduct = orderMap.putIfAbsent(i.getProduct(), DecimalUtils.guardNulls(i.getAmount()));
                                if (existingProduct != null)
                                    orderMap.computeIfPresent(i.getProduct(), (k, v) -> v.add(DecimalUtils.guardNulls(i.getAmount())));
                            }
                    );

            resultDocuments.add(createPreparedRegisterDocument(date, entry.getKey(), orderMap));
        }

        return resultDocuments;
    }

    /**
     * Функция для получения сумм всех продуктов раскладки
     * @param date - дата для получения тех. карт
     * @param assembledProducts - левая раскладка
     * @param infiniteRecursionBlockSet - рекурсия в тех. картах
     * @return - мапа вида "Продукт" - "Количество в сборке"
     */
    private static AmountMap<Product, BigDecimal> getPreparedProducts(Date date, DepartmentEntity department, AmountMap<Product, BigDecimal> assembledProducts, LinkedHashSet<Product> infiniteRecursionBlockSet) {
        // The result starts with the input amounts, so every input product stays in it even
        // without a chart. Example: ordering 10 of P, whose chart needs 0.2 of D (D's chart needs
        // 0.5 flour) and 0.1 salt, gives P 10 and D 2; flour and salt have no chart, so they are
        // left out.
        AmountMap<Product, BigDecimal> result = AmountMap.newInstance(assembledProducts.getAmounts());
        for (Product assembledProduct : assembledProducts.getKeys()) {
            AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(assembledProduct, date);
            if (assemblyChart == null) {
                continue;
            }

            // The chart's ingredient amounts for the department are scaled by the amount of the
            // product being assembled.
            Map<Product, BigDecimal> ingredientAmountMap = assemblyChart
                    .getProductsMapFor(department, DecimalUtils.DEFAULT_DECIMAL_STRATEGY)
                    .multiply(assembledProducts.getAmount(assembledProduct))
                    .getAmounts();

            // Переходим в глубину, по составляющим тех. карты
            for (Map.Entry<Product, BigDecimal> entry : ingredientAmountMap.entrySet()) {
                Product internalProduct = entry.getKey();
                AssemblyChart internalAssemblyChart = AssemblyChartTable.getInstance().getByDate(internalProduct, date);
                // Only ingredients that have their own chart are followed and counted. The
                // recursive call starts from the ingredient alone, so its result holds the
                // ingredient itself plus its own nested charted products.
                if (internalAssemblyChart != null) {
                    BigDecimal preparedAmount = entry.getValue();
                    // Заносим продукт в множество использованных, если он не был использован ранее
                    if (infiniteRecursionBlockSet.add(internalProduct)) {
                        AmountMap<Product, BigDecimal> internalProducts = getPreparedProducts(date, department, AmountMap.singleton(internalProduct, preparedAmount), infiniteRecursionBlockSet);
                        // Убираем продукт из множества уже использованных продуктов в тех. картах
                        infiniteRecursionBlockSet.remove(internalProduct);
                        // Results of sibling branches accumulate, so a product reached through two
                        // charts gets both amounts summed. The removal above means the set only
                        // ever holds the current path.
                        result.addAll(internalProducts);
                    } else {
                        // A product already on the path means a cycle, so its branch is skipped
                        // and its amount never reaches the result.
                        LOG.warn.format("Cycle recursion detected in assembly charts: %s", infiniteRecursionBlockSet);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the id, number and incoming date of at most one internal transfer linked to the
     * register, or null when none is linked. With a three-column projection each row is an Object
     * array in projection order, so its values are cast by position.
     */
    @Nullable
    private static DocumentInfo checkTransferByPreparedRegisterDocument(Guid preparedRegisterId) {
        final Criteria criteria = HibernateSession.get().createCriteria(InternalTransfer.class)
                .setMaxResults(1)
                .setProjection(
                        Projections.projectionList()
                                .add(InternalTransfer.ID.value())
                                .add(InternalTransfer.DOCUMENT_NUMBER.value())
                                .add(InternalTransfer.DATE_INCOMING.value())
                )
                .add(InternalTransfer.PREPARED_REGISTER_DOCUMENT_ID.isEqualTo(preparedRegisterId));
        final List<?> list = criteria.list();
        if (list.isEmpty()) {
            return null;
        }
        final Object[] values = (Object[]) list.get(0);
        return new DocumentInfo((Guid) values[0], (String) values[1], (Date) values[2]);
    }

    /**
     * Remote entry point that loads the register by id and delegates. itemsIds selects which
     * register items to convert, and null means all of them.
     */
    @Op
    @UsesDB
    public static InternalTransfer createInternalTransfer(@Arg("preparedRegisterId") Guid preparedRegisterId, @Arg("itemsIds") Collection<Guid> itemsIds) {
        final PreparedRegisterDocument document = RestoServiceLocator.get(EntityManager.class).getStrict(PreparedRegisterDocument.class, preparedRegisterId);
        return createInternalTransfer(document, itemsIds);
    }

    /**
     * Requires that no transaction is open, then runs formInternalTransfer inside a transaction
     * opened here and returns the transfer it builds.
     */
    @NotNull
    public static InternalTransfer createInternalTransfer(@NotNull PreparedRegisterDocument preparedRegister, Collection<Guid> itemsIds) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (entityManager.isInsideTransaction()) {
            throw RestoException.format("Should not be called inside transaction.");
        }
        return entityManager.callTransacted(() -> formInternalTransfer(preparedRegister, itemsIds), false);
    }

    /**
     * Must run inside a transaction, which createInternalTransfer arranges.
     */
    private static InternalTransfer formInternalTransfer(@NotNull PreparedRegisterDocument preparedRegister, Collection<Guid> itemsIds) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (!entityManager.isInsideTransaction()) {
            throw RestoException.format("Should be called inside transaction.");
        }
        final AmountMap<Product, BigDecimal> ingredients = getIngredientsForPreparedRegister(preparedRegister, itemsIds);
        // DocumentService derives the incoming date from the register's business day and from that
        // day combined with the current local time of day.
        Date dateIncoming = DocumentService.getDocumentProcessingDate(DocumentType.INTERNAL_TRANSFER, preparedRegister.getBizDay().toDate(), preparedRegister.getBizDay().toLocalDateTime(LocalTime.now()).toDate());
        // The transfer moves ingredients from the register's ingredient source store to its target
        // store, and it starts with an empty number string.
        final InternalTransfer internalTransfer = new InternalTransfer(dateIncoming, "", preparedRegister.getIngredientsStoreFrom(), preparedRegister.getIngredientsStoreTo());
        internalTransfer.setPreparedRegisterDocumentId(preparedRegister.getId());
        final DocumentNumberManager docNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        // The number is generated from the constructed transfer, so it is set only after
        // construction and after the register link.
        internalTransfer.setDocumentNumber(docNumberManager.generateNew(internalTransfer));
        for (Map.Entry<Product, BigDecimal> ingredient : ingredients.getAmounts().entrySet())
            internalTransfer.addItem(ingredient.getKey(), ingredient.getValue());
        return internalTransfer;
    }

    /**
     * Sums raw ingredients for the chosen items: a null itemsIds takes every item, otherwise only
     * items whose id is in the collection count. Charts are looked up at the register's incoming
     * date, and each chart's expansion is multiplied by the item amount. Example: item P with
     * amount 10 and an expansion of flour 0.1 and salt 0.1 gives flour 1 and salt 1.
     */
    private static AmountMap<Product, BigDecimal> getIngredientsForPreparedRegister(PreparedRegisterDocument preparedRegister, Collection<Guid> itemsIds) {
        final Date date = preparedRegister.getDateIncoming();
        final AmountMap<Product, BigDecimal> ingredients = AmountMap.newInstance();
        for (PreparedRegisterItem item : preparedRegister.getItems()) {
            if (itemsIds != null && !itemsIds.contains(item.getId())) {
                continue;
            }
            final AssemblyChart chart = AssemblyChartTable.getInstance().getByDate(item.getProduct(), date);
            if (chart != null)
                ingredients.addAll(getIngredientsForAssemblyChart(chart, preparedRegister.getDepartmentTo(), date).multiply(item.getAmount()));
            else
                LOG.warn.format("PreparedRegisterDocument should contain only products with assembly charts");
        }
        return ingredients;
    }

    /**
     * Expands a chart fully down to products that have no chart, for one unit of the chart's
     * output. A component already being expanded on the current path is skipped with a warning.
     */
    private static AmountMap<Product, BigDecimal> getIngredientsForAssemblyChart(AssemblyChart mainChart, DepartmentEntity department, Date date) {
        return getIngredientsForAssemblyChart(mainChart, department, date, new LinkedHashSet<>());
    }

    /**
     * Unlike getPreparedProducts, this keeps no intermediate charted products. Each one is
     * replaced by its own expansion scaled by the quantity the parent needs, and only chart-less
     * products are added. Example: chart P needs 0.2 of D and 0.1 salt, and D needs 0.5 flour, so
     * P yields flour 0.1 and salt 0.1. The set holds only the current path, because each product
     * is removed after its branch returns.
     */
    private static AmountMap<Product, BigDecimal> getIngredientsForAssemblyChart(AssemblyChart mainChart, DepartmentEntity department, Date date, LinkedHashSet<Product> infiniteRecursionBlockSet) {
        final AmountMap<Product, BigDecimal> ingredients = AmountMap.newInstance();
        final Map<Product, BigDecimal> ingredientAmounts = mainChart.getProductsMapFor(department, DecimalUtils.DEFAULT_DECIMAL_STRATEGY).getAmounts();
        for (Map.Entry<Product, BigDecimal> ingredientAmount : ingredientAmounts.entrySet()) {
            final AssemblyChart childChart = AssemblyChartTable.getInstance().getByDate(ingredientAmount.getKey(), date);
            if (childChart != null) {
                if (infiniteRecursionBlockSet.add(ingredientAmount.getKey())) {
                    ingredients.addAll(getIngredientsForAssemblyChart(childChart, department, date, infiniteRecursionBlockSet).multiply(ingredientAmount.getValue()));
                    infiniteRecursionBlockSet.remove(ingredientAmount.getKey());
                } else {
                    LOG.warn.format("Cycle recursion detected in assembly charts: %s", infiniteRecursionBlockSet);
                }
            } else {
                ingredients.add(ingredientAmount.getKey(), ingredientAmount.getValue());
            }
        }
        return  ingredients;
    }

    /**
     * Holds the id, number and incoming date read by checkTransferByPreparedRegisterDocument.
     */
    private static class DocumentInfo {
        private final Guid id;
        private final String number;
        private final Date date;

        private DocumentInfo(Guid id, String number, Date date) {
            this.id = id;
            this.number = number;
            this.date = DateUtils.copyDate(date);
        }

        public Guid getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public Date getDate() {
            return date;
        }
    }
}
