/*
 * Removes the invoiceType property from VatInvoice entities on upgrade and restores it on
 * downgrade with the fixed value CONSOLIDATED_BY_TAX_CATEGORIES. Upgrade reports a change only
 * when tryDeleteProperty actually removed something, while downgrade always reports one.
 */
package resto.back.documents.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Приведение документов-счет-фактур к новому формату:
 * - удаление типа
 *
 */
public class VatInvoiceTypeAdapter implements ModelChangeAdapter {

	@Override
	@NotNull
	public Set<String> getDowngradeableClasses() {
		return Collections.singleton("VatInvoice");
	}

	@Override
	@NotNull
	public Set<String> getUpgradeableClasses(){
		return Collections.singleton("VatInvoice");
	}

	@Override
	public boolean upgrade(@NotNull XMLValue entity) {
		final String H_INVOICE_TYPE = "invoiceType";
		return entity.tryDeleteProperty(H_INVOICE_TYPE);
	}

	@Override
	public boolean downgrade(@NotNull XMLValue entity) {
		final String H_INVOICE_TYPE = "invoiceType";

		XMLValue invoiceType = entity.createProperty(H_INVOICE_TYPE);
		// Every downgraded invoice receives this same type, whatever type it had before the
		// upgrade removed it.
		invoiceType.setStringValue("CONSOLIDATED_BY_TAX_CATEGORIES");

		return true;
	}

	@Override
	@NotNull
	public String getChangeId(){
		return "VatInvoiceTypeAdapter";
	}
}
