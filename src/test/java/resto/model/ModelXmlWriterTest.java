package resto.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.front.order.discount.DiscountDevice;

public class ModelXmlWriterTest {

    /** The class model of a few classes is written as XML with its header comment. */
    @Test
    public void writesModelOfClasses() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ModelXmlWriter(out).writeModel(ModelConverter.createModel(Arrays.asList(Store.class, Account.class, DiscountDevice.class)));
        String xml = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(xml, xml.contains("<!-- This file keeps track of the server class model."));
        Document document = DocumentHelper.parseText(xml);
        StringBuilder names = new StringBuilder();
        for (Object classElement : document.getRootElement().element("classes").elements("i")) {
            names.append(((Element) classElement).elementText("name")).append(' ');
        }
        assertEquals("Account DiscountDevice Store ", names.toString());
    }
}
