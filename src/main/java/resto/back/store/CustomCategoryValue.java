/*
 * A named, localizable category value that always belongs to one CustomCategoryList. It is cached
 * as a root entity and loaded through PersistedEntityLoader. The list reference is persisted
 * through a reference entity type and must not be null.
 */
package resto.back.store;

import com.google.common.base.Function;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomCategoryValue extends LocalizableNamePersistedEntity {

  /**
   * Maps a value to its owning list, so Guava collection helpers can turn values into their lists.
   */
  public static final Function<CustomCategoryValue, CustomCategoryList> FUNCTION_CATEGORY_LIST = new Function<CustomCategoryValue, CustomCategoryList>() {
    @Override
    public CustomCategoryList apply(CustomCategoryValue value) {
      return value.getCategoryList();
    }
  };

  @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
  @NotNull
  @org.jetbrains.annotations.NotNull
  private CustomCategoryList categoryList;

  @ConstructorWithoutArgs
  protected CustomCategoryValue() {
  }

  public CustomCategoryValue(@org.jetbrains.annotations.NotNull CustomCategoryList categoryList, @org.jetbrains.annotations.NotNull String name) {
    // Each value built with this constructor gets a fresh id from Guid.next() instead of taking
    // one from the caller.
    super(Guid.next(), name);
    this.categoryList = categoryList;
  }

  @org.jetbrains.annotations.NotNull
  public CustomCategoryList getCategoryList() {
    return categoryList;
  }

  public void setCategoryList(@org.jetbrains.annotations.NotNull CustomCategoryList categoryList) {
    this.categoryList = categoryList;
  }

}
