package com.melvotor.app.base;

/**
 * A server reply as BaseView.onErrorCode receives it.
 */
public class BaseModel {
}
