package org.cyrelin.workflow.xml2;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;

/**
 * Resolves schema and entity references to local resources instead of fetching them from their
 * URLs. It serves both SAX parsers ({@link EntityResolver}) and schema factories
 * ({@link LSResourceResolver}); a reference it has no mapping for resolves to null, so the parser
 * falls back to its own lookup.
 */
public interface LocalResourceResolver extends EntityResolver, LSResourceResolver
{
    /**
     * Adds a mapping from a URL to a resource on the class path, replacing any mapping the URL
     * already has.
     *
     * @param url The system id as it appears in documents and schemas.
     * @param localPath The class path resource to read instead, e.g. "/xsd/task-1.8.xsd".
     */
    void addLocalMapping(String url, String localPath);
}
