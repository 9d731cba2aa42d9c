/*
 * Registers a bean definition parser for the element "class" in a Spring XML namespace.
 */
package resto.replication;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class ReplicationNamespaceHandle extends NamespaceHandlerSupport {
    public void init() {
        registerBeanDefinitionParser("class", new ReplicationBeanDefinitionParser());
    }
}
