/*
 * Holds the project detail reply: a code, a message and one DataBean of project figures and staff
 * names. Gson fills the private fields by reflection, so there are no setters. Each field name
 * must equal its JSON key, lowercase as it stands.
 */
package com.melvotor.app.entity;

/**
 * Reply of CM/login/getProjectDetail, read with Gson.
 */
public class ProjectDetailEntity {

    private int code;
    private String msg;
    /**
     * Stays null when the reply has no data object; likewise code becomes 0 and the strings null
     * when their keys are absent.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String image;
        private String projectview;
        private String oevolume;
        private String cduration;
        private String money;
        private String projectmanager;
        private String chiefengineer;
        private String promanager;

        public String getImage() {
            return image;
        }

        public String getProjectview() {
            return projectview;
        }

        public String getOevolume() {
            return oevolume;
        }

        public String getCduration() {
            return cduration;
        }

        public String getMoney() {
            return money;
        }

        public String getProjectmanager() {
            return projectmanager;
        }

        public String getChiefengineer() {
            return chiefengineer;
        }

        public String getPromanager() {
            return promanager;
        }
    }
}
