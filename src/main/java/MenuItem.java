/**
 * Menu entry with a label, option strings, a selected option index and a kind, doubly linked to
 * its neighbours through next and prev.
 */
public final class MenuItem {
    public String name;
    public String[] options;
    public int selected;
    public int kind;
    public MenuItem next;
    public MenuItem prev;

    public MenuItem(String name, String[] options, int kind) {
        this.name = name;
        this.options = options;
        this.kind = kind;
    }

    public final int getOptionCount() {
        return this.options.length;
    }
}
