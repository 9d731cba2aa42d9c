/*
 * Exception for assembly-chart failures that carries an AssemblyChartSaveResult alongside its
 * message, so catch sites can read it via getResult.
 */
package resto.back.store;

import resto.RestoException;

public class AssemblyChartException extends RestoException {

    private AssemblyChartSaveResult result;

    public AssemblyChartException(String message, AssemblyChartSaveResult result) {
        super(message);
        this.result = result;
    }

    public AssemblyChartSaveResult getResult() {
        return result;
    }
}
