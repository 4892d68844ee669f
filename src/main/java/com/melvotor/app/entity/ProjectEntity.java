/*
 * The outer class holds no state and only scopes DataBean, the project a user can pick.
 */
package com.melvotor.app.entity;

import java.io.Serializable;

/**
 * A project the signed-in user may choose.
 */
public class ProjectEntity {

    /**
     * Serializable so a DataBean can be put into an Intent or Bundle extra as it is.
     */
    public static class DataBean implements Serializable {

        private String id;
        private String name;
        private String areas;
        private String comname;
        /**
         * Not part of the project's identity: setChoose lets a list mark which row is currently
         * picked, and it starts false.
         */
        private boolean choose;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAreas() {
            return areas;
        }

        public void setAreas(String areas) {
            this.areas = areas;
        }

        public String getComname() {
            return comname;
        }

        public void setComname(String comname) {
            this.comname = comname;
        }

        public boolean isChoose() {
            return choose;
        }

        public void setChoose(boolean choose) {
            this.choose = choose;
        }
    }
}
