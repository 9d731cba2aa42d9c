/*
 * Carries pairs of taxpayer id and reason code strings; the no-argument constructor leaves an
 * empty list, while the other constructor stores the given collection reference.
 */
package resto.licensing;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.hibernate.validator.NotNull;

import resto.utils.Pair;

public class TaxpayerIdReasonCodeContainerDto {
    @NotNull
    private Collection<Pair<String, String>> items = Lists.newArrayList();

    protected TaxpayerIdReasonCodeContainerDto() {
    }

    public TaxpayerIdReasonCodeContainerDto(Collection<Pair<String, String>> items) {
        this.items = items;
    }
}
