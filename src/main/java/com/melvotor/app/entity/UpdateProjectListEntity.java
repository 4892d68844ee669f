/*
 * Carries the update list reply: an overall status and the subjects, each with its own figures and
 * its own status. Gson fills the private fields by reflection, so field names must match the JSON
 * keys and there are no setters.
 */
package com.melvotor.app.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of CM/login/updateList, read with Gson: the subjects to update and the report status.
 */
public class UpdateProjectListEntity {

    /**
     * Separate from DataBean.status: this one belongs to the whole reply, the inner one to a
     * single subject.
     */
    private int status;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private String id;
        private String name;
        /**
         * The range and amount fields stay Strings as received, so any arithmetic on them must
         * parse them first.
         */
        private String startnum;
        private String endnum;
        private String projectsum;
        private String todaycom;
        private String acccom;
        private String unit;
        private String content;
        private String image;
        private int status;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getStartnum() {
            return startnum;
        }

        public String getEndnum() {
            return endnum;
        }

        public String getProjectsum() {
            return projectsum;
        }

        public String getTodaycom() {
            return todaycom;
        }

        public String getAcccom() {
            return acccom;
        }

        public String getUnit() {
            return unit;
        }

        public String getContent() {
            return content;
        }

        public String getImage() {
            return image;
        }

        public int getStatus() {
            return status;
        }
    }
}
