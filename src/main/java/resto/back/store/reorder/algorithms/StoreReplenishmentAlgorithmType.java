/*
 * Maps each reorder method to the algorithm class that implements it; each constant overrides
 * getAlgorithmByType to build a new instance.
 */
package resto.back.store.reorder.algorithms;

import org.apache.commons.lang3.NotImplementedException;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum StoreReplenishmentAlgorithmType implements LocalizableName {
    /**
     * A fresh instance per call matters because the algorithm keeps its per-call state in fields.
     */
    MAX("До максимального уровня") {
        @Override
        public StoreReplenishmentAlgorithm getAlgorithmByType() {
            return new MaxAlgorithm();
        }
    },

    PREV("По последнему поступлению") {
        @Override
        public StoreReplenishmentAlgorithm getAlgorithmByType() {
            return new PreviousAlgorithm();
        }
    },
    AVERAGE("По средним продажам") {
        @Override
        public StoreReplenishmentAlgorithm getAlgorithmByType() {
            return new AverageAlgorithm();
        }
    };

    StoreReplenishmentAlgorithmType(String name) {
    }

    /**
     * Reached only by a constant without its own override; each of the three constants shown
     * overrides it.
     */
    public StoreReplenishmentAlgorithm getAlgorithmByType(){
        throw new NotImplementedException("This method should be overriden");
    }
}
