package resto.config;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.back.store.ProductGroup;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

@RootCachedEntity(loader = PersistedEntityLoader.class)
/**
 * Справочник концепций
 */
public class Conception extends LocalizableNamePersistedEntity implements WithCode {
    /**
     * Maps a concept to its code; a null input throws NullPointerException from getCode().
     */
    public static final Function<Conception, String> FUNCTION_CODE = new Function<Conception, String>() {
        /**
         * Applies this function to the given argument.
         *
         * @param input the function argument
         * @return the function result
         */
        @Override
        public String apply(Conception input) {
            return input.getCode();
        }
    };

    /**
     * True both for null and for the predefined NO_CONCEPTION entity, so an unset concept and an
     * explicit "no concept" are treated alike.
     */
    public static final Predicate<Conception> PREDICATE_IS_NO_CONCEPTION = new Predicate<Conception>() {
        /**
         * <p>Checks if this concept is not specified </p>
         */
        @Override
        public boolean apply(Conception input) {
            return isNoConception(input);
        }
    };

    @Updatable
    private String code;

    @Updatable
    @NotNull
    private List<ProductGroup> productGroups = new ArrayList<ProductGroup>();

    protected Conception() { }

    /**
     * Constructs a new concept and saves it.
     */
    public Conception(Guid id, String code, String name) {
        super(id, name);
        this.code = code;
        // Saves at once; the LocalizedMessages constructor below does not call save().
        this.save();
    }

    public Conception(Guid id, LocalizedMessages resourceId, String code) {
        super(id, resourceId);
        this.code = code;
    }

    /**
     * Returns the product groups associated with this concept.
     */
    @org.jetbrains.annotations.NotNull
    public List<ProductGroup> getProductGroups() {
        // Returns the field itself, not a copy, so changes to the list skip updating() and
        // update().
        return productGroups;
    }

    /**
     * Description: {@link #getProductGroups () getProductGroups}
     */
    public void setProductGroups(@org.jetbrains.annotations.NotNull List<ProductGroup> productGroups) {
        // The assignment sits between updating() and update(); keep that order in every setter.
        updating();
        this.productGroups = productGroups;
        update();
    }

    public String getCode() {
        return code;
    }

    /**
     * Description: {@link #getCode () getCode}
     */
    public void setCode(String code) {
        updating();
        this.code = code;
        update();
    }
	
	/**
	  * Проверяет, является ли концепт не указана
	  */
	 private static boolean isNoConception(Conception input) {
        // The null check comes first, so getId() is never called on null.
        return input == null || input.getId().equals(PredefinedGuids.NO_CONCEPTION.getId());
    }

}
