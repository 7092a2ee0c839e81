package unnamed;

public abstract class Task
{
    public String name;

    public abstract void execute();

    public String getDescription()
    {
        return "";
    }
}
