/*
 * Describes a screen for analytics by a type, a name and an extra value, with factories for the
 * home, index and article types. AnalyticsManager tracks a view only when both name and type are
 * present.
 */
package nl.elletec.routeradar.net.analytics;

public class PageView {
    private final String type;
    private final String name;
    private final String extra;

    /**
     * Both name and type are needed, because AnalyticsManager joins them into the screen name.
     */
    public static boolean isValid(PageView view) {
        return view != null && view.name != null && view.type != null;
    }

    public static PageView createHome(String name) {
        return new PageView("home", name, null);
    }

    public static PageView createIndex(String name) {
        return new PageView("index", name, null);
    }

    public static PageView createArticle(String name, String articleId) {
        return new PageView("article", name, articleId);
    }

    public PageView(String type, String name, String extra) {
        this.type = type;
        this.name = name;
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
