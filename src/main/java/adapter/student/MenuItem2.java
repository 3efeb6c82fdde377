/*
 * Describes one menu entry for display: ids, a name and subtitle, a photo file name, a colour,
 * packed thumbnail images, a position, a count, and selected and enabled flags. The getters and
 * setters store and return values with no checks, and every field starts null, zero or false.
 */
package adapter.student;

public class MenuItem2
{
    private String guId;
    private String code;

    private String name;
    private String subtitle;
    /**
     * File name only, resolved under the menu images folder by the photo adapter, which treats
     * names of five characters or fewer as no photo.
     */
    private String photo;
    /**
     * Passed to Color.parseColor when non-empty, so it must be a colour string that method
     * accepts, such as "#FF0000".
     */
    private String color;
    /**
     * Packs several thumbnails into one string: Base64 entries joined by commas, each decoded into
     * its own bitmap.
     */
    private String images;

    private int position;

    private int count;

    private boolean selected;
    private boolean enabled;

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public String getCode()
    {
        return code;
    }

    public String getImages()
    {
        return images;
    }

    public String getGuId()
    {
        return guId;
    }

    public String getName()
    {
        return name;
    }

    public String getPhoto()
    {
        return photo;
    }

    public String getColor()
    {
        return color;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public int getPosition()
    {
        return position;
    }

    public int getCount()
    {
        return count;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setImages(String images)
    {
        this.images = images;
    }

    public void setGuId(String guId)
    {
        this.guId = guId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public void setPosition(int i)
    {
        this.position = i;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
