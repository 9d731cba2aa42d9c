package resto.web;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.EnumSet;

import org.joda.time.LocalTime;
import org.junit.Test;
import org.xml.sax.InputSource;

import resto.db.Guid;
import resto.db.XMLConverter;
import resto.licensing.LicenseConnectionRequest;
import resto.utils.time.PeriodScheduleItem;
import resto.utils.time.WeekDays;

/** Значения удалённых вызовов в XML и обратно, как их читает и пишет сервер. */
public class XmlRemoteCallTest {
    private static <T> T read(Class<T> cls, String xml) {
        return XMLConverter.INSTANCE.fromInputSource(cls, new InputSource(new StringReader(xml)));
    }

    @Test
    public void launcherRequest() {
        LauncherServlet.LauncherRequest request = new LauncherServlet.LauncherRequest();
        request.launcherUuid = "u1";
        request.loginName = "Иван <&> \"кассир\"";
        request.tokenAuthenticationSupported = true;
        LauncherServlet.LauncherRequest back = read(LauncherServlet.LauncherRequest.class, XMLConverter.INSTANCE.getXml(request));
        assertEquals(request.loginName, back.loginName);
        assertEquals(true, back.tokenAuthenticationSupported);
        assertNull(back.token);

        back = read(LauncherServlet.LauncherRequest.class, "<args><launcherUuid>u2</launcherUuid><connectionCode>7</connectionCode></args>");
        assertEquals("u2", back.launcherUuid);
        assertEquals("7", back.connectionCode);
        assertNull(back.passwordHash);
    }

    @Test
    public void valuesRoundTrip() {
        PeriodScheduleItem item = new PeriodScheduleItem(new LocalTime(10, 30), LocalTime.MIDNIGHT,
                EnumSet.of(WeekDays.MONDAY, WeekDays.SUNDAY));
        assertEquals(item, read(PeriodScheduleItem.class, XMLConverter.INSTANCE.getXml(item)));

        LicenseConnectionRequest request = new LicenseConnectionRequest(Guid.named("c"), 101, null);
        LicenseConnectionRequest back = read(LicenseConnectionRequest.class, XMLConverter.INSTANCE.getXml(request));
        assertEquals(request.getConnectionId(), back.getConnectionId());
        assertEquals(101, back.getModuleId());
        assertNull(back.getTag());
    }
}
