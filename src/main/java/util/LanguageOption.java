package util;

/** One entry of cyMain's language list: the id kept in the settings, the name shown and the locale code. */
public class LanguageOption {
    private int id;
    private String name;
    private String code;

    public void set(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
