package resto.config;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.EmptyObjectEventListener;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfoUtils;

/**
 * Слушатель, проверяющий что удаляемая концепция не используется в:
 * <li> точках продаж;
 * <li> подразделениях.
 */
public class ConceptionsListener extends EmptyObjectEventListener<Conception> {
    @Override
    //Вызывается, когда выполняется удаление из базы.
    public void onDeleted(Conception entity) {
        assertNoReferences(entity);
    }

    /**
     * Проверяет, что заданная концепция не используется в других точках продаж и подразделениях. 
     * Если хоть одна ссылка найдена - бросает исключение с перечислением точек продаж и подразделений.
     * Если все условия выполняются,ничего не делает.
     * 
     * */
    private static void assertNoReferences(@NotNull Conception conception) {
        // Both checks write into one SimpleValidationInfo before the single assertion, so one
        // exception can list every point of sale and department at once.
        final SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        validateNoPosReferences(validationInfo, conception);
        validateNoDepartmentReferences(validationInfo, conception);
        // Throws if either check added an error; otherwise the delete goes on with no effect here.
        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    /**
     * Проверяет, что заданная концепция не используется в ТОЧКАХ ПРОДАЖ.
     * Если заданная концепция используется - в validationInfo добавляет ошибку с перечислением точек продаж в которых используется указанная концепция.
     * Не делает этого в противном случае.
     */
    private static void validateNoPosReferences(@NotNull SimpleValidationInfo validationInfo,
                                                @NotNull Conception conception) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Only points of sale that are not deleted are checked.
        List<PointOfSale> posList = entityManager.getAllNotDeletedCopy(PointOfSale.class);

        Collection<String> posReferences = Lists.newArrayList();
        for (PointOfSale pos : posList) {
            // The concept being deleted is the receiver, so a point of sale with a null concept
            // simply does not match.
            if (conception.equals(pos.getConception())) {
                // Names are collected for the error message; duplicate names are kept as they are.
                posReferences.add(pos.getName());
            }
        }

        validationInfo.tryAddErrors(posReferences,
                LocalizationUtil.getMessage(RestoServerErrors.ConceptIsUsedInFollowingPointsOfSale));
    }

    /**
     * Проверяет, что заданная концепция не используется в ПОДРАЗДЕЛЕНИЯХ(Institutions).
     * Если заданная концепция используется - в validationInfo добавляет ошибку с перечислением инстиуций, в которых используется указанная концепция.
     * Не делает этого в противном случае.
     */
    private static void validateNoDepartmentReferences(@NotNull SimpleValidationInfo validationInfo,
                                                       @NotNull Conception conception) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Only departments that are not deleted are checked.
        final List<Department> deps = entityManager.getAllNotDeletedCopy(Department.class);

        final Collection<String> depReferences = Lists.newArrayList();
        for (Department dep : deps) {
            // A department whose concept collection is null is skipped instead of throwing.
            if (dep.getConceptions() != null && dep.getConceptions().contains(conception)) {
                depReferences.add(dep.getName());
            }
        }
        validationInfo.tryAddErrors(depReferences,
                LocalizationUtil.getMessage(RestoServerErrors.ConceptIsUsedInFollowingInstitutions));
    }
}
