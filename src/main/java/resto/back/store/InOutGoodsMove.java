/*
 * Incoming and outgoing goods movement kept per product, as a map from Product to InOutItem that
 * starts as an empty HashMap. The getter returns the live map, and the setter replaces it with the
 * given reference.
 */
package resto.back.store;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

/**
 * Приход и расход товаров по продуктам.
 */
@DataClass
public class InOutGoodsMove {

    @NotNull
    private Map<Product, InOutItem> inOutProducts = new HashMap<>();
        
    public Map<Product, InOutItem> getInOutProducts(){
        return inOutProducts;
    }

    public void setInOutProducts( Map<Product, InOutItem> inOutProducts){
        this.inOutProducts = inOutProducts;
    }

}
