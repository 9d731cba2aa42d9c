/*
 * Stand-in for the Lucky Ticket cinema loyalty server, which cannot be had here. Written from the calls the client
 * stand-in in stubs/ (LuckyTicketServer and its values) and resto.front.order.discount.lucky_ticket make:
 * an RMI registry on this machine with the gateway bound under LuckyTicketServer.BINDING_NAME; cards with holders,
 * deposit balances, points, credit limits and discounts read from a plain data file; selling transactions computed
 * from the card, the amount and the payment type, fixed (charged to the card) or returned (given back).
 *
 *   java -cp ... luckyticket.LuckyTicketStandInServer [PORT [CARDS_FILE]]     (1099 and stubs/luckyticket-cards.txt)
 *
 * CARDS_FILE: one card a line, "#" starts a comment, fields split by "|":
 *   secret|number|last name|first name|deposit|points|credit limit|discount %|disabled
 * An empty deposit, points or credit limit field means the card has no such account; a negative credit limit
 * means an unlimited credit; "disabled" true marks a disabled customer.
 */
package luckyticket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.Card;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardContents;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardHolder;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardInfo;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.Discount;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.LuckyTicketDiscountSystem;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.LuckyTicketServer;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.PaymentType;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.Transaction;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.TransactionBox;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.CustomerIsDisabledException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.InvalidPaymentTypeException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.LoyaltyCardIsUnavailableException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.LoyaltyCardNotFoundException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.NotEnoughMeansException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.ObjectClosedException;

public class LuckyTicketStandInServer implements LuckyTicketServer.Gateway {

    /** A card of the data file with its accounts as they are now. */
    private static class StoredCard {
        final int id;
        final String number;
        final CardHolder holder;
        final Float creditLimit;
        final float discount;
        final boolean disabled;
        Float balance;
        Float points;

        StoredCard(int id, String[] f) {
            this.id = id;
            number = f[1];
            holder = new CardHolder(f[3], null, f[2], null, null, null);
            balance = amountOrNull(f[4]);
            points = amountOrNull(f[5]);
            creditLimit = amountOrNull(f[6]);
            discount = Float.parseFloat(f[7]);
            disabled = Boolean.parseBoolean(f[8]);
        }

        /** The account the payment type is charged to, or null when it is paid outside the card. */
        Float account(PaymentType type) {
            return type == PaymentType.DISCOUNT_CARD ? balance : type == PaymentType.POINTS ? points : null;
        }

        void change(PaymentType type, float amount) {
            if (type == PaymentType.DISCOUNT_CARD) {
                balance += amount;
            } else if (type == PaymentType.POINTS) {
                points += amount;
            }
        }
    }

    /** A selling or return transaction; it changes the card only when fixed. */
    private static class StoredTransaction {
        final StoredCard card;
        final PaymentType type;
        final float change;
        final StoredTransaction returned;
        boolean fixed;
        boolean returnFixed;

        StoredTransaction(StoredCard card, PaymentType type, float change, StoredTransaction returned) {
            this.card = card;
            this.type = type;
            this.change = change;
            this.returned = returned;
        }
    }

    private final Map<String, StoredCard> cardsBySecret = new LinkedHashMap<>();
    private final Map<Integer, StoredCard> cardsById = new HashMap<>();
    private final Map<Integer, StoredTransaction> transactions = new HashMap<>();
    private int lastTransactionId;

    public LuckyTicketStandInServer(List<String> cardLines) {
        for (String line : cardLines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            StoredCard card = new StoredCard(cardsById.size() + 1, f);
            cardsBySecret.put(f[0], card);
            cardsById.put(card.id, card);
        }
    }

    private static Float amountOrNull(String field) {
        return field.trim().isEmpty() ? null : Float.valueOf(field.trim());
    }

    /** Creates the RMI registry on the port and binds the gateway in it. */
    public Registry start(int port) throws RemoteException {
        Registry registry = LocateRegistry.createRegistry(port);
        registry.rebind(LuckyTicketServer.BINDING_NAME, UnicastRemoteObject.exportObject(this, 0));
        return registry;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Registry.REGISTRY_PORT;
        String cardsFile = args.length > 1 ? args[1] : "stubs/luckyticket-cards.txt";
        LuckyTicketStandInServer server =
                new LuckyTicketStandInServer(Files.readAllLines(Paths.get(cardsFile), StandardCharsets.UTF_8));
        server.start(port);
        System.out.println("Lucky Ticket stand-in: " + server.cardsById.size() + " cards from " + cardsFile
                + ", registry on port " + port + ", gateway bound as " + LuckyTicketServer.BINDING_NAME);
    }

    @Override
    public LuckyTicketDiscountSystem getDiscountSystem(int machineId, int employeeId) throws RemoteException {
        Session session = new Session();
        UnicastRemoteObject.exportObject(session, 0);
        return session;
    }

    /** A session of a cash machine; all sessions work on the same cards. */
    private class Session implements LuckyTicketDiscountSystem {
        private boolean closed;

        @Override
        public CardInfo cardAuthorization(String cardSecret)
                throws LoyaltyCardIsUnavailableException, CustomerIsDisabledException {
            synchronized (LuckyTicketStandInServer.this) {
                StoredCard card = cardsBySecret.get(cardSecret);
                if (card == null) {
                    throw new LoyaltyCardIsUnavailableException("Card " + cardSecret + " is unknown");
                }
                if (card.disabled) {
                    throw new CustomerIsDisabledException("Customer of card " + card.number + " is disabled");
                }
                CardContents contents = new CardContents(card.balance == null ? 0 : card.balance,
                        card.points == null ? 0 : card.points, new Discount(card.id, card.discount));
                return new CardInfo(new Card(card.id), card.number, null, contents, card.holder,
                        card.balance != null, card.points != null, card.creditLimit != null,
                        card.creditLimit == null ? 0 : card.creditLimit);
            }
        }

        @Override
        public TransactionBox getSellingTransaction(Card card, float amount, Discount discount, PaymentType paymentType,
                                                    String category, String receiptNo, String orderNo, String boardNo)
                throws ObjectClosedException, NotEnoughMeansException, LoyaltyCardNotFoundException,
                       CustomerIsDisabledException, InvalidPaymentTypeException {
            synchronized (LuckyTicketStandInServer.this) {
                checkOpen();
                StoredCard stored = card == null ? null : cardsById.get(card.getId());
                if (stored == null) {
                    throw new LoyaltyCardNotFoundException("Card " + (card == null ? null : card.getId()) + " is not found");
                }
                if (stored.disabled) {
                    throw new CustomerIsDisabledException("Customer of card " + stored.number + " is disabled");
                }
                Float account = stored.account(paymentType);
                if (account == null && (paymentType == PaymentType.DISCOUNT_CARD || paymentType == PaymentType.POINTS)) {
                    throw new InvalidPaymentTypeException("Card " + stored.number + " cannot pay by " + paymentType);
                }
                if (account != null) {
                    // The deposit may go below zero by the credit limit; a negative limit is an unlimited credit.
                    float credit = paymentType == PaymentType.DISCOUNT_CARD && stored.creditLimit != null
                            ? (stored.creditLimit < 0 ? Float.POSITIVE_INFINITY : stored.creditLimit) : 0;
                    if (amount > account + credit) {
                        throw new NotEnoughMeansException("Card " + stored.number + " has " + account + ", " + amount + " asked");
                    }
                }
                return register(new StoredTransaction(stored, paymentType, -amount, null));
            }
        }

        @Override
        public TransactionBox getReturnTransaction(Transaction transaction, PaymentType paymentType)
                throws SQLException, ObjectClosedException {
            synchronized (LuckyTicketStandInServer.this) {
                checkOpen();
                StoredTransaction sold = transactions.get(transaction.getId());
                if (sold == null || !sold.fixed || sold.returned != null || sold.returnFixed) {
                    throw new SQLException("Transaction " + transaction.getId() + " is not a fixed selling transaction to return");
                }
                return register(new StoredTransaction(sold.card, sold.type, -sold.change, sold));
            }
        }

        @Override
        public boolean fixTransaction(TransactionBox box) throws ObjectClosedException {
            synchronized (LuckyTicketStandInServer.this) {
                checkOpen();
                StoredTransaction t = transactions.get(box.getTransaction().getId());
                if (t == null || t.fixed || (t.returned != null && t.returned.returnFixed)) {
                    return false;
                }
                t.card.change(t.type, t.change);
                t.fixed = true;
                if (t.returned != null) {
                    t.returned.returnFixed = true;
                }
                return true;
            }
        }

        @Override
        public void close() throws RemoteException {
            synchronized (LuckyTicketStandInServer.this) {
                closed = true;
            }
            UnicastRemoteObject.unexportObject(this, true);
        }

        private void checkOpen() throws ObjectClosedException {
            if (closed) {
                throw new ObjectClosedException("Session is closed");
            }
        }

        private TransactionBox register(StoredTransaction t) {
            transactions.put(++lastTransactionId, t);
            return new TransactionBox(new Transaction(lastTransactionId), new Timestamp(System.currentTimeMillis()));
        }
    }
}
