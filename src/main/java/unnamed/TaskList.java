/*
 * A Vector of Task entries keyed by name. putElement replaces an entry with the same name in place
 * or appends the task. moveToEnd reorders, and disposeAll disposes every entry before emptying the
 * list.
 */
package unnamed;

import java.util.Vector;

public final class TaskList extends Vector
{
    public TaskList()
    {
        super(4);
    }

    protected final Task putElement(Task task)
    {
        Task existing;
        // Replacing at the old index keeps the list order; only the first entry with that name is
        // replaced.
        if ((existing = findByName(task.name)) != null)
        {
            setElementAt(task, indexOf(existing));
        }
        else
        {
            addElement(task);
        }
        return task;
    }

    protected final void moveToEnd(Task task)
    {
        int index;
        if ((index = indexOf(task)) != -1)
        {
            removeElementAt(index);
        }
        addElement(task);
    }

    /**
     * A linear scan returns the first Task whose name equals the argument, or null; a null name
     * throws NullPointerException.
     */
    protected final Task findByName(String name)
    {
        int count = size();
        int k = 0;
        int found;
        do
        {
            if (k >= count)
            {
                found = -1;
                break;
            }
            if (name.equals(((Task) elementAt(k)).name))
            {
                found = k;
                break;
            }
            k++;
        }
        while (true);

        if (found == -1)
        {
            return null;
        }
        return (Task) elementAt(found);
    }

    /**
     * Returns null instead of throwing when the index is outside the list.
     */
    public final Task getElementAt(int index)
    {
        try
        {
            return (Task) elementAt(index);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        return null;
    }

    public final void disposeAll()
    {
        int count = size();
        for (int k = 0; k < count; k++)
        {
            ((Task) elementAt(k)).dispose();
        }
        removeAllElements();
    }
}
