/*
 * Holds the telephony connection settings: the VoIP engine, server address, port and transport,
 * local port range, NAT traversal, registration expiry, keep-alive, and a prefix for phone
 * numbers. Every field starts with a value, and the same defaults are repeated in the @Default
 * annotations, so a changed default must be changed in both places. Getters and setters only store
 * and return values, without checking ranges or null.
 */
package resto.pbx;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Updatable;

@DataClassEntityField
public class PbxSettings {

    /**
     * Defaults to OZEKI, the first of the two engines.
     */
    @Updatable
    private VoipApplication voipApplication = VoipApplication.OZEKI;

    @Updatable
    @DefaultString("")
    private String          serverAddress = "";

    /**
     * 5060 is the standard SIP port.
     */
    @Updatable
    @DefaultNumber(5060)
    private int             serverPort = 5060;

    /**
     * NONE is the default transport choice, as its label says.
     */
    @Updatable
    private TransportProtocol transportProtocol = TransportProtocol.NONE;

    @DefaultNumber(5)
    private int serverConnectionTimeout = 5;    // в секундах

    @Updatable
    @DefaultBool(false)
    private boolean useSpecifiedRangeOfLocalPorts = false;

    /**
     * Unlike the other numbers, the port bounds are boxed Integer, so setMinPort and setMaxPort
     * accept null; the default range runs from 5700 to 5750, a span of 50.
     */
    @Updatable
    @DefaultNumber(5700)
    private Integer minPort = 5700;

    @Updatable
    @DefaultNumber(5750)
    private Integer maxPort = 5750;

    /**
     * Defaults to NONE, whose label names the local IP address.
     */
    @Updatable
    private NatTraversalMethod natTraversalMethod = NatTraversalMethod.NONE;

    @Updatable
    @DefaultString("")
    private String  natTraversalServerAddress = "";

    /**
     * If keep-alive is switched on, the default 60-second interval gives 60 signals per
     * 3600-second expiration period.
     */
    @Updatable
    @DefaultNumber(3600)
    private int    expirationTime = 3600;   // в секундах

    /**
     * Defaults to NONE, so no keep-alive signals are chosen until this is changed.
     */
    @Updatable
    private KeepAliveMode keepAliveMode = KeepAliveMode.NONE;

    @Updatable
    @DefaultNumber(60)
    private int keepAliveInterval = 60; // в секундах

    // Добавочный префикс к телефонному номеру
    @Updatable
    @DefaultString("")
    private String countryCodeReplacement = "";

    public VoipApplication getVoipApplication() {
        return voipApplication;
    }

    public void setVoipApplication(VoipApplication voipApplication) {
        this.voipApplication = voipApplication;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public TransportProtocol getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(TransportProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public int getServerConnectionTimeout() {
        return serverConnectionTimeout;
    }

    public void setServerConnectionTimeout(int serverConnectionTimeout) {
        this.serverConnectionTimeout = serverConnectionTimeout;
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

    public boolean isUseSpecifiedRangeOfLocalPorts() {
        return useSpecifiedRangeOfLocalPorts;
    }

    public void setUseSpecifiedRangeOfLocalPorts(boolean useSpecifiedRangeOfLocalPorts) {
        this.useSpecifiedRangeOfLocalPorts = useSpecifiedRangeOfLocalPorts;
    }

    public Integer getMinPort() {
        return minPort;
    }

    public void setMinPort(Integer minPort) {
        this.minPort = minPort;
    }

    public Integer getMaxPort() {
        return maxPort;
    }

    public void setMaxPort(Integer maxPort) {
        this.maxPort = maxPort;
    }

    public NatTraversalMethod getNatTraversalMethod() {
        return natTraversalMethod;
    }

    public void setNatTraversalMethod(NatTraversalMethod natTraversalMethod) {
        this.natTraversalMethod = natTraversalMethod;
    }

    public String getNatTraversalServerAddress() {
        return natTraversalServerAddress;
    }

    public void setNatTraversalServerAddress(String natTraversalServerAddress) {
        this.natTraversalServerAddress = natTraversalServerAddress;
    }

    public KeepAliveMode getKeepAliveMode() {
        return keepAliveMode;
    }

    public void setKeepAliveMode(KeepAliveMode keepAliveMode) {
        this.keepAliveMode = keepAliveMode;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public String getCountryCodeReplacement() {
        return countryCodeReplacement;
    }

    public void setCountryCodeReplacement(String countryCodeReplacement) {
        this.countryCodeReplacement = countryCodeReplacement;
    }
}
