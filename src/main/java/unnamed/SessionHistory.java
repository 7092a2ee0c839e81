package unnamed;

import java.util.Vector;

/**
 * The documents opened in a session and the position of the current one.
 */
final class SessionHistory
{
    private Vector requests = new Vector(4);
    private int position;

    final void addRequest(int type, String url)
    {
        // Appends without moving the position, unlike record.
        requests.addElement(new DocumentRequest(type, url));
    }

    /**
     * Drops the documents after the current one and appends a new current document.
     */
    final void record(int type, String url)
    {
        // Keeps the entries up to the current one and drops the rest; min keeps an empty history
        // empty. With 5 entries at position 2, 3 are kept and the new one becomes position 3.
        requests.setSize(Math.min(position + 1, requests.size()));
        addRequest(type, url);
        position = requests.size() - 1;
    }

    final int getPosition()
    {
        return position;
    }

    final int getCurrentType()
    {
        return ((DocumentRequest) requests.elementAt(position)).type;
    }

    final String getCurrentUrl()
    {
        return ((DocumentRequest) requests.elementAt(position)).url;
    }

    /**
     * Moves to the document opened before the current one.
     *
     * @return That document, or null if the current one is the first
     */
    final DocumentRequest previousRequest()
    {
        if (isFirst())
        {
            return null;
        }
        // The position moves back before the read, so it ends on the returned entry.
        return (DocumentRequest) requests.elementAt(--position);
    }

    final boolean isFirst()
    {
        return position == 0;
    }

    final boolean hasPrevious()
    {
        return !isFirst();
    }

    final void clear()
    {
        requests.removeAllElements();
        position = 0;
    }
}
