/*
 * Wraps an entity passed by value so it can be saved or updated through the object-creation path,
 * typed as ObjectType.BY_VALUE. saveOrUpdateWrappedEntity first checks the wrapped value against a
 * fixed set of allowed types and throws RestoException for any other type. Only after that check
 * does it pass the container to EntityUtil.saveOrUpdateEntity.
 */
package resto.frontnet;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.PersistedEntity;
import resto.front.card.DiscountCard;

/**
 * Обертка для сохранения или обновления объекта, переданного по значению.
 * Допускаются только типы из белого списка.
 */
@DataClass
public class ByValueSaveOrUpdateEntity<T extends PersistedEntity> extends ObjectCreatorEntity {
    /**
     * The set holds only DiscountCard. The check uses isInstance, so subclasses of a listed type
     * also pass.
     */
    private static final Set<Class<? extends PersistedEntity>> ENTITIES_WHITE_LIST = Stream
            .of(DiscountCard.class)
            .collect(Collectors.toSet());

    @NotNull
    private ByValue<T> container;

    protected ByValueSaveOrUpdateEntity() {
        this.container = null;
    }

    public ByValueSaveOrUpdateEntity(@NotNull ByValue<T> container) {
        // The wrapped value's id is used both as this entity's id and as objectId, so
        // container.value() must be non-null here.
        super(container.value().getId(), ObjectType.BY_VALUE, container.value().getId());
        this.container = container;
    }

    public void saveOrUpdateWrappedEntity() {
        // проверяем, что сущность, которую хотят сохранить/обновить находится в списке разрешенных
        if (ENTITIES_WHITE_LIST.stream().noneMatch(type -> type.isInstance(container.value()))) {
            throw RestoException.format(
                    "%s is not on the white list of types that are allowed to be created using %s: %s",
                    container.getClass().getCanonicalName(), ByValueSaveOrUpdateEntity.class.getSimpleName(), ENTITIES_WHITE_LIST
            );
        }

        EntityUtil.saveOrUpdateEntity(container);
    }
}
