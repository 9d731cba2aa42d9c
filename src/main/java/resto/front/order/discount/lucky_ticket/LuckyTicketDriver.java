/*
 * Connects order processing to a remote card loyalty and deposit system through
 * LuckyTicketDiscountSystem sessions taken from LuckyTicketMapping. A card read is authorized on
 * the server and turned into a LuckyTicketCardInfo, and its discount percent is cached in a static
 * map keyed by card secret. Discounts and card payments are posted as selling transactions, each
 * fixed on the server at once; the fixed ones for a single discount or payment are kept as a
 * TransactionBox-to-PaymentType map. If any step fails, that group is rolled back. Otherwise the
 * map is Java-serialized to Base64 and stored on the discount or payment item, so a later cancel
 * can decode it through a class-restricted stream and post one return transaction per entry.
 */
package resto.front.order.discount.lucky_ticket;

import com.google.common.base.Objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.persistence.Transient;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.ProductCategory;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Updatable;
import resto.front.card_processing.MagnetTrackData;
import resto.front.order.OrderInfo;
import resto.front.order.PaymentItem;
import resto.front.order.discount.BaseDiscountCard;
import resto.front.order.discount.CardHolderInfo;
import resto.front.order.discount.DiscountDriver;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentGroup;
import resto.utils.DateInfo;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardContents;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardHolder;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardInfo;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.Discount;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.DocumentInfo;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.LuckyTicketDiscountSystem;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.LuckyTicketServer;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.PaymentType;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.TransactionBox;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.CustomerIsDisabledException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.InvalidPaymentTypeException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.LoyaltyCardIsUnavailableException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.LoyaltyCardNotFoundException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.NotEnoughMeansException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.ObjectClosedException;

@DataClass
public class LuckyTicketDriver extends DiscountDriver {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Not persisted; only createDriverForTest sets it. When true, getLuckyTicketCard builds the
     * card locally without authorization, getCardDiscount(CardInfo) returns 10.5, and
     * performReturnTransaction returns without contacting the server.
     */
    @Transient
    private boolean serverEmulation = false;

    /**
     * Used in log and error messages and, together with machinId and employeeId, defines equals
     * and hashCode.
     */
    @Updatable
    private String serverName;

    @DefaultNumber(0)
    private int machinId;

    @DefaultNumber(0)
    private int employeeId;

    @DefaultBool(true)
    private boolean performCardCash;

    /**
     * Boxed so a stored null can occur; createSellingTransaction treats null the same as true and
     * runs the local balance check.
     */
    @DefaultBool(true)
    @Updatable
    private Boolean performEnoughMeansValidation = true;

    // cardSecret -> Discount percent
    @Transient
    private static final Map<String, BigDecimal> CARD_DISCOUNTS = new HashMap<String, BigDecimal>();

    /**
     * Used for instances that are loaded or built by the data layer; tests go through
     * createDriverForTest so that emulation is on.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected LuckyTicketDriver() {
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }

    @Override
    public String getFriendlyModel() {
        return "Дисконтно-депозитная система Lucky Ticket";
    }

    @Override
    public String getAgentModel() {
        return "LuckyTicket";
    }

    @Override
    public String getDriverName() {
        return "LuckyTicket";
    }

    /**
     * Emulation is set after construction and is not persisted, so the flag lives only on this
     * in-memory instance.
     */
    public static LuckyTicketDriver createDriverForTest() {
        LuckyTicketDriver testDevice = new LuckyTicketDriver();
        testDevice.serverEmulation = true;
        return testDevice;
    }

    /**
     * Accepts any track data without checking it; whether it really is a card is decided later by
     * getCard through server authorization.
     */
    @Override
    public boolean hasCard(MagnetTrackData trackData) {
        return true;
    }

    /**
     * Аутентификация в Lucky Ticket.
     *
     * @param cardSecret номер из ШК.
     * @return пара: Система и карта или null.
     */
    @Nullable
    private Pair<LuckyTicketDiscountSystem, CardInfo> performAuthorizationToLuckyTicket(String cardSecret) {
        return performAuthorizationToLuckyTicket(cardSecret, false);
    }

    @Nullable
    private Pair<LuckyTicketDiscountSystem, CardInfo> performAuthorizationToLuckyTicket(String cardSecret, boolean includeDisabledCard) {
        return performAuthorizationToLuckyTicket(cardSecret, includeDisabledCard, 0);
    }

    /**
     * Authorizes the card secret on the discount system mapped to this driver and pairs that
     * system with the returned CardInfo, so callers post transactions on the same session. It
     * returns null when the server returns no card. With includeDisabledCard set, an unavailable
     * card or disabled customer yields the system paired with a null card instead of an exception.
     * A stale remote object (NoSuchObjectException) closes all cached sessions and retries exactly
     * once with tryCount 1; if the retry hits the same error, null is returned.
     */
    @Nullable
    private Pair<LuckyTicketDiscountSystem, CardInfo> performAuthorizationToLuckyTicket(String cardSecret, boolean includeDisabledCard, int tryCount) {
        LuckyTicketDiscountSystem ds = LuckyTicketMapping.getInstance().getLuckyTicketDiscountSystem(this);
        try {
            LOG.info("Call LuckyTiket cardAuthorization (" + this.getServerName() + ", " + cardSecret + ")");
            CardInfo card = ds.cardAuthorization(cardSecret);
            if (card == null) {
                return null;
            } else {
                return new Pair<LuckyTicketDiscountSystem, CardInfo>(ds, card);
            }
        } catch (NoSuchObjectException ignored) {
            // Cache session security was changed in server. Clear cache and retry authorization to LuckyTicket
            LOG.warn.format("Session on LuckyTicket server was changed: clear cash");
            // Closing the sessions makes the retry below obtain a fresh discount system from
            // LuckyTicketMapping instead of reusing the stale one.
            LuckyTicketMapping.getInstance().closeSessions();
            if (tryCount == 0){
                return performAuthorizationToLuckyTicket(cardSecret, includeDisabledCard,  1);
            }
            return null;
        } catch (LoyaltyCardIsUnavailableException | CustomerIsDisabledException e) {
            LOG.warn.format("Catch exception in AuthorizationToLuckyTicket for card: %s, server: %s, :%s", cardSecret, getServerName(), e);
            if (includeDisabledCard) {
                // A null second element is how getLuckyTicketCard recognizes a blocked card; the
                // card itself is not available here.
                return new Pair<LuckyTicketDiscountSystem, CardInfo>(ds, null);
            } else {
                throw RestoException.rethrow(e);
            }
        } catch (Exception e) {
            LOG.error.format("Catch exception in AuthorizationToLuckyTicket for card: %s, server: %s, :%s", cardSecret, getServerName(), e);
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public BaseDiscountCard getCard(MagnetTrackData trackData) {
        return getLuckyTicketCard(trackData);
    }

    /**
     * Возвращает информацию о карте дисконтной системы Lucky Ticket.
     *
     * @return информация о карте.
     */
    private LuckyTicketCardInfo getLuckyTicketCard(MagnetTrackData trackData) {
        // A missing discount type returns null before any server call. In emulation the card is
        // built from the track data alone with today's issue date. Otherwise the card is
        // authorized with disabled cards included. A null pair means no such card. A pair with a
        // null card gives a blocked, inactive card. A full card first records its discount percent
        // in CARD_DISCOUNTS, then credit, deposit balance, points and holder details are copied
        // only where the server says they exist.
        try {
            String cardSecret = trackData.getSecret();
            final DiscountType type = findType(LuckyTicketDiscountType.class);
            if (type == null) {
                LOG.warn.format("Discount type not found for driver Lucky Ticket");
                return null;
            }

            if (serverEmulation) {
                LuckyTicketCardInfo cardInfo = new LuckyTicketCardInfo(getDevice(), type, trackData);
                cardInfo.setNumber(cardSecret);
                cardInfo.setIssueDate(new Date());
                return cardInfo;
            } else {
                Pair<LuckyTicketDiscountSystem, CardInfo> ltCard = performAuthorizationToLuckyTicket(cardSecret, true);
                if (ltCard == null) {
                    return null;
                }
                if (ltCard.getSecond() == null){
                    // Карта при авторизации определилась как заблокированная 
                    LuckyTicketCardInfo cardInfo = new LuckyTicketCardInfo(trackData);
                    cardInfo.setBlocked(true);
                    cardInfo.setActivated(false);
                    return cardInfo;
                }
                final CardInfo card = ltCard.getSecond();
                // This cache is what the public getCardDiscount(String) reads later. It is keyed
                // by the raw secret read from the card, not by the card number the server returns.
                CARD_DISCOUNTS.put(cardSecret, getCardDiscount(card));
                LuckyTicketCardInfo cardInfo = new LuckyTicketCardInfo(getDevice(), type, trackData);
                CardContents cardContents = card.getCardContents();
                cardInfo.setNumber(card.getCardNumber());
                cardInfo.setIssueDate(card.getIssueDate());
                if (card.hasCredit()) {
                    cardInfo.setOverdraft(new BigDecimal(card.getCredit()));
                }
                // The deposit and points amounts both come from CardContents, so each is copied
                // only when the card supports it and the contents object is present.
                if (card.hasDeposit() && cardContents != null) {
                    cardInfo.setDiscountAccount(new BigDecimal(cardContents.getBalance()));
                }
                if (card.hasPoints() && cardContents != null) {
                    cardInfo.setBonusAccount(new BigDecimal(cardContents.getPoints()));
                }
                CardHolder ltCardHolder = card.getCardHolder();
                if (ltCardHolder != null) {
                    CardHolderInfo holderInfo = new CardHolderInfo();
                    DocumentInfo docInfo = ltCardHolder.getDocument();
                    if (docInfo != null) {
                        holderInfo.setIssueDate(docInfo.getDocIssueDate());
                        holderInfo.setIssuedBy(docInfo.getDocIssuedBy());
                        holderInfo.setNumber(docInfo.getDocNumber());
                    }
                    holderInfo.setFirstName(ltCardHolder.getFirstName());
                    holderInfo.setLastName(ltCardHolder.getLastName());
                    holderInfo.setMiddleName(ltCardHolder.getMiddleName());
                    if (ltCardHolder.getBirthDate() != null) {
                        holderInfo.setBirthDate(new DateInfo(ltCardHolder.getBirthDate()));
                    }
                    holderInfo.setPhoto(ltCardHolder.getPhoto());
                    cardInfo.setCardHolderInfo(holderInfo);
                }
                return cardInfo;
            }
        } catch (Exception ex) {
            // Authorization failures arrive wrapped in RestoException and are shown to the user
            // with the cause's message; any other failure is logged, and null is returned as if no
            // card were read.
            if (ex instanceof RestoException) {
                throw new DisplayableException(ex.getCause().getMessage());
            } else {
                LOG.error.format(ex, "Произошла ошибка при определенни карты");
                return null;
            }
        }
    }

    /**
     * Обработка скидки. Сдесь идёт проведение транзакции через внутренний
     * механизм lucry ticket, тоесть процесинг скидки
     *
     * @param orderData Данные по заказу
     * @param discount  Данные скидки
     * @return Сериализованная транзакция, которая в случае необходимости будет сторнирована при отмене заказа
     */
    public String processDiscountInternal(OrderInfo orderData, LuckyTicketDiscountInfo discount) {

        // Authorization here excludes disabled cards, so a blocked card raises an exception
        // instead of returning a null card.
        String cardSecret = discount.getCardSecret();

        Pair<LuckyTicketDiscountSystem, CardInfo> ltCard = performAuthorizationToLuckyTicket(cardSecret);
        if (ltCard == null) {
            throw RestoException.format("Карта Lucky Ticket не найдена");
        }
        CardInfo cardInfo = ltCard.getSecond();
        Discount ltDiscount = null;

        // Holds every transaction already fixed for this discount; it is the rollback list on
        // failure and the content that gets serialized on success.
        Map<TransactionBox, PaymentType> performedTransactions = new HashMap<TransactionBox, PaymentType>();

        // One selling transaction is posted per payment item, and prepay items are skipped. For
        // example, an order paid 300 in cash and 200 by bank card gives two transactions, CASH 300
        // and CREDIT_CARD 200, each carrying the card's discount.
        for (PaymentItem payItem : orderData.getPaymentItems()) {
            try {

                if (payItem.isPrepay()) {
                    continue;
                }

                PaymentType luckyTycketPaymentType = null;

                // Only the CARD payment group maps to CREDIT_CARD; cash and every other group are
                // reported to the server as CASH.
                if (payItem.getType().getPaymentGroup() == PaymentGroup.CASH) {
                    luckyTycketPaymentType = PaymentType.CASH;
                } else if (payItem.getType().getPaymentGroup() == PaymentGroup.CARD) {
                    luckyTycketPaymentType = PaymentType.CREDIT_CARD;
                } else {
                    luckyTycketPaymentType = PaymentType.CASH;
                }

                // Скидка, заданная на карте
                ltDiscount = cardInfo.getCardContents().getDiscount();

                // The percent stored on the discount when it was applied must still equal the
                // card's current percent on the server. BigDecimal.compareTo ignores scale, so 10
                // and 10.0 count as equal, and any other change stops processing before this item
                // is posted.
                if (discount.getPercent().compareTo(getCardDiscount(cardInfo)) != 0) {
                    throw RestoException.format("Размер скидки изменился");
                }

                TransactionBox transaction = createSellingTransaction(ltCard.getFirst(), cardInfo, orderData, luckyTycketPaymentType, ltDiscount, payItem.getAmount(), null);

                // Если проведение транзакции не удалось, тогда нужно отменить все предыдущие проведённые в внутри этого ордера транзакции
                if (!ltCard.getFirst().fixTransaction(transaction)) {
                    throw RestoException.format("Не удалось зафиксировать транзакцию");
                }
                performedTransactions.put(transaction, luckyTycketPaymentType);
            } catch (Exception ex) {
                LOG.error.format("При выполнении транзакции проведения скидки возникла ошибка: %s", ex);
                // В случае возникновения какой-либо ошибки, нужно отменить все транзакции, которые были проведены на этапе обработки скидки
                performReturnTansaction(ltCard.getFirst(), performedTransactions);
                performedTransactions.clear();
                throw rethrowException(ex);
            }
        }

        // When serialization fails this is null and is stored as such, and a later
        // performReturnTransactionInternal call rejects a null string.
        String serializedTransaction = createSerializedTransaction(performedTransactions);
        discount.setLuckyTicketTransaction(serializedTransaction);
        return serializedTransaction;
    }

    /**
     * Отмена скидки
     *
     * @param order    Данные по заказу
     * @param discount Дисконтная инфа
     */
    public void cancelDiscountInternal(OrderInfo order, LuckyTicketDiscountInfo discount) {
        performReturnTransaction(discount.getLuckyTicketTransaction(), null);
    }

    /**
     * Обработка оплаты. Сдесь идёт проведение транзакции через внутренний
     * механизм lucry ticket, тоесть процесинг оплаты
     *
     * @param order           Данные по заказу
     * @param paymentItem     Данные оплаты
     * @param luckyTicketCheque Доп инфа о транзакции с lucky ticket
     * @return Доп инфа о транзакции c расширением, содержащим сериализованныю транзакцию
     */
    public LuckyTicketChequeInfo processPaymentInternal(OrderInfo order, LuckyTicketPaymentItemInfo paymentItem, LuckyTicketChequeInfo luckyTicketCheque) {

        // Unlike processDiscountInternal, the card secret comes from the payment item's track
        // data, and exactly one transaction is posted for the whole payment amount.
        String cardSecret = paymentItem.getTrackData().getSecret();

        Pair<LuckyTicketDiscountSystem, CardInfo> ltCard = performAuthorizationToLuckyTicket(cardSecret);
        if (ltCard == null) {
            throw RestoException.format("Карта Lucky Ticket не найдена");
        }
        CardInfo cardInfo = ltCard.getSecond();

        Map<TransactionBox, PaymentType> performedTransactions = new HashMap<TransactionBox, PaymentType>();
        try {
            // Every branch that goes on assigns the type again. CREDIT is paid from the card
            // deposit as DISCOUNT_CARD, POINTS from the bonus balance, and any other method throws
            // into the catch block below.
            PaymentType luckyTycketPaymentType = PaymentType.DISCOUNT_CARD;
            if (paymentItem.getMethod() == LuckyTicketPaymentMethod.CREDIT) {
                luckyTycketPaymentType = PaymentType.DISCOUNT_CARD;
            } else if (paymentItem.getMethod() == LuckyTicketPaymentMethod.POINTS) {
                luckyTycketPaymentType = PaymentType.POINTS;
            } else {
                throw RestoException.format("Низвестный тип оплаты Lucky Ticket");
            }

            // The cheque is passed so that the balance check and a server NotEnoughMeansException
            // can record a not-enough-money cause on it before throwing.
            TransactionBox transaction = createSellingTransaction(ltCard.getFirst(), cardInfo, order, luckyTycketPaymentType, null, paymentItem.getAmount(), luckyTicketCheque);
            // Если проведение транзакции не удалось, тогда нужно отменить все предыдущие проведённые в рамках этого платежа транзакции
            if (!ltCard.getFirst().fixTransaction(transaction)) {
                throw RestoException.format("Не удалось зафиксировать транзакцию");
            }
            // The cheque gets the fixed transaction before it is recorded for rollback, so it
            // describes the posted sale even though the serialized form is added only after the
            // try block.
            luckyTicketCheque.setTransactionInfo(transaction);
            performedTransactions.put(transaction, luckyTycketPaymentType);
        } catch (Exception ex) {
            // A lost connection is also marked on the cheque, so the caller can tell it apart from
            // a refused payment; either way any recorded transaction is rolled back and the
            // exception goes on through rethrowException.
            if (ex instanceof CommunicationException) {
                LOG.error.format("Нет связи с сервером Lucky Ticket: %s", serverName);
                luckyTicketCheque.setConnectionError();
            }
            LOG.error.format("При выполнении транзакции проведения скидки возникла ошибка: %s", ex);
            // В случае возникновения какой-либо ошибки, нужно отменить все транзакции, которые были проведены на этапе обработки скидки
            performReturnTansaction(ltCard.getFirst(), performedTransactions);
            performedTransactions.clear();
            throw rethrowException(ex);
        }
        String serializedTransaction = createSerializedTransaction(performedTransactions);
        paymentItem.setLuckyTicketTransaction(serializedTransaction);
        luckyTicketCheque.setSerializedTransaction(serializedTransaction);
        return luckyTicketCheque;
    }

    /**
     * Fails fast when no discount system is mapped to this driver: it flags the cheque as a
     * connection error when a cheque is given, then throws.
     */
    private LuckyTicketDiscountSystem getLuckyTicketDiscountSystem(LuckyTicketChequeInfo luckyTicketCheque) {

        LuckyTicketDiscountSystem ds = LuckyTicketMapping.getInstance().getLuckyTicketDiscountSystem(this);
        if (ds == null) {
            LOG.error.format("Нет связи с сервером Lucky Ticket: %s", serverName);
            if (luckyTicketCheque != null) {
                luckyTicketCheque.setConnectionError();
            }
            throw RestoException.format("Нет связи с сервером Lucky Ticket: %s", serverName);
        }

        return ds;
    }

    /**
     * Builds, but does not fix, a selling transaction; the caller must call fixTransaction on the
     * same system. The optional local balance check runs first. The amount is sent as a float, the
     * order number as text and the table list as the board number, and both category and receipt
     * number are sent empty. A NotEnoughMeansException from the server marks the cheque, when
     * there is one, and is rethrown through rethrowException.
     */
    private TransactionBox createSellingTransaction(
            LuckyTicketDiscountSystem ds,
            CardInfo cardInfo,
            OrderInfo orderInfo,
            PaymentType paymentType,
            Discount discount,
            BigDecimal amount,
            LuckyTicketChequeInfo cheque)
            throws RemoteException, SQLException,
                   ObjectClosedException, NotEnoughMeansException, LoyaltyCardNotFoundException, CustomerIsDisabledException, InvalidPaymentTypeException {
        doLogBeforTransatcion(cardInfo, amount);

        if (performEnoughMeansValidation == null || performEnoughMeansValidation) {
            performEnoughMeansValidation(cardInfo, paymentType, amount, cheque);
        }
        float fProductPrice = amount.floatValue();
        String category = ""; // посылается пусто
        String orderNo = Integer.toString(orderInfo.getNumber()); // наш номер заказа
        String boardNo = orderInfo.getTablesString();
        String receiptNo = ""; // номер сессии

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Perform Lucky Ticket transaction: Card: %s, Amount: %s, Discount: %s, PaymentType: %s, Category: %s, " +
                                            "receiptNo(sessionNumber): %s, OrdetNo: %s, BoardNo: %s, Terminal: %s", (cardInfo.getCard() != null)? cardInfo.getCard().getId() : "null", fProductPrice,
                                    (discount != null)? discount.getId() : "null", paymentType, category, receiptNo, orderNo, boardNo, TerminalSessionImpl.get().getTerminal().getFriendlyName()));
        }
        try {
            return ds.getSellingTransaction(cardInfo.getCard(), fProductPrice, discount, paymentType, category, receiptNo, orderNo, boardNo);
        } catch (NotEnoughMeansException ex) {
            if (cheque != null) {
                cheque.setErrorCause(ERROR_NOT_ENOUGH_MONEY);
            }
            throw rethrowException(ex);
        }
    }

    /**
     * Debug logging only. It reads CardContents without null checks, so it catches every exception
     * to keep logging from ever stopping a transaction.
     */
    private void doLogBeforTransatcion(CardInfo cardInfo, BigDecimal amount) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Start Lucky Ticket transaction: card: " + cardInfo.getCardNumber() + ", payment=" + amount);

                LOG.debug("   HasDedosit : " + cardInfo.hasDeposit() + " , Deposit:" + cardInfo.getCardContents().getBalance());
                LOG.debug("   HasCredit  : " + cardInfo.hasCredit() + " , Credit:" + cardInfo.getCredit());
                LOG.debug("   HasPoints  : " + cardInfo.hasPoints() + " , Points:" + cardInfo.getCardContents().getPoints());
                LOG.debug("   Discount   : " + ((cardInfo.getCardContents().getDiscount() != null) ? cardInfo.getCardContents().getDiscount().getValue() : 0));
            }
        } catch (Exception e) {
            LOG.error.format(e, "Get exception during transaction logging");
        }
    }

    private static final String ERROR_NOT_ENOUGH_MONEY = "НЕДОСТАТОЧНО СРЕДСТВ НА КАРТЕ";

    /**
     * Local check that runs before the server is asked. It applies only to DISCOUNT_CARD and
     * POINTS; every other payment type passes unchecked. Every failure sets the not-enough-money
     * cause on the cheque when one is given, then throws.
     */
    void performEnoughMeansValidation(CardInfo cardInfo, PaymentType paymentType, BigDecimal amount, LuckyTicketChequeInfo cheque){
        if (paymentType == PaymentType.DISCOUNT_CARD) {
            if (!cardInfo.hasDeposit()) {
                if (cheque != null) {
                    cheque.setErrorCause(ERROR_NOT_ENOUGH_MONEY);
                }
                throw RestoException.format("Карта Lucky Ticket: %s не поддерживает оплату в кредит.", cardInfo.getCardNumber());
            }
            boolean bNotEnouth = false;
            // Deposit payments may use the credit limit for the part above the balance. For
            // example, with amount 150 and balance 100 the extra is 50: a credit limit of 60
            // allows it, a limit of 30 refuses it, and a negative limit always allows it.
            if (amount.compareTo(new BigDecimal(cardInfo.getCardContents().getBalance())) > 0) {
                // Deposit less then payment cash
                bNotEnouth = true;
                if (cardInfo.hasCredit()) {
                    if (cardInfo.getCredit() < 0){
                        bNotEnouth = false; // credit is unlimited
                    } else {
                        BigDecimal newCredit = amount.subtract(new BigDecimal(cardInfo.getCardContents().getBalance()));
                        if (newCredit.compareTo(new BigDecimal(cardInfo.getCredit())) <= 0) {
                            bNotEnouth = false;
                        }
                    }
                }
            }
            if (bNotEnouth) {
                if (cheque != null) {
                    cheque.setErrorCause(ERROR_NOT_ENOUGH_MONEY);
                }
                throw RestoException.format("На карте Lucky Ticket: %s недостаточно средств для оплаты в кредит.", cardInfo.getCardNumber());
            }
        } else if (paymentType == PaymentType.POINTS) {
            if (!cardInfo.hasPoints()) {
                if (cheque != null) {
                    cheque.setErrorCause(ERROR_NOT_ENOUGH_MONEY);
                }
                throw RestoException.format("Карта Lucky Ticket: %s не поддерживает оплату за бонусы.", cardInfo.getCardNumber());
            }
            // Points have no credit: the amount must not exceed the points balance, so 80 points
            // cover a payment of 80 but not one of 80.01.
            if (amount.compareTo(new BigDecimal(cardInfo.getCardContents().getPoints())) > 0) {
                if (cheque != null) {
                    cheque.setErrorCause(ERROR_NOT_ENOUGH_MONEY);
                }
                throw RestoException.format("На карте Lucky Ticket: %s недостаточно средств для оплаты за бонусы.", cardInfo.getCardNumber());
            }
        }
    }

    /**
     * Проведение транпзакции возврата для списка транзакций, которые хранятся в сериализованном виде
     *
     * @param serializedTransaction Строка, содержащая сохраненные транзакции
     */

    private void performReturnTransaction(String serializedTransaction, LuckyTicketCheque luckyTicketCheque) {
        // In emulation nothing was posted to the server, so there is nothing to return.
        if (serverEmulation) {
            return;
        }
        performReturnTransactionInternal(serializedTransaction, luckyTicketCheque);
    }

    /**
     * The discount system is resolved before the null check, so a missing connection is reported
     * even when there is no data. The string is Base64-decoded, read back as the map written by
     * createSerializedTransaction, and one return transaction is fixed per entry. The first entry
     * that fails to fix throws, and later entries are not attempted. On success the cheque gets
     * the entry that comes first in HashMap iteration order.
     */
    public LuckyTicketChequeInfo performReturnTransactionInternal(
            String serializedTransaction, LuckyTicketChequeInfo luckyTicketCheque) {

        LuckyTicketDiscountSystem ds = getLuckyTicketDiscountSystem(luckyTicketCheque);
        if (serializedTransaction == null) {
            throw RestoException.format("Нет данных для возврата транзакции Lucky Ticket");
        }
        try {
            // The restricted stream from createTransactionInputStream is used, so the stored
            // string can only yield classes accepted by isTransactionDataClass.
            ObjectInputStream ois = createTransactionInputStream(Base64.decodeBase64(serializedTransaction.getBytes()));
            Map<TransactionBox, PaymentType> map = (Map<TransactionBox, PaymentType>) ois.readObject();
            if (map == null) {
                throw RestoException.format("Некоректные данные для возврата транзакции Lucky Ticket");
            }
            for (Map.Entry<TransactionBox, PaymentType> transactionToStorno : map.entrySet()) {
                TransactionBox returnTransaction = ds.getReturnTransaction(transactionToStorno.getKey().getTransaction(), transactionToStorno.getValue());
                if (!ds.fixTransaction(returnTransaction)) {
                    throw RestoException.format("Не удалось зафиксировать транзакцию возврата");
                }
            }
            if (luckyTicketCheque != null && !map.isEmpty()) {
                Map.Entry<TransactionBox, PaymentType> value = map.entrySet().iterator().next();
                luckyTicketCheque.setTransactionInfo(value.getKey());
            }
        } catch (Exception ex) {
            if (ex instanceof CommunicationException) {
                LOG.error.format("Нет связи с сервером Lucky Ticket: %s", serverName);
                if (luckyTicketCheque != null) {
                    luckyTicketCheque.setConnectionError();
                }
            }
            LOG.error.format("Не удалось выполнить отмену транзакции скидки");
            throw RestoException.rethrow(ex);
        }
        return luckyTicketCheque;
    }

    /**
     * Anonymous ObjectInputStream that checks every class name in the stream against
     * isTransactionDataClass before resolving it, and rejects every dynamic proxy class outright,
     * so reading fails with InvalidClassException instead of loading that class.
     */
    private static ObjectInputStream createTransactionInputStream(byte[] data) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isTransactionDataClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in Lucky Ticket transaction data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in Lucky Ticket transaction data");
            }
        };
    }

    /**
     * Array class names are reduced to their element type first. For example,
     * "[[Ljava.lang.String;" loses its brackets, then the leading L and trailing semicolon, and
     * becomes "java.lang.String", which is accepted. A primitive array such as "[I" leaves one
     * letter and is accepted at once. Other names pass only under the four listed JDK packages or
     * the discount system's own package.
     */
    private static boolean isTransactionDataClass(String name) {
        String elementName = name;
        if (elementName.startsWith("[")) {
            elementName = elementName.replaceFirst("^\\[+", "");
            if (elementName.length() == 1) {
                return true;
            }
            elementName = elementName.replaceFirst("^L", "").replaceFirst(";$", "");
        }
        return elementName.startsWith("java.lang.")
                || elementName.startsWith("java.util.")
                || elementName.startsWith("java.math.")
                || elementName.startsWith("java.sql.")
                || elementName.startsWith(LuckyTicketDiscountSystem.class.getPackage().getName() + ".");
    }

    /**
     * Возврат проведённых транзакций
     *
     * @param ds                  Система лакки тикет
     * @param transactions Проведённые транзакции
     */
    private void performReturnTansaction(LuckyTicketDiscountSystem ds, Map<TransactionBox, PaymentType> transactions) {
        // Best-effort rollback: each return that fails is logged and skipped, and a false result
        // from fixTransaction is ignored, so a caller cannot tell from this method whether every
        // transaction was returned.
        for (Map.Entry<TransactionBox, PaymentType> transactionToStorno : transactions.entrySet()) {
            try {
                TransactionBox returnTransaction = ds.getReturnTransaction(transactionToStorno.getKey().getTransaction(), transactionToStorno.getValue());
                ds.fixTransaction(returnTransaction);
            } catch (Exception ex2) {
                LOG.error.format("При выполнении LuckyTicket транзакции возврата возникла ошибка: %s", ex2);
            }
        }
    }

    /**
     * Создание строки с сериализованной транзакцией
     *
     * @param performedTransactions Список проведённых транзакций
     * @return Сериализованная транзакция
     */
    private String createSerializedTransaction(Map<TransactionBox, PaymentType> performedTransactions) {
        // Writes the map with default Java serialization, which requires TransactionBox and
        // PaymentType to be serializable. Any failure is logged and yields null instead of an
        // exception.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new ObjectOutputStream(baos).writeObject(performedTransactions);
            return new String(Base64.encodeBase64(baos.toByteArray()));
        } catch (Exception ex) {
            LOG.error.format("Не удалось сеариализовать транзакцию Lucky Ticket: %s", ex);
            return null;
        }
    }

    /**
     * При NoSuchObjectException закрывает сессии, чтобы при следующем
     * обращении получить новую, и пробрасывает исключение дальше
     *
     * @param t Произошедшее исключение
     */
    public static RuntimeException rethrowException(Throwable t) {
        // Always throws and never returns normally; the RuntimeException return type lets callers
        // write throw rethrowException(ex) so the compiler sees the branch end.
        if (t instanceof NoSuchObjectException) {
            LuckyTicketMapping.getInstance().closeSessions();
        }
        throw RestoException.rethrow(t);
    }

    /**
     * Reads the cache that getLuckyTicketCard fills. It returns zero both for a card with no
     * discount and for a secret that was never read or was cleared by refreshInternalState.
     */
    public BigDecimal getCardDiscount(String cardSecret) {
        if (CARD_DISCOUNTS.containsKey(cardSecret)) {
            return CARD_DISCOUNTS.get(cardSecret);
        }
        return new BigDecimal(0);
    }

    /**
     * Reads the percent from the card's discount. It returns zero when either the contents or the
     * discount is missing, and in emulation it returns 10.5, which BigDecimal holds exactly
     * because 10.5 is a binary fraction.
     */
    private BigDecimal getCardDiscount(CardInfo card) {
        if (serverEmulation) {
            return new BigDecimal(10.5);
        }
        if (card.getCardContents() != null) {
            if (card.getCardContents().getDiscount() != null) {
                return new BigDecimal(card.getCardContents().getDiscount().getValue());
            }
        }
        return new BigDecimal(0);
    }

    /**
     * Сброс кеша CardDiscount
     */
    public void refreshInternalState() {
        // The map is static, so clearing it drops the cached percents for every driver instance,
        // not only this one.
        CARD_DISCOUNTS.clear();
    }

    public String getServerName() {
        return serverName;
    }

    public int getMachinId() {
        return machinId;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    /**
     * Two drivers are equal when they are of the same exact class and share server name, machine
     * id and employee id; the emulation and validation flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LuckyTicketDriver that = (LuckyTicketDriver) o;
        return employeeId == that.employeeId && machinId == that.machinId && Objects.equal(serverName, that.serverName);
    }

    /**
     * Uses the same three fields as equals, which keeps the hash consistent with it.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(serverName, machinId, employeeId);
    }

    public static void main0(String[] args) {
        Map<String, PaymentType> testMap = new HashMap<String, PaymentType>();
        testMap.put("111", PaymentType.DISCOUNT_CARD);
        testMap.put("222", PaymentType.CASH);

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(testMap);
            byte[] buf = baos.toByteArray();

            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Map<String, PaymentType> restoredtMap = (Map<String, PaymentType>) ois.readObject();
            restoredtMap.clear();
        } catch (Exception ex) {
            System.out.println("ex: " + ex);
        }
    }

    /** Arguments: the server's host (or host:port), then the card secret (";0003?" when not given). */
    public static void main(String[] args) {
        // Connects directly to the given server with ids 0 and 0, authorizes the card, and builds
        // and fixes a DISCOUNT_CARD sale of 103.6 with a null discount. Because it fixes the
        // transaction, it posts a sale on that server instead of only reading. Any exception is
        // printed instead of thrown.
        if (args.length == 0) {
            System.out.println("Usage: LuckyTicketDriver HOST[:PORT] [CARD_SECRET]");
            return;
        }
        String serverURL = args[0];
        String cardSecret = args.length > 1 ? args[1] : ";0003?";

        try {
            System.out.println("Start Lucky Ticket test: " + serverURL);
            LuckyTicketServer server = new LuckyTicketServer(serverURL);
            System.out.println("Get server: success");
            LuckyTicketDiscountSystem ds = server.getDiscountSystem(0, 0);
            System.out.println("Get LuckyTicketDiscountSystem: success");
            System.out.println("Call cardAuthorization: " + cardSecret);
            CardInfo cardInfo = ds.cardAuthorization(cardSecret);
            System.out.println("Get CardInfo: success");
            BigDecimal productPrice = new BigDecimal(103.6);
            System.out.println("getSellingTransaction");
            TransactionBox transaction = ds.getSellingTransaction(cardInfo.getCard(), productPrice.floatValue(), null, PaymentType.DISCOUNT_CARD, "", "15", "17", "15");
            System.out.println("fixTransaction");
            boolean res = ds.fixTransaction(transaction);
            System.out.println("fixTransaction end : " + res);
        } catch (Exception ex) {
            System.out.println("Catch exception: " + ex);
        }
    }

    /**
     * Returns a single MULTIPLICATION rule with factor 1.33 covering every not-deleted product
     * category whose name contains "LT". The match is case-sensitive, and the rule is built the
     * same way whatever card is passed.
     */
    public static List<LuckyTicketPointRule> getRules(LuckyTicketCardInfo card){
        List<LuckyTicketPointRule> result = new ArrayList<>();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        List<ProductCategory> categories= new ArrayList<>();
        for (ProductCategory e: entityManager.getAllNotDeletedCopy(ProductCategory.class)){
            if (e.getName().contains("LT")){
                categories.add(e);
            }
        }
        LuckyTicketPointRule rule = new LuckyTicketPointRule(LuckyTicketRuleType.MULTIPLICATION, BigDecimal.valueOf(1.33), categories);
        result.add(rule);
        return result;
    }
}
