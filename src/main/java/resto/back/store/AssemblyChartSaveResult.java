/*
 * Outcome of saving an assembly chart: OK, self reference, or cyclic reference carrying the
 * products in the cycle. OK and SELF_REFERENCE are shared constants; cyclic results come from
 * cyclicReference, and assertOK turns any non-OK result into an AssemblyChartException.
 */
package resto.back.store;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import resto.db.DataClass;

@DataClass
public class AssemblyChartSaveResult {
    public static final AssemblyChartSaveResult OK = new AssemblyChartSaveResult(AssemblyChartSaveStatus.OK);
    public static final AssemblyChartSaveResult SELF_REFERENCE = new AssemblyChartSaveResult(AssemblyChartSaveStatus.SELF_REFERENCE);

    public static AssemblyChartSaveResult cyclicReference(Product ... cycle){
        return new AssemblyChartSaveResult(cycle);
    }

    private AssemblyChartSaveStatus status;
    private List<Product> cycle = null;

    protected AssemblyChartSaveResult() {}
    private AssemblyChartSaveResult(AssemblyChartSaveStatus status){
        // Only statuses without a cycle list belong here; the assertion runs only with assertions
        // enabled.
        assert(status != AssemblyChartSaveStatus.CYCLIC_REFERENCE);
        this.status = status;

    }
    private AssemblyChartSaveResult(Product ... cycle){
        this.status = AssemblyChartSaveStatus.CYCLIC_REFERENCE;
        // Copied into a LinkedList because Arrays.asList is fixed-size and addCycleItem inserts at
        // the head.
        this.cycle = new LinkedList<>();
        this.cycle.addAll(Arrays.asList(cycle));
    }

    public AssemblyChartSaveStatus getStatus() {
        return status;
    }

    public List<Product> getCycle() {
        return cycle;
    }
    public void addCycleItem(Product product){
        // Cycle is null for OK and SELF_REFERENCE, so the shared constants are never changed here.
        if(cycle != null){
            // Prepends, e.g. [B, C] becomes [A, B, C] after adding A.
            cycle.add(0,product);
        }
    }
    public void assertOK() throws AssemblyChartException{
        switch (status){
            case OK:
            {
                return;
            }
            case SELF_REFERENCE:
            {
                throw new AssemblyChartException("Self reference",this);
            }
            case CYCLIC_REFERENCE:
            {
                throw new AssemblyChartException("Cyclic reference: " + cycle,this);
            }
            default:
            {
                throw new AssemblyChartException("Unknown status: " + status,this);
            }
        }
    }
}
