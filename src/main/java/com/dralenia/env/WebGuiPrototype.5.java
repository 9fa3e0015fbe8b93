package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.peig.persistence.Bookmark;
import com.dralenia.peig.persistence.DownloadHistory;
import com.dralenia.util.encoding.URLEncoder;
import com.dralenia.util.res.PeigRes;
import java.util.ArrayList;

/**
 * Base for the HTML screens of the GUI. Each screen is built as one markup string, and the actions
 * for that screen are held in buttons while it is shown.
 */
public abstract class WebGuiPrototype extends WebGuiBase {

    protected PeigCommand screenType = PeigCommand.MAIN;
    /**
     * Screen to return to when a blocking dialog ends. It holds only one level, so a second
     * blocking dialog started during the first would overwrite it.
     */
    protected PeigCommand lastScreen = PeigCommand.MAIN;
    /**
     * Markup of the dialog being shown, or null when there is none. displayBlockingHtmlDialog
     * waits until this becomes null again.
     */
    protected String dialog = null;
    protected ArrayList<HtmlButton> buttons = new ArrayList<>();
    private PeigRes peigRes;
    protected PeigProcessStatus processStatus;

    /**
     * Read by the name confirm action in htmlSettings only when that action runs, not when the
     * page is built. It sees whatever value it holds at click time.
     */
    String answerStr = null;

    /**
     * Shown while the main menu has nothing to list. The only action offered is a browser reload.
     */
    protected String htmlMainMenuEmpty() {
        String ret;
        String but = "<div class='align-center'><a class='btn btn-gradient' "+htmlCall(PeigCommand.BROWSER_RELOAD)+"><span>Refresh</span></a></div>";
        ret = "<div class='p-2 bg-dark2 rounded-3 text-center mb-4'><svg style='max-width:28px; max-height:28px;'><use xlink:href='sprite.svg#icon-cube'></use></svg><p class='fs-12 mb-1 mt-2 fw-bold'> Almost there!<br class='hide-desktop'> Waiting for admin approval. </p></div>";
        return ret+but;
    }

    /**
     * Busy screen with a spinner. Buttons are cleared first so no earlier action stays reachable
     * while it shows.
     */
    protected String htmlWorking() {
        cleanButtons();
        StringBuilder sb = new StringBuilder();
        setDisplayMode(DisplayMode.AUTH);
        sb.append("<div class='app-container d-flex align-items-center justify-content-center' style='min-height: 90vh;'>");
        sb.append("<svg viewBox='0 0 100 100' style='width: 200px; height: 200px; margin: 0px auto;'>" +
                "<defs>" +
                "<linearGradient id='Gradient' x1='50%' y1='0%' x2='50%' y2='100%'>" +
                "<stop offset='0%' stop-color='#99B2FF'>" +
                "<animate attributeName='stop-color' values='#99B2FF; #91E2F2; #99B2FF' dur='1s' repeatCount='indefinite'></animate>" +
                "</stop>" +
                "<stop offset='100%' stop-color='#91E2F2'>" +
                "<animate attributeName='stop-color' values='#91E2F2; #99B2FF; #91E2F2' dur='2s' repeatCount='indefinite'></animate>" +
                "</stop>" +
                "</linearGradient>" +
                "</defs>" +
                "<circle class='loading-bar__circle' cx='50' cy='50' r='30' fill='none'></circle>" +
                "<circle class='loading-bar__circle-inner' cx='50' cy='50' r='15'></circle>" +
                "</svg>");

        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Every argument may be null, and a null argument omits its part. Texts and head are inserted
     * as raw markup, so callers can pass HTML but must escape plain text themselves.
     */
    protected String htmlDialog(String head, String text1, String text2, HtmlButton yes, HtmlButton no, String imgInclude) {
        StringBuilder html = new StringBuilder();

        html.append("<div class='home-template bg-abstract-primary-2'>");
        html.append("<div class='home-intro bg-abstract-primary-in mb-4'>");
        html.append("<div class='home-intro__top'>");
        if (head != null) {
            html.append(head);
        }
        html.append("</div>");
        if (text1 != null) {
            html.append("<h4 class='text-center mt-2 mb-2'>" + text1 + "</h4>");
        }
        if (text2 != null) {
            html.append("<div class='text-center mt-2 mb-2'>" + text2 + "</div>");
        }
        if (imgInclude != null) {
            html.append("<div class='home-intro__default d-flex align-items-center justify-content-center'>");
            html.append("<div class=' home-intro__inner d-flex justify-content-center'>");
            html.append("<div class='dialog-img d-flex align-items-center justify-content-center m-0 rounded-3'>");
            html.append(imgInclude);
            html.append("</div>");
            html.append("</div>");
            html.append("</div>");
        }
        html.append("</div>");
        html.append("<div class='d-flex flex-row flex-sm-row flex-md-row'>");
        if (yes != null) {
            html.append(yes.html());
        }
        if (no != null) {
            html.append(no.html());
        }
        html.append("</div>");
        html.append("</div>");

        return html.toString();
    }

    /**
     * Compact modal variant. The no button is placed above the header, and the yes button goes in
     * the body. text2 is rendered before text1, the reverse of htmlDialog.
     */
    protected String htmlDialogTiny(String head, String text1, String text2, HtmlButton yes, HtmlButton no, String imgInclude) {
        StringBuilder html = new StringBuilder();

        html.append("<div class='modal show modal--tiny' style='display:block;'>");
        html.append("<div class='modal-dialog modal-dialog-centered '>");
        html.append("<div class='modal-content'>");
        if (no != null) {
            html.append(no.html());
        }
        html.append("<div class='modal-header'>");
        if (head != null) {
            html.append("<span class='text-danger'>");
            html.append(head);
            html.append("</span>");
        }
        html.append("</div>");

        html.append("<div class='modal-body p-lg-1 p-xl-3'>");
        html.append("<div class='modal-body__inner'>");
        html.append("<div class='ms-auto me-auto' style='max-width: 30.5rem;'>");
        if (text2 != null) {
            html.append("<div class='mb-sm-2 mb-md-4 md-xl-5'>" + text2 + "</div>");
        }
        if (text1 != null) {
            html.append("<p class='mb-sm-2 mb-md-4 md-xl-5'>" + text1 + "</p>");
        }
        if (imgInclude != null) {
            html.append("<div class='home-intro__default d-flex align-items-center justify-content-center'>");
            html.append("<div class=' home-intro__inner d-flex justify-content-center'>");
            html.append("<div class='dialog-img d-flex align-items-center justify-content-center m-0 rounded-3'>");
            html.append(imgInclude);
            html.append("</div>");
            html.append("</div>");
            html.append("</div>");
        }
        html.append("<div class='mb-1 text-center'>");
        if (yes != null) {
            html.append(yes.html());
        }
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");

        return html.toString();
    }

    /**
     * Result screen. The checkmark icon is used only for Green or Orange, and every other status,
     * including null, gets the exclamation icon.
     */
    protected String htmlFinish() {
        cleanButtons();
        StringBuilder html = new StringBuilder();
        String pic = "<svg><use xlink:href='sprite.svg#icon-exclamation-circle'></use></svg>";
        if (processStatus == PeigProcessStatus.Green || processStatus == PeigProcessStatus.Orange) {
            pic = "<svg><use xlink:href='sprite.svg#icon-checkmark-circle'></use></svg>";
        }
        // With "" instead of null, htmlDialog still emits the text heading, so the layout does not
        // change when there is no status.
        if (mainStatus == null) {
            mainStatus = "";
        }

        // Done returns to the main screen and then refreshes so the change is drawn.
        HtmlButton ok = addButton(getPeigRes().get_done(), 0, new Runnable() {
            @Override
            public void run() {
                setScreen(PeigCommand.MAIN);
                refreshResources();
            }
        }, "btn btn-gradient  btn-2 ");

        html.append(htmlDialog(peigRes.get_done(), mainStatus, null, ok, null, pic));
        return html.toString();
    }

    /**
     * Left column holds navigation, and the right column holds hidden panels settings-page-N. The
     * client script showSettings(N, ...) reveals a panel, so the N passed in each link must match
     * a panel id.
     */
    protected String htmlSettings() {
        cleanButtons();
        StringBuilder html = new StringBuilder();

        html.append("<div class='page-container pt-3'>");
        html.append("<div class='header '>");
        // -1 is the back action. It carries the last URL encoded so the client can return to it.
        html.append("<a href='#' class='clickable header__back'  onclick='showSettings(-1, \""+ (getLastUrl() != null ? URLEncoder.encode(getLastUrl()) : null)+"\"); return false'>");
        html.append("<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>");
        html.append("</a>");
        html.append("<div class='header__title pb-2 pt-2'>" + getPeigRes().get_settings() + "</div>");
        html.append("</div>");

        html.append("<div class='page-template page-template--settings'>");
        html.append("<div class='page-template__inner'>");
        String myPeigId;
        myPeigId = getMyPeigAddress();
        html.append("<div id='settings-left' class='page-template__aside'>");
        html.append("<div class='app-nav'>");
        html.append("<div class='app-nav-section'>");
        html.append("<a class='app-nav-section__link' href='#' " + htmlCall(PeigCommand.DOWNLOADS) + ">");
        html.append("<div class='app-nav-section__icon2'>");
        html.append("<svg><use xlink:href='sprite.svg#icon-downloads'></use></svg>");

        html.append("</div>");
        html.append("<span>Downloads</span>");
        html.append("</a>");
        html.append("</div>");

        // The QR scan entry appears only when a camera is reported.
        if (hasCamera()) {
            html.append("<div class='app-nav-section'>");
            html.append("<a class='app-nav-section__link' href='#' " + htmlCall(PeigCommand.SCAN) + ">");
            html.append("<div class='app-nav-section__icon2'>");
            html.append("<svg><use xlink:href='sprite.svg#icon-qr-code'></use></svg>");
            html.append("</div>");
            html.append("<span>" + getPeigRes().get_camera_scan_qr_code() + "</span>");
            html.append("</a>");
            html.append("</div>");
        }

        // Setup value 2 shows the device sync and manage section. Value 1 instead adds the connect
        // entry further down, and any other value shows neither.
        if (myPeigId != null && (getPrefs().getSetup() == 2)) {
            html.append("<div class='app-nav-section'>");
            html.append("<a class='app-nav-section__link' href='#' " + htmlCall(PeigCommand.MYPEIG) + ">");
            html.append("<div class='app-nav-section__icon2'>");
            html.append("<svg><use xlink:href='sprite.svg#icon-mobile-devices'></use></svg>");
            html.append("</div>");
            html.append("<span>" + getPeigRes().get_devices() + "</span>");
            html.append("</a>");

            html.append("<ul class='app-nav-section__list'>");
            html.append("<li class='app-nav-section__item'>");
            html.append("<a class='fs-14' href='#' " + htmlCall(PeigCommand.BACKUP) + ">");
            html.append("Sync</a>");
            html.append("</li>");
            html.append("<li class='app-nav-section__item'>");
            html.append("<a class='fs-14' href='#' " + htmlCall(PeigCommand.MYPEIG) + ">");
            html.append("Manage</a>");
            html.append("</li>");
            html.append("</ul>");
            html.append("</div>");
        }

        html.append("<div class='app-nav-section'>");
        html.append("<a class='app-nav-section__link' href='#' >");
        html.append("<div class='app-nav-section__icon2'>");
        html.append("<svg><use xlink:href='sprite.svg#icon-switch'></use></svg>");
        html.append("</div>");
        html.append("<span>Peig setup</span>");
        html.append("</a>");
        // Passed into the showSettings calls below so the client knows whether a camera is
        // available.
        boolean cam = hasCamera();


        html.append("<ul class='app-nav-section__list'>");
        if (myPeigId != null && (getPrefs().getSetup() == 1)) {
            html.append("<li class='app-nav-section__item'>");
            html.append("<a class='fs-14' href='#' " + htmlCall(PeigCommand.BACKUP) + ">");
            html.append("Connect to existing Peig</a>");
            html.append("</li>");
        }

        PeigCorePublic pc = new PeigCorePublic(0, getWorkflow().getPeigCoreEnv());
        // Without a personal code the manage link is replaced by a plain warning, so
        // settings-page-1 cannot be opened from here.
        boolean lf_ok = pc.isLfAvaible(null);
        if (lf_ok) {
            html.append("<li class='app-nav-section__item'>");
            html.append("<a href='#' class='fs-14'  onclick='showSettings(1, " + cam + "); return false'>" + peigRes.get_personal_code_manage() + "</a>");
            html.append("</li>");
        } else {
            html.append("<li class='app-nav-section__item'>");
            html.append("<span class='fs-14 text-warning'>Personal code not created</span>");
            html.append("</li>");
        }

        html.append("<li class='app-nav-section__item'>");
        html.append("<a href='#' class='fs-14'  onclick='showSettings(2, " + cam + "); return false'>" + peigRes.get_peig_name() + "</a>");
        html.append("</li>");
        html.append("<li class='app-nav-section__item' '>");
        html.append("<a href='#' class='fs-14 text-danger' " + htmlCall(PeigCommand.RECOVER_PEIG) + ">" + getPeigRes().get_peig_recovery() + "</a>");
        html.append("</li>");
        html.append("</ul>");

        html.append("</div>");


        html.append("<div class='app-nav-section'>");
        html.append("<a class='app-nav-section__link' " + htmlHref("soltenix.io/support") + ">");
        html.append("<div class='app-nav-section__icon2'>");
        html.append("<svg><use xlink:href='sprite.svg#icon-question-mark-comment'></use></svg>");
        html.append("</div>");
        html.append("<span>" + getPeigRes().get_help() + "</span>");
        html.append("</a>");
        html.append("<ul class='app-nav-section__list'>");
        html.append("<li class='app-nav-section__item'>");
        html.append("<a class='fs-14'" + htmlHref("soltenix.io/support") + ">Guide</a>");
        html.append("</li>");
        html.append("<li class='app-nav-section__item'>");
        html.append("<a class='fs-14'" + htmlHref("soltenix.io/licences.html") + ">" + getPeigRes().get_menu_opensource() + "</a>");
        html.append("</li>");
        html.append("<li class='app-nav-section__item'>");
        html.append("<a href='#' class='fs-14'" + htmlCall(PeigCommand.PROOF_DEV) + ">" + getVersion() + "</a>");
        html.append("</li>");
        html.append("</ul>");
        html.append("</div>");

        html.append("</div>");
        html.append("</div>"); // end left

        html.append("<div class='page-template__main'>");
        html.append("<div class='scroll-container'>");

        html.append("<div id='settings-page-1' class='p-3 p-lg-4 border-bottom border-dark settings-right hidden'>");
        html.append("<h1>" + peigRes.get_personal_code_manage() + "</h1>");
        html.append("<p>Change or recover you personal code.</p>");
        html.append("<div class='d-flex flex-column flex-lg-row'>");
        html.append("<a href='#' class='btn btn-outline-gradient mb-2 me-lg-2  btn-1 ' "+htmlCall( PeigCommand.CHANGE_PF)+">"+peigRes.get_lf_change()+"</a>");
        html.append("<a href='#' class='btn btn-outline-gradient mb-2 me-lg-2  btn-1 ' "+htmlCall(PeigCommand.RECOVER_PF)+">"+peigRes.get_lf_recovery()+"</a>");
        html.append("</div>");
        html.append("</div>");

        html.append("<div id='settings-page-2' class='p-3 p-lg-4 border-bottom border-dark settings-right hidden'>");
        html.append("<h1>" + peigRes.get_name_this_peig() + "</h1>");
        html.append("<p>Change the device name</p>");
        html.append("<div class='d-flex align-items-center'>");
        html.append("<label class='search-input me-2 search-input--right' style='flex: 0 1 28rem;'>");
        html.append("<input id='peig-text-input' type='text' class='search-input__input' value='" + getName() + "' >");
        html.append("<svg class='search-input__icon'><use xlink:href='sprite.svg#icon-search-loupe'></use></svg>");
        html.append("</label>");

        // Built directly rather than through addButton, so it is added to buttons by hand below.
        HtmlButton confirm = new HtmlButton("confirm", 1, ButtonType.TEXT, "btn btn-small btn-gradient text-uppercase");
        confirm.setAction(new Runnable() {
            @Override
            public void run() {
                setName(answerStr);
            }
        });
        html.append(confirm.html());
        buttons.add(confirm);

        html.append("</div>");
        html.append("</div>");

        html.append("<div id='settings-page-3' class='p-3 p-lg-4 border-bottom border-dark settings-right hidden'>");
        html.append("<h1>" + peigRes.get_peig_language() + "</h1>");
        html.append("<p>Change the device language</p>");
        html.append("<div class='form'>");
        // Each option is checked only when it equals the current language. Clicking the
        // surrounding div sends SET_LANGUAGE with that code.
        String checked = "en".equals(getLanguage()) ? "checked" : "";
        html.append("<div class='form-check' " + htmlCall(PeigCommand.SET_LANGUAGE, "en") + ">");
        html.append("<input class='form-check-input clickable' type='radio' name='set-lang-en' id='set-lang-en' " + checked + ">");
        html.append("<label class='form-check-label link-primary clickable' for='set-lang-en'>");
        html.append(getPeigRes().get_lang_en());
        html.append("</label>");
        html.append("</div>");
        checked = "cz".equals(getLanguage()) ? "checked" : "";
        html.append("<div class='form-check' " + htmlCall(PeigCommand.SET_LANGUAGE, "cz") + ">");
        html.append("<input class='form-check-input clickable' type='radio' name='set-lang-en' id='set-lang-cz' " + checked + ">");
        html.append("<label class='form-check-label link-primary clickable' for='set-lang-cz'>");
        html.append(getPeigRes().get_lang_cz());
        html.append("</label>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");


        html.append("<div id='settings-page-5' class='p-3 p-lg-4 border-bottom border-dark settings-right hidden'>");
        html.append("<h1>" + peigRes.get_security_level_title() + "</h1>");
        html.append("<p>" + peigRes.get_confirmations_text() + "</p>");
        html.append("<div class='form'>");
        // Levels 0, 1 and 2 map to the lev_1, lev_2 and lev_3 texts. A level outside 0 to 2 leaves
        // no option checked.
        checked = getSecurtyLevel() == 0 ? "checked" : "";
        html.append("<div class='form-check' " + htmlCall(PeigCommand.CONFIRMATION, "0") + ">");
        html.append("<input class='form-check-input clickable' type='radio' name='set-confirm' id='set-confirm-0' " + checked + ">");
        html.append("<label class='form-check-label link-primary clickable' for='set-confirm-0'>");
        html.append(getPeigRes().get_notification_long_lev_1());
        html.append("</label>");
        html.append("</div>");

        checked = getSecurtyLevel() == 1 ? "checked" : "";
        html.append("<div class='form-check' " + htmlCall(PeigCommand.CONFIRMATION, "1") + ">");
        html.append("<input class='form-check-input clickable' type='radio' name='set-confirm' id='set-confirm-1' " + checked + ">");
        html.append("<label class='form-check-label link-primary clickable' for='set-confirm-1'>");
        html.append(getPeigRes().get_notification_long_lev_2());
        html.append("</label>");
        html.append("</div>");
        checked = getSecurtyLevel() == 2 ? "checked" : "";
        html.append("<div class='form-check' " + htmlCall(PeigCommand.CONFIRMATION, "2") + ">");
        html.append("<input class='form-check-input clickable' type='radio' name='set-confirm' id='set-confirm-2' " + checked + ">");
        html.append("<label class='form-check-label link-primary clickable' for='set-confirm-2'>");
        html.append(getPeigRes().get_notification_long_lev_3());
        html.append("</label>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");

        html.append("</div></div>"); // scroll
        html.append("</div></div>"); // container right
        html.append("</div>");

        return html.toString();
    }

    /**
     * Two passes over the same list. The first lists downloads still running, and the second lists
     * finished ones grouped under a heading per date.
     */
    public String htmlDownloads() {
        StringBuilder html = new StringBuilder();
        html.append("<div class='app-section'>");
        html.append("<div class='app-section__title'>Download History</div>");
        html.append("<div class='app-section__body'>");
        html.append("<div class='download-section download-section--main'>");
        html.append("<div class='download-section__title'>Current downloads</div>");
        html.append("<div class='download-section__items'>");
        for (DownloadHistory dd : persistence.getDownloads()) {
            // Only entries that are neither finished nor cancelled appear in the current section.
            if (!dd.isFinished() && !dd.isCancel()) {
                html.append("<div class='download-item'>");
                html.append("<div class='download-item__title'>");
                html.append(escapeHtml(dd.getFileName()));
                html.append("</div>");
                html.append("<div class='download-item__link'>");
                html.append("<a class='' " + htmlHref(dd.getUrl()) + " >");
                html.append(escapeHtml(dd.getUrl()));
                html.append("</a>");
                html.append("</div>");
                html.append("<div class='download-item__right'>");
                html.append("<div class='download-item__status'>");

                if (!dd.isFinished() && !dd.isCancel()) {
                    html.append(dd.getDone() + "%");
                }
                if (dd.isCancel()) {
                    html.append("cancelled");
                }

                html.append("</div>");
                html.append("<div class='download-item__actions'>");
                // Cancel is offered only when the entry also allows it through isShowCancel.
                // Remove is always offered.
                if (!dd.isFinished() && !dd.isCancel() && dd.isShowCancel()) {
                    html.append("<span class='btn btn-app btn-danger btn-sm' " + htmlCall(PeigCommand.CANCEL_DOWNLOAD, dd.getId()) + ">");
                    html.append("cancel");
                    html.append("</span>");
                }
                html.append("<span class='clickable btn btn-app btn-dark btn-sm' style='' " + htmlCall(PeigCommand.REMOVE_DOWNLOAD, dd.getId()) + ">");
                html.append("remove");
                html.append("</span>");
                html.append("</div>");
                html.append("</div>");
                html.append("</div>");
            }
        }
        html.append("</div>");
        html.append("</div>");

        String date = "";
        // Grouping compares each date with the previous one only, so equal dates must be adjacent
        // in getDownloads. For example, dates A, B, A give three sections, A, B and A again, not
        // two.
        for (DownloadHistory dd : persistence.getDownloads()) {
            if (!dd.isFinished()) { continue; }
            // getDate must not be null for a finished entry, since equals is called on it.
            if (!dd.getDate().equals(date)) {
                // The open date section is closed only when a later one is started. The last one
                // is closed after the loop.
                if (!"".equals(date)) {
                    html.append("</div>");
                    html.append("</div>");
                }
                date = dd.getDate();
                html.append("<div class='download-section'>");
                html.append("<div class='download-section__title'>" + dd.getDate() + "</div>");
                html.append("<div class='download-section__items'>");
            }

            html.append("<div class='download-item'>");
            html.append("<div class='download-item__title'>");
            html.append(escapeHtml(dd.getFileName()));
            html.append("</div>");
            html.append("<div class='download-item__link'>");
            html.append("<a class='' " + htmlHref(dd.getUrl()) + " >");
            html.append(escapeHtml(dd.getUrl()));
            html.append("</a>");
            html.append("</div>");
            html.append("<div class='download-item__right'>");
            html.append("<div class='download-item__status'>");

            if (!dd.isFinished() && !dd.isCancel()) {
                html.append(dd.getDone() + "%");
            }
            if (dd.isCancel()) {
                html.append("cancelled");
            }

            html.append("</div>");
            html.append("<div class='download-item__actions'>");
            if (!dd.isFinished() && !dd.isCancel()) {
                html.append("<span class='btn btn-app btn-danger btn-sm' " + htmlCall(PeigCommand.CANCEL_DOWNLOAD, dd.getId()) + ">");
                html.append("cancel");
                html.append("</span>");
            }
            html.append("<span class='clickable btn btn-app btn-dark btn-sm' style='' " + htmlCall(PeigCommand.REMOVE_DOWNLOAD, dd.getId()) + ">");
            html.append("remove");
            html.append("</span>");
            html.append("</div>");
            html.append("</div>");
            html.append("</div>");
        }
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        return html.toString();
    }

    /**
     * Null in, null out. Both quote kinds are escaped, so the result fits inside single- or
     * double-quoted attributes as well as element text. For example, a<b'c becomes a&lt;b&#39;c.
     */
    private static String escapeHtml(String s) {
        if (s == null) { return null; }
        // Only an initial capacity. The builder grows when entities make the output longer.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Stores the values exactly as given. This method does not check for duplicates or nulls.
     */
    protected void addBookmark(String url, String desc, String image) {
        Bookmark bb = new Bookmark();
        bb.setUrl(url);
        bb.setDescription(desc);
        bb.setImage(image);
        persistence.addBookmark(bb);
    }

    @Override
    public void displayNonBlockingDialog(String mainText, String sub) {
        Log.d("WebGuiPrototype", "basicNonBlockingDialog "+mainText);
        if (sub != null) { return; }
        cleanButtons();
        setDisplayMode(DisplayMode.DEFAULT);
        HtmlButton ok = addButton(getPeigRes().get_done(), 1, null, "btn btn-gradient  btn-2 ");
        dialog = htmlDialog(mainText, null, null, ok, null, null);
        refreshResources();
    }

    @Override
    public void displayBlockingHtmlDialog(String html) {
        Log.d("WebGuiPrototype", "displayBlockingHtmlDialog");
        // Saved before switching to the AUTH screen so it can be restored after the wait.
        lastScreen = screenType;
        screenType = PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);
        cleanButtons();
        HtmlButton ok = addButton(getPeigRes().get_ok(), 0, null, "btn btn-gradient  btn-2 ");
        dialog = htmlDialog(null, null, html, ok, null, null);
        refreshResources();

        // wait until the dialog has been dismissed
        while(dialog != null) {
            try {
                Thread.yield();
                // Polls every 100 ms. An interrupt is printed and waiting continues, so an
                // interrupt cannot end the wait.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Restores the screen that was active before the dialog. The display mode set above is not
        // restored here.
        screenType = lastScreen;
    }
}
