/*
 * Models one dish line of an order, together with its choices, guest, cooking course and kitchen
 * timestamps. Deletion, removal type, splitting and cloning all carry over to the choices so they
 * stay in step with the line. The status goes from NEW to PROCESSED through process or approve,
 * and back to NEW through cancel or undoDeletion. Deleting a line requires it to be printed first.
 * Start, print and delivery times come from the terminal session's operational date, and the serve
 * time is derived from the start time.
 */
package resto.front.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.RestoException;
import resto.back.store.Product;
import resto.caller.TerminalSessionImpl;
import resto.config.CookingPlaceType;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityList;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

@DataClass
@ObsoleteFields("prechequeGuest")
public class OrderItem extends OrderEntry implements Cloneable {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * isPrinted also treats the deprecated PRINTED status as printed, and isDeleted is derived
     * from the DELETED status alone.
     */
    private OrderItemStatus status = OrderItemStatus.NEW;
    private CookingCourse cookingCourse;
    private boolean delivered = false;
    /**
     * Set once by markPrinted. Together with the PRINTED status, it decides whether setDeleted is
     * allowed.
     */
    private boolean printed = false;

    /**
     * Время начала приготовления.
     */
    private Date cookingStartTime = null;

    /**
     * Время печати позиции в карточки.
     */
    @DefaultNull
    private Date printTime = null;

    /**
     * Время закрытия позиции.
     */
    @DefaultNull
    private Date deliverTime = null;

    /**
     * Keyed by choice id. split and deepClone remove and re-add a choice whenever its id changes,
     * so lookups work under the new id.
     */
    @NotNull
    private EntityList<ChoiceOrderItem> choices = new EntityList<>();

    /**
     * Shared reference: deepClone, and therefore split, give the copy this same OrderGuest object
     * rather than a copy of it.
     */
    private OrderGuest guest;

    @DefaultNumber(1)
    private int prechequeGuestNum = 1;

    protected OrderItem() {
    }

    /**
     * Only the first call records a start time, so getServeTime stays anchored to the first start.
     */
    public void startCooking() {
        if (!isCookingStarted()) {
            // устанавливаем время начала готовки
            // дата берется не "текущая", а "операционная"
            // чтобы время соответсвовало дате операционного дня
            this.cookingStartTime = TerminalSessionImpl.getOpDate();
        }
    }

    /**
     * Every new line starts in cooking course 1 with status NEW. A null dish throws, but only
     * after the superclass constructor has already run.
     */
    public OrderItem(Guid id, Product dish, OrderGuest guest) {
        super(id, dish);
        this.guest = guest;
        cookingCourse = new CookingCourse(1);
        if(dish == null) {
            throw RestoException.format("Cannot add an item, dish is null");
        }
    }

    /**
     * Each choice is created under the caller's id, with a back reference to this line.
     */
    public void addChoice(Product choice, Guid id) {
        choices.add(new ChoiceOrderItem(choice, id, this));
    }

    public void removeChoice(Guid choiceId) {
        choices.remove(choices.get(choiceId));
    }

    public void setChoiceAmount(Guid choiceId, BigDecimal amount) {
        ChoiceOrderItem choice = choices.get(choiceId);
        choice.setAmount(amount);
    }

    /**
     * The index follows the order of choices.all(), which includes deleted choices.
     */
    public void setChoiceAmount(int index, BigDecimal amount) {
        ChoiceOrderItem choice = choices.all().get(index);
        choice.setAmount(amount);
    }

    public List<ChoiceOrderItem> getChoices() {
        return choices.all();
    }

    /**
     * Returns a new list, so callers can change it without touching this line's choices.
     */
    public List<ChoiceOrderItem> getIncludedChoices() {
        List<ChoiceOrderItem> includedChoices = new ArrayList<>(choices.size());
        for (ChoiceOrderItem choice : choices.all()) {
            if (!choice.isDeleted()) {
                includedChoices.add(choice);
            }
        }
        return includedChoices;
    }

    @Override
    protected String toStringOverride() {
        return "Item[" + getId() + "," +
                getDish() + "," +
                status + "]";
    }

    /**
     * The isPrinted guard makes repeat calls do nothing: the price is not fixed again and
     * printTime is not moved. fixPrice runs before the flag is set.
     */
    public void markPrinted() {
        if (!isPrinted()) {
            fixPrice();
            guest.setNotNew();
            printed = true;
            printTime = TerminalSessionImpl.getOpDate();
        }
    }

    public OrderItemStatus getStatus() {
        return status;
    }

    /**
     * Unprinted lines throw here. A processed line is still deleted, with only a logged warning.
     */
    @Override
    public void setDeleted(OrderDeletionMethod method) {
        if (isProcessed()) {
            LOG.warn.format("Deleting item without unprocessing!!");
        }

        if (!isPrinted()) {
            throw RestoException.format("Cannot mark line as deleted (bad line status): %s", this);
        }

        setDeletedCompleted(method);
    }

    /**
     * Skips the printed check. Every choice not yet deleted gets this same method, which
     * undoDeletion later uses to pick the choices to restore.
     */
    public void setDeletedCompleted(OrderDeletionMethod method) {
        super.setDeleted(method);
        setStatus(OrderItemStatus.DELETED);
        for(ChoiceOrderItem choice: choices) {
            if(!choice.isDeleted()) {
                choice.markDeleted(method);
            }
        }
    }

    /**
     * Returns the line to NEW whatever its status was before the deletion, and clears the deletion
     * method and removal type.
     */
    public void undoDeletion() {
        OrderDeletionMethod currentDelMethod = delMethod;

        delMethod = null;
        removalType = null;
        setStatus(OrderItemStatus.NEW);

        // Возвращаем из удаленных наворки с тем же способом удаления
        for (ChoiceOrderItem choice : choices) {
            // A choice deleted with another method, for example one removed on its own earlier,
            // stays deleted.
            if (choice.isDeleted() && choice.getDeletionMethod() == currentDelMethod) {
                choice.undoDeletion();
            }
        }
    }

    public BigDecimal getSumWithChoices() {
        return getSumWithChoices(false);
    }

    /**
     * Adds choice sums to the line's own sum. Line sum 100 with choices of 20 and a deleted 10
     * gives 120, or 130 when includeDeleted is true.
     */
    public BigDecimal getSumWithChoices(boolean includeDeleted) {
        BigDecimal sum = super.getSum();

        for(ChoiceOrderItem choiceItem: choices.all()) {
            if(choiceItem.isDeleted() && !includeDeleted) continue;

            sum = sum.add(choiceItem.getSum());
        }

        return sum;
    }

    /**
     * Whole minutes until the serve time, or 0 when cooking has not started. For example, a serve
     * time 150,000 ms ahead gives (150000 - 1) / 60000 = 2.
     */
    public int getMinutesLeft() {
        if (getServeTime() == null) {
            return 0;
        }

        return (int) Math.floor((getServeTime().getTime() - (new Date().getTime()) - 1) / (60 * 1000));
    }

    /**
     * Multiplies each quantity by its dish's receipts sum. Deleted choices are always skipped,
     * even though getSumWithChoices(true) would count them.
     */
    public BigDecimal getReceiptsSum() {
        BigDecimal sum = getAmount().multiply(getDish().getReceiptsSum());

        for (ChoiceOrderItem choiceItem : choices.all()) {
            if (choiceItem.isDeleted()) continue;
            sum = sum.add(choiceItem.getAmount().multiply(choiceItem.getDish().getReceiptsSum()));
        }
        return sum;
    }

    /**
     * Clearing the flag also clears deliverTime, so deliverTime is non-null only while the line is
     * delivered.
     */
    public void setDelivered(boolean value) {
        this.delivered = value;
        if (delivered) {
            // Устанавливаем время закрытия
            deliverTime = TerminalSessionImpl.getOpDate();
        } else {
            deliverTime = null;
        }
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isPrinted() {
        return printed || status == OrderItemStatus.PRINTED;
    }

    /**
     * Расчетное время готовности (для карточки) - время начала приготовления + время приготовления места приготовления блюда
     */
    public Date getServeTime() {
        Product dish = getDish();
        CookingPlaceType type = dish.getCookingPlaceType();
        // Null until startCooking has run. A dish with no cooking place type adds nothing, so the
        // serve time equals the start time. Otherwise a start time t with a 900,000 ms default
        // gives t plus 15 minutes.
        return isCookingStarted() ?
                new Date(cookingStartTime.getTime() + (type != null ? type.getDefaultCookingTimeMillis() : 0)) : null;
    }

    public boolean isCookingStarted() {
        return cookingStartTime != null;
    }

    public Date getCookingStartTime() {
        return cookingStartTime;
    }

    public CookingCourse getCookingCourse() {
        return cookingCourse;
    }

    /**
     * Numeric courses return their number. Non-numeric courses return 0 when their type is 0 and
     * -1 otherwise.
     */
    public int getCookingCourseForView() {
        return getCookingCourse().isNumeric() ? getCookingCourse().getNumber()
                : (getCookingCourse().getType() == 0 ? 0 : -1);
    }

    public void setCookingCourse(CookingCourse cookingCourse) {
        this.cookingCourse = cookingCourse;
    }

    /**
     *
     * @param newId id новой отделенной позиции
     * @param amountNew количество новой отделенной позиции
     * @param choiceIdsMap - id выбора из новой и оригинальной позиции
     */
    public OrderItem split(Guid newId, BigDecimal amountNew, Map<Guid, Guid> choiceIdsMap) {
        // Requires 0 <= amountNew <= the current amount. For example, amount 3 split with 1 leaves
        // 2 here and puts 1 on the new line.
        if (amount.compareTo(amountNew) < 0 || amountNew.signum() < 0) {
            throw RestoException.format("Invalid amounts for split");
        }

        // Maps ids of choices on the copy to the ids the caller wants them to have. It is filled
        // from choiceIdsMap, whose keys are the original choices' ids.
        final Map<Guid, Guid> newChoiceIdsMap = new HashMap<Guid, Guid>();
        // Cloning before any amount changes means the copy starts with the original quantity and
        // choice amounts, which the loop then divides.
        final OrderItem newItem = deepClone(newId);
        final BigDecimal oldAmount = amount;

        amount = oldAmount.subtract(amountNew);
        newItem.amount = amountNew;

        // Relies on the clone keeping choices in the same order as the original, so index i
        // matches in both lists; the clone's choices are copied first, so removing one during the
        // loop does not shift this pairing.
        final List<ChoiceOrderItem> newChoices = new ArrayList<>(newItem.choices.all());
        for (int i = 0; i < newChoices.size(); i++) {
            final ChoiceOrderItem originalChoice = choices.all().get(i);
            final ChoiceOrderItem newChoice = newChoices.get(i);

            if (choiceIdsMap != null && choiceIdsMap.get(originalChoice.getId()) != null) {
                newChoiceIdsMap.put(newChoice.getId(), choiceIdsMap.get(originalChoice.getId()));
            }

            // Divides the original choice amount using the line's remaining amount against its old
            // amount. Index 0 stays on the original choice and index 1 goes to the copy's choice.
            BigDecimal[] amounts = DecimalUtils.split(originalChoice.amount, amount, oldAmount);

            originalChoice.setAmount(amounts[0]);

            // A copy choice whose share is zero, for example when amountNew is 0, is dropped
            // instead of being kept with a zero amount.
            if (DecimalUtils.isNullOrZero(amounts[1])) {
                newItem.removeChoice(newChoice.getId());
            } else {
                newChoice.setAmount(amounts[1]);
            }
        }

        // Renaming happens after the loop so the index pairing is not disturbed. Choices already
        // dropped for a zero share are not found and are skipped. Each renamed choice is removed
        // and re-added because the collection is keyed by id.
        for (Map.Entry<Guid, Guid> entry : newChoiceIdsMap.entrySet()) {
            final ChoiceOrderItem choice = newItem.getChoiceById(entry.getKey());
            if (choice == null) {
                continue;
            }
            newItem.removeChoice(entry.getKey());
            choice.setId(entry.getValue());
            newItem.choices.add(choice);
        }

        return newItem;
    }

    /**
     * Splits the line into newIds.size() + 1 parts: copy i gets amounts[i + 1], and the original
     * keeps what remains. Each split divides the choices against the amount left at that moment,
     * and an empty list throws.
     */
    public OrderItem[] splitEvenly(List<Guid> newIds) {
        final int partsCount = newIds.size() + 1;

        if (partsCount < 2) {
            throw RestoException.format("Too few parts for split: %d", partsCount);
        }

        final BigDecimal[] amounts = DecimalUtils.splitEvenly(getAmount(), partsCount);
        final OrderItem[] newItems = new OrderItem[newIds.size()];

        for (int i = 0; i < newIds.size(); i++) {
            newItems[i] = split(newIds.get(i), amounts[i + 1] , null);
        }
        return newItems;
    }

    @Override
    public OrderItem deepClone(Guid newId) {
        OrderItem item = (OrderItem) super.deepClone(newId);

        // move cloned choices to new collection with updated ids
        List<Guid> idsToRemove = new ArrayList<>();
        List<ChoiceOrderItem> choices = new ArrayList<>();
        for(ChoiceOrderItem choiceItem: item.choices.all()) {
            idsToRemove.add(choiceItem.getId());
            choices.add(choiceItem);
        }
        for(Guid choiceId: idsToRemove) {
            item.removeChoice(choiceId);
        }
        for(ChoiceOrderItem choice: choices) {
            choice.setId(Guid.next());
            item.choices.add(choice);
        }
        item.setGuest(this.guest);
        return item;
    }

    /**
     * Checks contains first and returns null for an unknown id. split relies on this to skip
     * choices it has already dropped.
     */
    public ChoiceOrderItem getChoiceById(Guid id) {
        if (choices.contains(id)) {
            return choices.get(id);
        }
        return null;
    }

    public OrderGuest getGuest() {
        return guest;
    }

    public void setGuest(OrderGuest guest) {
        this.guest = guest;
    }

    public Date getPrintTime() {
        return printTime;
    }

    public Date getDeliverTime() {
        return deliverTime;
    }

    public int getPrechequeGuestNum() {
        return prechequeGuestNum;
    }

    public void setPrechequeGuestNum(int prechequeGuestNum) {
        this.prechequeGuestNum = prechequeGuestNum;
    }

    @Override
    public boolean shouldWriteoff() {
        // На складе писанию подлежат только невыброшенные блюда, а также удаленные блюда,
        // удаление которых было с писанием (из-за просрочки и пр.).
        return status != OrderItemStatus.DELETED || delMethod != null && delMethod.isShouldWriteoff();
    }

    @Override
    public boolean isDeleted() {
        return status == OrderItemStatus.DELETED;
    }

    protected void setStatus(OrderItemStatus status) {
        this.status = status;
    }

    public void process(Callback<AgentOkResult> callback) {
        // Sets PROCESSED and completes the callback right away with an ok result, on the caller's
        // thread.
        setStatus(OrderItemStatus.PROCESSED);
        callback.completed(new AgentOkResult());
    }

    public void cancel(Callback<AgentOkResult> callback) {
        // Returns the line to NEW and reports success at once.
        setStatus(OrderItemStatus.NEW);
        callback.completed(new AgentOkResult());
    }

    public boolean isNeedApprove() {
        return status == OrderItemStatus.NEED_APPROVE;
    }

    public boolean isProcessed() {
        return status == OrderItemStatus.PROCESSED;
    }

    public void approve() {
        // The NEED_APPROVE precondition is checked only when assertions are enabled. Without them,
        // any status becomes PROCESSED.
        assert isNeedApprove();
        setStatus(OrderItemStatus.PROCESSED);
    }

    @Override
    public void setRemovalType(RemovalType removalType) {
        // Passes the type only to choices that have none yet, so a choice keeps any removal type
        // it was given earlier.
        super.setRemovalType(removalType);
        for (ChoiceOrderItem choice : choices) {
            if (choice.getRemovalType() == null) {
                choice.setRemovalType(removalType);
            }
        }
    }
}
