/*
 * Plain mutable bean for one progress list row, filled through its setters; the type field decides
 * how the row is shown. Every String starts null and both ints start at 0 until set.
 */
package com.melvotor.app.entity;

/**
 * One row of a progress list: a title row (type 1) or a subject row (type 2).
 */
public class ConstructionEntity {

    private String id;
    private String name;
    /**
     * Kept as text exactly as given: nothing here parses or checks it, so whatever the setter
     * receives is what getLength returns.
     */
    private String length;
    private String week;
    private String total;
    private String start;
    private String end;
    private String imgUrl;
    private String unit;
    private String remarks;
    private String title;
    /**
     * Held as an int while the other measures are Strings, so a value set here carries no unit or
     * text.
     */
    private int progress;
    /**
     * Only 1 (title) and 2 (subject) name a row kind; an entity whose setType is never called
     * keeps 0, which matches neither.
     */
    private int type;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
