/*
 * Exposes two front-visible remote operations for courier assignment and courier return-time
 * estimates. Each one converts its DTO into AssignCouriersToOrdersRequest objects with
 * DeliveryLogisticsConverter and sends every request as UpperCamelCase JSON through
 * SmartCourierService. It then parses the JSON replies and converts them back into response DTOs.
 * All remote traffic passes through sendRequestToRemoteService, which builds a fresh Gson for each
 * call.
 */
package resto.front.deliveryLogistics.service;

import com.google.common.collect.Lists;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

import org.joda.time.Period;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.front.deliveryLogistics.converter.DeliveryLogisticsConverter;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersRequest;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersResponse;
import resto.front.deliveryLogistics.data.LogisticsAddress;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersRequestDto;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersResponseDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeRequestDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeResponseDto;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "DeliveryLogistics")
public class DeliveryLogisticsService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static AssignCouriersToOrdersResponseDto assignCouriersToOrders(@Arg("serviceRequestDto") AssignCouriersToOrdersRequestDto assignCouriersToOrdersRequestDto) {
        // Makes a single round trip: DTO to request, one remote call, and the response converted
        // back to a DTO.
        AssignCouriersToOrdersRequest assignCouriersToOrdersRequest = DeliveryLogisticsConverter.convert(assignCouriersToOrdersRequestDto);
        AssignCouriersToOrdersResponse response = sendRequestToRemoteService(assignCouriersToOrdersRequest);
        return DeliveryLogisticsConverter.convert(response);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static CourierComeBackTimeResponseDto calculateCourierComeBackTime(@Arg("request") CourierComeBackTimeRequestDto request){
        // The converter expands one come-back-time request into a list of assignment requests,
        // with one remote call per element. An empty list makes no calls and hands an empty list
        // to the converter.
        List<AssignCouriersToOrdersRequest> requests = DeliveryLogisticsConverter.convert(request);
        List<AssignCouriersToOrdersResponse> responses = Lists.newArrayList();
        // The requests are sent one after another in list order. The first failure throws out of
        // forEach, so the remaining requests are not sent and the responses gathered so far are
        // discarded.
        requests.forEach(r -> responses.add(sendRequestToRemoteService(r)));
        return DeliveryLogisticsConverter.convertToCourierComeBackTimeResponse(responses);
    }

    private static AssignCouriersToOrdersResponse sendRequestToRemoteService(AssignCouriersToOrdersRequest assignCouriersToOrdersRequest) {
        try {
            // Builds the Gson here so that every request and response uses the adapters and naming
            // policy set in createGson.
            Gson gson = createGson();
            String jsonRecord = gson.toJson(assignCouriersToOrdersRequest);
            // The full request and response JSON are logged at info level.
            LOG.info(String.format("Request to remote server: %s", jsonRecord));
            String jsonResponse = SmartCourierService.sendRequest(jsonRecord);
            LOG.info(String.format("Response from remote server: %s", jsonResponse));
            // Gson's fromJson returns null for an empty reply, and that null is passed on to the
            // converter.
            return gson.fromJson(jsonResponse, AssignCouriersToOrdersResponse.class);
        }catch (Exception e){
            LOG.error(e.toString());
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Guid and Date each get a separate serializer and deserializer, while Period and
     * LogisticsAddress are only written, never read. UPPER_CAMEL_CASE renames fields without their
     * own adapter, so a field orderId travels as "OrderId".
     */
    private static Gson createGson(){
        return new GsonBuilder()
                .registerTypeAdapter(Guid.class, DeliveryLogisticSerializer.guidSerializer)
                .registerTypeAdapter(Guid.class, DeliveryLogisticSerializer.guidDeserializer)
                .registerTypeAdapter(Period.class, DeliveryLogisticSerializer.timeSpanSerializer)
                .registerTypeAdapter(Date.class, DeliveryLogisticSerializer.dateDeserializer)
                .registerTypeAdapter(Date.class, DeliveryLogisticSerializer.dateSerializer)
                .registerTypeAdapter(LogisticsAddress.class, DeliveryLogisticSerializer.logisticsAddressSerializer)
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();
    }
}
