package com.dralenia.env;

import com.dralenia.common.util.StringUtils;
import com.dralenia.peig.persistence.Bookmark;
import com.dralenia.peig.persistence.Provider;
import com.dralenia.util.res.PeigRes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Builds the HTML for the top bar, the tab strip, the mobile tab list, the main search page,
 * and the bookmark and workspace app lists.
 */
public abstract class WebGuiPrototype extends WebGuiBase {

    private PeigRes peigRes;

    protected PeigCommand screenType = PeigCommand.MAIN;

    protected TabControl tabControl;

    List<Provider> providers = new ArrayList<>();
    String search = "";
    int searchPosition = 0;

    protected String htmlTopBar() {
        StringBuilder sb = new StringBuilder();
        boolean hasChevronRight;
        boolean searchEnabled;
        String labelTabs;
        if (this.screenType == PeigCommand.WELCOME) {
            labelTabs = "Welcome to Peig";
            hasChevronRight = false;
            searchEnabled = false;
        } else if (this.screenType == PeigCommand.WORKSPACE) {
            labelTabs = "Join workspace";
            hasChevronRight = false;
            searchEnabled = false;
        } else if (getPrefs().getSetup() < 2) {
            labelTabs = null;
            hasChevronRight = true;
            searchEnabled = false;
        } else {
            labelTabs = null;
            hasChevronRight = true;
            searchEnabled = true;
        }
        boolean isReload = this.screenType == PeigCommand.BROWSER;
        // Navigation and search are locked while authentication is running
        boolean disableForHandshake = this.screenType == PeigCommand.AUTH || this.screenType == PeigCommand.FINISH;
        if (disableForHandshake) {
            searchEnabled = false;
            isReload = false;
        }

        boolean enableStar = (!disableForHandshake) && (getPrefs().getSetup() >= 2) && this.screenType != PeigCommand.SCAN;

        sb.append("<div id='top-bar' class='app-bar app-bar--fixed bg-black'>");
        sb.append("<div class='toolbar '>");

        sb.append("<div class='toolbar__section '>");

        String buttonHidden = "";
        if (!isLandscape()) {
            buttonHidden = " app-button-hide ";
        }

        PeigCommand labelChevronLeft = this.screenType == PeigCommand.WORKSPACE ? PeigCommand.WELCOME :
                this.screenType == PeigCommand.BROWSER ? PeigCommand.BROWSER_BACK :
                        this.screenType == PeigCommand.MAIN ? null :
                                this.screenType == PeigCommand.SCAN ? PeigCommand.STOP_SCAN :
                                        this.screenType == PeigCommand.SETTINGS ? PeigCommand.BROWSER_BACK :
                                                this.screenType == PeigCommand.DOWNLOADS ? PeigCommand.BROWSER_BACK :
                                                        null;

        if (disableForHandshake) {
            labelChevronLeft = null;
        }
        if (labelChevronLeft != null) {
            sb.append("<span class='app-button " + buttonHidden + "clickable ' " + htmlCall(labelChevronLeft) + " >");
            sb.append("<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>");
            sb.append("</span>");
        } else {
            sb.append("<button class='app-button  disabled " + buttonHidden + "' disabled>");
            sb.append("<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>");
            sb.append("</button>");
        }
        if (isLandscape()) {

            if (hasChevronRight && canGoForward()) {
                sb.append(" <span class='app-button " + buttonHidden  + "clickable ' " + htmlCall(PeigCommand.BROWSER_FORWARD) + " >");
                sb.append("<svg><use xlink:href='sprite.svg#icon-chevron-right'></use></svg>");
                sb.append("</span>");
            } else {
                sb.append(" <button class='app-button " + buttonHidden + " disabled '  disabled  >");
                sb.append("<svg><use xlink:href='sprite.svg#icon-chevron-right'></use></svg>");
                sb.append("</button>");
            }
        }
        if (!isReload &&disableForHandshake) {
            sb.append(" <button class='app-button " + buttonHidden + " disabled ' disabled >");
            sb.append("<svg><use xlink:href='sprite.svg#icon-refresh'></use></svg>");
            sb.append("</button>");

        } else {
            sb.append(" <span class='app-button " + buttonHidden + "clickable ' " + htmlCall(PeigCommand.BROWSER_RELOAD) + " >");
            sb.append("<svg><use xlink:href='sprite.svg#icon-refresh'></use></svg>");
            sb.append("</span>");
        }

        sb.append("</div>");

        String searchDisabled = "";
        if (!searchEnabled) {
            searchDisabled = "disabled";
        }

        sb.append("<div class='toolbar__section  toolbar__section--address'>");
        if (this.screenType == PeigCommand.SCAN) {
            sb.append(" <h5 class=''>");
            sb.append(peigRes.get_qr_scan());
            sb.append("</h5>");
        } else {
            if (isReload) {
                String url = getLastUrl();
                if (url == null) {
                    url = "";
                }
                boolean isBookmark = persistence.findBookmark(url) != null;

                sb.append("<label class='addressbar '>");

                sb.append("<span style='padding-top:10px;padding-bottom:10px; padding-right: 40px;' id='bookmark' ");
                if (enableStar) {
                    sb.append(" class = 'clickable '");
                    sb.append(" onclick='event.stopPropagation(); callPeig(\"" + getPeigDirective() + "?command=" + PeigCommand.BROWSER_BOOKMARK.name() + "\"); bookmark(); return false;' ");
                } else {
                    sb.append(" class = ''");
                }
                sb.append(">");
                if (isBookmark) {
                    sb.append("<span class=\"addressbar__icon\"><svg><use xlink:href='sprite.svg#icon-star-full'></use></svg></span>");
                } else {
                    if (enableStar) {
                        sb.append("<span class=\"addressbar__icon\"><svg><use xlink:href='sprite.svg#icon-star'></use></svg></span>");
                    }
                }
                sb.append("</span>");

                String displayUrl = (this.search != null) && !"".equals(this.search) ? this.search : url;
                String placeholder = getPeigRes().get_search();
                // Only the first enabled browser-title command is considered
                for (ServerCommand cmd : getServerCommands().getServerCommands()) {
                    if (cmd.getType() == ControlType.BROWSER_TITLE && !cmd.isDisabled()) {
                        if (url.indexOf(cmd.getUrl()) > -1) {
                            displayUrl = "";
                            placeholder = cmd.getDisplayName();
                        }
                        break;
                    }
                }


                displayUrl = StringUtils.replace(displayUrl, "https://", "");
                if (displayUrl != null && displayUrl.endsWith("/")) {
                    displayUrl = displayUrl.substring(0, displayUrl.length() - 1);
                }


                sb.append(" <input id='peig-search' " + searchDisabled + " onInput='openSearch(event);' onkeyup='openPage(event);'  type='url' value='" + displayUrl + "' placeholder='" + placeholder + "' class='text-center addressbar__input' autocomplete='off' ");
                sb.append(">");
                sb.append("<span class='addressbar__close ' onclick='clearSearch();'>");
                sb.append("<svg><use xlink:href='sprite.svg#icon-close'></use></svg>");
                sb.append("</span>");
                sb.append("</label>");

            } else {
                sb.append("<label class=\"addressbar\">");
                sb.append(" <input id='peig-search' " + searchDisabled + " data-search='" + this.search + "' data-search-pos='" + this.searchPosition + "' onInput='openSearch(event);' onkeyup='openPage(event);'  type='url' placeholder='" + getPeigRes().get_search() + "' class='text-center addressbar__input' ");
                if (this.search != null) {
                    sb.append(" value='" + this.search + "' ");
                }
                sb.append("/>");
                sb.append("<span class='addressbar__close ' onclick='clearSearch();'>");
                sb.append("<svg><use xlink:href='sprite.svg#icon-close'></use></svg>");
                sb.append("</span>");
                sb.append("</label>");
            }
        }
        sb.append("</div>");

        sb.append("<div class='toolbar__section '>");
        if (!isLandscape()) {
            if (!disableForHandshake) {

                if (this.screenType != PeigCommand.TABS_MOBILE) {
                    sb.append("<span class='app-button clickable ' " + htmlCall(PeigCommand.TABS_MOBILE) + " >");
                    sb.append("<svg><use xlink:href='sprite.svg#icon-plus-squared'></use></svg>");
                    sb.append("</span>");
                } else {
                    if (getLastUrl() != null) {
                        sb.append("<a class='app-button clickable ' " + htmlHref(getLastUrl()) + ">");
                        sb.append("<svg><use xlink:href='sprite.svg#icon-plus-squared'></use></svg>");
                        sb.append("</a>");
                    } else {
                        sb.append("<span class='app-button clickable ' " + htmlCall(PeigCommand.MAIN) + " >");
                        sb.append("<svg><use xlink:href='sprite.svg#icon-plus-squared'></use></svg>");
                        sb.append("</span>");
                    }
                }

            } else {
                sb.append(" <span class='app-button  disabled '>");
                sb.append("<svg><use xlink:href='sprite.svg#icon-plus-squared'></use></svg>");
                sb.append("</span>");
            }
        }
        if (!disableForHandshake) {
            if (isLandscape()) {
                sb.append("<span class='app-button clickable ' " + htmlCall(PeigCommand.DOWNLOADS) + " >");
                sb.append("<svg><use xlink:href='sprite.svg#icon-downloads'></use></svg>");
                sb.append("</span>");
            }
            sb.append("<span class='app-button clickable ' " + htmlCall(PeigCommand.SETTINGS) + " >");
            sb.append("<svg><use xlink:href='sprite.svg#icon-dots'></use></svg>");
            sb.append("</span>");
        } else {
            sb.append(" <span class='app-button  disabled '>");
            sb.append("<svg><use xlink:href='sprite.svg#icon-dots'></use></svg>");
            sb.append("</span>");
        }
        sb.append("</div>");

        sb.append("</div>");

        if (isLandscape()) {
            sb.append(htmlTabs(labelTabs, enableStar));
        }
        sb.append("</div>");

        return sb.toString();
    }

    protected String htmlTabs(String storyTitle, boolean enableStar) {
        StringBuilder sb = new StringBuilder();
        if (getTabControl().count() > 0) {
            sb.append("<div class='tabsbar '>");

            for (Map.Entry<String, Tab> entry : getTabControl().getTabs().entrySet()) {
                Tab tab = entry.getValue();
                String clazz = "";
                String displayTitle = storyTitle;
                if (displayTitle == null) {
                    displayTitle = tab.getTitle();
                    if (displayTitle != null
                            && (displayTitle.indexOf("dralenia-binder") > -1
                            || displayTitle.indexOf("dralenia-onboard") > -1
                            || displayTitle.indexOf("authenticateCheck") > -1)) {
                        displayTitle = "Authenticating ...";
                    }
                    if (displayTitle == null || displayTitle.trim().length() == 0) {
                        displayTitle = peigRes.get_new_tab();
                    }
                }

                if (enableStar) {
                    clazz += "clickable ";
                }
                if (tabControl.getCurrent().getIndex().equals(tab.getIndex())) {
                    clazz += " tabsbar__tab--active  ";
                }

                sb.append("<div "
                        + htmlCall(PeigCommand.ACTIVATE_BROWSER_TAB, "" + tab.getIndex())
                        + " class='app-button tabsbar__tab " + clazz + "'>");

                if (tab.getIcon() != null && !"".equals(tab.getIcon())) {
                    sb.append(htmlImage(tab.getIcon(), ""));
                } else {
                    sb.append("<svg><use xlink:href='sprite.svg#icon-cube'></use></svg>");

                }
                sb.append("<span>");
                sb.append(escapeHtml(displayTitle));
                sb.append("</span>");
                if (enableStar) {
                    sb.append("<span class=' tabsbar-close clickable ' " + htmlCall(PeigCommand.CLOSE_BROWSER_TAB, "" + tab.getIndex()) + " >");
                    sb.append("<svg><use xlink:href='sprite.svg#icon-close'></use></svg>");
                    sb.append("</span>");
                }
                sb.append("</div>");
            }

            if (enableStar) {
                sb.append("<button class='app-button ' " + htmlCall(PeigCommand.ADD_BROWSER_TAB) + " ><svg><use xlink:href='sprite.svg#icon-plus'></use></svg></button>");
            }

            sb.append("</div>");
        }
        return sb.toString();
    }

    protected String htmlTabsMobile() {
        StringBuilder sb = new StringBuilder();

        sb.append("<div class='page-container2 bg-dark3 pt-2 pb-1' style='min-height: 100%;'>");
        sb.append("<button class='btn btn-large ' " + htmlCall(PeigCommand.ADD_BROWSER_TAB) + " ><span class='btn__icon'><svg><use xlink:href='sprite.svg#icon-plus'></use></svg></span> <span class='btn__title'>Add tab</span></button>");

        sb.append("<div class='tab-items'>");

        sb.append("<div class='tab-items__content'>");
        for (Map.Entry<String, Tab> entry : getTabControl().getTabs().entrySet()) {

            Tab tab = entry.getValue();

            String clazz = "tab-item";

            String title = tab.getTitle();
            if (title == null) {
                title = "New tab";
            }
            if (getTabControl().isCurrent(tab)) {
                clazz = "tab-item tab-item--active";
            }

            sb.append("<div class='" + clazz + "'>");
            sb.append("<button class='tab-item__main clickable' " + htmlCall(PeigCommand.ACTIVATE_BROWSER_TAB, "" + tab.getIndex()) + ">");

            sb.append("<div class='tab-item__icon'>");
            if (tab.getIcon() != null && !"".equals(tab.getIcon())) {
                sb.append(htmlImage(tab.getIcon(), " tab-item__icon"));
            } else {
                sb.append("<svg><use xlink:href='sprite.svg#icon-cube'></use></svg>");
            }
            sb.append("</div>");


            sb.append("<div class='tab-item__name '>");
            sb.append(escapeHtml(title));
            sb.append("</div>");
            sb.append("</button>");

            sb.append("<button class='tab-item__close'>");
            sb.append("<span class='clickable ' " + htmlCall(PeigCommand.CLOSE_BROWSER_TAB, "" + tab.getIndex()) + " >");
            sb.append("close");
            if (getTabControl().isCurrent(tab)) {
                sb.append(" active tab");
            }
            sb.append("</span>");
            sb.append("</button>");
            sb.append("</div>");

        }
        sb.append("</div>");
        sb.append("</div>");
        sb.append("</div>");
        return sb.toString();
    }

    public String htmlMainSearch(String uri) {
        StringBuilder sb = new StringBuilder();

        String search = null;
        if (uri != null) {
            UrlEntity cmdPart = UrlEntity.parse(uri);
            search = (String) cmdPart.getParams().get("q");
        }
        if (search != null) {
            search = search.toLowerCase();
        }
        sb.append("<div class='app-sb'>");

        sb.append("<div class='app-sb__container'><div class='app-sb__title'>Boomarks</div></div>");
        sb.append("<div class='app-sb__divider'></div>");
        sb.append("<div class='app-sb__container'>");

        int i2 = 0;

        for (Bookmark b : persistence.getBookmarks()) {
            boolean add = search == null;
            if (!add) {
                add =
                        (b.getDescription() != null && b.getDescription().toLowerCase().indexOf(search) > -1) ||
                                b.getUrl().toLowerCase().indexOf(search) > -1;
            }
            if (add) {
                sb.append(htmlBookmark(b));
                i2++;
            }
            if (i2 > 5) {
                break;
            }
        }


        sb.append("</div>");

        sb.append("<div class='app-sb__divider mt-2'></div>");

        sb.append("<div class='app-sb__container'><div class='app-sb__title'>History</div></div>");
        sb.append("<div class='app-sb__container'>");

        i2 = 0;
        for (Bookmark b : persistence.getHistory()) {
            boolean add = search == null;
            if (!add) {
                add =
                        (b.getDescription() != null && b.getDescription().toLowerCase().indexOf(search) > -1) ||
                                b.getUrl().toLowerCase().indexOf(search) > -1;
            }
            if (add) {
                sb.append(htmlBookmark(b));
                i2++;
            }
            if (i2 > 5) {
                break;
            }
        }
        sb.append("</div>");


        sb.append("<div class='app-sb__divider mt-2'></div>");

        sb.append("<div class='app-sb__container mt-3'><div class='app-sb__title'>Workspace apps</div></div>");
        sb.append("<div class='app-sb__container'>");
        i2 = 0;
        for (Provider p : providers) {
            boolean add = search == null;
            if (!add) {
                add =
                        p.getName().toLowerCase().indexOf(search) > -1 ||
                                p.getUrl().toLowerCase().indexOf(search) > -1 ||
                                (p.getDescription() != null && p.getDescription().toLowerCase().indexOf(search) > -1);
            }
            if (add) {
                sb.append(htmlProdvider(p));
                i2++;
            }
            if (i2 > 5) {
                break;
            }
        }
        sb.append("</div>");
        sb.append("</div>");

        return sb.toString();
    }

    protected String htmlBookmark(Bookmark b) {
        if (b.getUrl() == null) {
            return "";
        }

        String addr = StringUtils.replace(b.getUrl(), "http://", "");
        StringBuilder sb = new StringBuilder();
        sb.append("<a " + htmlHref(addr) + " class='app-sb__item  '>");
        addr = StringUtils.replace(addr, "https://", "");


        sb.append("<div class='app-sb__icon'>");
        if (b.getImage() != null) {
            sb.append(htmlImage(b.getImage(), ""));
        }
        sb.append("</div>");


        sb.append("<div class='app-sb__name'>");
        sb.append(escapeHtml(b.getDescription()));
        if (b.getCount() > 1) {
            sb.append(" (" + b.getCount() + ")");
        }
        sb.append("</div>");

        sb.append("<div class='app-sb__desc'>");
        sb.append(b.getUrl());
        sb.append("</div>");

        sb.append("</a>");

        return sb.toString();
    }

    protected String htmlProdvider(Provider p) {
        if (p.getUrl() == null) {
            return "";
        }
        String addr = StringUtils.replace(p.getUrl(), "http://", "");
        String res =
                "<a " + htmlHref(addr)  + " class='app-sb__item  '>";
        StringUtils.replace(addr, "https://", "");
        res += "<div class='app-sb__icon'>" + htmlImage(p.getImage(), "") + "</div>";
        res += "<div class='app-sb__name'>" + p.getName() + "</div>";
        res += "<div class='app-sb__desc'>" + StringUtils.parseServerAddress(p.getUrl()) + "</div>";
        res += "</a>";

        return res;
    }

    protected String htmlMainMenuBookmark() {
        StringBuilder sb = new StringBuilder();

        List<Bookmark> bookmarks = persistence.getBookmarks();
        if (bookmarks.size() > 0) {
            sb.append("<div class='section-divider mb-2'>");
            sb.append("<div class='section-divider__title'>");
            sb.append("Favorites");
            sb.append("</div>");
            sb.append("<div class='section-divider__line'>");
            sb.append("</div>");
            sb.append("<div class='section-divider__buttons'>");
            if (bookmarks.size() > 8) {
                sb.append("<div id='starred-all-button' class='btn btn-link fs-12' onclick='showStarredAll();'>");
                sb.append("Show All");
                sb.append("</div>");
                sb.append("<div id='starred-hide-button' class='btn btn-link fs-12 hidden' onclick='hideStarredAll();'>");
                sb.append("Hide");
                sb.append("</div>");
            }
            if (bookmarks.size() > 0) {
                sb.append("<div class='btn btn-link' onclick='toggleStarredConfig();'>");
                sb.append("<svg><use xlink:href='sprite.svg#icon-settings'></use></svg>");
                sb.append("</div>");
            }
            sb.append("</div>");
            sb.append("</div>");

            sb.append("<div class='row gy-3 gx-3 mb-3'>");
            int i1 = 0;
            for (Bookmark b : bookmarks) {
                String url = StringUtils.parseServerAddress(b.getUrl());
                sb.append("<div class='col-6 col-sm-4 col-md-3 ");
                // Bookmarks beyond the first eight stay hidden until "Show All"
                if (i1 >= 8) {
                    sb.append(" starred-div hidden");
                }
                sb.append(" '>");

                sb.append("<a class='starred-item bg-dark3 rounded-2 p-2 d-flex align-items-center' " + htmlHref(b.getUrl()) + " >");
                sb.append("<div class='starred-item__options hidden'><button class='starred-item__button' " + htmlCall(PeigCommand.REMOVE_STAR, b.getId()) + ">");
                sb.append("<svg><use xlink:href='sprite.svg#icon-trash'></use></svg></button>");
                sb.append("</div>");
                sb.append("<div class='starred-item__image me-2'>");
                sb.append(htmlImage(b.getImage(), ""));
                sb.append("</div>");
                sb.append("<div class='w-100'>");
                sb.append("<div class='starred-item__name fs-12 fw-bold'>");
                sb.append(escapeHtml(b.getDescription()));
                sb.append("</div>");
                sb.append("<div class='fs-8 '>");
                sb.append(StringUtils.replace(url, "https://", ""));
                sb.append("</div>");
                sb.append("</div>");
                sb.append("</a>");

                sb.append("</div>");
                i1++;
            }
            sb.append("</div>");


        }

        return sb.toString();
    }

    protected String htmlMainMenuIcons() {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class='section-divider mb-2'>");
        sb.append("<div class='section-divider__title'>");
        sb.append("Workspace Apps");
        sb.append("</div>");
        sb.append("<div class='section-divider__line'>");
        sb.append("</div>");
        sb.append("</div>");

        sb.append("<div class='row gy-3 gx-3 mb-3'>");

        // Apps are laid out in pairs, each pair wrapped in its own column
        int i1 = 0;
        for (Provider p : providers) {
            if (p.getUrl() != null && !"".equals(p.getUrl())) {
                String addr = StringUtils.replace(p.getUrl(), "http://", "");
                addr = StringUtils.replace(addr, "https://", "");

                if (i1 == 0) {
                    sb.append("<div class='col-sm-6 col-md-4 col-lg-3'>");
                    sb.append("<div class='row gy-3 gx-3 mb-3'>");
                }
                sb.append("<div class='col-6'>");
                sb.append("<a data-id='" + p.getName() + "' class='workspace-app-item ' " + htmlHref(addr) + " >");
                sb.append("<div class='workspace-app-item__icon bg-dark3 rounded-3 mb-1'>");
                sb.append(htmlImage(p.getImage(), ""));
                sb.append("</div>");
                sb.append("<div class='workspace-app-item__title fs-12 text-center'>");
                sb.append(p.getName());
                sb.append("</div>");
                sb.append("</a>");

                sb.append("</div>");
                if (i1 == 1) {
                    sb.append("</div>");
                    sb.append("</div>");
                }
                i1++;
                if (i1 > 1) {
                    i1 = 0;
                }
            }
        }
        if (i1 == 1) {
            sb.append("</div>");
            sb.append("</div>");
        }

        sb.append("</div>");
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
