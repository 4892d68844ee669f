/*
 * Callbacks a screen exposes for loading state and error reporting.
 */
package com.melvotor.app.base;

public interface BaseView {


    void showLoading();

    void hideLoading();

    void showError(String errorMsg);

    void onErrorCode(BaseModel model);

}
