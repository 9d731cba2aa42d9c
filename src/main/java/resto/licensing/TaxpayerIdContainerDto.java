/*
 * Carries a collection of taxpayer id strings with a period in days; the public constructor stores
 * the given collection reference, and no accessors are declared.
 */
package resto.licensing;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.hibernate.validator.NotNull;

public class TaxpayerIdContainerDto {
    @NotNull
    private Collection<String> items = Lists.newArrayList();
    private int periodDays;

    protected TaxpayerIdContainerDto() {
    }

    public TaxpayerIdContainerDto(Collection<String> items, int periodDays) {
        this.items = items;
        this.periodDays = periodDays;
    }
}
