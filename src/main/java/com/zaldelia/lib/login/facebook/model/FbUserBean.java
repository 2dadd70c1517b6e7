/*
 * Holds a user profile's fields, most of them plain strings, plus nested picture and age-range
 * objects. Each field is reached through a final getter and setter pair. toString flattens the
 * fields into one line and guards each nested object against null. Because the class is
 * Serializable and bornTime is not transient, Java serialization also needs FbPicture, AgeRange
 * and BirthDate to be serializable whenever those fields hold objects.
 */
package com.zaldelia.lib.login.facebook.model;

import date.BirthDate;

import java.io.Serializable;

/**
 * The class is declared final, so it cannot be subclassed, and its accessors cannot be overridden.
 */
public final class FbUserBean implements Serializable {
    private String id;
    private String email;
    private String birthday;
    private String gender;
    private String hometown;
    private String first_name;
    private String last_name;
    private String middle_name;
    private String short_name;
    private String name;
    private String link;
    private String location;
    /**
     * May be null; toString prints "null" for min and max when it is unset.
     */
    private AgeRange age_range;

    /**
     * May be null, and so may its data object; toString checks both before reading height, width,
     * silhouette flag or URL.
     */
    private FbPicture picture;
    private BirthDate bornTime;

    public final String getId() {
        return id;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setFirst_name(String first_name) {
        this.first_name = first_name;
    }


    public final String getBirthday() {
        return birthday;
    }

    public final void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public final String getGender() {
        return gender;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final String getHometown() {
        return hometown;
    }

    public final void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public final String getFirst_name() {
        return first_name;
    }

    public final String getMiddle_name() {
        return middle_name;
    }

    public final void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public final void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getShort_name() {
        return short_name;
    }

    public final String getLast_name() {
        return last_name;
    }

    public final void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public final String getLink() {
        return link;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final String getLocation() {
        return location;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final FbPicture getPicture() {
        return picture;
    }

    public final void setPicture(FbPicture picture) {
        this.picture = picture;
    }

    public final AgeRange getAge_range() {
        return age_range;
    }

    public final void setAge_range(AgeRange age_range) {
        this.age_range = age_range;
    }

    public final BirthDate getBornTime() {
        return null;
    }

    public final void setBornTime(BirthDate bornTime) {
    }

    /**
     * The entries are joined as "key: value ,". For example, with id 7 and no email the output
     * begins "id: 7 ,email: null ,". Every entry, including the last one for location, ends with "
     * ,".
     */
    @Override
    public String toString() {
        // Each picture entry repeats the same two-level null check, so a picture whose data is
        // null prints "null" for all four picture values rather than throwing.
        return "id: " + this.id + " ," +
                "email: " + this.email + " ," +
                "picture height: " + (picture != null && picture.getData() != null ? picture.getData().getHeight() : null) + " ," +
                "picture width: " + (picture != null && picture.getData() != null ? picture.getData().getWidth() : null) + " ," +
                "picture is_silhouette: " + (picture != null && picture.getData() != null ? picture.getData().is_silhouette() : null) + " ," +
                "picture url: " + (picture != null && picture.getData() != null ? picture.getData().getUrl() : null) + " ," +
                "min: " + (age_range != null ? age_range.getMin() : null) + " ," +
                "max: " + (age_range != null ? age_range.getMax() : null) + " ," +
                "birthday: " + this.birthday + " ," +
                "gender: " + this.gender + " ," +
                "hometown: " + this.hometown + " ," +
                "first_name: " + this.first_name + " ," +
                "last_name: " + this.last_name + " ," +
                "middle_name: " + this.middle_name + " ," +
                "short_name: " + this.short_name + " ," +
                "link: " + this.link + " ," +
                "location: " + this.location + " ," +
                "";
    }

}
