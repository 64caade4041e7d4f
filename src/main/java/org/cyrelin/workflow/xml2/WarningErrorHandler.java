package org.cyrelin.workflow.xml2;

import java.io.File;
import java.net.URI;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

import org.slf4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Error handler for both the SAX parser and the JAXB unmarshaller of a loader. Every problem is
 * logged; warnings let parsing go on, errors and fatal errors stop it.
 * <p>
 * One instance serves every document a loader reads, so the loader names the document with
 * {@link #setCurrentFile(File)} or {@link #setCurrentURI(URI)} before each parse. Log messages,
 * and the exceptions thrown for SAX errors, then carry that name when the parser gives none
 * itself, which it does not when reading from a stream.
 * </p>
 */
public class WarningErrorHandler implements ErrorHandler, ValidationEventHandler
{
    /**
     * The logger problems are written to; normally that of the loader using this handler.
     */
    private final Logger logger;

    /**
     * The document being parsed, or null if it has not been named.
     */
    private String currentDocument;

    /**
     * Creates a handler that logs through the given logger.
     *
     * @param logger The logger for warnings and errors.
     */
    public WarningErrorHandler(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Names the document about to be parsed by its file.
     *
     * @param file The file being parsed, or null if it is not known.
     */
    public void setCurrentFile(File file)
    {
        // Null clears the name, so a document with no name is not reported under the previous
        // document's name.
        currentDocument = file == null ? null : file.getAbsolutePath();
    }

    /**
     * Names the document about to be parsed by its URI.
     *
     * @param uri The URI of the document being parsed, or null if it is not known.
     */
    public void setCurrentURI(URI uri)
    {
        currentDocument = uri == null ? null : uri.toString();
    }

    /**
     * Logs the warning. Parsing carries on.
     */
    @Override
    public void warning(SAXParseException exception)
    {
        logger.warn("{}: {}", describe(exception), exception.getMessage());
    }

    /**
     * Logs the error and stops the parse by throwing it, with the current document as its system
     * id if the parser did not give one.
     */
    @Override
    public void error(SAXParseException exception) throws SAXParseException
    {
        logger.error("{}: {}", describe(exception), exception.getMessage());
        // The parser stops once this throws, and callers see the thrown exception rather than the
        // log line. When reading from a stream it has no system id, so locate gives it the current
        // document.
        throw locate(exception);
    }

    /**
     * Logs the error and stops the parse by throwing it, with the current document as its system
     * id if the parser did not give one.
     */
    @Override
    public void fatalError(SAXParseException exception) throws SAXParseException
    {
        logger.error("{}: {}", describe(exception), exception.getMessage());
        throw locate(exception);
    }

    /**
     * Logs the event. Unmarshalling carries on after a warning and stops on an error or fatal
     * error. (The JAXB unmarshaller routes the errors of the SAX parser it reads from here too.)
     *
     * @return True for a warning, false otherwise.
     */
    @Override
    public boolean handleEvent(ValidationEvent event)
    {
        ValidationEventLocator locator = event.getLocator();
        String where;
        if (locator == null)
        {
            where = describeLocation(null, -1, -1);
        }
        else
        {
            // The URL is null when the source had no system id; describeLocation then falls back
            // on the current document.
            String systemId = locator.getURL() == null ? null : locator.getURL().toString();
            where = describeLocation(systemId, locator.getLineNumber(), locator.getColumnNumber());
        }

        // Only WARNING returns true. ERROR and FATAL_ERROR both return false, which makes the
        // unmarshaller stop.
        if (event.getSeverity() == ValidationEvent.WARNING)
        {
            logger.warn("{}: {}", where, event.getMessage());
            return true;
        }

        logger.error("{}: {}", where, event.getMessage());
        return false;
    }

    /**
     * Gives the exception itself if it names its document, otherwise a copy that names the
     * current document, with the original as its cause.
     */
    private SAXParseException locate(SAXParseException exception)
    {
        // An exception that already names its document is kept as it is. With no current document,
        // a copy would add nothing.
        if (exception.getSystemId() != null || currentDocument == null)
        {
            return exception;
        }

        // The copy keeps the message, public id, line and column, so the thrown exception matches
        // the log line.
        return new SAXParseException(
                exception.getMessage(), exception.getPublicId(), currentDocument,
                exception.getLineNumber(), exception.getColumnNumber(), exception);
    }

    /**
     * Describes where the problem of a SAX exception is.
     */
    private String describe(SAXParseException exception)
    {
        return describeLocation(exception.getSystemId(), exception.getLineNumber(), exception.getColumnNumber());
    }

    /**
     * Describes a place in a document, e.g. "/data/meta.xml line 12, column 5". Unknown parts
     * are left out.
     */
    private String describeLocation(String systemId, int line, int column)
    {
        StringBuilder where = new StringBuilder(80);

        // A system id given by the parser takes precedence over the name set by the loader.
        String document = systemId == null ? currentDocument : systemId;
        where.append(document == null ? "XML document" : document);

        if (line > 0)
        {
            where.append(" line ").append(line);
            if (column > 0)
            {
                where.append(", column ").append(column);
            }
        }

        return where.toString();
    }
}
