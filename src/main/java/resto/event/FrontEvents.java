/*
 * Records front-office user actions as audit events. Each public method creates a UserEventBuilder
 * with a fixed event type string, attaches attributes taken from its arguments, builds the
 * UserEvent and saves it at once. Private helpers share the builder setup for reserve, terminal,
 * schedule and quick-label events. generateQuickLabelsEvent is public and returns the unsaved
 * builder, so a caller can add attributes before saving. No state is kept between calls.
 * Pay-in/out events choose their type from the TransactionType and throw before saving if the type
 * is not one of the three handled ones.
 */
package resto.event;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PayInOutEvent;
import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.config.RestaurantSection;
import resto.db.LocalizableNamePersistedEntity;
import resto.devices.CashRegister;
import resto.devices.Terminal;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.card.Card;
import resto.front.reserve.Reserve;
import resto.localization.LocalizationUtil;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

/**
 * Holds no fields; every method is static, so the events can be fired without an instance.
 */
public class FrontEvents implements UserEventFactory {
	
	// События резервов
	
	public static void fireReserveCreated(Reserve reserve) {
		createReserveEvent("reserveCreated", reserve).save();
	}
	
	public static void fireReserveModified(Reserve reserve) {
		createReserveEvent("reserveModified", reserve).save();
	}
	
	public static void fireReserveClosed(Reserve reserve) {
		createReserveEvent("reserveClosed", reserve).save();
	}

	/**
	 * Shared by the three reserve events, which differ only in the type string; only the reserve
	 * id is stored, not the reserve object.
	 */
	private static UserEvent createReserveEvent(String eventType, Reserve reserve) {
		UserEventBuilder builder = new UserEventBuilder(eventType);
		builder.setAttribute("reserveId", reserve.getId());
		return builder.getEvent();
	}
	
	// События авторизации
	public static void fireSessionOpened(Date date, AuthData auth, User manager) {
		// The event date is set explicitly from the argument. "auth" holds the user taken from
		// AuthData, while "manager" holds the separately passed user.
		UserEventBuilder builder = new UserEventBuilder("sessionOpened");
		builder.setAttribute("manager", manager);
		builder.setAttribute("auth", auth.getUser());
		builder.setDate(date);
		builder.getEvent().save();
	}

	public static void firePinAuthorization(User user) {
		UserEventBuilder builder = new UserEventBuilder("pinAuthorization");
		builder.setAttribute("user", user);
		builder.getEvent().save();
    }

	public static void fireCardAuthorization(User user, Card card) {
        UserEventBuilder builder = new UserEventBuilder("cardAuthorization");
        builder.setAttribute("user", user);
        builder.getEvent().save();
    }

	public static void fireUserLogout() {
        UserEventBuilder builder = new UserEventBuilder("frontLogout");
        builder.getEvent().save();
    }

	// Доп. события
	public static void fireCashierSessionClosed(Date dateOpened) {
		UserEventBuilder builder = new UserEventBuilder("cashierSessionClosed");
		builder.setAttribute("dateOpened", dateOpened);
		builder.getEvent().save();
	}

	public static void fireCashierSessionOpened(Date dateStarted) {
		UserEventBuilder builder = new UserEventBuilder("cashierSessionOpened");
		builder.getEvent().save();
	}

    public static void fireCancelLastPlastekOperation(String cardNumber, int transactionId, int voidedTransactionId, String hostDate, String plastekTerminalId, String login, boolean success, String errorMessage) {
	    // Builds a readable comment whose tail depends on success. With voidedTransactionId 17 and
	    // success false, it is the cancel text for operation 17 and the card number, followed only
	    // by the error message. On success, the host date, new transaction id, terminal id and
	    // login are appended instead.
	    StringBuilder comment = new StringBuilder();
	    comment.append("Отмена операции ").append(voidedTransactionId).append(" с подарочной картой Пласт-Тек ").append(cardNumber);
	    if (success) {
	        comment.append(". Дата хоста: ").append(hostDate).append(", номер операции: ").append(transactionId).append(", терминал Плас-Тек: ").append(plastekTerminalId).append(", логин Плас-Тек: ").append(login);
        } else {
	        comment.append(". Причина ошибки: ").append(errorMessage);
        }
        UserEventBuilder builder = new UserEventBuilder("cancelLastPlastekOperation");
        builder.setAttribute("comment", comment.toString());
        // The success flag is also stored as its own attribute, so the outcome can be read without
        // parsing the comment.
        builder.setAttribute("success", success);
        builder.getEvent().save();
    }

	public static void firePersonalSessionOpened(Date dateOpened, User user) {
		UserEventBuilder builder = new UserEventBuilder("persSessionOpened");
		builder.setAttribute("auth", user);
		builder.getEvent().save();
	}

	public static void firePersonalSessionClosed(Date dateOpened) {
		UserEventBuilder builder = new UserEventBuilder("persSessionClosed");
		builder.setAttribute("dateOpened", dateOpened);
		builder.getEvent().save();
	}

	public static void firePayInOutMade(PayInOutEvent payInOut) {
    	UserEventBuilder builder;
		TransactionType transactionType = payInOut.getType();
    	// The event type comes from the transaction type: PAYIN gives payInMade, PAYOUT gives
    	// payOutMade, and PAY_COLLECTION gives payCollectionMade.
    	if (transactionType == TransactionType.PAYIN) {
    		builder = new UserEventBuilder("payInMade");
    	} else if (transactionType == TransactionType.PAYOUT) {
    		builder = new UserEventBuilder("payOutMade");
    	} else if (transactionType == TransactionType.PAY_COLLECTION) {
    		builder = new UserEventBuilder("payCollectionMade");
    	} else {
    		// Any other type, including null, ends here with the exception built by
    		// Exceptions.illegalArgument, carrying the localized enum name; no event is saved.
    		throw Exceptions.illegalArgument("Illegal payment type: %s", LocalizationUtil.getEnumName(transactionType));
    	}
		builder.setAttribute("type", payInOut.getType());
		builder.setAttribute("cashier", payInOut.getCashier());
		builder.setAttribute("cashRegister", payInOut.getCashRegister());
		builder.setAttribute("sum", payInOut.getSum());
        // counterAgent is stored even when null, but paymentOwner is added only when a
        // counter-agent exists, because reading its name needs a non-null object.
        builder.setAttribute("counterAgent", payInOut.getCounterAgent());
        if(payInOut.getCounterAgent()!=null){
		    builder.setAttribute("paymentOwner", payInOut.getCounterAgent().getName());
        }
		builder.setAttribute("comment", payInOut.getComment());
		builder.setAttribute("account", payInOut.getAccount());
		builder.getEvent().save();
	}

	public static void fireCashAutoCorrectionMade(BigDecimal sum, CashRegister cashRegister) {
		UserEventBuilder builder;
		builder = new UserEventBuilder("cashAutoCorrection");
		builder.setAttribute("cashRegister", cashRegister);
		builder.setAttribute("sum", sum);
		builder.getEvent().save();
	}

	/**
	 * Every terminal event starts with the terminal under "targetTerminal". The builder is
	 * returned so callers can chain further attributes before getEvent and save.
	 */
	private static UserEventBuilder createTerminalEventBuilder(@NotNull String eventType, @NotNull Terminal t) {
		return new UserEventBuilder(eventType).setAttribute("targetTerminal", t);
	}

	public static void fireTerminalRegistered(@NotNull Terminal t, @Nullable User user, @Nullable String loginName, @Nullable String remoteAddr) {
		// Registration records the terminal's launcher id, computer name and friendly name as
		// separate attributes beside the terminal itself. The nullable user, login and address are
		// passed through as given.
		createTerminalEventBuilder("terminalRegistered", t)
				.setAttribute("launcherId", t.getLauncherId())
				.setAttribute("computerName", t.getComputerName())
				.setAttribute("name", t.getFriendlyName())
				.setAttribute("user", user)
				.setAttribute("login", loginName)
				.setAttribute("remoteAddress", remoteAddr)
				.getEvent().save();
	}

	/**
	 * Registration by code records the terminal's agent id in place of a user and login.
	 */
	public static void fireTerminalRegisteredByCode(@NotNull Terminal t, @Nullable String remoteAddr) {
		createTerminalEventBuilder("terminalRegisteredByCode", t)
				.setAttribute("launcherId", t.getLauncherId())
				.setAttribute("computerName", t.getComputerName())
				.setAttribute("name", t.getFriendlyName())
				.setAttribute("remoteAddress", remoteAddr)
				.setAttribute("agentId", t.getAgentId())
				.getEvent().save();
	}

	public static void fireTokenIssued(@NotNull Terminal t, @Nullable User user, @Nullable String remoteAddr) {
		// Besides targetTerminal, the terminal is also offered under "terminal" through
		// setAttributeIfNotSpecified.
		createTerminalEventBuilder("terminalTokenIssued", t)
				.setAttributeIfNotSpecified("terminal", t)
				.setAttribute("user", user)
				.setAttribute("remoteAddress", remoteAddr)
				.getEvent().save();
	}

	public static void fireTokenStored(@NotNull Terminal t, @Nullable User user, @Nullable String remoteAddr) {
		createTerminalEventBuilder("terminalTokenStored", t)
				.setAttributeIfNotSpecified("terminal", t)
				.setAttribute("user", user)
				.setAttribute("remoteAddress", remoteAddr)
				.getEvent().save();
	}

	public static void fireTokenRevoked(@NotNull Terminal t) {
		createTerminalEventBuilder("terminalTokenRevoked", t)
				.getEvent().save();
	}

	public static void fireTerminalLocked(@NotNull Terminal t) {
		createTerminalEventBuilder("terminalLocked", t)
				.getEvent().save();
	}

	public static void fireTerminalUnlocked(@NotNull Terminal t) {
		createTerminalEventBuilder("terminalUnlocked", t)
				.getEvent().save();
	}

	public static void fireDrawerOpened(CashRegister cashRegister) {
		// Only the register's friendly name is stored, so cashRegister must not be null.
		new UserEventBuilder("drawerOpened").setAttribute("name", cashRegister.getFriendlyName()).getEvent().save();
	}

	public static void fireReportPrinted(String reportTitle) {
		new UserEventBuilder("reportPrinted").setAttribute("name", reportTitle).getEvent().save();
	}

	public static void fireEmergencySessionOpenConfirmed() {
		new UserEventBuilder("emergencySessionOpenConfirmed").getEvent().save();
	}

	public static void fireScheduleItemDeleted(EmployeeScheduleItem item) {
		fireScheduleEvent("scheduleItemDeleted", item);
	}

	/**
	 * Stores the item's start date, schedule type name and employee name. The schedule type and
	 * employee are dereferenced, so an item lacking either throws a NullPointerException before
	 * anything is saved.
	 */
	private static void fireScheduleEvent(String eventType, EmployeeScheduleItem item) {
		new UserEventBuilder(eventType).setAttribute("date", item.getDateFrom()).setAttribute("name", item.getScheduleType().getName()).
				setAttribute("userName", item.getEmployee().getName()).getEvent().save();
	}

	public static void fireScheduleItemCreated(EmployeeScheduleItem item) {
		fireScheduleEvent("scheduleItemCreated", item);
	}

	public static void fireXReportViewed() {
		new UserEventBuilder("xReportViewed").getEvent().save();
	}

	public static void fireXReportPrinted() {
		new UserEventBuilder("xReportPrinted").getEvent().save();
	}

	public static void fireForcedSessionClose(User user) {
		// The user's id and name are stored as two plain attributes rather than the User object.
		new UserEventBuilder("forcedSessionClose")
				.setAttribute("userId", user.getId())
				.setAttribute("userName", user.getName())
				.getEvent()
				.save();
	}

	public static void fireQuickLabelChanged(List<ProductTreeEntity> dishes, RestaurantSection room) {
		fileQuickLabelsEvent(dishes, room, "quickLabelChanged");
	}

	public static void fireQuickLabelForRoomCreated(List<ProductTreeEntity> dishes, RestaurantSection room) {
		fileQuickLabelsEvent(dishes, room, "quickLabelForRoomCreated");
	}

	public static void fireQuickLabelForRoomRemoved(RestaurantSection room) {
		// Passing null dishes makes generateQuickLabelsEvent skip both the dishes and rowCount
		// attributes, so only the room name is recorded.
		fileQuickLabelsEvent(null, room, "quickLabelForRoomRemoved");
	}

	private static void fileQuickLabelsEvent(List<ProductTreeEntity> dishes, RestaurantSection room, String typeName) {
		UserEventBuilder builder = generateQuickLabelsEvent(dishes, room, typeName);
		builder.getEvent().save();
	}

	/**
	 * Either argument may be null, and each null one just leaves its attributes out. rowCount is
	 * the raw list size, taken independently of the filtering that getNamesList applies to the
	 * names.
	 */
	public static UserEventBuilder generateQuickLabelsEvent(List<ProductTreeEntity> dishes, RestaurantSection room, String typeName) {
		UserEventBuilder builder = new UserEventBuilder(typeName);
		if (dishes != null) {
			builder.setAttribute("dishes", getNamesList(dishes));
			builder.setAttribute("rowCount", dishes.size());
		}
		if (room != null) {
			builder.setAttribute("room", room.getName());
		}
		return builder;
	}

	public static void stopListItemAdded(Product product) {
		// The product's name goes under "dish" and its id under "productId"; the removal event
		// below uses the same two keys.
		new UserEventBuilder("stopListItemAdded")
				.setAttribute("dish", product.getName())
				.setAttribute("productId", product.getId())
				.getEvent()
				.save();
	}

	public static void stopListItemRemoved(Product product) {
		new UserEventBuilder("stopListItemRemoved")
				.setAttribute("dish", product.getName())
				.setAttribute("productId", product.getId())
				.getEvent()
				.save();
	}

	public static void stopListPrinted() {
		new UserEventBuilder("stopListPrinted")
				.getEvent()
				.save();
	}

	public static void fireDjRun() {
		new UserEventBuilder("djRun")
				.getEvent()
				.save();
	}

	public static void fireOfficeRun() {
		new UserEventBuilder("officeRun")
				.getEvent()
				.save();
	}

	public static void fireShutdownTerminalRun() {
		new UserEventBuilder("shutdownTerminalRun")
				.getEvent()
				.save();
	}

	public static void fireSalesReportPrinted(boolean currentSession) {
		// The flag only selects the type string; for example, true gives currentSalesReportPrinted
		// and false gives allSalesReportPrinted, with no attributes.
		new UserEventBuilder(currentSession ? "currentSalesReportPrinted" : "allSalesReportPrinted")
				.getEvent()
				.save();
	}

	public static void fireSalesReportBuilt(boolean currentSession) {
		new UserEventBuilder(currentSession ? "currentSalesReportBuilt" : "allSalesReportBuilt")
				.getEvent()
				.save();
	}

    public static String getNamesList(List<? extends LocalizableNamePersistedEntity> products) {
        // Applies CollectionsUtil.filterDuplicates, maps each entity through FUNCTION_NAME and
        // joins the results with ", ". Iterables.transform is a lazy view consumed by the join,
        // and an empty list yields an empty string.
        return Joiner.on(", ").join(Iterables.transform(CollectionsUtil.filterDuplicates(products), LocalizableNamePersistedEntity.FUNCTION_NAME));
    }

}
