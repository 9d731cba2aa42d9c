/*
 * Turns a replication XML element into a Spring bean definition for ClassDescription. The
 * replicatedClass attribute becomes the constructor argument, and onlyNew and onlyUpdate become
 * property values. The text of the first nested fields element inside the first exclude element
 * becomes excludedFieldsString.
 */
package resto.replication;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReplicationBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    @Override
    protected Class getBeanClass(Element element) {
        return ClassDescription.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addConstructorArgValue(element.getAttribute("replicatedClass"));
        builder.addPropertyValue("onlyNew", element.getAttribute("onlyNew"));
        builder.addPropertyValue("onlyUpdate", element.getAttribute("onlyUpdate"));

        // Both lookups use the parent element's namespace and search all descendants, so only the
        // first exclude and its first fields matter; without either, excludedFieldsString is never
        // set.
        NodeList excludeds = element.getElementsByTagNameNS(element.getNamespaceURI(), "exclude");
        if (excludeds.getLength() > 0) {
            Element excludedElement = (Element) excludeds.item(0);
            NodeList fields = excludedElement.getElementsByTagNameNS(element.getNamespaceURI(), "fields");
            if (fields.getLength() > 0) {
                builder.addPropertyValue("excludedFieldsString", DomUtils.getTextValue((Element) fields.item(0)));
            }
        }

    }
}
