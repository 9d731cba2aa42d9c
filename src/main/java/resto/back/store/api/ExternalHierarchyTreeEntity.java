/*
 * Base for entries of the external hierarchy, carrying an id, a sort order, an optional parent id,
 * descriptive text fields and a list of images. The group and product subclasses add their own
 * data. All entries sit in one list on the hierarchy, which reads each entry's images to gather
 * image ids.
 */
package resto.back.store.api;

import com.google.common.collect.Lists;

import java.util.List;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
public abstract class ExternalHierarchyTreeEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @NotNull
    private int order;

    @Nullable
    private Guid parentId;

    @Nullable
    private String additionalInfo;


    /**
     * These text fields are nullable and have no setters in this class, so callers must handle
     * null from every getter below.
     */
    @DefaultNull
    @Nullable
    private String seoDescription;

    @DefaultNull
    @Nullable
    private String seoText;

    @DefaultNull
    @Nullable
    private String seoKeywords;

    @DefaultNull
    @Nullable
    private String seoTitle;

    @DefaultNull
    @Nullable
    private String name;

    @DefaultNull
    @Nullable
    private String description;

    @DefaultNull
    @Nullable
    private String tags;

    /**
     * Final and mutated in place: getImages hands out this same list, so images are added or
     * removed through it, and the hierarchy reads it when collecting image ids.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<ExternalHierarchyTreeEntityImage> images = Lists.newArrayList();



    @org.jetbrains.annotations.NotNull public Guid getId() {
        return id;
    }

    /**
     * The id is the only field in this class that has a setter.
     */
    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }


    /**
     * Используется для сохранения порядка вложенных групп и продуктов
     */
    public int getOrder() {
        return order;
    }



    @Nullable public Guid getParentId() {
        return parentId;
    }


    /**
     * Для дополнительных данных.
     */
    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Nullable
    public String getTags() {
        return tags;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalHierarchyTreeEntityImage> getImages() {
        return images;
    }

    @Nullable
    public String getSeoDescription() {
        return seoDescription;
    }

    @Nullable
    public String getSeoText() {
        return seoText;
    }

    @Nullable
    public String getSeoKeywords() {
        return seoKeywords;
    }

    @Nullable
    public String getSeoTitle() {
        return seoTitle;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }
}
