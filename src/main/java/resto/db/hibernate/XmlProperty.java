/*
 * Turns a string property into select and group-by projections by wrapping it in a text conversion
 * for the configured database vendor.
 */
package resto.db.hibernate;

import java.util.Collections;

import org.hibernate.criterion.Projection;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;

public class XmlProperty extends Property<String> {

    @Override
    public Projection value() {
        return createProjection(false);
    }

    private FunctionProjection createProjection(final boolean group) {
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        final DbVendor dbVendor = properties.getDbVendor();

        // The '?' stands for the property. Postgres casts it to its largest VARCHAR, and any other
        // vendor uses CONVERT to NVARCHAR(MAX).
        final String convertSql = dbVendor == DbVendor.POSTGRES ?
                //максимальная длина VARCHAR в postgres
                "?::VARCHAR(10485760)" : "CONVERT(NVARCHAR(MAX), ?)";

        final FunctionProjection functionProjection = new FunctionProjection(convertSql, Collections.singletonList(this), group);
        functionProjection.setGroupByParameters(false);
        return functionProjection;
    }

    @Override
    public Projection groupBy() {
        return createProjection(true);
    }
}
