/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * Connection to a Lucky Ticket server: looks up the server's gateway in the RMI registry of the given host (and port).
 */
public class LuckyTicketServer {
    /** Name under which the server binds its gateway in its RMI registry. */
    public static final String BINDING_NAME = "LuckyTicketServer";

    /** The remote object the server binds; it opens discount-system sessions. */
    public interface Gateway extends Remote {
        LuckyTicketDiscountSystem getDiscountSystem(int machineId, int employeeId) throws RemoteException;
    }

    private final Gateway gateway;

    /** @param host the server's host, or "host:port" when its registry is not on the default port 1099 */
    public LuckyTicketServer(String host) throws RemoteException, NotBoundException {
        int colon = host.lastIndexOf(':');
        gateway = (Gateway) (colon < 0 ? LocateRegistry.getRegistry(host)
                : LocateRegistry.getRegistry(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1))))
                .lookup(BINDING_NAME);
    }

    public LuckyTicketDiscountSystem getDiscountSystem(int machineId, int employeeId) throws RemoteException {
        return gateway.getDiscountSystem(machineId, employeeId);
    }
}
