package resto.back.store;

import resto.db.DataClass;

/**
 * Классификатор единиц измерения, к которым можно свести все остальные
 * единицы измерения.
 * <p/>
 * PIECES - категория единиц тривиального счета.
 */
@DataClass
public enum SystemMeasureUnit {

    /**
     * These are the base units that every other unit reduces to.
     */
    KG,
    LT,
    PIECES,
    PORTION
}
