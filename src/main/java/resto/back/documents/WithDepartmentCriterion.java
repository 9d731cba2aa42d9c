package resto.back.documents;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;

/**
 * Интерфейс определяет расширение фильтра документов для фильтра по отделениям.
 *
 * @param <T> - тип документа
 */
public interface WithDepartmentCriterion<T> {

    /**
     * Возвращает критерий запроса документов для заданных отделений.
     *
     * @param documentClass    класс документа
     * @param departmentFilter допустимые отделения, соответствующие текущему задаваемому фильтру по
     *                         отделениям
     * @return если null, то документ будет проигнорирован относительно текущего фильтра
     */
    @Nullable
    Criterion getDepartmentsCriterion(@NotNull Class<?> documentClass, @NotNull Collection<DepartmentEntity> departmentFilter);

    /**
     * Возвращает отделения документа.
     *
     * @param document документ
     * @return null, если ни одно поле не соответствует отделению, иначе список отделений документа
     */
    @Nullable
    Collection<? extends DepartmentEntity> getDepartments(T document);
}
