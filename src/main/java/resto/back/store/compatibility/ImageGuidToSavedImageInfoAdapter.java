/*
 * Converts image references in replicated entity XML between two shapes: a bare guid stored
 * directly in a tag, and a tag that holds the guid in a nested "imageId" property. upgrade and
 * downgrade switch on the concrete class name, pick the tag pairs for that class, and call
 * moveIdToInnerTag or moveIdToOuterTag on the entity or on nested values such as product images,
 * hierarchy groups, employee records and section objects. Each returns true when at least one tag
 * was found and rewritten, so the caller can tell whether the XML changed. The same class set is
 * reported for both directions.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ImageGuidToSavedImageInfoAdapter implements ModelChangeAdapter {

    /**
     * Concrete class names this adapter handles, returned for both upgrade and downgrade; each
     * name needs a matching case in both switches, or it falls to the default branch and nothing
     * is changed.
     */
    private static final Set<String> CLASSES = Sets.newHashSet(
            "Product",
            "ProductGroup",
            "User",
            "JurPerson",
            "Corporation",
            "Department",
            "CafeSetup",
            "RestaurantSectionSchema",
            "ExternalHierarchy",
            "AssemblyChart"
    );

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Dispatch is by exact concrete class name, so an entity of an unlisted subclass reaches
        // the default branch and returns false.
        switch (entity.getConcreteClassName()) {
            case "ProductGroup":
            case "Product": {
                // Both conversions are stored in locals before combining, so the images collection
                // is converted even when the front image already changed; writing the two calls
                // inline with || would skip the second one.
                final boolean isFrontImageUpdated = moveIdToInnerTag(entity, "frontImageId", "frontImage");
                final boolean isImagesUpdated = upgradeImagesCollection(entity);
                return isFrontImageUpdated || isImagesUpdated;
            }
            case "AssemblyChart": {
                return moveIdToInnerTag(entity, "picture", "picture");
            }
            case "ExternalHierarchy": {
                final XMLValue hierarchyXml = entity.tryGetProperty("hierarchy");
                // A hierarchy that is absent or explicitly null has nothing to convert; otherwise
                // each element of its collection gets the same "images" conversion as a product.
                if (hierarchyXml != null && !hierarchyXml.isNull()) {
                    boolean isAnyProductUpdated = false;
                    final List<XMLValue> productGroupListXml = hierarchyXml.getCollectionValue();
                    for (XMLValue xmlValue : productGroupListXml) {
                        final boolean isProductImagesUpdated = upgradeImagesCollection(xmlValue);
                        // The call result is taken first and then OR-ed into the flag, so every
                        // group is visited regardless of earlier results.
                        isAnyProductUpdated = isAnyProductUpdated || isProductImagesUpdated;
                    }
                    return isAnyProductUpdated;
                }
                return false;
            }
            case "User": {
                return moveIdToInnerTag(entity, "photoId", "photo");
            }
            case "JurPerson": {
                final XMLValue officialEmployeesXml = entity.tryGetProperty("officialEmployees");
                boolean isEntityUpdated = false;
                // officialEmployees is a map, and only its values (the employee records) are
                // rewritten; a JurPerson without the property returns false.
                if (officialEmployeesXml != null) {
                    final Map<XMLValue, XMLValue> mapValue = officialEmployeesXml.getMapValue();
                    for (XMLValue employeeXml : mapValue.values()) {
                        final boolean isEmployeeUpdated = moveIdToInnerTag(employeeXml, "signatureImageId", "signatureImage");
                        isEntityUpdated = isEntityUpdated || isEmployeeUpdated;
                    }
                }
                return isEntityUpdated;
            }
            case "Corporation": {
                final boolean isBackgroundChanged = moveIdToInnerTag(entity, "backgroundId", "backgroundImage");
                final boolean isIconChanged = moveIdToInnerTag(entity, "iconId", "iconImage");
                return isBackgroundChanged || isIconChanged;
            }
            case "Department": {
                return moveIdToInnerTag(entity, "backgroundId", "background");
            }
            case "CafeSetup": {
                return moveIdToInnerTag(entity, "restoImageID", "restoImage");
            }
            case "RestaurantSectionSchema": {
                final boolean isRenderedImageUpdated = moveIdToInnerTag(entity, "renderedImageId", "renderedImage");
                boolean isObjectsUpdated = false;
                final XMLValue objectsXml = entity.tryGetProperty("objects");
                if (objectsXml != null) {
                    final List<XMLValue> objectXmlList = objectsXml.getCollectionValue();
                    for (XMLValue objectXml : objectXmlList) {
                        // Only objects whose concrete class is RestaurantSectionImage carry an
                        // image tag, so other section objects are left untouched.
                        if ("RestaurantSectionImage".equals(objectXml.getConcreteClassName())) {
                            final boolean isSectionImageUpdated = moveIdToInnerTag(objectXml, "imageID", "image");
                            isObjectsUpdated = isObjectsUpdated || isSectionImageUpdated;
                        }
                    }
                }
                return isRenderedImageUpdated || isObjectsUpdated;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Mirror of upgrade: the same class cases with old and new tag names swapped, restoring
        // bare guid tags.
        switch (entity.getConcreteClassName()) {
            case "ProductGroup":
            case "Product": {
                final boolean isFrontImageUpdated = moveIdToOuterTag(entity, "frontImage", "frontImageId");
                final boolean isImagesUpdated = downgradeImagesCollection(entity);
                return isFrontImageUpdated || isImagesUpdated;
            }
            case "AssemblyChart": {
                return moveIdToOuterTag(entity, "picture", "picture");
            }
            case "ExternalHierarchy": {
                final XMLValue hierarchyXml = entity.tryGetProperty("hierarchy");
                // Absent or null hierarchy returns false; otherwise each group's images are
                // flattened back.
                if (hierarchyXml != null && !hierarchyXml.isNull()) {
                    boolean isAnyProductUpdated = false;
                    final List<XMLValue> productGroupListXml = hierarchyXml.getCollectionValue();
                    for (XMLValue xmlValue : productGroupListXml) {
                        final boolean isProductImagesUpdated = downgradeImagesCollection(xmlValue);
                        isAnyProductUpdated = isAnyProductUpdated || isProductImagesUpdated;
                    }
                    return isAnyProductUpdated;
                }
                return false;
            }
            case "User": {
                return moveIdToOuterTag(entity, "photo", "photoId");
            }
            case "JurPerson": {
                final XMLValue officialEmployeesXml = entity.tryGetProperty("officialEmployees");
                // Same map-value traversal as in upgrade, moving each signature guid back out of
                // its nested property.
                if (officialEmployeesXml != null) {
                    final Map<XMLValue, XMLValue> mapValue = officialEmployeesXml.getMapValue();
                    boolean isEntityUpdated = false;
                    for (XMLValue employeeXml : mapValue.values()) {
                        final boolean isSignatureChanged = moveIdToOuterTag(employeeXml, "signatureImage", "signatureImageId");
                        isEntityUpdated = isEntityUpdated || isSignatureChanged;
                    }
                    return isEntityUpdated;
                }
                return false;
            }
            case "Corporation": {
                final boolean isBackgroundUpdated = moveIdToOuterTag(entity, "backgroundImage", "backgroundId");
                final boolean isIconUpdated = moveIdToOuterTag(entity, "iconImage", "iconId");
                return isBackgroundUpdated || isIconUpdated;
            }
            case "Department": {
                return moveIdToOuterTag(entity, "background", "backgroundId");
            }
            case "CafeSetup": {
                return moveIdToOuterTag(entity, "restoImage", "restoImageID");
            }
            case "RestaurantSectionSchema": {
                final boolean isRenderedImageUpdated = moveIdToOuterTag(entity, "renderedImage", "renderedImageId");
                boolean isObjectsUpdated = false;
                final XMLValue objectsXml = entity.tryGetProperty("objects");
                if (objectsXml != null) {
                    final List<XMLValue> objectXmlList = objectsXml.getCollectionValue();
                    for (XMLValue objectXml : objectXmlList) {
                        if ("RestaurantSectionImage".equals(objectXml.getConcreteClassName())) {
                            final boolean isSectionImageUpdated = moveIdToOuterTag(objectXml, "image", "imageID");
                            isObjectsUpdated = isObjectsUpdated || isSectionImageUpdated;
                        }
                    }
                }
                return isRenderedImageUpdated || isObjectsUpdated;
            }
            default:
                return false;
        }
    }

    // Renames the tag and moves its guid value into a nested "imageId" property
    private boolean moveIdToInnerTag(XMLValue xmlValue, String oldTagName, String newTagName) {
        // The tag under its old name is looked up; if it is missing, the entity is left as is and
        // false is returned.
        final XMLValue imageXml = xmlValue.tryGetProperty(oldTagName);
        if (imageXml != null) {
            // The guid is read before renaming and clearing, because clearValue drops the tag's
            // content. For example, frontImageId holding guid G becomes frontImage containing
            // imageId = G.
            final Guid imageId = imageXml.getGuidValue();
            imageXml.rename(newTagName);
            // A tag with no guid is still renamed and still counts as updated, but gets no nested
            // imageId.
            if (imageId != null) {
                imageXml.clearValue();
                final XMLValue imageIdXml = imageXml.createProperty("imageId");
                imageIdXml.setGuidValue(imageId);
            }
            return true;
        }
        return false;
    }

    // Renames the tag and replaces its content with the guid from the nested "imageId" property
    private boolean moveIdToOuterTag(XMLValue xmlValue, String oldTagName, String newTagName) {
        final XMLValue imageXml = xmlValue.tryGetProperty(oldTagName);
        if (imageXml != null) {
            // The rename happens first, so even a tag without a nested guid ends up under the new
            // name and true is returned.
            imageXml.rename(newTagName);
            final XMLValue imageIdXml = imageXml.tryGetProperty("imageId");
            // The nested guid is copied to a local before clearValue wipes the tag content, then
            // written directly into the tag. For example, image containing imageId = G becomes
            // imageId holding G.
            if (imageIdXml != null && !imageIdXml.isNull()) {
                final Guid imageId = imageIdXml.getGuidValue();
                imageXml.clearValue();
                imageXml.setGuidValue(imageId);
            }
            return true;
        }
        return false;
    }

    /**
     * Converts each element of an entity's "images" collection, renaming its "imageId" tag to
     * "image" with a nested imageId; returns true if any element had the tag.
     */
    private boolean upgradeImagesCollection(@NotNull XMLValue xmlValue) {
        boolean isImagesUpdated = false;
        final XMLValue imagesXml = xmlValue.tryGetProperty("images");
        if (imagesXml != null && !imagesXml.isNull()) {
            final List<XMLValue> imagesList = imagesXml.getCollectionValue();
            for (XMLValue productImageXml : imagesList) {
                final boolean isUpdated = moveIdToInnerTag(productImageXml, "imageId", "image");
                isImagesUpdated = isUpdated || isImagesUpdated;
            }
        }
        return isImagesUpdated;
    }

    /**
     * Reverses upgradeImagesCollection by renaming each element's "image" tag back to "imageId"
     * with the bare guid.
     */
    private boolean downgradeImagesCollection(@NotNull XMLValue entity) {
        boolean isImagesUpdated = false;
        final XMLValue imagesXml = entity.tryGetProperty("images");
        if (imagesXml != null && !imagesXml.isNull()) {
            final List<XMLValue> imagesList = imagesXml.getCollectionValue();
            for (XMLValue productImageXml : imagesList) {
                final boolean isUpdated = moveIdToOuterTag(productImageXml, "image", "imageId");
                isImagesUpdated = isUpdated || isImagesUpdated;
            }
        }
        return isImagesUpdated;
    }

    @Override
    @NotNull
    public String getChangeId() {
        // Identifier under which this conversion is registered; it matches the class name.
        return "ImageGuidToSavedImageInfoAdapter";
    }
}
