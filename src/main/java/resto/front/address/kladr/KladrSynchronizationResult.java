package resto.front.address.kladr;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Holds the outcome of one synchronization. Success results are built by the two public
 * constructors; fail results come from createFail, which leaves every counter null.
 */
@DataClass
public class KladrSynchronizationResult {
    // Результат операции синхронизации. Ожидаемый ответ может быть как положительным, так и отрицательным.
    private boolean success;

    // Признак того, что улицы в РмС уже есть.
    // Имеет значение null в случае отрицательного результата операции.
    private Boolean alreadyExistStreets;

    // Кол-во улиц которое вернул кладр api.
    // Имеет значение null в случае отрицательного результата операции.
    private Integer kladrStreetsAmount;

    // Кол-во улиц РмС, которые совпали с улицами кладра.
    // Имеет значение null в случае отрицательного результата операции.
    private Integer matchedRmsStreetsAmount;

    // Кол-во улиц РмС, которые не совпали с улицами кладра и были помечены как удаленные.
    // Имеет значение null в случае отрицательного результата операции.
    private Integer deletedRmsStreetsAmount;

    public KladrSynchronizationResult() {
        // пустой конструктор для десериализации
    }

    private KladrSynchronizationResult(boolean success, @Nullable Boolean alreadyExistStreets,
                                       @Nullable Integer kladrStreetsAmount, @Nullable Integer matchedRmsStreetsAmount,
                                       @Nullable Integer deletedRmsStreetsAmount) {
        this.success = success;
        this.alreadyExistStreets = alreadyExistStreets;
        this.kladrStreetsAmount = kladrStreetsAmount;
        this.matchedRmsStreetsAmount = matchedRmsStreetsAmount;
        this.deletedRmsStreetsAmount = deletedRmsStreetsAmount;
    }

    /**
     * Result form for the case where existing streets are not matched: the matched and deleted
     * counts stay null.
     */
    public KladrSynchronizationResult(boolean alreadyExistStreets, int kladrStreetsAmount) {
        this(true, alreadyExistStreets, kladrStreetsAmount, null, null);
    }

    /**
     * Result form after matching: alreadyExistStreets stays null, so isAlreadyExistStreets throws
     * NullPointerException on unboxing for this form.
     */
    public KladrSynchronizationResult(int kladrStreetsAmount, int matchedRmsStreetsAmount,
                                      int deletedRmsStreetsAmount) {
        this(true, null, kladrStreetsAmount, matchedRmsStreetsAmount, deletedRmsStreetsAmount);
    }

    public static KladrSynchronizationResult createFail() {
        return new KladrSynchronizationResult(false, null, null, null, null);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Unboxes, so calling it on a fail result throws NullPointerException; check isSuccess first.
     */
    public boolean isAlreadyExistStreets() {
        return alreadyExistStreets;
    }

    /**
     * Unboxes, so it throws NullPointerException on a fail result.
     */
    public int getKladrStreetsAmount() {
        return kladrStreetsAmount;
    }

    public Integer getMatchedRmsStreetsAmount() {
        return matchedRmsStreetsAmount;
    }

    public Integer getDeletedRmsStreetsAmount() {
        return deletedRmsStreetsAmount;
    }
}
