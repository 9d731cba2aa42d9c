/*
 * Cached persisted entity for a survey question, with an updatable name and an updatable survey
 * type. toString returns only the name, so two items that differ only in type print the same.
 */
package resto.front.survey;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Пункт анкеты (вопрос, по которому гость ставит оценку).
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class SurveyItem extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Defaults to COMMON, so a newly constructed item does not start with a null type.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private SurveyType type = SurveyType.COMMON;

    /**
     * name stays null until it is populated.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public SurveyItem() {
    }

    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    public @org.jetbrains.annotations.NotNull SurveyType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
