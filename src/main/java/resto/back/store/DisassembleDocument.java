/*
 * Models splitting an amount of one main product into several item products, moving stock from
 * storeFrom to storeTo. Each item carries a percentage of the main product amount.
 * validateTotalRatio requires these percentages to sum to the item class's required total, and it
 * runs both when a user saves with status PROCESSED and at the start of processing. Processing
 * splits the amount by those percentages and saves two DISASSEMBLE accounting transactions per
 * item.
 */
package resto.back.store;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.validator.NotNull;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.db.RootCachedEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class DisassembleDocument extends AbstractSingleProductProcessingDocument {

  @NotNull
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
  @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
  @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
  @org.jetbrains.annotations.NotNull
  private final List<DisassembleDocumentItem> items = Lists.newArrayList();

  protected DisassembleDocument() {
  }

  public DisassembleDocument(
      @org.jetbrains.annotations.NotNull String documentNumber,
      @org.jetbrains.annotations.NotNull Date dateIncoming,
      Store storeFrom,
      Store storeTo,
      @org.jetbrains.annotations.NotNull Product product,
      @org.jetbrains.annotations.NotNull BigDecimal amount) {
    super(documentNumber, dateIncoming, storeFrom, storeTo, product, amount);
  }

  @Override
  protected String getRecordSummaryDelimiter() {
    return "->";
  }

  @Override
  protected void doProcessPartially(Collection ignoredGoodsAmounts) {
    // Validating first means a wrong percentage total throws DisplayableException before any
    // transaction is saved.
    validateTotalRatio();

    // weights[i] lines up with items.get(i), so mainProductAmounts[i] below is item i's share of
    // the document amount.
    final BigDecimal[] weights = new BigDecimal[items.size()];
    for (int i = 0; i < items.size(); ++i) {
      weights[i] = items.get(i).getMainProductAmountPercent();
    }

    // The rounding of each share follows MATH_AMOUNT_STRATEGY, and the result array has one entry
    // per item.
    final BigDecimal[] mainProductAmounts = DecimalUtils.distributeProportionally(getAmount(), weights, DecimalUtils.MATH_AMOUNT_STRATEGY);

    for (int i = 0; i < items.size(); ++i) {
      // Each item yields two transactions linked to this document and the item. The first takes
      // mainProductAmounts[i] of the main product out of storeFrom and gives no amount on the
      // storeTo side. The second adds item.getAmount() of the item's product to storeTo and takes
      // nothing from storeFrom.
      DisassembleDocumentItem item = items.get(i);

      // товар идет со склада "A" на склад "B":
      new AccountingTransaction(
          new TransactionSettings(
              getDateIncoming(),
              TransactionType.DISASSEMBLE,
              new AccountingTransactionPart(getStoreFrom(), getProduct(), mainProductAmounts[i]),
              new AccountingTransactionPart(getStoreTo(), item.getProduct(), null)
          ),
          this,
          item
      ).save();

      // ингредиент появляется со "стороны", т.е. ничего вычитать не нужно
      new AccountingTransaction(
          new TransactionSettings(
          getDateIncoming(),
          TransactionType.DISASSEMBLE,
          new AccountingTransactionPart(getStoreFrom(), null, null),
          new AccountingTransactionPart(getStoreTo(), item.getProduct(), item.getAmount())
          ),
          this,
          item
      ).save();
    }
  }

  @Override
  public DocumentType getType() {
    return DocumentType.DISASSEMBLE_DOCUMENT;
  }

  @Override
  protected List<DisassembleDocumentItem> getModifiableItems() {
    // Returns the field itself, not a copy, so changes made through it alter the persisted item
    // collection.
    return items;
  }

  public void addItem(@org.jetbrains.annotations.NotNull DisassembleDocumentItem item) {
    items.add(item);
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected BigDecimal calculateWeightIn() {
    // For disassembly, the incoming weight is that of the main product and the outgoing weight
    // that of the resulting items.
    return calculateProductWeight();
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected BigDecimal calculateWeightOut() {
    return calculateIngredientsWeight();
  }

  @Override
  public void validateOnUserSave(DocumentStatus newStatus) {
    super.validateOnUserSave(newStatus);
    // The ratio is only enforced when moving to PROCESSED, so saves with other statuses may hold
    // percentages that do not yet add up.
    if (newStatus == DocumentStatus.PROCESSED) {
      validateTotalRatio();
    }
  }

  private void validateTotalRatio() {
    // Sums each item's main-product percentage; with no items the total stays zero.
    BigDecimal totalRatio = BigDecimal.ZERO;
    for (DisassembleDocumentItem item : items) {
      totalRatio = totalRatio.add(item.getMainProductAmountPercent());
    }

    // The error message is filled with the required total and the actual total, both formatted as
    // percentages.
    if (!DecimalUtils.areEqual(DisassembleDocumentItem.TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT, totalRatio)) {
      throw new DisplayableException(String.format(
          LocalizationUtil.getMessage(RestoServerErrors.AmountOfInterestCostsShouldBe),
          DecimalUtils.formatPercent(DisassembleDocumentItem.TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT),
          DecimalUtils.formatPercent(totalRatio)));
    }
  }

  // only disassemble items can be added to this document
  @Override
  public void addItem(@org.jetbrains.annotations.NotNull DocumentItem item) {
    // Any other DocumentItem subtype fails here with ClassCastException; a DisassembleDocumentItem
    // goes to the typed overload, which appends it to items.
    addItem((DisassembleDocumentItem) item);
  }
}
