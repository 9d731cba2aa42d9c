/*
 * Turns a watchdog CheckResult into report text for a Quartz notification job. execute reads the
 * CheckResult from the merged job data under CHECK_RESULT, loads the current
 * NotificationConfiguration, stores both in fields and only then calls the subclass's
 * executeSpecific, so subclasses can read checkResult and config. Two static helpers build the
 * report: an XML "bugreport" document and a plain-text block of lines. Both add the company name,
 * local address, host name, user name and domain. The host, user and domain lookups log any
 * failure and return null, so the report just leaves those entries out.
 */
package resto.watchdog.notification;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;
import org.jetbrains.annotations.Nullable;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.XmlUtil;
import resto.utils.io.SystemUtil;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;

/**
 * Базовый класс для всех типов обработчиков событий.
 */
public abstract class NotificationJob implements Job {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Key shared with NotificationListener, which puts the CheckResult into the trigger's
     * JobDataMap under this name.
     */
    public static final String CHECK_RESULT = "CheckResult";

    /**
     * Set by execute before executeSpecific runs; subclasses read these rather than the job
     * context.
     */
    protected CheckResult checkResult;
    protected NotificationConfiguration config;

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        // The merged map combines job-detail and trigger data, so the CheckResult passed with the
        // trigger is visible here.
        final JobDataMap jobDataMap = context.getMergedJobDataMap();
        checkResult = (CheckResult) jobDataMap.get(CHECK_RESULT);

        // Without a result there is nothing to report: configuration is not loaded and
        // executeSpecific is not called.
        if (checkResult == null) return;

        final NotificationConfigurationDao configurationDao = RestoServiceLocator.get(NotificationConfigurationDao.class);
        // Loaded on every execution, so a handler sees the settings as they are when it fires.
        config = configurationDao.load();

        executeSpecific(context);
    }

    protected abstract void executeSpecific(final JobExecutionContext context) throws JobExecutionException;


    /**
     * Returns null when serialization throws; the exception is only logged.
     */
    @Nullable
    protected static String getXmlReportText(CheckResult checkResult) {
        final Element bugreport = new DefaultElement("bugreport");
        final Document document = new DefaultDocument();
        document.setRootElement(bugreport);

        final Element date = new DefaultElement("date");
        // Date.toString gives the JVM's default format, unlike the DATETIME_FORMAT_WITH_SECONDS
        // pattern used by the plain-text report.
        date.setText(new Date().toString());
        bugreport.add(date);

        final Element text = new DefaultElement("text");
        text.setText(checkResult.getMessage());
        bugreport.add(text);

        // Информация о пользователе.
        addOrganizationInfo(bugreport);
        // Element order follows call order: server, then ip and ComputerName, then UserDomainName
        // and UserName.
        addNetworkInfo(bugreport);
        addDomainInfo(bugreport);

        String textResult = null;
        try {
            textResult = XmlUtil.asXmlConverter(document, false);
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot convert XML document to String.");
        }
        return textResult;
    }


    /**
     * Example output: "Date: …\n<message>\nCompany: <name>\nIP: …\nHost name: …\n", followed by
     * the user and domain lines when known. The Company line is always written; a null name
     * appends the text "null".
     */
    protected static String getSimpleReportText(CheckResult checkResult) {
        final String companyName = CafeSetup.getCompanyName();
        final StringBuilder result = new StringBuilder();
        result.append("Date: ").append(DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(new Date())).append('\n');
        result.append(checkResult.getMessage()).append('\n');
        result.append("Company: ").append(companyName).append('\n');

        // The local host is looked up again on each call; if it cannot be resolved, both the IP
        // and Host name lines are skipped.
        InetAddress inetAddress = getInetAddress();
        if (inetAddress != null) {
            result.append("IP: ").append(inetAddress.getHostAddress()).append('\n');
            result.append("Host name: ").append(inetAddress.getHostName()).append('\n');
        }
        String user = getSystemUserName();
        if (user != null) {
            result.append("User name: ").append(user).append('\n');
        }
        String domain = getSystemUserDomain();
        if (domain != null) {
            result.append("Domain: ").append(domain).append('\n');
        }
        return result.toString();
    }

    private static void addOrganizationInfo(Branch bugreport) {
        final String companyName = CafeSetup.getCompanyName();
        final Element server = new DefaultElement("server");
        server.setText(companyName);
        bugreport.add(server);
    }

    private static void addNetworkInfo(Branch bugreport) {
        InetAddress inetAddress = getInetAddress();
        // An unresolvable local host drops both the ip and ComputerName elements.
        if (inetAddress == null) return;

        final Element ip = new DefaultElement("ip");
        ip.setText(inetAddress.getHostAddress());
        bugreport.add(ip);

        final Element hostName = new DefaultElement("ComputerName");
        // The host name comes from the same InetAddress as the IP, so the two entries describe one
        // lookup.
        hostName.setText(inetAddress.getHostName());
        bugreport.add(hostName);
    }

    @Nullable
    private static InetAddress getInetAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            LOG.warn.format(e, "Cannot define local host address");
            return null;
        }
    }

    private static void addDomainInfo(Branch bugreport) {
        String domain = getSystemUserDomain();
        if (domain != null) {
            final Element userDomain = new DefaultElement("UserDomainName");
            userDomain.setText(domain);
            bugreport.add(userDomain);
        }
        String name = getSystemUserName();
        if (name != null) {
            final Element userName = new DefaultElement("UserName");
            userName.setText(name);
            bugreport.add(userName);
        }
    }

    @Nullable
    private static String getSystemUserName() {
        try {
            // callOsSpecific chooses between the USERNAME environment variable and the user.name
            // property; an exception is logged and yields null, and an unset variable also gives
            // null.
            return SystemUtil.callOsSpecific(() -> System.getenv("USERNAME"), () -> System.getProperty("user.name"));
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot determine userName");
        }
        return null;
    }

    @Nullable
    private static String getSystemUserDomain() {
        try {
            // Only the USERDOMAIN environment variable is offered; the second supplier is null. An
            // unset variable or any exception gives null, and the domain entry is omitted.
            return SystemUtil.callOsSpecific(() -> System.getenv("USERDOMAIN"), null);
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot determine domain");
        }
        return null;
    }
}
