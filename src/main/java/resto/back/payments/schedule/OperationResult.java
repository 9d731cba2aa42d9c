/*
 * Pairs a processed item with the outcome of an operation on it: error and warning message lists
 * and an optional result. Callers build it around the item, append messages while processing, and
 * record a result in the constructor or through setResult. The operation counts as failed exactly
 * when the error list is non-empty. Errors and result are independent, so one instance can carry
 * both.
 */
package resto.back.payments.schedule;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class OperationResult<TItem, TResult> {

    /**
     * Обрабатываемый объект
     */
    @NotNull
    private TItem item;

    /**
     * Список ошибок (если не пуст, то считается, что операция обработки завершилась с ошбикой)
     */
    @NotNull
    private List<String> errors;

    /**
     * Список предупреждений
     */
    @NotNull
    private List<String> warnings;

    /**
     * Set only by the two-argument constructor and by setResult, so it tells whether a result was
     * supplied without relying on result being non-null.
     */
    private boolean hasResults = false;

    /**
     * Полученный результат в случае удачного завершения операции (добавления объекта в базу, пополнения, различных подсчетов и т.д.)
     */
    @Nullable
    private TResult result;

    /**
     * Leaves item and both lists null, so addError, addWarning and the isHas checks throw
     * NullPointerException on an instance built this way.
     */
    @ConstructorWithoutArgs
    protected OperationResult() {
        this.hasResults = false;
        this.item = null;
        this.errors = null;
        this.warnings = null;
    }


    public OperationResult(@NotNull final TItem item) {
        this.hasResults = false;
        this.item = item;
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
    }

    public OperationResult(@NotNull final TItem item, @NotNull final TResult result) {
        this.hasResults = false;
        this.item = item;
        this.result = result;
        this.hasResults = true;
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
    }

    public void addError(@NotNull final String error) {
        this.errors.add(error);
    }

    public boolean isHasErrors() {
        return this.errors.size() > 0;
    }

    public void addWarning(@NotNull final String warning) {
        this.warnings.add(warning);
    }


    public boolean isHasWarnings() {
        return this.warnings.size() > 0;
    }

    public void setResult(@NotNull final TResult result) {
        this.result = result;
        this.hasResults = true;
    }

    @NotNull
    public TItem getItem() {
        return this.item;
    }

    public boolean isHasResults() {
        return this.hasResults;
    }

    @Nullable
    public TResult getResult() {
        return this.result;
    }

    /**
     * Returns the live list, so messages added through it also count for isHasErrors.
     */
    @NotNull
    public List<String> getErrors() {
        return this.errors;
    }

    @NotNull
    public List<String> getWarnings() {
        return this.warnings;
    }

    @Override
    public String toString() {
        // With one error added, no warnings and no result, this gives "OperationResult{has errors
        // has no warnings X no result}", where X is the item's toString.
        return String.format("%s{%s %s %s %s}",
            getClass().getSimpleName(),
            isHasErrors() ? "has errors" : "has no errors",
            isHasWarnings() ? "has warnings" : "has no warnings",
            getItem(),
            getResult() == null ? "no result" : getResult()
        );
    }


}
