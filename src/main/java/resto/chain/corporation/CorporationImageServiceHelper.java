/*
 * Applies the image parts of a chain settings request. It sets or clears the chain's icon and
 * background, and saves or deletes signature images of legal-entity employees, writing image data
 * through ImageService. The chain and legal entities are found by scanning the request's entity
 * list. Saving signatures only returns an employee-to-image-id map and leaves assignment to the
 * caller, while deleting clears each employee's signature reference directly. In both signature
 * paths, a role in the request must have an employee and a legal-entity id must match an entity in
 * the list.
 */
package resto.chain.corporation;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.back.images.ImageService;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageRequest;
import resto.chain.corporation.dto.CorporationSettingsRequest;
import resto.chain.corporation.dto.ImageChangeRequest;
import resto.db.ByValue;
import resto.db.Guid;
import resto.db.Transactional;
import resto.rpc.UsesDB;

/**
 * Stateless helper; every method is static.
 */
public class CorporationImageServiceHelper {

    /** Изменение иконки и фонового изображения сети */
    @Transactional
    public static void updateCorporationImages(CorporationSettingsRequest dto) {
        // With several Corporation entries, the last one in the list is used. Without any, nothing
        // changes even if image changes were sent.
        if (dto.getEntities() == null) return;
        Corporation corp = null;
        for (ByValue<CorporatedEntity> value : dto.getEntities()) {
            CorporatedEntity ent = value.value();
            if (ent instanceof Corporation) corp = (Corporation)ent;
        }
        ImageChangeRequest logo = dto.getCorporationIcon();
        ImageChangeRequest backgroundImage = dto.getCorporationBackgroundImage();
        if (corp == null) return;
        if (logo != null) {
            // Deletion stores an image info carrying Guid.EMPTY rather than null. A replacement
            // always gets a fresh id, saved under the source label "Corporation.iconImage", before
            // the chain points to it.
            if (logo.isDeleted()) {
                corp.setIconImage(new SavedImageInfo(Guid.EMPTY));
            } else {
                Guid iconId = Guid.next();
                ImageService.saveOrUpdateImage(new SavedImageRequest(iconId, logo.getNewImage(),
                        String.format("%s.iconImage", Corporation.class.getSimpleName())));
                corp.setIconImage(new SavedImageInfo(iconId));
            }
        }
        if (backgroundImage != null) {
            if (backgroundImage.isDeleted()) {
                corp.setBackgroundImage(new SavedImageInfo(Guid.EMPTY));
            } else {
                Guid backgroundId = Guid.next();
                ImageService.saveOrUpdateImage(new SavedImageRequest(backgroundId, backgroundImage.getNewImage(),
                        String.format("%s.backgroundImage", Corporation.class.getSimpleName())));
                corp.setBackgroundImage(new SavedImageInfo(backgroundId));
            }
        }
    }

    /** Сохранение изображений подписей сотрудников юр.лиц */
    @UsesDB
    public static Map<OfficialEmployee, Guid> saveOfficialEmployeesSignatures(CorporationSettingsRequest dto) {
        // Returns an empty map when there are no entities, no image changes or no legal entities.
        // Each key in the changes map must match a legal entity in the list, otherwise get returns
        // null and the next call throws NullPointerException.
        Map<OfficialEmployee, Guid> employeesSignatureNeedUpdate = new HashMap<>();
        if (dto.getEntities() == null) return employeesSignatureNeedUpdate;
        Map<Guid, Map<OfficialEmployeeRole, ImageChangeRequest>> jPersonImageDtoMap = dto.getJurPersonsImageChanges();
        Map<Guid, JurPerson> jPersons = findJurPersonsOrNull(dto.getEntities());
        if (jPersonImageDtoMap == null || jPersons == null) return employeesSignatureNeedUpdate;
        for (Map.Entry<Guid, Map<OfficialEmployeeRole, ImageChangeRequest>> entry : jPersonImageDtoMap.entrySet()) {
            JurPerson jurPerson = jPersons.get(entry.getKey());
            employeesSignatureNeedUpdate.putAll(saveSignatures(jurPerson.getOfficialEmployees(), entry.getValue(), jurPerson.getId()));
        }
        return employeesSignatureNeedUpdate;
    }

    /** Сохранение подписей сотрудников юр.лица, по роли OfficialEmployeeRole */
    @UsesDB
    public static Map<OfficialEmployee, Guid> saveSignatures(Map<OfficialEmployeeRole, OfficialEmployee> roleEmployeeMap,
                                    Map<OfficialEmployeeRole, ImageChangeRequest> roleImageMap, Guid jurPersonId) {
        Map<OfficialEmployee, Guid> employeesSignatureNeedUpdate = new HashMap<>();
        for (Map.Entry<OfficialEmployeeRole, ImageChangeRequest> entry : roleImageMap.entrySet()) {
            OfficialEmployeeRole role = entry.getKey();
            OfficialEmployee employee = roleEmployeeMap.get(role);
            ImageChangeRequest imageChangeRequest = entry.getValue();
            // Null and deleted requests are skipped here because deleteSignatures handles them.
            // Every role that remains must be present in roleEmployeeMap.
            if (imageChangeRequest == null || imageChangeRequest.isDeleted()) continue;
            // An employee who already has a signature keeps the same image id, so
            // saveOrUpdateImage overwrites the stored image in place. Otherwise a new id is
            // generated.
            Guid id = employee.getSignatureImage() == null
                    ? Guid.next()
                    : employee.getSignatureImage().getImageId();
            String imageSource = String.format("%s[%s].%s[%s].signatureImage",
                    JurPerson.class.getSimpleName(), jurPersonId,
                    OfficialEmployee.class.getSimpleName(), employee.getName());
            ImageService.saveOrUpdateImage(new SavedImageRequest(id, imageChangeRequest.getNewImage(), imageSource));
            // The employee's signature is not changed here; the returned map gives the caller each
            // employee's image id to assign.
            employeesSignatureNeedUpdate.put(employee, id);
        }
        return employeesSignatureNeedUpdate;
    }

    /** Поиск юр. лиц среди списка */
    @Nullable
    public static Map<Guid, JurPerson> findJurPersonsOrNull(Iterable<ByValue<CorporatedEntity>> entities) {
        Map<Guid, JurPerson> jPersons = new HashMap<>();
        for (ByValue<CorporatedEntity> value : entities) {
            CorporatedEntity ent = value.value();
            if (ent instanceof JurPerson) jPersons.put(ent.getId(), (JurPerson) ent);
        }
        // Returns null instead of an empty map, which is why both signature methods check jPersons
        // for null.
        return jPersons.isEmpty() ? null : jPersons;
    }

    /** Удаление изображений подписей сотрудников юр.лиц */
    @Transactional
    public static void deleteOfficialEmployeesSignatures(CorporationSettingsRequest dto) {
        if (dto.getEntities() == null) return;
        Map<Guid, Map<OfficialEmployeeRole, ImageChangeRequest>> jPersonImageDtoMap = dto.getJurPersonsImageChanges();
        Map<Guid, JurPerson> jPersons = findJurPersonsOrNull(dto.getEntities());
        // Same lookup and same precondition as the save path: each changed legal-entity id must be
        // among the entities.
        if (jPersonImageDtoMap == null || jPersons == null) return;
        for (Map.Entry<Guid, Map<OfficialEmployeeRole, ImageChangeRequest>> entry : jPersonImageDtoMap.entrySet()) {
            JurPerson jurPerson = jPersons.get(entry.getKey());
            deleteSignatures(jurPerson.getOfficialEmployees(), entry.getValue());
        }
    }

    /** Удаление подписей сотрудников юр.лица, если изображение подлежит удалению */
    @Transactional
    public static void deleteSignatures(Map<OfficialEmployeeRole, OfficialEmployee> roleEmployeeMap,
                                              Map<OfficialEmployeeRole, ImageChangeRequest> roleImageMap) {
        for (Map.Entry<OfficialEmployeeRole, ImageChangeRequest> entry : roleImageMap.entrySet()) {
            OfficialEmployeeRole role = entry.getKey();
            OfficialEmployee employee = roleEmployeeMap.get(role);
            ImageChangeRequest imageChangeRequest = entry.getValue();
            // Acts only on requests marked deleted for employees who have a signature. The stored
            // image is deleted first, then the employee's reference is cleared.
            if (imageChangeRequest == null || !imageChangeRequest.isDeleted()
                    || employee.getSignatureImage() == null) continue;
            ImageService.deleteImage(employee.getSignatureImage().getImageId());
            employee.setSignatureImage(null);
        }
    }
}
