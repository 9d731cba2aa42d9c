/*
 * Exposes the "lucky_ticket" remote operations to the front end: reading a card, applying and
 * cancelling a discount, and making and reversing a payment. Every operation first finds the
 * LuckyTicket discount device, casts its driver to LuckyTicketDriver and hands the work to one of
 * the driver's internal methods. The service keeps no state between calls. The two payment
 * operations turn any exception into an error cause on the cheque info they return, while the card
 * and discount operations let exceptions reach the caller.
 */
package resto.front.order.discount.lucky_ticket;

import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card_processing.MagnetTrackData;
import resto.front.order.OrderInfo;
import resto.front.order.discount.CardHolderInfo;
import resto.front.order.discount.DiscountDevice;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.Exceptions;

@RemoteService(name = "lucky_ticket")
public class LuckyTicketService {

    
    /**
     * Returns the first non-deleted device whose driver is a LuckyTicketDriver, in the entity
     * manager's iteration order. If there is none, it throws the exception built by
     * Exceptions.illegalState.
     */
    public static DiscountDevice getLuckyTicketDiscountDevice(){
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (DiscountDevice discountDevice : entityManager.getAllNotDeletedCopy(DiscountDevice.class)) {
            if (discountDevice.getDriver() instanceof LuckyTicketDriver)
                return discountDevice;
        }
        throw Exceptions.illegalState("Отсутствует устройство LuckyTicket");
        
    }
    
    
    
    // При считывании карты, надо получать по ней информацию по предварительным скидкам, бонусам, сумме 
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    @Nullable
    public static LuckyTickedBaseCardInfo getLuckyTicketCardInfo(@Arg("trackData") MagnetTrackData trackData){
        
        // Built before the lookup and discarded if the card turns out to be unknown.
        LuckyTickedBaseCardInfo cardInfo = new LuckyTickedBaseCardInfo();
        
        DiscountDevice discountDevice = getLuckyTicketDiscountDevice();
        // Assumes the LuckyTicket device returns LuckyTicketCardInfo. A null result means the card
        // was not recognised, so the operation returns null.
        LuckyTicketCardInfo luckyTicketCardInfo = (LuckyTicketCardInfo)discountDevice.getCard(trackData);
        if (luckyTicketCardInfo == null)
            return null;
        cardInfo.setCardNumber(luckyTicketCardInfo.getNumber());
        cardInfo.setCardSecret(trackData.getSecret());        
        // The card secret from the track data also selects the card's discount percent in the
        // driver.
        cardInfo.setDiscountPercent(((LuckyTicketDriver)discountDevice.getDriver()).getCardDiscount(trackData.getSecret()));        
        cardInfo.setBonusSum(luckyTicketCardInfo.getBonusAccount());        
        cardInfo.setDiscountSum(luckyTicketCardInfo.getDiscountAccount());
        CardHolderInfo cardOwner = luckyTicketCardInfo.getCardHolderInfo();
        // A card without holder information gets an empty string instead of null.
        cardInfo.setClientInfo(cardOwner == null?"":cardOwner.getFullName());
        cardInfo.setPointRules(LuckyTicketDriver.getRules(luckyTicketCardInfo));    
                                
        return cardInfo;
    }

    
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static String processDicount(@Arg("orderInfo") OrderInfo orderInfo, 
                                        @Arg("discountInfo") LuckyTicketDiscountInfo discountInfo){
        
        DiscountDevice discountDevice = getLuckyTicketDiscountDevice();
        LuckyTicketDriver luckyTicketDriver = (LuckyTicketDriver)discountDevice.getDriver();
        return luckyTicketDriver.processDiscountInternal(orderInfo, discountInfo);
    }
    
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static void cancelDicount(@Arg("discountInfo") LuckyTicketDiscountInfo discountInfo){
        DiscountDevice discountDevice = getLuckyTicketDiscountDevice();
        LuckyTicketDriver luckyTicketDriver = (LuckyTicketDriver)discountDevice.getDriver();
        // Passes null as the order, because cancelling needs only the discount info.
        luckyTicketDriver.cancelDiscountInternal(null, discountInfo);
    }

    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static LuckyTicketChequeInfo processPayment(@Arg("orderInfo") OrderInfo orderInfo,
                                                                @Arg("paymentInfo") LuckyTicketPaymentItemInfo paymentItem,
                                                                @Arg("chequeInfo") LuckyTicketChequeInfo chequeInfo) {

        // The device lookup sits inside the try, so a missing device also comes back as an error
        // cause on the cheque.
        try {
            DiscountDevice discountDevice = getLuckyTicketDiscountDevice();
            LuckyTicketDriver luckyTicketDriver = (LuckyTicketDriver)discountDevice.getDriver();
            return luckyTicketDriver.processPaymentInternal(orderInfo, paymentItem, chequeInfo);
        } catch (Exception e) {
            // The message is copied as it is and may be null for exceptions that carry no message.
            chequeInfo.setErrorCause(e.getMessage());
            return chequeInfo;
        }        
        
    }
    
    
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static LuckyTicketChequeInfo processCancelPayment(@Arg("transaction") String serializedTransaction, 
                                                    @Arg("chequeInfo") LuckyTicketChequeInfo luckyTicketChequeInfo) {

        try {
            DiscountDevice discountDevice = getLuckyTicketDiscountDevice();
            LuckyTicketDriver luckyTicketDriver = (LuckyTicketDriver) discountDevice.getDriver();
            // Passes the transaction string to the driver exactly as the front end sent it.
            return luckyTicketDriver.performReturnTransactionInternal(serializedTransaction, luckyTicketChequeInfo);
        } catch (Exception e) {
            luckyTicketChequeInfo.setErrorCause(e.getMessage());
            return luckyTicketChequeInfo;
        }
    }

}
