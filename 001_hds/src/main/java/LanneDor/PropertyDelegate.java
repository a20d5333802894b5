/*
 * Holds name, category, owner, e-mail and priority locally until bind attaches a PropertyWriter.
 * After that, the setters forward to the writer and the getters read from it, while the setters
 * keep the local fields in step.
 */
package LanneDor;

public class PropertyDelegate
{
    private PropertyWriter target = null;
    private String name;
    private String category;
    private String owner;
    private String email;
    private int priority = 0;

    public PropertyDelegate()
    {
        this.email = "";
        this.owner = "";
        this.category = "";
        this.name = "";
        this.priority = 0;
    }

    /**
     * Pushes the five stored values onto the new target, so it starts with whatever was set before
     * binding. A null target throws NullPointerException at the first push.
     */
    public void bind(PropertyWriter target)
    {
        this.target = target;
        this.target.setOwner(owner);
        this.target.setCategory(category);
        this.target.setPriority(priority);
        this.target.setName(name);
        this.target.setEmail(email);
    }

    public PropertyWriter getTarget()
    {
        return this.target;
    }

    /**
     * The target is updated before the local field, so if the target call throws, the local value
     * stays as it was. The other setters follow the same order.
     */
    public void setName(String newName) throws CalendarException
    {
        if (target != null)
            target.setName(newName);
        name = newName;
    }

    public void setCategory(String newCategory) throws CalendarException
    {
        if (target != null)
            target.setCategory(newCategory);
        category = newCategory;
    }

    public void setOwner(String newOwner) throws CalendarException
    {
        if (target != null)
            target.setOwner(newOwner);
        owner = newOwner;
    }

    public void setEmail(String newEmail) throws CalendarException
    {
        if (target != null)
            target.setEmail(newEmail);
        email = newEmail;
    }

    public void setPriority(int newValue) throws CalendarException
    {
        if (target != null)
            target.setPriority(newValue);
        priority = newValue;
    }

    /**
     * Once bound, the getters report the target's value, so a change made directly on the writer
     * is seen here even though the local field is not updated.
     */
    public String getName()
    {
        return (target == null) ? name : target.getName();
    }

    public String getCategory()
    {
        return (target == null) ? category : target.getCategory();
    }

    public String getOwner()
    {
        return (target == null) ? owner : target.getOwner();
    }

    public String getEmail()
    {
        return (target == null) ? email : target.getEmail();
    }

    public int getPriority()
    {
        return (target == null) ? priority : target.getPriority();
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
