package resto.back.accounting.dao.pnl;

import resto.db.DataClass;

/**
 * This represents sql field selection types for ОПиУ report calculation.
 */
@DataClass
public enum PnLSelectionType {
    DATE,
    DEPARTMENT,
    CONCEPTION
}
