/*
 * Stand-in for com.lgh.uvccamera.bean.PicturePath of the UVC camera library (not served by Maven
 * Central): where the library would keep its pictures.
 */
package com.lgh.uvccamera.bean;

public enum PicturePath {
    APPCACHE
}
