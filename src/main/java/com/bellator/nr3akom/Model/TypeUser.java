package com.bellator.nr3akom.Model;

/**
 * An account type offered at sign-up. indexSelect holds the position of the chosen row, 0 until one
 * is tapped.
 */
public class TypeUser {
    private int id;
    private String name;
    private int indexSelect = 0;

    public TypeUser(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIndexSelect() {
        return indexSelect;
    }

    public void setIndexSelect(int indexSelect) {
        this.indexSelect = indexSelect;
    }
}
