package unnamed;

/**
 * A document of the session history: its type (0 host document with online
 * resources, 1 host document from the record store, 2 document loaded by URL)
 * and its URL or name.
 */
final class DocumentRequest
{
    int type;
    String url;

    /**
     * Nothing is checked; any type and a null url are kept as given.
     */
    DocumentRequest(int type, String url)
    {
        this.type = type;
        this.url = url;
    }
}
