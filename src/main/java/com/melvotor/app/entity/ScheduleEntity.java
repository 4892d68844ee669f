/*
 * Plain data holder for a project-progress response. It holds a top-level name and a list of
 * SubjectVoBean rows. Each row has an id, a name, startnum and endnum kept as strings, the integer
 * counts projectsum, todaycom and acccom, and a double speed. There is no logic: every field is
 * filled and read through its setter and getter.
 */
package com.melvotor.app.entity;

import java.util.List;

public class ScheduleEntity {

    private String name;
    /**
     * Never initialised here, so getSubjectVo returns null until a setter or JSON mapper fills it.
     */
    private List<SubjectVoBean> subjectVo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SubjectVoBean> getSubjectVo() {
        return subjectVo;
    }

    public void setSubjectVo(List<SubjectVoBean> subjectVo) {
        this.subjectVo = subjectVo;
    }

    /**
     * Static nested, so rows can be created without an enclosing ScheduleEntity instance.
     */
    public static class SubjectVoBean {

        private String id;
        private String name;
        /**
         * startnum and endnum are strings, not numbers, so callers must parse them before doing
         * arithmetic.
         */
        private String startnum;
        private String endnum;
        private int projectsum;
        private int todaycom;
        private int acccom;
        private double speed;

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

        public String getStartnum() {
            return startnum;
        }

        public void setStartnum(String startnum) {
            this.startnum = startnum;
        }

        public String getEndnum() {
            return endnum;
        }

        public void setEndnum(String endnum) {
            this.endnum = endnum;
        }

        public int getProjectsum() {
            return projectsum;
        }

        public void setProjectsum(int projectsum) {
            this.projectsum = projectsum;
        }

        public int getTodaycom() {
            return todaycom;
        }

        public void setTodaycom(int todaycom) {
            this.todaycom = todaycom;
        }

        public int getAcccom() {
            return acccom;
        }

        public void setAcccom(int acccom) {
            this.acccom = acccom;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }


    }
}
