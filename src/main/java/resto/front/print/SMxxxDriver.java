/*
 * Port-writer driver with fixed widths of 19, 38 and 48 characters for fonts 0 to 2, and barcode
 * support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class SMxxxDriver extends PortWriterDriver {
    
    private static final int FONT_0_WIDTH = 19;
    private static final int FONT_1_WIDTH = 38;
    private static final int FONT_2_WIDTH = 48;
    
    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.SMxxxDriver); }
    
    @Override
    public String getDriverName() { return DRIVER_NAME; }

    @Override
    public int getFont0Width() { return FONT_0_WIDTH; }

    @Override
    public int getFont1Width() { return FONT_1_WIDTH; }

    @Override
    public int getFont2Width() { return FONT_2_WIDTH; }

    /**
     * Same text as the class simple name; getDriverName returns this constant instead of computing
     * the name.
     */
    public static final String DRIVER_NAME = "SMxxxDriver";

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
