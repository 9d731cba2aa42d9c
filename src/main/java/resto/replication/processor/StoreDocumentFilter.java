/*
 * Builds a Hibernate criterion that limits which store documents replicate to those linked to the
 * given departments' stores, through store properties on the document header or on its items. The
 * constructor wraps the header and item properties and rejects item properties without an item
 * class. getDepartmentsCriterion turns departments into stores, then ORs a header IN check with,
 * per item property, an EXISTS subquery over items of the same document. A null result means no
 * database restriction, TRUE_CRITERION leaves filtering to memory, and FALSE_CRITERION matches
 * nothing. A parameter budget read from RestoProperties decides when to fall back to the cheaper
 * forms.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.WithDepartmentCriterion;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.ProductDocumentItem;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.utils.Functions;
import resto.utils.log4j.RestoLogger;

/**
 * Фильтрация для складских документов по складам ресторанов,
 * указанным в заголовке документа или в его позициях.
 */
public class StoreDocumentFilter<TDocument extends AbstractStoreDocument<TItem>, TItem extends Entity & ProductDocumentItem> implements WithDepartmentCriterion<TDocument> {

  /**
   * Used only for debug messages when the criterion falls back because of the parameter budget.
   */
  private static final RestoLogger LOG = RestoLogger.getLogger();

  @NotNull
  private final Class<TDocument> documentClass;
  @Nullable
  private final Class<TItem> itemClass;
  @NotNull
  private final List<? extends PropertyValuesAllowedRaw<? super Store>> documentStoreProperties;
  @NotNull
  private final List<? extends PropertyValuesAllowedRaw<? super Store>> itemStoreProperties;

  public StoreDocumentFilter(@NotNull Class<TDocument> documentClass, @Nullable Class<TItem> itemClass,
                             @NotNull List<? extends Property<? super Store>> documentStoreProperties,
                             @NotNull List<? extends Property<? super Store>> itemStoreProperties) {
    if (documentClass == null)
      throw new IllegalArgumentException("documentClass == null");
    if (documentStoreProperties == null)
      throw new IllegalArgumentException("documentStoreProperties == null");
    if (itemStoreProperties == null)
      throw new IllegalArgumentException("itemStoreProperties == null");

    this.documentClass = documentClass;
    this.itemClass = itemClass;
    // Each list is built anew from the caller's list, so later changes to the arguments do not
    // reach this filter.
    this.documentStoreProperties = documentStoreProperties.stream().map(PropertyValuesAllowedRaw::ofOptionalProperty).collect(Collectors.toList());
    this.itemStoreProperties = itemStoreProperties.stream().map(PropertyValuesAllowedRaw::ofOptionalProperty).collect(Collectors.toList());

    // Ensures that a non-empty item property list always comes with an item class, which
    // getItemClassStrict relies on when building subqueries.
    assertItemClass();
  }

  private void assertItemClass() {
    if (itemClass == null && !itemStoreProperties.isEmpty())
      throw RestoException.format("Document item class not set for following properties of %s: %s", documentClass, itemStoreProperties);
  }

  @Override
  @Nullable
  public Criterion getDepartmentsCriterion(@NotNull Class<?> replicatedClass, @Nullable Collection<DepartmentEntity> departments) {
    if (replicatedClass == null)
      throw new IllegalArgumentException("replicatedClass == null");

    // A null collection yields no criterion, whereas an empty one goes on and ends as
    // FALSE_CRITERION once it resolves to no stores.
    if (departments == null)
      return null; // ничего нельзя сделать

    if (!RestoServiceLocator.get(RestoProperties.class).isDbDepartmentCriterionEnabled())
      return null;

    if (documentStoreProperties.isEmpty() && itemStoreProperties.isEmpty())
      return null; // ничего нельзя сделать

    // Resolves departments to their stores; every later check and parameter count works on stores,
    // not departments.
    Collection<Store> stores = getStores(departments);

    if (stores == null)
      return null; // ничего нельзя сделать

    if (stores.isEmpty())
      return RestrictionUtils.FALSE_CRITERION; // ничего не подходит

    // большой запрос может превосходить лимит параметров и требовать общей загрузки таблицы
    final int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount() - 10;
    // Built before both limit checks so the same details go into either debug message.
    String details = String.format("Document: '%s', departments: %d, properties: %d + %d, stores: %d, threshold: %d",
            replicatedClass.getSimpleName(), departments.size(), this.documentStoreProperties.size(), this.itemStoreProperties.size(), stores.size(), maxParamsCount);
    // Only header parameters count here; for example, with a configured limit of 1000 the
    // threshold is 990, and 500 stores with 2 header properties need 1000 parameters, so
    // TRUE_CRITERION is returned.
    if (stores.size() * documentStoreProperties.size() > maxParamsCount) {
      LOG.debug.format("Too many stores to check document headers. Falling back to in-memory filtration. %s", details);
      return RestrictionUtils.TRUE_CRITERION; // придется фильтровать в памяти
    }

    // Collects the header IN checks; item subqueries are appended to the same OR later.
    List<Criterion> criterionsOr = Lists.newArrayList();
    List<Criterion> documentStoreIsNullCriterions = Lists.newArrayList();
    for (PropertyValuesAllowedRaw<? super Store> documentStoreProperty : this.documentStoreProperties) {
      criterionsOr.add(documentStoreProperty.isIn(stores));
      // The is-null checks later gate item matches and keep header-less documents in the fallback.
      documentStoreIsNullCriterions.add(documentStoreProperty.isNull());
    }

    // This estimate counts stores. When header plus item checks exceed the limit,
    // only the header is checked in SQL and documents with no header store are kept to be filtered
    // in memory.
    if (stores.size() * documentStoreProperties.size() + stores.size() * itemStoreProperties.size() > maxParamsCount) {
      LOG.debug.format("Too many stores to check document items. Adding in-memory filtration. %s", details);
      // For example, with threshold 990, 300 stores, 1 header and 3 item properties pass the
      // header check (300) but need 300 + 900 = 1200 in total, so this branch is taken.
      return HibernateUtil.and(
              Restrictions.or(HibernateUtil.or(criterionsOr), HibernateUtil.or(documentStoreIsNullCriterions)),
              RestrictionUtils.OPTION_RECOMPILE_CRITERION);
    }

    // Each item property gets its own correlated subquery, so every one adds a further
    // stores-sized parameter list.
    for (PropertyValuesAllowedRaw<? super Store> itemStoreProperty : this.itemStoreProperties) {
      DetachedCriteria criteria = DetachedCriteria.forClass(getItemClassStrict(), "item");
      criteria.add(itemStoreProperty.tableAlias("item").isIn(stores));
      // Correlates the subquery with the outer document, since Hibernate names the root of the
      // outer criteria "this"; the item entity must expose an invoice association.
      criteria.add(Restrictions.eqProperty("item.invoice.id", "this.id"));
      // The id projection is only there to give EXISTS a selected column.
      criteria.setProjection(Projections.id());

      // With no header properties the item check stands alone; otherwise items count only for
      // documents whose header store is null, so a header store outside the set cannot be
      // overridden by matching items.
      if (documentStoreIsNullCriterions.isEmpty()) {
        criterionsOr.add(Subqueries.exists(criteria));
      } else {
        criterionsOr.add(Restrictions.and(
                HibernateUtil.or(documentStoreIsNullCriterions),
                Subqueries.exists(criteria)));
      }
    }

    // The full form carries the same recompile option as the header-only fallback.
    return HibernateUtil.and(
            HibernateUtil.or(criterionsOr),
            RestrictionUtils.OPTION_RECOMPILE_CRITERION);
  }

  @Nullable
  private static Collection<Store> getStores(@Nullable Collection<DepartmentEntity> departments) {
    if (departments == null)
      return null;

    EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
    // Loads every store inside a transaction and keeps those whose department is in the given
    // collection, using that collection's contains.
    return entityManager.callTransacted(() -> {
      Collection<Store> allStores = RestoServiceLocator.get(EntityManager.class).getAll(Store.class);
      return Functions.filter(allStores, store -> departments.contains(store.getDepartment()));
    });
  }

  @Nullable(value = "Departments collection is null if has no departments")
  @Override
  public Collection<? extends DepartmentEntity> getDepartments(TDocument entity) {
    // Delegates to the document itself, so in-memory filtering uses the document's own department
    // set.
    return entity.getDepartments();
  }

  /**
   * Throws instead of returning null, for callers that need an item class to build item
   * subqueries.
   */
  @NotNull
  public Class<TItem> getItemClassStrict() {
    if (itemClass == null)
      throw RestoException.format("Document item class expected for %s", documentClass);

    return itemClass;
  }

  @Nullable
  public Class<TItem> getItemClass() {
    return itemClass;
  }

  /**
   * Returns the wrapped properties built in the constructor, not the list passed in.
   */
  @NotNull
  public List<? extends Property<? super Store>> getDocumentStoreProperties() {
    return documentStoreProperties;
  }

  @NotNull
  public List<? extends Property<? super Store>> getItemStoreProperties() {
    return itemStoreProperties;
  }
}
