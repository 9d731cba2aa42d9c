/*
 * A record of one operation: its number, its name and an XML element. toString turns the element
 * into text for logging.
 */
package resto.caller;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class Operation {
    private int num;
    private String name;
    private Element elem;

    public Operation() { }

    public Operation(int num, String name, Element elem) {
        this.num = num;
        this.name = name;
        this.elem = elem;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public Element getElem() {
        return elem;
    }
    
    @Override
    public String toString() {
        String _xml;
        try {
            StringWriter sw = new StringWriter();
            // Each call builds a fresh identity transformer to serialize the element. A
            // TransformerException is written into the returned text instead of being thrown.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(elem), new StreamResult(sw));
            _xml = sw.toString();
        } catch (TransformerException e) {
            _xml = "cannot transform xml to string: " + e;
        }        
    	return "OP: "+ name + ", xml: " + _xml;
    }
}
