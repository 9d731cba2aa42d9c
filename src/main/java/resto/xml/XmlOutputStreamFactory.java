/*
 * Creates StAX writers from a single shared XMLOutputFactory, over a byte stream encoded as UTF-8
 * or over a character Writer; any XMLStreamException is passed to RestoException.rethrow and its
 * result is thrown.
 */
package resto.xml;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Создание StAX-писателей XML.
 */
public final class XmlOutputStreamFactory {

    private static final XMLOutputFactory FACTORY = XMLOutputFactory.newInstance();

    private XmlOutputStreamFactory() {
    }

    /** Писатель XML в поток в кодировке UTF-8. */
    @NotNull
    public static XMLStreamWriter createWriter(@NotNull OutputStream outputStream) {
        try {
            // The encoding name is given explicitly, so the bytes are UTF-8 whatever the factory's
            // default.
            return FACTORY.createXMLStreamWriter(outputStream, StandardCharsets.UTF_8.name());
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * No encoding is set here: the caller's Writer decides how characters become bytes.
     */
    @NotNull
    public static XMLStreamWriter createWriter(@NotNull Writer writer) {
        try {
            return FACTORY.createXMLStreamWriter(writer);
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }
}
