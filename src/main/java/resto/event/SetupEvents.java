/*
 * Records configuration changes as persisted user events: each public static method builds a
 * UserEventBuilder with a fixed event type and attributes taken from its argument, then saves the
 * built event. The settings, section, group, schema and auto-addition methods serialize the
 * argument with XMLConverter, log that XML and attach it as the data attribute, while the product
 * and main-cash methods record only a name. Additions, removals and restores of sections and
 * groups all go through one private helper that uses a single event type, and the three schema
 * methods share another helper. The class holds no state besides its logger.
 */
package resto.event;

import resto.back.store.Product;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.config.tableseditor.RestaurantSectionSchema;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.front.CafeSetup;
import resto.front.autoAdditionSettings.AutoAdditionSettingsItem;
import resto.front.autoAdditionSettings.AutoAdditionType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

/**
 * Has only static members; the private constructor keeps it from being instantiated.
 */
public class SetupEvents implements UserEventFactory {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private SetupEvents() {
    }

    /**
     * Besides the XML of the whole setup, copies selected fields into their own attributes. The
     * company name comes from the static CafeSetup.getCompanyName(), not from the instance passed
     * in, while the bill header, footer and legal fields come from the argument.
     */
    public static void fireCafeSettingsUpdated(CafeSetup cafeSetup) {
        String xml = XMLConverter.INSTANCE.getXml(cafeSetup);
        LOG.info("fireCafeSettingsUpdated: " + xml);
        UserEventBuilder builder = new UserEventBuilder("cafeSettingsUpdated")
                .setAttribute("companyName", CafeSetup.getCompanyName())
                .setAttribute("billHeader", cafeSetup.getChequePrintSettings().getFilledBillHeader())
                .setAttribute("billFooter", cafeSetup.getChequePrintSettings().getFilledBillFooter())
                .setAttribute("data", xml);
        builder.setAttribute("legalName", cafeSetup.getLegalName())
                .setAttribute("legalAddr", cafeSetup.getLegalAddress())
                .setAttribute("taxId", cafeSetup.getTaxId());
        // Reserve settings may be absent; then the reserveStart, preparedTime and allowedLate
        // attributes are not set, and the event is still saved.
        if (null != cafeSetup.getReservesSettings()) {
            builder
                    .setAttribute("reserveStart", cafeSetup.getReservesSettings().getDefaultReserveStart().getMinutes())
                    .setAttribute("preparedTime", cafeSetup.getReservesSettings().getPreparedTimeMinutes())
                    .setAttribute("allowedLate", cafeSetup.getReservesSettings().getAllowedLateMinutes());
        }
        // Saving comes last so that the event carries the optional reserve attributes added just
        // above.
        builder.getEvent().save();
    }

    public static void fireCafeSectionDeleted(RestaurantSection section) {
        fireCafeStructureUpdated(
                section.getId(),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Section),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Removal)
        );
    }

    /**
     * Shared by the six section and group add, delete and restore methods, which differ only in
     * the localized item name (section or group) and action (addition, removal or restore) they
     * pass. Unlike the update methods, it records just the id and not the object's XML, so the
     * saved event tells what was touched and how, not its contents.
     */
    private static void fireCafeStructureUpdated(Guid id, String cafeItemName, String actionDescription) {
        LOG.info(String.format("fireCafeStructureUpdated: id=%s cafeItemName=%s action=%s", id, cafeItemName, actionDescription));
        new UserEventBuilder("cafeStructureUpdated")
                .setAttribute("id", id)
                .setAttribute("cafeItemName", cafeItemName)
                .setAttribute("action", actionDescription)
                .getEvent().save();
    }

    public static void fireCafeSectionUpdated(RestaurantSection section) {
        String xml = XMLConverter.INSTANCE.getXml(section);
        LOG.info("fireCafeSectionUpdated: " + xml);
        new UserEventBuilder("cafeSectionUpdated")
                .setAttribute("name", section.getName())
                .setAttribute("data", xml)
                .getEvent().save();
    }

    /**
     * Records only the product name; no XML of the product or its cooking settings is attached.
     */
    public static void fireProductOverrideCafeSection(Product product) {
        new UserEventBuilder("productCookingSettingsOverrideForRestaurantSection")
                .setAttribute("name", product.getName())
                .getEvent().save();
    }

    public static void fireProductOverrideCafeGroup(Product product) {
        new UserEventBuilder("productCookingSettingsOverrideForGroup")
                .setAttribute("name", product.getName())
                .getEvent().save();
    }

    public static void fireCafeGroupUpdated(Group group) {
        String xml = XMLConverter.INSTANCE.getXml(group);
        LOG.info("fireCafeGroupUpdated: " + xml);
        new UserEventBuilder("cafeGroupUpdated")
                .setAttribute("name", group.getName())
                .setAttribute("data", xml)
                .getEvent().save();
    }

    /**
     * Takes only the group name; the group's XML is not attached, unlike in fireCafeGroupUpdated.
     */
    public static void fireCafeGroupMainCashNotPresent(Group group) {
        new UserEventBuilder("cafeGroupMainCashNotPresent")
                .setAttribute("name", group.getName())
                .getEvent().save();
    }

    public static void fireCafeGroupMainCashChanged(Group group) {
        new UserEventBuilder("cafeGroupMainCashChanged")
                .setAttribute("name", group.getName())
                .getEvent().save();
    }

    public static void fireCafeGroupDeleted(Group group) {
        fireCafeStructureUpdated(
                group.getId(),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Group),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Removal)
        );
    }

    public static void fireSectionAdded(RestaurantSection section) {
        fireCafeStructureUpdated(
                section.getId(),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Section),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Addition)
        );
    }

    public static void fireCafeRestaurantSectionRestored(RestaurantSection section) {
        fireCafeStructureUpdated(
                section.getId(),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Section),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Restore)
        );
    }

    public static void fireCafeGroupCreated(Group group) {
        fireCafeStructureUpdated(
                group.getId(),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Group),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Addition)
        );
    }

    public static void fireCafeGroupRestored(Group group) {
        fireCafeStructureUpdated(
                group.getId(),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Group),
                LocalizationUtil.getMessage(RestoServerResources.SetupEvents_Restore)
        );
    }

    public static void fireSchemaCreated(RestaurantSectionSchema schema) {
        fireSchemaEvent("schemaCreated", schema);
    }

    /**
     * Common body of the created, deleted and updated schema methods, which pass their event type
     * string. The sectionName attribute falls back to an empty string when the schema has no
     * section, so it is set on every schema event.
     */
    private static void fireSchemaEvent(String eventType, RestaurantSectionSchema schema) {
        String xml = XMLConverter.INSTANCE.getXml(schema);
        LOG.info(String.format("fireSchemaEvent (%s): %s", eventType, xml));
        new UserEventBuilder(eventType)
                .setAttribute("schema", schema.getId())
                .setAttribute("name", schema.getName())
                .setAttribute("data", xml)
                .setAttribute("sectionName", schema.getSection() != null ? schema.getSection().getName() : "")
                .getEvent().save();
    }

    public static void fireSchemaDeleted(RestaurantSectionSchema schema) {
        fireSchemaEvent("schemaDeleted", schema);
    }

    public static void fireSchemaUpdated(RestaurantSectionSchema schema) {
        fireSchemaEvent("schemaUpdated", schema);
    }

    /**
     * Builds a one-line summary: product name, quantity to three decimals, the localized
     * auto-addition type name, and for PER_PRODUCT or PER_PERSON a suffix listing the initiator
     * products. For example, a product named Bread with quantity 2 and type PER_PERSON gives
     * "Bread, 2.000, <type name>: (<initiators>)", while other types end right after the type
     * name. String.format uses the default locale, so the decimal separator may be a comma.
     */
    private static String getAutoAdditionSettingsDescription(AutoAdditionSettingsItem autoAdditionSettingsItem) {
        return String.format("%s, %.3f, %s%s",
                autoAdditionSettingsItem.getProduct().getName(),
                autoAdditionSettingsItem.getQuantity(),
                LocalizationUtil.getEnumName(autoAdditionSettingsItem.getAutoAdditionType()),
                autoAdditionSettingsItem.getAutoAdditionType() == AutoAdditionType.PER_PRODUCT
                        || autoAdditionSettingsItem.getAutoAdditionType() == AutoAdditionType.PER_PERSON
                        ? String.format(": (%s)", autoAdditionSettingsItem.getInitiatorProductsString())
                        : ""
        );
    }

    /**
     * The created, edited and deleted methods differ only in event type and log prefix; each logs
     * the XML and stores both that XML and the summary.
     */
    public static void fireAutoAdditionSettingsCreated(AutoAdditionSettingsItem autoAdditionSettingsItem) {
        String xml = XMLConverter.INSTANCE.getXml(autoAdditionSettingsItem);
        LOG.info("fireAutoAdditionSettingsCreated: " + xml);
        new UserEventBuilder("autoAdditionSettingsCreated")
                .setAttribute("autoAdditionSettingsDescription", getAutoAdditionSettingsDescription(autoAdditionSettingsItem))
                .setAttribute("data", xml)
                .getEvent().save();
    }

    public static void fireAutoAdditionSettingsEdited(AutoAdditionSettingsItem autoAdditionSettingsItem) {
        String xml = XMLConverter.INSTANCE.getXml(autoAdditionSettingsItem);
        LOG.info("fireAutoAdditionSettingsEdited: " + xml);
        new UserEventBuilder("autoAdditionSettingsEdited")
                .setAttribute("autoAdditionSettingsDescription", getAutoAdditionSettingsDescription(autoAdditionSettingsItem))
                .setAttribute("data", xml)
                .getEvent().save();
    }

    public static void fireAutoAdditionSettingsDeleted(AutoAdditionSettingsItem autoAdditionSettingsItem) {
        String xml = XMLConverter.INSTANCE.getXml(autoAdditionSettingsItem);
        LOG.info("fireAutoAdditionSettingsDeleted: " + xml);
        new UserEventBuilder("autoAdditionSettingsDeleted")
                .setAttribute("autoAdditionSettingsDescription", getAutoAdditionSettingsDescription(autoAdditionSettingsItem))
                .setAttribute("data", xml)
                .getEvent().save();
    }

    /**
     * Records that these settings changed, with no attributes at all.
     */
    public static void fireIikoCard51SettingsUpdated() {
        new UserEventBuilder("iikoCard51SettingsUpdated").getEvent().save();
    }

}
