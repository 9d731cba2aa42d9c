/*
 * This filter decides which SavedImage records go to a replication target. Within one replication
 * context, a set is built of the image ids still referenced by non-deleted users, products,
 * product groups and external hierarchies. For a target that is not a chain node, the set also
 * takes the signatures of officials of the department's legal entity and the pictures on the
 * department's assembly charts. Images in the set are replicated. Any other image is skipped for a
 * chain target and sent as deleted to any other target.
 */
package resto.chain.corporation.compatibility;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.images.SavedImageInfo;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductsAssemblyChartService;
import resto.back.store.api.ExternalHierarchy;
import resto.back.store.api.ExternalHierarchyTreeEntity;
import resto.back.store.api.ExternalHierarchyTreeEntityImage;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.chain.corporation.OfficialEmployee;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class SavedImageFilter extends AbstractDataProcessor<SavedImage> {
    /**
     * Builds the id set for a context. It is handed to getContextLocal with this processor as key,
     * so all images in the same context share it. Being a HashSet, it counts an image used by both
     * a product and its group only once.
     */
    private final Function<ReplicationContext, Collection<Guid>> replicableImagesSetFactory = (context) -> {
        Set<Guid> imageIds = Sets.newHashSet();

        ServerNode target = context.getSourceTargetPair().getTarget();
        // Department-specific images are gathered only for non-chain targets, using the target's
        // RMS department.
        if(!target.isChainNode()) {
            DepartmentEntity rmsDepartment = target.getRmsDepartment();
            imageIds.addAll(getFaximileImageIds(rmsDepartment));
            imageIds.addAll(getAssemblyChartImagesIds(rmsDepartment));
        }

        // These categories are added for every target, chain or not.
        imageIds.addAll(getUserPhotoIds());
        imageIds.addAll(getExternalImagesIds());
        imageIds.addAll(getProductFrontImageIds());
        imageIds.addAll(getProductGroupImageIds());

        return imageIds;
    };

    @SuppressWarnings("unused")
    protected SavedImageFilter() {
        super(SavedImage.class);
    }

    private static Collection<Guid> getUserPhotoIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Set<Guid> result = Sets.newHashSet();
        // Only non-deleted users are read, so a deleted user's photo keeps its image out of the
        // set unless something else references it.
        for (User user : em.getAllNotDeletedCopy(User.class)) {
            SavedImageInfo photoId = user.getPhoto();
            if (photoId != null) {
                result.add(photoId.getImageId());
            }
        }

        return result;
    }

    private static Collection<Guid> getProductFrontImageIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Set<Guid> result = Sets.newHashSet();
        for (Product product : em.getAllNotDeletedCopy(Product.class)) {
            SavedImageInfo frontImage = product.getFrontImage();
            if (frontImage != null) {
                result.add(frontImage.getImageId());
            }
        }

        return result;
    }

    private static Collection<Guid> getProductGroupImageIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Collection<Guid> result = Sets.newHashSet();
        em.getAllNotDeletedCopy(ProductGroup.class).forEach(productGroup -> {
            if(productGroup.getFrontImage() != null) {
                result.add(productGroup.getFrontImage().getImageId());
            }
        });

        return result;
    }

    private static Collection<Guid> getFaximileImageIds(CorporatedEntity targetDepartment) {
        Set<Guid> result = Sets.newHashSet();

        CorporatedEntity parent = targetDepartment.getParent();
        // Signatures come only when the department's direct parent is a JurPerson; any other
        // parent yields an empty set.
        if (parent instanceof JurPerson) {
            Collection<OfficialEmployee> officialEmployees = ((JurPerson) parent).getOfficialEmployees().values();
            for (OfficialEmployee officialEmployee : officialEmployees) {
                SavedImageInfo signatureImage = officialEmployee.getSignatureImage();
                if (signatureImage != null) {
                    result.add(signatureImage.getImageId());
                }
            }
        }

        return result;
    }

    private static Collection<Guid> getExternalImagesIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Set<Guid> result = Sets.newHashSet();
        for (ExternalHierarchy externalHierarchy : em.getAllNotDeletedCopy(ExternalHierarchy.class)) {
            // Every image attached to any node of each non-deleted external hierarchy is
            // collected.
            for (ExternalHierarchyTreeEntity hierarchyTreeEntity : externalHierarchy.getHierarchy()) {
                for (ExternalHierarchyTreeEntityImage image : hierarchyTreeEntity.getImages()) {
                    result.add(image.getImage().getImageId());
                }
            }
        }

        return result;
    }

    private static Collection<Guid> getAssemblyChartImagesIds(@NotNull DepartmentEntity department) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Collection<Guid> result = Sets.newHashSet();
        // Takes every chart returned for the department between the entity manager's period start
        // date and DateUtils.MAX_DATE; charts without a picture add nothing.
        ProductsAssemblyChartService.getAllAssemblyChartsIntersection(em.getPeriodStartDate(), DateUtils.MAX_DATE, department)
                .forEach((product, charts) -> {
                    charts.forEach(chart -> {
                        if(chart.getPicture() != null ) {
                            result.add(chart.getPicture().getImageId());
                        }
                    });
                });

        return result;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SavedImage image, ReplicationContext replicationContext) {
        // Fetches the set stored in the context, or builds it with the factory above.
        Collection<Guid> replicableImages = replicationContext.getContextLocal(this, replicableImagesSetFactory);

        // For example, an image no longer referenced is NOT_REPLICATE for a chain target but
        // REPLICATE_AS_DELETED for a non-chain target, so the latter receives it marked as
        // deleted.
        return replicableImages.contains(image.getId())
                ? EntityReplicationAction.REPLICATE
                : (replicationContext.getSourceTargetPair().getTarget().isChainNode()
                    ? EntityReplicationAction.NOT_REPLICATE
                    : EntityReplicationAction.REPLICATE_AS_DELETED);
    }
}
