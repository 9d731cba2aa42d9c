package resto.front.print;

import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public abstract class PulsePrinterDriver extends PortWriterDriver {

    /** Port used for access to pulse relay*/
    @DefaultNumber(0)
    private int pulsePort;
}
