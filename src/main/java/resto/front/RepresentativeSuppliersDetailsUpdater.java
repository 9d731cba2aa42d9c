/*
 * Keeps the details of each store's representative supplier in step with the legal entity above
 * the store's department and with the store itself. initialize registers this object for
 * CorporatedEntity events and a nested StoreListener for Store events, so a change on either side
 * reaches fillSupplierDetailsFromJurPersonAndStore. That method compares the supplier's fields
 * with the values taken from the legal entity, the store and its department, and rewrites all of
 * them in one updating()/update() bracket when any comparison differs. No event reaches this code
 * until initialize has run.
 */
package resto.front;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.JurPerson;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;

/**
 * Обновляет реквизиты поставщиков-представительств из данных юр. лиц и складов.
 */
public class RepresentativeSuppliersDetailsUpdater extends AbstractObjectEventListener<CorporatedEntity>
		implements
		ObjectEventListener<CorporatedEntity>, ServerComponent {
	@NotNull
	private final EntityManager entityManager;

	public RepresentativeSuppliersDetailsUpdater(@NotNull EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public void initialize() {
		// Without these registrations neither onUpdated nor StoreListener is ever called.
		entityManager.addListener(CorporatedEntity.class, this);
		entityManager.addListener(Store.class, new StoreListener());
	}

	@Override
	public void onUpdated(@NotNull CorporatedEntity nodeOfCorporationTree) {
		// The changed node is either the legal entity itself or a node below it, in which case its
		// nearest JurPerson ancestor is used; a node with no such ancestor has no suppliers to
		// update.
		final JurPerson jurPerson;
		if (nodeOfCorporationTree instanceof JurPerson) {
			jurPerson = (JurPerson) nodeOfCorporationTree;
		} else {
			jurPerson = nodeOfCorporationTree.getParentOfType(JurPerson.class);
		}

		if (jurPerson == null)
			return;

		// Every change scans all non-deleted stores; only stores that have a representative
		// supplier and whose department sits under this same legal entity are touched.
		for (Store store : entityManager.getAllNotDeletedCopy(Store.class)) {
			final User supplier = store.getRepresentativeSupplier();
			if (supplier != null && jurPerson.equals(store.getDepartment().getParentOfType(JurPerson.class))) {
				fillSupplierDetailsFromJurPersonAndStore(supplier, jurPerson, store);
			}
		}
	}

	public static void fillSupplierDetailsFromJurPersonAndStore(@NotNull final User supplier, @NotNull final JurPerson jurPerson, @NotNull final Store store) {
		// Store GLN wins unless blank or null; for example a store GLN of "  " falls back to the
		// legal entity's GLN.
		final String gln = StringUtils.isBlank(store.getGln()) ? jurPerson.getGln() : store.getGln();
		// A single differing field is enough to rewrite every field below; when all match, the
		// supplier is left alone and update() is not called.
		if (!Objects.equal(supplier.getTaxpayerIdNumber(), jurPerson.getInn()) ||
				!Objects.equal(supplier.getAccountingReasonCode(), jurPerson.getAccountingReasonCode()) ||
				!Objects.equal(supplier.getGln(), gln) ||
				!Objects.equal(supplier.getAddress(), jurPerson.getAddress()) ||
				!Objects.equal(supplier.getPhone(), jurPerson.getPhone()) ||
				!Objects.equal(supplier.getBank(), jurPerson.getBank()) ||
				!Objects.equal(supplier.getBik(), jurPerson.getBik()) ||
				!Objects.equal(supplier.getSettlementAccount(), jurPerson.getSettlementAccount()) ||
				!Objects.equal(supplier.getCorrespondentAccount(), jurPerson.getCorrespondentAccount()) ||
				!Objects.equal(supplier.getBusinessClassificationCode(), jurPerson.getBusinessClassificationCode()) ||
				!Objects.equal(supplier.getEconomicActivityClassificationCode(), jurPerson.getEconomicActivityClassificationCode()) ||
				!Objects.equal(supplier.getActualAddress(), store.getDepartment().getAddress()) ||
				!Objects.equal(supplier.getCompany(), jurPerson.getName()) ||
				!Objects.equal(supplier.getAccountingReasonCode(), store.getDepartment().getAccountingReasonCode()) ||
				!Objects.equal(supplier.getIban(), jurPerson.getIban()) ||
				!Objects.equal(supplier.getSwiftBic(), jurPerson.getSwiftBic()) ||
				!Objects.equal(supplier.getRegistrationNumber(), jurPerson.getRegistrationNumber()) ||
				!Objects.equal(supplier.getRegistrationNumber(), store.getDepartment().getRegistrationNumber())) {

			// All setters run between updating() and update(), the same bracket the entity setters
			// in this package use around field changes.
			supplier.updating();
			supplier.setTaxpayerIdNumber(jurPerson.getInn());
			// Department code wins when non-empty; with a department code of "" or null the legal
			// entity's code is used.
			supplier.setAccountingReasonCode(Strings.isNullOrEmpty(store.getDepartment().getAccountingReasonCode()) ? jurPerson.getAccountingReasonCode()
					: store.getDepartment().getAccountingReasonCode());
			supplier.setGln(gln);
			supplier.setLegalAddress(jurPerson.getAddress());
			supplier.setBank(jurPerson.getBank());
			supplier.setBik(jurPerson.getBik());
			supplier.setSettlementAccount(jurPerson.getSettlementAccount());
			supplier.setCorrespondentAccount(jurPerson.getCorrespondentAccount());
			supplier.setBusinessClassificationCode(jurPerson.getBusinessClassificationCode());
			supplier.setEconomicActivityClassificationCode(jurPerson.getEconomicActivityClassificationCode());
			supplier.setActualAddress(store.getDepartment().getAddress());
			supplier.setCompany(jurPerson.getName());
			supplier.setIban(jurPerson.getIban());
			supplier.setSwiftBic(jurPerson.getSwiftBic());
			supplier.setPhone(jurPerson.getPhone());
			// Same precedence as the accounting reason code: department value first, legal entity
			// value when the department's is null or empty.
			supplier.setRegistrationNumber(Strings.isNullOrEmpty(store.getDepartment().getRegistrationNumber()) ? jurPerson.getRegistrationNumber()
					: store.getDepartment().getRegistrationNumber());
			supplier.update();
		}
	}

	/**
	 * Covers the store side: a newly created store or a changed store gets its supplier filled at
	 * once, without waiting for a change to the legal entity.
	 */
	private static class StoreListener extends AbstractObjectEventListener<Store> implements ObjectEventListener<Store> {
		private StoreListener() {
		}

		@Override
		public void onCreated(@NotNull Store store) {
			updateDetailsForStoreSupplier(store);
		}

		@Override
		public void onUpdated(@NotNull Store store) {
			updateDetailsForStoreSupplier(store);
		}

		private static void updateDetailsForStoreSupplier(@NotNull Store store) {
			final User supplier = store.getRepresentativeSupplier();
			// Null when the department is not under any legal entity; then, or with no
			// representative supplier, nothing is written.
			final JurPerson jurPerson = store.getDepartment().getParentOfType(JurPerson.class);
			if (supplier != null && jurPerson != null) {
				fillSupplierDetailsFromJurPersonAndStore(supplier, jurPerson, store);
			}
		}
	}
}
