/*
 * Base for named, disposable entries; getValue defaults to an empty string.
 */
package unnamed;

public abstract class Task
{
    public String name;

    public abstract void dispose();

    public String getValue()
    {
        return "";
    }
}
