/*
 * Starts LuckyTicketStandInServer on a free local port with the cards listed in
 * stubs/luckyticket-cards.txt. It then runs LuckyTicketDriver.main against that server, once with
 * the host alone and once with an added card, and checks the captured console output.
 */
package resto.front.order.discount.lucky_ticket;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

import luckyticket.LuckyTicketStandInServer;

public class LuckyTicketDriverMainTest {

    /** The driver's main, given the host, authorizes a card, gets a selling transaction and fixes it; an unknown card is refused. */
    @Test
    public void mainSellsOnServerOfItsArgument() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is released again before the
        // server takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Registry registry = new LuckyTicketStandInServer(Files.readAllLines(Paths.get("stubs/luckyticket-cards.txt"), StandardCharsets.UTF_8)).start(port);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // main writes its results to System.out. The finally block restores the stream and
            // unexports the registry even if main throws.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            LuckyTicketDriver.main(new String[] {"127.0.0.1:" + port});
            LuckyTicketDriver.main(new String[] {"127.0.0.1:" + port, ";0099?"});
        } finally {
            System.setOut(stdout);
            UnicastRemoteObject.unexportObject(registry, true);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("fixTransaction end : true"));
        assertTrue(printed, printed.contains("LoyaltyCardIsUnavailableException: Card ;0099? is unknown"));
    }
}
