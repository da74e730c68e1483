/*
 * Holds the seven text values shown for a committee member or a delegate. Every field starts as
 * "", so an item built with the empty constructor and only partly filled still binds no nulls. The
 * seven-argument constructor, however, stores whatever it is given, including null.
 */
package com.rallelin.wiroc.model;

/**
 * A committee member or a delegate. The fifth slot holds the committee designation, or for a
 * delegate the whole item JSON. Every slot defaults to "" because the tables bind them with
 * bindString.
 */
public class MemberListItem {

    private String name = "";
    private String cell = "";
    private String cell2 = "";
    private String email = "";
    /**
     * Also holds the delegate's JSON, which getJson returns; setting one sets the other.
     */
    private String designation = "";
    private String image = "";
    private String id = "";

    public MemberListItem() {
    }

    public MemberListItem(String name, String cell, String cell2, String email, String designation,
                          String image, String id) {
        this.name = name;
        this.cell = cell;
        this.cell2 = cell2;
        this.email = email;
        this.designation = designation;
        this.image = image;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getCell2() {
        return cell2;
    }

    public void setCell2(String cell2) {
        this.cell2 = cell2;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** For a delegate, the fifth slot holds the whole item JSON. */
    public String getJson() {
        // Reads the same field as getDesignation, under a name that fits delegate items; the value
        // is not parsed here.
        return getDesignation();
    }
}
