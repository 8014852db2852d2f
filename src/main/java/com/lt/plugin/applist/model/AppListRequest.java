/*
 * The app-list request; true also lists apps flagged as system.
 */
package com.lt.plugin.applist.model;

public class AppListRequest {
    public boolean include_system;
}
