/*
 * Plain holder for one banner's data: ids, texts, size, html, icon URLs of several sizes, display
 * flags, links, a status, a timeout and a list of stat entries. Every field except id is filled
 * through setters after construction and read back through getters, and nothing is computed from
 * them. The stats list is the only collection; it grows only through addStat, which skips entries
 * already present, and getStats hands out a copy.
 */
package com.my.android.adman.models;

import java.util.ArrayList;

public class BannerModel {
    private String bubbleId;
    private String bundleId;
    private String description;
    private String externId;
    /**
     * Set only by the constructor and has no setter, so it stays fixed for the life of the object.
     */
    private String id;

    /**
     * Like width, a plain int that is 0 until its setter is called; no unit or range check is
     * applied here.
     */
    private int height;

    private String html;

    /**
     * Each icon size has its own field, getter and setter; all stay null until set, and nothing
     * here picks one over another.
     */
    private String icon114x114Url;
    private String icon23x23Url;
    private String icon46x46Url;
    private String icon57x57Url;
    private String iconHDUrl;
    private String iconUrl;


    /**
     * All flags default to false until their setters are called.
     */
    private boolean isBanner;
    private boolean isMain;
    private boolean isRequireWifi;
    private boolean isSubItem;
    private boolean hasNotification;

    private String labelType;

    private String marketLink;

    /**
     * Defaults to 0 when never set.
     */
    private int mrgsId;

    /**
     * Initialised at declaration so addStat and getStats never meet a null list.
     */
    private ArrayList<StatModel> stats = new ArrayList<StatModel>();

    private String status;

    private String title;

    /**
     * Stored exactly as given, with no unit conversion or range check, and 0 by default.
     */
    private int timeout;

    private String trackingLink;

    private String type;

    private int width;

    private String urlScheme;

    private boolean isRequireCategoryHighlight;
    private boolean isItemHighlight;


    /**
     * Only the id is required; every other field keeps its default of null, 0 or false.
     */
    public BannerModel(String id) {
        this.id = id;
    }

    /**
     * Duplicates are judged by contains, which uses StatModel's equals, or identity if equals is
     * not overridden. Returns true only when the stat was appended and false, leaving the list
     * unchanged, when an equal entry was already there. A null is accepted once, since ArrayList
     * allows null.
     */
    public boolean addStat(StatModel stat) {
        boolean result = false;

        if (!stats.contains(stat)) {
            stats.add(stat);

            result = true;
        }

        return result;
    }

    public String getBubbleId() {
        return bubbleId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getDescription() {
        return description;
    }

    public String getExternId() {
        return externId;
    }

    public int getHeight() {
        return height;
    }

    public String getHtml() {
        return html;
    }

    public String getIcon114x114Url() {
        return icon114x114Url;
    }

    public String getIcon23x23Url() {
        return icon23x23Url;
    }

    public String getIcon46x46Url() {
        return icon46x46Url;
    }

    public String getIcon57x57Url() {
        return icon57x57Url;
    }

    public String getIconHDUrl() {
        return iconHDUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getLabelType() {
        return labelType;
    }

    public String getMarketLink() {
        return marketLink;
    }

    public int getMrgsId() {
        return mrgsId;
    }

    /**
     * The copy lets callers change their list without touching this banner's; the StatModel
     * objects inside are shared, not copied.
     */
    public ArrayList<StatModel> getStats() {
        ArrayList<StatModel> list = new ArrayList<StatModel>();
        list.addAll(stats);

        return list;
    }

    public String getStatus() {
        return status;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public String getType() {
        return type;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public int getWidth() {
        return width;
    }

    public boolean isBanner() {
        return isBanner;
    }

    /**
     * Reads the hasNotification field; the getter name adds an "is" prefix to it.
     */
    public boolean isHasNotification() {
        return hasNotification;
    }

    public boolean isItemHighlight() {
        return isItemHighlight;
    }

    public boolean isMain() {
        return isMain;
    }

    public boolean isRequireCategoryHighlight() {
        return isRequireCategoryHighlight;
    }

    public boolean isRequireWifi() {
        return isRequireWifi;
    }

    public boolean isSubItem() {
        return isSubItem;
    }


    /**
     * Setters for the is-prefixed flags drop the prefix, as here, where setBanner writes isBanner.
     */
    public void setBanner(boolean isBanner) {
        this.isBanner = isBanner;
    }

    public void setBubbleId(String bubbleId) {
        this.bubbleId = bubbleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExternId(String externId) {
        this.externId = externId;
    }

    public void setHasNotification(boolean hasNotification) {
        this.hasNotification = hasNotification;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setIcon114x114Url(String icon114x114Url) {
        this.icon114x114Url = icon114x114Url;
    }

    public void setIcon23x23Url(String icon23x23Url) {
        this.icon23x23Url = icon23x23Url;
    }

    public void setIcon46x46Url(String icon46x46Url) {
        this.icon46x46Url = icon46x46Url;
    }

    public void setIcon57x57Url(String icon57x57Url) {
        this.icon57x57Url = icon57x57Url;
    }

    public void setIconHDUrl(String iconHDUrl) {
        this.iconHDUrl = iconHDUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Writes isItemHighlight; the category flag below has its own separate setter.
     */
    public void setItemHighlight(boolean isItemHighlight) {
        this.isItemHighlight = isItemHighlight;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

    public void setMarketLink(String marketLink) {
        this.marketLink = marketLink;
    }

    public void setMrgsId(int mrgsId) {
        this.mrgsId = mrgsId;
    }

    public void setRequireCategoryHighlight(boolean isRequireCategoryHighlight) {
        this.isRequireCategoryHighlight = isRequireCategoryHighlight;
    }

    public void setRequireWifi(boolean isRequireWifi) {
        this.isRequireWifi = isRequireWifi;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubItem(boolean isSubItem) {
        this.isSubItem = isSubItem;
    }

    /**
     * Any int is stored, including negative values.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackingLink(String trackingLink) {
        this.trackingLink = trackingLink;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
