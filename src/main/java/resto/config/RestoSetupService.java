/*
 * Serves the remote setup operations for a venue: its logo image, groups and sections with their
 * cooking place types, points of sale and tables, several settings entities, and server
 * properties. The group and section editors take the edited entity by value plus lists of created,
 * changed, deleted and restored children. They read the stored original first, apply each list
 * through EntityUtil, validate every cooking place type setting through the shared validators, and
 * then fire SetupEvents so listeners learn of the change. Most other operations update one
 * settings entity, sometimes firing an event. Property operations touch the properties file and
 * the runtime.
 */
package resto.config;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.images.ImageService;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageRequest;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.recompute.service.slidingavg.CostCorrectionSettings;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.config.tableseditor.SavedImage;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.AllEntityLoaders;
import resto.devices.Terminal;
import resto.event.SetupEvents;
import resto.front.CafeSetup;
import resto.front.FrontSessionsProperties;
import resto.front.SettingsItem;
import resto.front.SettingsMetadata;
import resto.front.autoAdditionSettings.AutoAdditionSettings;
import resto.front.autoAdditionSettings.AutoAdditionSettingsItem;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.front.delivery.AutoAssignDeliveryTerminalSettings;
import resto.front.delivery.DeliveryAppearanceSettings;
import resto.front.delivery.DeliveryConfirmationSettings;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.DeliverySettings;
import resto.front.delivery.DeliverySmsSendingSettings;
import resto.front.deliveryLogistics.LogisticsSettings;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.NotificationConfiguration;
import resto.watchdog.notification.NotificationConfigurationDao;

@RemoteService(name = "restoSetup")
public class RestoSetupService {

    /**
     * Shared by the operations and by the logTrace and logDebug helpers; the trace helpers are
     * also called without a level check, and their output is built only when the collection is
     * non-empty.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Кодировка по умолчанию для сохранения изображений (в сейчас в Base64) в Windows
     */
    public static final Charset BASE64_CHARSET = Charset.forName("windows-1251");

    /**
     * Runs four steps in a fixed order, each in its own transaction because the method is not
     * transacted: save the image, bump the cafe revision, flush the synchronizer so both writes
     * are stored, then point the cafe at the new image and drop the old one. Returns the id taken
     * from the request, so the caller gets the same id it sent.
     */
    @SuppressWarnings("ConstantConditions")
    @Op
    @NotTransacted
    public static Guid setRestoImage(@Arg("imageDto") @NotNull SavedImageRequest imageDto) {
        CafeSetup cafe = CafeSetup.getCafe();
        // Read before anything changes, because the last step overwrites the cafe's image
        // reference and this id is needed to delete the previous image.
        Guid previousImageId = cafe.getRestoImage() == null ? null : cafe.getRestoImage().getImageId();
        Guid newImageId = imageDto.getImageId();

        // сначала создаём картинку
        HibernateSession.execAndUpdateRevision(() -> ImageService.saveOrUpdateImage(imageDto));

        // бампим версию настроек
        RestoServiceLocator.get(EntityManager.class).runTransacted(cafe::bumpRevision);

        // ждём, пока всё запишется
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        // ставим новую картинку и удаляем старую
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            cafe.updating();
            cafe.setRestoImage(new SavedImageInfo(newImageId));
            cafe.update();
            // Re-sending the current image's id goes through saveOrUpdate; without this inequality
            // check the image just saved would then be deleted. A cafe that had no image (null id)
            // deletes nothing.
            if(previousImageId != null && !previousImageId.equals(newImageId)) {
                ImageService.deleteImage(previousImageId);
            }
        });

        return newImageId;
    }

    /**
     * Loads revision 0 of the image and returns its bytes as Base64 text. An unknown id gives an
     * empty string rather than null, and a null id throws IllegalArgumentException before any
     * database access.
     */
    @Op(dontSendEntityUpdates = true)
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static String getRestoImage(@Arg("imageId")@NotNull Guid imageId) {
        if(imageId == null) {
            throw new IllegalArgumentException("imageId is null");
        }
        SavedImage image = ImageService.loadImageByIdAndRevision(imageId, 0);
        if (image == null) {
            return "";
        }
        // Base64 output holds only ASCII characters, which windows-1251 maps to themselves, so the
        // string is plain Base64 text.
        return new String(new Base64().encode(image.getData()), BASE64_CHARSET);
    }

    /**
     * Does nothing when the cafe has no image. Otherwise the image row is loaded first, the cafe's
     * reference is cleared in a transaction, and only then is the row deleted through its entity
     * loader, so the reference is removed before the row. A reference to a row that no longer
     * exists just gets cleared.
     */
    @Op
    @UsesDB(write = true)
    public static void clearRestoImage() {
        CafeSetup cafe = CafeSetup.getCafe();
        if (cafe.getRestoImage() == null) {
            return;
        }
        // Must happen before the reference is cleared; afterwards the image id can no longer be
        // reached from the cafe.
        final SavedImage image = HibernateUtil.getById(SavedImage.class, cafe.getRestoImage().getImageId());

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            cafe.updating();
            cafe.setRestoImage(null);
            cafe.update();
        });

        if (image != null) {
            AllEntityLoaders.getEntityLoader(SavedImage.class).delete(image);
        }
    }

    /**
     * A group without a department gets the current node's single department, which may itself be
     * null. The default cooking place settings are then validated, the group is saved and the
     * created event fires. Returns true whenever it does not throw.
     */
    @Op
    public static boolean addGroup(@Arg("group") ByValue<Group> group) {
        //fixme зачем нужно назначать новый группе в мультиотделе главный отдел?
        if (group.value().getDepartment() == null) {
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            group.value().setDepartment(dao.getServerInstance().getCurrentNode().getSingleDepartmentOrNull());
        }

        validateGroup(group.value().getDefaultCookingPlaceMap());

        Group savedEntity = EntityUtil.saveEntity(group);
        SetupEvents.fireCafeGroupCreated(savedEntity);

        return true;
    }

    /**
     * Returns false, saving nothing, when no group has the given id. Otherwise it validates the
     * incoming section against its own cooking place map, saves it, links it to the group and
     * fires the added event.
     */
    @Op
    public static boolean addRestorauntSection(@Arg("groupId")Guid groupId, @Arg("restorauntSection") ByValue<RestaurantSection> valSection) {
        Group group = RestoServiceLocator.get(EntityManager.class).get(Group.class, groupId);
        if(group == null) {
            return false;
        }

        validateSection(valSection, valSection.value().getCookingPlaceMap());

        RestaurantSection rs = EntityUtil.saveEntity(valSection);
        group.addRestorauntSection(rs);
        SetupEvents.fireSectionAdded(rs);
        return true;
    }

    /**
     * Returns at once when the new terminal already is the main one (Objects.equals also covers
     * both being null). A new main terminal that is not among the standby terminals is only logged
     * as a warning, not rejected. After the swap, the points of sale of both the old and the new
     * main terminal get their revisions bumped, and the main-cash-changed event fires.
     */
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static void swapGroupMainTerminal(@Arg("group") @NotNull Group group, @Arg("newMainTerminal") @NotNull Terminal newMainTerminal) {
        Terminal oldMainTerminal = group.getMainTerminal();
        if (Objects.equals(oldMainTerminal, newMainTerminal)) {
            return;
        }

        // Passed below as the original set, so points of sale served by the outgoing main terminal
        // can be found and bumped.
        Set<PointOfSale> originalPointsOfSale = group.getPointsOfSale();

        if (!group.getStandbyTerminals().contains(newMainTerminal)) {
            LOG.warn.format(
                    "Main terminal is being changed to one, that is not declared as standby terminal. Group: %s, Terminal: %s",
                    group, newMainTerminal
            );
        }

        group.updating();
        group.setMainTerminal(newMainTerminal);

        // Example: main T1, standby {T2}; swapping to T2 leaves main T2 and standby {T1}. With no
        // previous main, nothing is added to standby.
        if (oldMainTerminal != null) {
            group.getStandbyTerminals().add(oldMainTerminal);
        }
        // Removing the new main from standby keeps a terminal from being both main and standby
        // after the swap.
        group.getStandbyTerminals().remove(newMainTerminal);

        group.update();

        bumpPointsOfSaleRevisions(group, oldMainTerminal, newMainTerminal, originalPointsOfSale);

        SetupEvents.fireCafeGroupMainCashChanged(group);
    }

    /**
     * JOINER puts one element per line. MAP_JOINER writes each entry as key, then "->" and a
     * newline, then the value, with entries separated by newlines. Example: {a=1, b=2} becomes
     * "a->\n1\nb->\n2", in the map's own iteration order.
     */
    public static final Joiner JOINER = Joiner.on("\n");
    public static final Joiner.MapJoiner MAP_JOINER = JOINER.withKeyValueSeparator("->\n");

    /**
     * Applies a full group edit. It reads the original group's state, updates the group from the
     * incoming value, and replaces the product overrides. It then saves new cooking place types
     * and updates changed ones, deletes removed ones, and creates or updates points of sale. It
     * also picks the cash register, rebuilds the fiscal maps, persists the group, bumps affected
     * point-of-sale revisions and fires events. Every cooking place type setting that arrives is
     * validated, and any failure throws. Returns true whenever it does not throw.
     */
    @Op
    public static boolean refreshGroupProperties(
            @Arg("valGroup") ByValue<Group> groupByValue,
            @Arg("deletedCpt") List<CookingPlaceType> deletedCookingPlaceTypes,
            @Arg("changedCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCookingPlaceTypes,
            @Arg("newCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> newCookingPlaceTypes,
            @Arg("deletedPos") List<PointOfSale> deletedPointsOfSale,
            @Arg("changedPos") List<ByValue<PointOfSale>> changedPointsOfSale,
            @Arg("newPos") List<ByValue<PointOfSale>> newPointsOfSale,
            @Arg("restoredPos") List<PointOfSale> restoredPointsOfSale) {
        // Logs only the sizes of each list at debug level; full contents go to trace below.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Refreshing group by %s", groupByValue));
            logDebug("CookingPlaceTypes", deletedCookingPlaceTypes, changedCookingPlaceTypes.entrySet(), newCookingPlaceTypes.entrySet());
            logDebug("PointOfSales", deletedPointsOfSale, changedPointsOfSale, newPointsOfSale);
        }

        if (LOG.isTraceEnabled()) {
            logTrace("Group.fiscalGroupOverride", groupByValue.value().getFiscalGroupOverride());
            logTrace("Cooking place types", newCookingPlaceTypes, changedCookingPlaceTypes, deletedCookingPlaceTypes);
            logTrace("PointOfSale", newPointsOfSale, changedPointsOfSale, deletedPointsOfSale);
        }

        //fixme зачем нужно назначать группе в мультиотделе главный отдел?
        if (groupByValue.value().getDepartment() == null) {
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            groupByValue.value().setDepartment(dao.getServerInstance().getCurrentNode().getSingleDepartmentOrNull());
        }

        // The original's main terminal, point-of-sale set and override map are taken before
        // updateEntity, because they are needed afterwards to detect a main terminal change and
        // newly overridden products.
        Group originalGroup = EntityUtil.getOriginalEntity(groupByValue);
        Terminal oldMainTerminal = originalGroup.getMainTerminal();
        Set<PointOfSale> originalPointsOfSale = originalGroup.getPointsOfSale();
        Map<Product, CookingPlaceTypeSettings> oldCookingPlaceOverride = originalGroup.getCookingPlaceOverride();

        Group group = EntityUtil.updateEntity(groupByValue);
        logTrace("Updated Group.fiscalGroupOverride", group.getFiscalGroupOverride());
        // Collects products whose override did not exist before. Example: old overrides {P1},
        // incoming {P1, P2} gives [P2], and one product-override event fires for P2 at the end.
        List<Product> newProductsOverrides = new ArrayList<>();
        for (Map.Entry<Product, CookingPlaceTypeSettings> entry : groupByValue.value().getCookingPlaceOverride().entrySet()) {
            validateCookingPlaceTypeSettings(entry.getValue());
            if (!oldCookingPlaceOverride.containsKey(entry.getKey())) {
                newProductsOverrides.add(entry.getKey());
            }
        }
        // The incoming override map replaces the whole stored map, so a product left out of the
        // request loses its override.
        group.setCookingPlaceOverride(groupByValue.value().getCookingPlaceOverride());
        // New types are saved before being put in the group's default map, so the map refers to
        // persisted entities. Changed types are updated the same way in the next loop; both loops
        // use addDefaultCookingPlace.
        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : newCookingPlaceTypes.entrySet()) {
            CookingPlaceType cookingPlaceType = EntityUtil.saveEntity(entry.getKey());
            CookingPlaceTypeSettings cptSettings = entry.getValue();
            validateCookingPlaceTypeSettings(cptSettings);
            group.addDefaultCookingPlace(cookingPlaceType, cptSettings);
        }

        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : changedCookingPlaceTypes.entrySet()) {
            CookingPlaceType cookingPlaceType = EntityUtil.updateEntity(entry.getKey());
            CookingPlaceTypeSettings cptSettings = entry.getValue();
            validateCookingPlaceTypeSettings(cptSettings);
            group.addDefaultCookingPlace(cookingPlaceType, cptSettings);
        }

        // On a replicating server any requested deletion rejects the call with a displayable
        // message, and this check runs before any type is detached.
        if (ServerInstance.getCurrent().isReplicatingRMS() && !deletedCookingPlaceTypes.isEmpty()) {
            throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.Cooking_place_type_must_be_deleted_in_chain,
                    BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN));
        }
        for (CookingPlaceType cookingPlaceType : deletedCookingPlaceTypes) {
            cookingPlaceType.detachAndMarkDeleted();
        }

        for (ByValue<PointOfSale> newPos : newPointsOfSale) {
            PointOfSale pos = EntityUtil.saveEntity(newPos);
            group.addPointOfSale(pos);
        }

        // Incoming entities are matched by id, not by instance, against the attached points of
        // sale returned by updateEntity.
        List<Guid> deletedPosIds = EntityUtil.getEntitiesIds(deletedPointsOfSale);
        List<Guid> restoredPosIds = EntityUtil.getEntitiesIds(restoredPointsOfSale);
        // A point of sale is marked deleted or restored only when it also appears in the changed
        // list. If it is listed as both deleted and restored, deleted wins because it is checked
        // first.
        for (ByValue<PointOfSale> changedPos : changedPointsOfSale) {
            PointOfSale attachedPointOfSale = EntityUtil.updateEntity(changedPos);
            if (deletedPosIds.contains(attachedPointOfSale.getId())) {
                attachedPointOfSale.markDeleted();
            } else if (restoredPosIds.contains(attachedPointOfSale.getId())) {
                attachedPointOfSale.setDeleted(false);
            }
            group.addPointOfSale(attachedPointOfSale);
        }
        Set<PointOfSale> pointsOfSale = group.getPointsOfSale();

        // кассовый аппарат группы берём из первой точки продаж, где он задан
        group.setCashRegister(null);
        for (PointOfSale point : pointsOfSale) {
            if(point.getCashRegister() != null) {
                group.setCashRegister(point.getCashRegister());
                break;
            }
        }

        // The three fiscal maps are cleared and refilled from the incoming value, so entries
        // missing from the request are dropped rather than kept alongside the new ones.
        EntityUtil.resolveReferences(groupByValue.value());
        group.clearFiscalSectionMap();
        group.addFiscalSectionMap(groupByValue.value().getFiscalSectionMap());
        group.clearFiscalGroupOverride();
        group.addFiscalGroupOverrides(groupByValue.value().getFiscalGroupOverride());
        group.clearFiscalGroupOverrideByOrderType();
        group.addFiscalGroupOverridesByOrderType(groupByValue.value().getFiscalGroupOverrideByOrderType());

        group.mergeSaveOrUpdate();

        // Compares the main terminal by id after saving. If the old main was T1 and the new is
        // null while the group has points of sale, the main-cash-not-present event fires. If the
        // old was T1 and the new is T2, or the old was null and the new is T2, the changed event
        // fires. If T1 stays T1, no terminal event fires.
        Terminal newMainTerminal = group.getMainTerminal();
        bumpPointsOfSaleRevisions(group, oldMainTerminal, newMainTerminal, originalPointsOfSale);
        if (newMainTerminal == null) {
            if (oldMainTerminal != null && CollectionUtils.isNotEmpty(group.getPointsOfSale())) {
                SetupEvents.fireCafeGroupMainCashNotPresent(group);
            }
        } else if (oldMainTerminal == null || !oldMainTerminal.getId().equals(newMainTerminal.getId())) {
            SetupEvents.fireCafeGroupMainCashChanged(group);
        }

        // The updated event fires on every successful call, before the per-product override
        // events.
        SetupEvents.fireCafeGroupUpdated(group);
        for (Product productsOverride : newProductsOverrides) {
            SetupEvents.fireProductOverrideCafeGroup(productsOverride);
        }
        return true;
    }

    /**
     * Gathers points of sale whose cash register's agent id equals the agent id of the old main
     * terminal (searched in the original set and reloaded by id) or of the new one (searched in
     * the group's current set). Points with no register or no agent id are skipped. Example: POS1
     * on agent A, POS2 on agent B, old main A and new main B gives both bumped. Collecting into a
     * set bumps a point reached through both terminals only once.
     */
    private static void bumpPointsOfSaleRevisions(@NotNull Group group, @Nullable Terminal oldMainTerminal,
                                                  @Nullable Terminal newMainTerminal, @NotNull Collection<PointOfSale> originalPointsOfSale) {
        Set<PointOfSale> pointsOfSaleToBumpRevision = Sets.newHashSet();
        if (oldMainTerminal != null) {
            // Reloads the matched originals by id, so the revision bump lands on the currently
            // stored entities rather than on the caller's copies.
            List<PointOfSale> originalPointsOfSaleToBump = EntityUtil.getExistingEntitiesByIds(
                    PointOfSale.class,
                    EntityUtil.getEntitiesIds(
                            originalPointsOfSale.stream()
                                    .filter(i -> i.getCashRegister() != null && i.getCashRegister().getAgentId() != null)
                                    .filter(i -> i.getCashRegister().getAgentId().equals(oldMainTerminal.getAgentId()))
                                    .collect(Collectors.toList())
                    )
            );

            pointsOfSaleToBumpRevision.addAll(originalPointsOfSaleToBump);
        }

        if (newMainTerminal != null) {
            group
                    .getPointsOfSale().stream()
                    .filter(i -> i.getCashRegister() != null && i.getCashRegister().getAgentId() != null)
                    .filter(i -> i.getCashRegister().getAgentId().equals(newMainTerminal.getAgentId()))
                    .forEach(pointsOfSaleToBumpRevision::add);
        }

        for (PointOfSale pos: pointsOfSaleToBumpRevision) {
            pos.bumpRevision();
        }
    }

    /**
     * Overload used for point-of-sale lists; writes the created, changed and deleted lists under
     * the given prefix.
     */
    private static void logTrace(String type, List<?> newCookingPlaceTypes, List<?> changedCookingPlaceTypes, List<?> deletedCookingPlaceTypes) {
        logTrace(type + " created", newCookingPlaceTypes);
        logTrace(type + " changed", changedCookingPlaceTypes);
        logTrace(type + " deleted", deletedCookingPlaceTypes);
    }

    /**
     * Overload used for cooking place type maps, where created and changed are maps from type to
     * settings.
     */
    private static void logTrace(String type, Map<?, ?> newCookingPlaceTypes, Map<?, ?> changedCookingPlaceTypes, List<?> deletedCookingPlaceTypes) {
        logTrace(type + " created", newCookingPlaceTypes);
        logTrace(type + " changed", changedCookingPlaceTypes);
        logTrace(type + " deleted", deletedCookingPlaceTypes);
    }

    /**
     * An empty map writes nothing, so unchanged categories don't add blank trace entries.
     */
    private static void logTrace(String name, Map<?, ?> map) {
        if (!map.isEmpty()) {
            LOG.trace(String.format("%s=\n%s", name, MAP_JOINER.join(map)));
        }
    }

    private static void logTrace(String name, Collection<?> collection) {
        if (!collection.isEmpty()) {
            LOG.trace(String.format("%s=\n%s", name, JOINER.join(collection)));
        }
    }

    /**
     * Counts only; the collections' contents are not printed at debug level.
     */
    private static void logDebug(String type, Collection<?> deleted, Collection<?> changed, Collection<?> created) {
        LOG.debug(String.format("%s deleted=%d, changed=%d, new=%d", type, deleted.size(), changed.size(), created.size()));
    }

    /**
     * Builds the resulting cooking place map without touching any entity: copy the old map,
     * overlay the changed entries, then the new ones, then remove the deleted keys. Example: old
     * {A=s1, B=s2}, changed {B=s3}, new {C=s4}, deleted [A] gives {B=s3, C=s4}. A key in both the
     * changed and new maps keeps the new value because that loop runs later.
     */
    private static HashMap<CookingPlaceType, CookingPlaceTypeSettings> getPlaceTypeMap(
            Map<CookingPlaceType, CookingPlaceTypeSettings> oldPlaceTypes,
            List<CookingPlaceType> deletedCpt,
            Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCpt,
            Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> newCpt
    ) {
        HashMap<CookingPlaceType, CookingPlaceTypeSettings> placeTypes = Maps.newHashMap(oldPlaceTypes);

        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : changedCpt.entrySet()) {
            placeTypes.put(entry.getKey().value(), entry.getValue());
        }

        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : newCpt.entrySet()) {
            placeTypes.put(entry.getKey().value(), entry.getValue());
        }

        // Deletion runs last, so a type that is both changed and deleted ends up absent.
        placeTypes.keySet().removeAll(deletedCpt);
        return placeTypes;
    }

    /**
     * Validates each default cooking place setting of a new group; an empty map passes.
     */
    private static void validateGroup(Map<CookingPlaceType, CookingPlaceTypeSettings> defaultCookingPlaceMap) {
        defaultCookingPlaceMap.values().forEach(RestoSetupService::validateCookingPlaceTypeSettings);
    }

    /**
     * Each section used as a cooking place, primary or additional, must have a default store. The
     * primary cooking place must also not be repeated among the additional ones. Either failure
     * throws a displayable error naming the section.
     */
    private static void validateCookingPlaceTypeSettings(CookingPlaceTypeSettings cptSettings) {
        cptSettings.getAllCookingPlaces().forEach(RestoSetupService::validateSection);

        if (cptSettings.getAdditionalCookingPlaces().contains(cptSettings.getCookingPlace())) {
            throw DisplayableException.error(RestoServerErrors.Error_Additional_cooking_places_contain_primary_cooking_place,
                    cptSettings.getCookingPlace().getName());
        }
    }

    /**
     * A null cooking place is accepted; only a present section lacking a default store fails.
     */
    private static void validateSection(RestaurantSection restaurantSection) {
        if(
                restaurantSection != null
                        && restaurantSection.getDefaultStore() == null) {
            throw DisplayableException.error(RestoServerErrors.Error_Cooking_place_store_not_specified, restaurantSection.getName());
        }
    }

    /**
     * Delegates the edit to refreshSectionPropertiesInternal, then persists the section, sets the
     * two flags and persists again. After that the section-updated event fires, followed by one
     * override event per newly overridden product the internal step collected. Returns true
     * whenever it does not throw.
     */
    @Op
    public static boolean refreshSectionProperties(@Arg("valSection") ByValue<RestaurantSection> valSection,
                                                   @Arg("changedCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCpt,
                                                   @Arg("deletedTbl") List<Table> deletedTbl,
                                                   @Arg("changedTbl") List<ByValue<Table>> changedTbl,
                                                   @Arg("newTbl") List<ByValue<Table>> newTbl,
                                                   @Arg("restoredTbl") List<Table> restoredTbl,
                                                   @Arg("waiterCanOpenOthersOrders") boolean waiterCanOpenOthersOrders,
                                                   @Arg("roundTablesInSectionSchema") boolean roundTablesInSectionSchema) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Refreshing section properties, tables deleted=" + deletedTbl.size() + ", changed=" + changedTbl.size()
                    + ", new=" + newTbl.size() + "; cooking places changed=" + changedCpt.size());
        }

        List<Product> productOverrides = new ArrayList<>();
        RestaurantSection section = refreshSectionPropertiesInternal(valSection, changedCpt, deletedTbl, changedTbl, newTbl, restoredTbl, productOverrides);

        section.mergeSaveOrUpdate();
        section.setWaiterCanOpenOthersOrders(waiterCanOpenOthersOrders);
        section.setRoundTablesInSectionSchema(roundTablesInSectionSchema);
        section.mergeSaveOrUpdate();

        SetupEvents.fireCafeSectionUpdated(section);
        for (Product productsOverride : productOverrides) {
            SetupEvents.fireProductOverrideCafeSection(productsOverride);
        }

        return true;
    }

    /**
     * The productOverrides argument is filled here with products that gained an override, for the
     * caller to announce. The merged cooking place map and the overrides are validated before the
     * section is updated, so a failing setting throws before updateEntity runs.
     */
    private static RestaurantSection refreshSectionPropertiesInternal(
            @Arg("valSection") ByValue<RestaurantSection> valSection,
            @Arg("changedCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCpt,
            @Arg("deletedTbl") List<Table> deletedTbl,
            @Arg("changedTbl") List<ByValue<Table>> changedTbl,
            @Arg("newTbl") List<ByValue<Table>> newTbl,
            @Arg("restoredTbl") List<Table> restoredTbl,
            @Arg("productOverrides") List<Product> productOverrides) {

        // Holds the terminals the section had before this edit, so the links of terminals dropped
        // from the section can be removed below.
        HashSet<Terminal> oldTerminals = new HashSet<>(EntityUtil.<RestaurantSection>getOriginalEntity(valSection).getTerminals());
        Map<CookingPlaceType, CookingPlaceTypeSettings> oldPlaceTypes = EntityUtil.<RestaurantSection>getOriginalEntity(valSection).getCookingPlaceMap();
        // Only changed types are merged here; a null setting means removal, so such entries are
        // dropped from this map before validation.
        Map<CookingPlaceType, CookingPlaceTypeSettings> newPlaceTypes =
                getPlaceTypeMap(oldPlaceTypes, Collections.<CookingPlaceType>emptyList(), changedCpt, Collections.<ByValue<CookingPlaceType>, CookingPlaceTypeSettings>emptyMap());
        newPlaceTypes.values().removeIf(Objects::isNull);
        validateSection(valSection, newPlaceTypes);

        // Same new-override detection as for groups: products present in the incoming map but not
        // in the original one are added.
        Map<Product, CookingPlaceTypeSettings> oldProductsOverries = EntityUtil.<RestaurantSection>getOriginalEntity(valSection).getCookingPlaceOverride();
        Map<Product, CookingPlaceTypeSettings> newProductsOverrides = valSection.value().getCookingPlaceOverride();
        for (Product product : newProductsOverrides.keySet()) {
            if (!oldProductsOverries.containsKey(product)) {
                productOverrides.add(product);
            }
        }

        RestaurantSection section = EntityUtil.updateEntity(valSection);
        Map<CookingPlaceType, CookingPlaceTypeSettings> mapCpt = section.getCookingPlaceMap();
        // A changed type with a null setting is removed from the section's map, while a non-null
        // one is put in, replacing any previous setting for that type.
        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : changedCpt.entrySet()) {
            CookingPlaceType cpt = EntityUtil.updateEntity(entry.getKey());
            CookingPlaceTypeSettings cptSettings = entry.getValue();
            if (cptSettings != null) {
                mapCpt.put(cpt, cptSettings);
            } else {
                mapCpt.remove(cpt);
            }
        }

        EntityUtil.resolveReferences(section);
        section.update();

        // New tables are saved and attached. Changed tables then follow the same
        // deleted-or-restored rule as points of sale, matched by id, with deleted taking
        // precedence.
        for (ByValue<Table> valTable : newTbl) {
            Table t = EntityUtil.saveEntity(valTable);
            section.addTable(t);
        }

        List<Guid> deletedTableIds = EntityUtil.getEntitiesIds(deletedTbl);
        List<Guid> restoredTableIds = EntityUtil.getEntitiesIds(restoredTbl);
        for (ByValue<Table> valTable : changedTbl) {
            Table attachedTable = EntityUtil.updateEntity(valTable);
            if (deletedTableIds.contains(attachedTable.getId())) {
                attachedTable.markDeleted();
            } else if (restoredTableIds.contains(attachedTable.getId())) {
                attachedTable.setDeleted(false);
            }
            section.addTable(attachedTable);
        }

        //пара простановок связи секция-терминал в обоих направлениях
        for (Terminal t : section.getTerminals()) {
            t.addRestaurantSection(section);
        }
        // Unlinks from this section any terminal that had it before but is no longer among the
        // section's terminals; terminals still present were linked again by the loop above.
        for (Terminal t : oldTerminals) {
            if (!section.hasTerminal(t)) {
                t.removeRestaurantSection(section);
            }
        }

        // The default price category is copied explicitly from the incoming value after the table
        // work.
        section.setDefaultPriceCategory(valSection.value().getDefaultPriceCategory());
        return section;
    }

    /**
     * Validates the merged cooking place settings and the override settings. When the incoming
     * section has no default store and already exists, it scans all non-deleted sections and
     * groups. If any of them uses this section as a primary or additional cooking place, it throws
     * naming the first such user. A section being created has no original, so it skips the scan.
     */
    private static void validateSection(ByValue<RestaurantSection> valSection, Map<CookingPlaceType, CookingPlaceTypeSettings> cookingPlaceMap) {
        cookingPlaceMap.values().forEach(RestoSetupService::validateCookingPlaceTypeSettings);
        valSection.value().getCookingPlaceOverride().values().forEach(RestoSetupService::validateCookingPlaceTypeSettings);
        RestaurantSection originalEntity = EntityUtil.getOriginalEntity(valSection);
        if (valSection.value().getDefaultStore() == null && originalEntity != null) {
            // Example: group G's default map sends a type to section S; clearing S's store then
            // fails with a message naming G, unless a non-deleted section using S is found first
            // in the scan.
            for (RestaurantSection section : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
                if (!section.isDeleted()) {
                    if (section.getCookingPlaceMap().values().stream()
                            .anyMatch(cptSettings -> cptSettings.getAllCookingPlaces().contains(originalEntity))) {
                        throw RestoException.format(
                                "Section used as cooking place for %s must have a store",
                                section.getName()
                        );
                    }
                }
            }
            for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
                if (!group.isDeleted()) {
                    if (group.getDefaultCookingPlaceMap().values().stream()
                            .anyMatch(cptSettings -> cptSettings.getAllCookingPlaces().contains(originalEntity))) {
                        throw RestoException.format(
                                "Section used as cooking place for %s must have a store",
                                group.getName()
                        );
                    }
                }
            }
        }
    }

    /**
     * Detaches all terminals before marking the section deleted, then fires the deleted event;
     * returns true.
     */
    @Op
    public static boolean deleteSection(@Arg("section") RestaurantSection section) {
        section.removeTerminals();
        section.markDeleted();
        SetupEvents.fireCafeSectionDeleted(section);
        return true;
    }

    /**
     * Cascades through copies of the group's collections: each section is deleted with its
     * terminals detached and each point of sale is marked deleted. Only then is the group itself
     * marked deleted and the event fired. A null point-of-sale set is skipped.
     */
    @Op
    public static boolean deleteGroup(@Arg("group") Group group) {
        List<RestaurantSection> listSections = new ArrayList<RestaurantSection>(group.getRestaurantSections());
        for (RestaurantSection rs : listSections) {
            deleteSection(rs);
        }

        Set<PointOfSale> pointsOfSale = group.getPointsOfSale();
        if (pointsOfSale != null) {
            for (PointOfSale pointOfSale : Lists.newArrayList(pointsOfSale)) {
                pointOfSale.markDeleted();
            }
        }

        group.markDeleted();

        SetupEvents.fireCafeGroupDeleted(group);
        return true;
    }

    /**
     * Clears the default table along with the deleted flag. Sections and points of sale deleted
     * with the group are not restored here.
     */
    @Op
    public static void restoreGroup(@Arg("group") Group group) {
        group.setDeleted(false);
        group.setDefaultTable(null);
        SetupEvents.fireCafeGroupRestored(group);
    }

    @Op
    public static void restoreRestaurantSection(@Arg("restaurantSection") RestaurantSection section) {
        section.setDeleted(false);
        SetupEvents.fireCafeRestaurantSectionRestored(section);
    }

    /**
     * Validates the input first. On a server that is not a chain, the business-date and
     * operational-day settings are both copied into the current department whenever either one
     * differs. When the packed-status flag changes, the new value is applied to every section the
     * entity manager returns. The event is built from a fresh CafeSetup.getCafe() after the
     * update.
     */
    @Op
    public static void updateCafeSetup(@Arg("cafeSetup") ByValue<CafeSetup> cafeSetup) {
        cafeSetup.value().validateUserInput();
        if (!ServerInstance.isChain()) {
            final DepartmentEntity currentDepartment = ServerInstance.getCurrent().getRmsDepartment();
            final BusinessDateSettings dateSettings = cafeSetup.value().getBusinessDateSettings();
            final OperationalDaySettings daySettings = cafeSetup.value().getOperationalDaySettings();

            // Если в общих настройках поменяли настройки бизнес-дня и учетных дней,
            // установим эти настройки в текущий отдел.
            if (!dateSettings.equals(currentDepartment.getBusinessDateSettings()) ||
                    !daySettings.equals(currentDepartment.getOperationalDaySettings())) {
                currentDepartment.setOperationalDaySettings(cafeSetup.value().getOperationalDaySettings());
                currentDepartment.setBusinessDateSettings(cafeSetup.value().getBusinessDateSettings());
            }
        }
        // Read before updateEntity so the comparison sees the stored flag rather than the incoming
        // one.
        CafeSetup originalCafeSetup = CafeSetup.getCafe();
        if (originalCafeSetup.isPackedStatusOnCookingEnabled() != cafeSetup.value().isPackedStatusOnCookingEnabled()) {
            for (RestaurantSection section : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
                section.applyPackedStatus(cafeSetup.value().isPackedStatusOnCookingEnabled());
            }
        }
        EntityUtil.updateEntity(cafeSetup);
        SetupEvents.fireCafeSettingsUpdated(CafeSetup.getCafe());
    }

    @Op
    public static void updateDeliverySettings(@Arg("deliverySettings") ByValue<DeliverySettings> deliverySettings) {
        EntityUtil.updateEntity(deliverySettings);
        SetupEvents.fireCafeSettingsUpdated(CafeSetup.getCafe());
    }

    /**
     * Saves the entity without firing any event, as do the appearance, logistics and confirmation
     * updates below, unlike updateDeliverySettings.
     */
    @Op
    public static void updateDeliverySmsSendingSettings(@Arg("deliverySmsSendingSettings") ByValue<DeliverySmsSendingSettings> deliverySmsSendingSettings) {
        EntityUtil.updateEntity(deliverySmsSendingSettings);
    }

    @Op
    public static void updateDeliveryAppearanceSettings(@Arg("deliveryAppearanceSettings") ByValue<DeliveryAppearanceSettings> deliveryAppearanceSettings) {
        EntityUtil.updateEntity(deliveryAppearanceSettings);
    }

    @Op
    public static void updateLogisticsSettings(@Arg("logisticsSettings") ByValue<LogisticsSettings> logisticsSettings) {
        EntityUtil.updateEntity(logisticsSettings);
    }

    @Op
    public static void updateDeliveryConfirmationSettings(@Arg("deliveryConfirmationSettings") ByValue<DeliveryConfirmationSettings> deliveryConfirmationSettings) {
        EntityUtil.updateEntity(deliveryConfirmationSettings);
    }

    /**
     * Create, edit and delete all update the whole settings container the same way and differ only
     * in which event receives the item.
     */
    @Op
    public static void createAutoAdditionSettings(@Arg("autoAdditionSettings") ByValue<AutoAdditionSettings> autoAdditionSettings,
                                                  @Arg("autoAdditionSettingsItem") AutoAdditionSettingsItem autoAdditionSettingsItem) {
        EntityUtil.updateEntity(autoAdditionSettings);
        SetupEvents.fireAutoAdditionSettingsCreated(autoAdditionSettingsItem);
    }

    @Op
    public static void editAutoAdditionSettings(@Arg("autoAdditionSettings") ByValue<AutoAdditionSettings> autoAdditionSettings,
                                                @Arg("autoAdditionSettingsItem") AutoAdditionSettingsItem autoAdditionSettingsItem) {
        EntityUtil.updateEntity(autoAdditionSettings);
        SetupEvents.fireAutoAdditionSettingsEdited(autoAdditionSettingsItem);
    }

    @Op
    public static void deleteAutoAdditionSettings(@Arg("autoAdditionSettings") ByValue<AutoAdditionSettings> autoAdditionSettings,
                                                  @Arg("autoAdditionSettingsItem") AutoAdditionSettingsItem autoAdditionSettingsItem) {
        EntityUtil.updateEntity(autoAdditionSettings);
        SetupEvents.fireAutoAdditionSettingsDeleted(autoAdditionSettingsItem);
    }

    /**
     * Both entities are updated before one settings-updated event fires for the cafe.
     */
    @Op
    @ApiVisibleMethod
    public static void updateDeliveryRestrictions(@Arg("deliveryRestrictions") ByValue<DeliveryRestrictions> deliveryRestrictions,
                                                  @Arg("autoAssignSettings") ByValue<AutoAssignDeliveryTerminalSettings> autoAssignSettings) {
        EntityUtil.updateEntity(deliveryRestrictions);
        EntityUtil.updateEntity(autoAssignSettings);

        SetupEvents.fireCafeSettingsUpdated(CafeSetup.getCafe());
    }

    /**
     * Only the entity with the predefined id may be stored; any other id throws before saving, so
     * at most one such record exists through this path.
     */
    @Op
    public static void updateIikoCard51Settings(@Arg("iikoCard51Settings") ByValue<IikoCard51Settings> iikoCard51Settings) {
        if (!Objects.equals(iikoCard51Settings.value().getId(), PredefinedGuids.IIKOCARD51_SETTINGS.getId())) {
            throw RestoException.format(
                    "IikoCard51Settings must be singleton with predefined ID %s. There was an attempt to save it with id %s.",
                    PredefinedGuids.IIKOCARD51_SETTINGS.getId(),
                    iikoCard51Settings.value().getId()
            );
        }
        EntityUtil.saveOrUpdateEntity(iikoCard51Settings);
        SetupEvents.fireIikoCard51SettingsUpdated();
    }

    /**
     * Runs without a surrounding transaction; the DAO performs the update.
     */
    @Op
    @NotTransacted
    public static void updateErrorNotificationConfiguration(@Arg("config") @NotNull ByValue<NotificationConfiguration> config) {
        RestoServiceLocator.get(NotificationConfigurationDao.class).update(config);
    }

    @Op
    public static List<SettingsItem> getSettingsMetaData() {
        return SettingsMetadata.getInstance().getAllItems();
    }

    /**
     * Each location is merged and saved on its own; an empty list does nothing.
     */
    @Op
    public static void updateGroupLocation(@Arg("items") List<ByValue<GroupLocation>> items) {
        for (ByValue<GroupLocation> item : items) {
            item.value().mergeSaveOrUpdate();
        }
    }

    /**
     * Resets the chain-root flag on product groups the stored conception loses, but only those not
     * held by another non-deleted conception. It then saves and flags the conception's current
     * groups unless it is deleted. Example: stored C1 has {G1, G2} and C2 has {G2}, so only G1 is
     * reset, and G1 is flagged again if the request still lists it. A conception not yet stored
     * resets nothing.
     */
    @Op
    public static void updateConception(@Arg("conception") ByValue<Conception> updatingConception) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<ProductGroup> previousGroups = new HashSet<>();

        // если концепция уже сохранена, запоминаем её группы товаров
        Conception storedConception = em.get(Conception.class, updatingConception.value().getId());
        if (storedConception != null) {
            previousGroups.addAll(storedConception.getProductGroups());
            // убираем группы, которые есть в других концепциях
            List<Conception> conceptions = em.getAllNotDeletedCopy(Conception.class);
            for (Conception conception : conceptions) {
                // исключаем сохраняемую концепцию
                if (conception.getId().equals(storedConception.getId())) {
                    continue;
                }
                previousGroups.removeAll(conception.getProductGroups());
            }
            // Copies the incoming deleted flag onto the stored entity before the save.
            storedConception.setDeleted(updatingConception.value().isDeleted());
        }
        // сбрасываем флаг isChainRoot в прежних группах товаров
        updateChainRootFlag(previousGroups, false);

        EntityUtil.saveOrUpdateEntity(updatingConception);

        if (!updatingConception.value().isDeleted()) {
            updateChainRootFlag(updatingConception.value().getProductGroups(), true);
        }
    }

    /**
     * Null entries in the group collection are skipped.
     */
    private static void updateChainRootFlag(@NotNull Iterable<ProductGroup> groups, boolean flag) {
        for (ProductGroup group : groups) {
            if (group != null) {
                group.setChainRoot(flag);
            }
        }
    }

    /**
     * Reads the department id of the current node's department; no entity updates are sent back.
     */
    @Op(dontSendEntityUpdates = true)
    public static String getDepartmentId() {
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        return dao.getServerInstance().getCurrentNode().getRmsDepartment().getDepartmentId();
    }

    /**
     * Updates the stored properties when at least one exists. Otherwise it saves a new object
     * built from the incoming value and logs that it was recreated.
     */
    @Op
    public static void updateFrontSessionsProperties(@Arg("sessionsProperties") ByValue<FrontSessionsProperties> sessionsProperties) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<FrontSessionsProperties> collection = em.getAll(FrontSessionsProperties.class);
        if (collection != null && !collection.isEmpty()) {
            EntityUtil.updateEntity(sessionsProperties);
        } else {
            final FrontSessionsProperties properties = new FrontSessionsProperties(sessionsProperties.value());
            properties.save();
            LOG.info("FrontSessionsProperties object is recreated.");
        }
    }

    /**
     * This and the three following readers return values straight from RestoProperties, without a
     * transaction or waiting for a flush.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isEnableToSaveDeliveryWithoutTerminal() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.isEnableToSaveDeliveryWithoutTerminal();
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static int getDeliveryListUpdateCooldownSec() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.getDeliveryListUpdateCooldownSec();
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isEnableToCreateDeliveryWithoutCustomer() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.isEnableToCreateDeliveryWithoutCustomer();
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isEnableManualDeliveryZones() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.isEnableManualDeliveryZones();
    }

    /**
     * Метод возвращает единый режим обслуживания по режимам обслуживания всех неудалённых групп.
     * Быстрое обслуживание возвращается только в том случае, если нет ни одной группы
     * с обслуживанием за столами. В противном случае метод вернет обслуживание за столами.
     *
     * @return единый режим обслуживания.
     */
    @Op
    public static GroupServiceMode getMajorServiceMode() {
        // TODO cache
        boolean tableServiceGroupExists = false;
        boolean fastFoodGroupExists = false;
        // Stops scanning once both modes are seen. Example: groups FAST_FOOD and TABLE_SERVICE
        // give TABLE_SERVICE, while no groups at all give FAST_FOOD. A service mode outside the
        // two cases throws.
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Group.class)) {
            switch (group.getServiceMode()) {
                case FAST_FOOD:
                    fastFoodGroupExists = true;
                    break;

                case TABLE_SERVICE:
                    tableServiceGroupExists = true;
                    break;

                default:
                    throw RestoException.format("Unknown group service mode: %s", group.getServiceMode());
            }
            if (tableServiceGroupExists && fastFoodGroupExists)
                break;
        }

        if (tableServiceGroupExists) {
            return GroupServiceMode.TABLE_SERVICE;
        }

        return GroupServiceMode.FAST_FOOD;
    }

    /**
     * Returns the in-memory value from the environment, or null when the property is unknown.
     */
    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static @Nullable String getServerProperty(@Arg("name") @NotNull String name) {
        return RestoServiceLocator.get(RestoEnvironment.class).getProperty(name);
    }

    /**
     * Reads the properties file on every call. When the file lacks the name and loadFromMemory is
     * true, it falls back to the in-memory value; otherwise it returns null. A read failure
     * becomes a displayable error with its cause kept.
     */
    @IgnoreUsageCheck("Было реализовано для RMS-36365, но потом решили вернуться на getServerProperty, пока нигде не используется")
    @Op
    @NotTransacted
    public static @Nullable String getSavedServerProperty(@Arg("name") @NotNull String name, @Arg("loadFromMemory") boolean loadFromMemory) {
        try {
            Properties savedProperties = RestoServiceLocator.get(RestoEnvironment.class).loadPropertiesFromFile();
            String res = savedProperties.getProperty(name);
            if (res == null && loadFromMemory)
                res = getServerProperty(name);
            return res;
        } catch (IOException e) {
            throw DisplayableException.message(RestoServerErrors.FailedToLoadServerSettings).code(Err.RMS_36365_1).cause(e);
        }
    }

    /**
     * Every requested name becomes a key, with a null value when the property is absent, which
     * HashMap allows. Repeated names collapse into one entry.
     */
    @Op
    @NotTransacted
    @ApiVisibleMethod
    public static @NotNull Map<String, String> getServerProperties(@Arg("propertyNames") @NotNull List<String> propertyNames) {
        Map<String, String> result = new HashMap<>();
        for (String propertyName : propertyNames) {
            result.put(propertyName, RestoSetupService.getServerProperty(propertyName));
        }
        return result;
    }

    /**
     * Writes to the file first, then applies in memory. A file failure throws before the runtime
     * is touched. A property that can't change online throws after the file has already been
     * written. With both flags false the call does nothing.
     */
    @Op
    @NotTransacted
    public static void setServerProperty(
            @Arg("name") @NotNull String name,
            @Arg("value") @NotNull String value,
            @Arg("applyImmediate") boolean applyImmediate,
            @Arg("saveToFile") boolean saveToFile
    ) {
        if (saveToFile) {
            RestoEnvironment env = RestoServiceLocator.get(RestoEnvironment.class);
            Properties p = new Properties();
            p.setProperty(name, value);
            try {
                env.saveProperties(p);
            } catch (Exception e) {
                throw DisplayableException.message(RestoServerErrors.FailedToSaveServerSettings).code(Err.RMS_36365_2).cause(e);
            }
        }

        if (applyImmediate) {
            // Если не получилось установить параметр в памяти — предупредить пользователя
            RestoRuntimeManager runtime = RestoServiceLocator.get(RestoRuntimeManager.class);
            if (!runtime.canPropertyChangeOnline(name))
                throw DisplayableException.error(RestoServerErrors.FailedToApplyServerSettings, name);
            runtime.setPropertyOnline(name, value);
        }

    }

    /**
     * Saves all entries to the file in one call, then applies them one by one. Entries applied
     * before a rejected key stay applied, and the ones after it are not set.
     */
    @Op
    @NotTransacted
    public static void setServerProperties(
            @Arg("properties") @NotNull Map<String, String> properties,
            @Arg("applyImmediate") boolean applyImmediate,
            @Arg("saveToFile") boolean saveToFile
    ) {
        if (saveToFile) {
            RestoEnvironment env = RestoServiceLocator.get(RestoEnvironment.class);
            Properties p = new Properties();
            for (Map.Entry<String, String> property: properties.entrySet()) {
                p.setProperty(property.getKey(), property.getValue());
            }
            try {
                env.saveProperties(p);
            } catch (Exception e) {
                throw DisplayableException.message(RestoServerErrors.FailedToSaveServerSettings).code(Err.RMS_36365_2).cause(e);
            }
        }

        if (applyImmediate) {
            // Если не получилось установить параметр в памяти — предупредить пользователя
            RestoRuntimeManager runtime = RestoServiceLocator.get(RestoRuntimeManager.class);
            for (Map.Entry<String, String> property: properties.entrySet()) {
                if (!runtime.canPropertyChangeOnline(property.getKey()))
                    throw DisplayableException.error(RestoServerErrors.FailedToApplyServerSettings, property.getKey());
                runtime.setPropertyOnline(property.getKey(), property.getValue());
            }
        }
    }

    /**
     * Allowed only on a server that is not replicating; otherwise it throws a displayable error.
     * Both values are written to the singleton entity and merged in one save.
     */
    @Op
    public static void setCostCorrectionSettings(@Arg("isDistributeCostCorrections") boolean isDistributeCostCorrection,
                                                 @Arg("costCorrectionCronExpression") @NotNull String cronExpression) {
        if (!ServerInstance.getCurrent().isReplicatingRMS()) {
            CostCorrectionSettings costCorrectionSettings = RestoServiceLocator.get(EntityManager.class).getSingleton(CostCorrectionSettings.class);
            costCorrectionSettings.setDistributeCostCorrections(isDistributeCostCorrection);
            costCorrectionSettings.setCostCorrectionCron(cronExpression);
            costCorrectionSettings.mergeSaveOrUpdate();
        } else {
            throw DisplayableException.error(RestoServerErrors.CannotSetCostCorrectionSettingsOnReplicatingRms,
                    BrandInfo.CHAIN_APP_WIN, BrandInfo.SERVER_INSTANCE);
        }
    }
}
