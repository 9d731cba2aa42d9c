/*
 * Builds StAX readers from a single shared XMLInputFactory that has DTD support and external
 * entities switched off. Any XMLStreamException is passed to RestoException.rethrow and its result
 * is thrown. createFilteredReader wraps an event reader over a string with a filter that drops
 * comments, DTD events and whitespace-only text, so consumers see only elements and meaningful
 * text.
 */
package resto.xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Создание StAX-читателей XML.
 */
public final class XmlInputStreamFactory {

    /**
     * Shared by all calls and configured once in the static block before any reader is created
     * from it.
     */
    private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();

    static {
        // With both properties off, a DTD or an external entity reference in the input is not
        // processed by readers from this factory.
        FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    private XmlInputStreamFactory() {
    }

    /** Читатель XML из потока; кодировка берётся из объявления XML. */
    @NotNull
    public static XMLStreamReader createReader(@NotNull InputStream inputStream) {
        try {
            return FACTORY.createXMLStreamReader(inputStream);
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Читатель XML из символьного потока. */
    @NotNull
    public static XMLStreamReader createReader(@NotNull Reader reader) {
        try {
            return FACTORY.createXMLStreamReader(reader);
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Читатель событий XML из строки без текстовых узлов из одних пробелов (отступов), без комментариев и DTD:
     * dom4j STAXEventReader их не читает.
     */
    @NotNull
    public static XMLEventReader createFilteredReader(@NotNull String xml) {
        try {
            // The filter keeps an event unless it is a comment, a DTD, or character data made only
            // of whitespace; for "<a>\n  <b>x</b></a>" the indentation between a and b is dropped
            // while the text x of b is kept.
            return FACTORY.createFilteredReader(FACTORY.createXMLEventReader(new StringReader(xml)),
                    event -> event.getEventType() != XMLStreamConstants.COMMENT && event.getEventType() != XMLStreamConstants.DTD
                            && (!event.isCharacters() || !event.asCharacters().isWhiteSpace()));
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }
}
