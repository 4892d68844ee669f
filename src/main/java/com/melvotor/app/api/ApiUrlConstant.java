/*
 * Holds the server endpoints as constants. Most entries are relative paths that ViseHttp resolves
 * against API_BASE_URL, which BaseApp sets as the client base URL and the login screen passes
 * again per request. API_VERSON_UPDATE is already absolute. IMG_BASE_URL is joined directly with a
 * stored photo path, so any separator between them must come from that path.
 */
package com.melvotor.app.api;

public interface ApiUrlConstant {

    /**
     * 请求URL地址
     */
    String API_BASE_URL = "http://203.0.113.10:9005/";

    /**
     * 图片URL地址
     */
    String IMG_BASE_URL = "http://203.0.113.10:9005/CM";


    /**
     * 新版本检测更新
     */
    String API_VERSON_UPDATE = API_BASE_URL + "CM/login/versionupdate";
    /**
     * 获取验证码
     */
    String API_SMS_CODE = "CM/login/getverificationCode";
    /**
     * 登录
     */
    String API_LOGIN = "CM/login/login";
    /**
     * 获取项目进度（包括评论）
     */
    String API_SCHEDULE = "CM/login/statisticsList";
    /**
     * 获取图片、视频列表（编辑时用的，不包括评论）
     */
    String API_UPDATE = "CM/login/update";
    /**
     * 获取图片、视频列表，未被审批的图片（包括评论）
     */
    String API_UPDATE_LIST = "CM/login/updateList";
    /**
     * 获取项目列表（所有项目列表和登录时项目列表一样）
     */
    String API_PROJECT_LIST = "CM/login/getProjectList";
    /**
     * 获取单个项目详情
     */
    String API_PROJECT_DETAIL = "CM/login/getProjectDetail";
    /**
     * 获取项目列表（选择项目时需要的项目列表）
     */
    String API_FINDPROBYUSER = "CM/login/findProByuser";
    /**
     * 上报项目列表
     */
    String API_REPORT = "CM/login/Reportto";

    /**
     * 退出登录
     */
    String API_LOGOUT = "CM/login/logout";
}
