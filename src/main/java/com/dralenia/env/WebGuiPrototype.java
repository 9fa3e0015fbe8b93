/*
 * Builds the HTML pages of an embedded browser shell and turns the URLs those pages send back into
 * actions for the host. processControlUrl and processContentUrl read directive URLs carrying
 * command, pin, selection, button, textresult, openurl or search parameters and return a
 * WebGuiAction, while setScreen moves screenType and lastScreen between screens. renderScreen
 * rebuilds the whole page from that state, and the code calls refreshResources after each change.
 * Blocking prompts store markup in the volatile dialog field and poll until a button click,
 * cleanup or hideDialog sets it to null, so the clearing has to come from another thread than the
 * waiting one. Server commands rebuilt from stored browser controls decide which page URLs run
 * scripts, need certificate checks, preauthentication or stored-value reads, and which may upload
 * or download; tabs, bookmarks, history and downloads go through the tab control and the
 * persistence object.
 */
package com.dralenia.env;
import com.dralenia.peig.persistence.Provider;
import com.dralenia.peig.pictureBoard.PictureBoardModel;
import com.dralenia.util.res.PeigRes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig.persistence.DownloadHistory;
import com.dralenia.util.encoding.URLDecoder;
import com.dralenia.util.encoding.URLEncoder;
import com.dralenia.peig.communication.LoginProcessor;
import com.dralenia.peig_core.PeigCoreBrowserVariable;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.serial.Serializer;
import com.dralenia.peig.persistence.Bookmark;
import java.util.Map;
import com.dralenia.peig_core.local_factor.PeigLocalFactorTimeLock;
import com.dralenia.peig.persistence.SessionVO;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import java.util.LinkedHashMap;
import java.util.Set;
import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.enums.PeigReturnCode;
import java.util.Iterator;


public abstract class WebGuiPrototype extends WebGuiBase {

    public static final String TAG = "WebGuiPrototype";

    public static final String AIM_PATH = "AIM/services";

    /**
     * Path segment that the workspace Proceed action in htmlWorkspaceBottom appends to a typed
     * workspace address; that code writes the same literal rather than reading this constant.
     */
    protected static final String DRALENIA_JOIN = "dralenia-join";
    /**
     * Query prefixes of the parameters processControlUrl dispatches on; for example a page link
     * ending in button=1 reaches the button branch, which stores answer 1 and then calls
     * processButton(1).
     */
    public static final String BUTTON_STRING = "button=";
    public static final String COMMAND_STRING = "command=";
    public static final String SELECTION_STRING = "selection=";
    /**
     * Prefix of the links htmlHref writes; the load branches of processControlUrl and
     * processContentUrl strip the load prefix again and open the remainder as an https address.
     */
    public static final String LOAD_SCHEME = "https://load?";
    // workspace catalog lookup URLs, the workspace name is appended
    public static final String CATALOG_DEV = "https://test-catalog.example/workspace/find?name=";
    /**
     * Same address that getCatalogAddress returns, so the script served by getFileJs points at
     * this lookup unless getCatalogAddress is overridden.
     */
    public static final String CATALOG_PROD = "https://app.catalog.example/workspace/find?name=";

    protected static final String DIV = "<div>";
    protected static final String DIV_END = "</div>";
    protected static final String SPAN_END = "</span>";
    protected static final String LOGO_MISSING = "<img src='' />";

    /**
     * Sprite icon markup and CSS class fragments; the rendering methods below write the same
     * markup inline as literals.
     */
    private static final String X_LEFT = "<svg><use xlink:href=\'sprite.svg#icon-chevron-left\'></use></svg>";
    private static final String X_RIGHT = "<svg><use xlink:href=\'sprite.svg#icon-chevron-right\'></use></svg>";
    private static final String X_SETTINGS = "<svg><use xlink:href=\'sprite.svg#icon-dots\'></use></svg>";
    private static final String X_SCAN = "<svg><use xlink:href=\'sprite.svg#icon-qr-code\'></use></svg>";
    private static final String X_SUCCESS = "<svg><use xlink:href=\'sprite.svg#icon-checkmark-circle\'></use></svg>";
    private static final String X_FAILURE = "<svg><use xlink:href=\'sprite.svg#icon-exclamation-circle\'></use></svg>";
    private static final String X_CUBE = "<svg><use xlink:href=\'sprite.svg#icon-cube\'></use></svg>";
    private static final String X_PLUS = "<svg><use xlink:href=\'sprite.svg#icon-plus\'></use></svg>";
    private static final String X_DEVICES = "<svg><use xlink:href=\'sprite.svg#icon-mobile-devices\'></use></svg>";
    private static final String X_SEARCH = "<svg class=\'search-input__icon\'><use xlink:href=\'sprite.svg#icon-search-loupe\'></use></svg>";
    private static final String X_WORK = "<svg><use xlink:href=\'sprite.svg#icon-settings\'></use></svg>";
    private static final String X_CLOSE = "<svg><use xlink:href=\'sprite.svg#icon-close\'></use></svg>";
    private static final String X_SWITCH = "<svg><use xlink:href=\'sprite.svg#icon-switch\'></use></svg>";
    private static final String X_DOWNLOADS = "<svg><use xlink:href=\'sprite.svg#icon-downloads\'></use></svg>";
    private static final String X_TABS = "<svg><use xlink:href=\'sprite.svg#icon-plus-squared\'></use></svg>";
    private static final String X_TRASH = "<svg><use xlink:href=\'sprite.svg#icon-trash\'></use></svg>";
    private static final String X_STAR = "<span class=\"addressbar__icon\"><svg><use xlink:href=\'sprite.svg#icon-star\'></use></svg></span>";
    private static final String X_ACTIVE_STAR = "<span class=\"addressbar__icon\"><svg><use xlink:href=\'sprite.svg#icon-star-full\'></use></svg></span>";

    private static final String X_QUESTION = "<svg><use xlink:href=\'sprite.svg#icon-question-mark-comment\'></use></svg>";
    private static final String X_RELOAD = "<svg><use xlink:href=\'sprite.svg#icon-refresh\'></use></svg>";
    private static final String X_WS_ITEM = "workspace-app-item ";

    private static final String X_HIDDEN = "hidden ";
    private static final String X_DISABLED = " disabled ";
    private static final String X_CLICKABLE = "clickable ";

    private static final String X_BOTTOM = "home-template__bottom ";
    private static final String X_APPBAR = "app-bar app-bar--fixed bg-black";
    private static final String X_TOOLBAR = "toolbar ";
    private static final String X_APP_BUTTON = "app-button ";
    private static final String X_APP_BUTTON_HIDE = " app-button-hide ";
    private static final String X_TOOLBAR_SECTION = "toolbar__section ";
    private static final String X_TABSBAR = "tabsbar ";
    private static final String X_TABSBAR_TAB = "tabsbar__tab ";
    private static final String X_TABSBAR_TAB_ACTIVE = "tabsbar__tab--active ";

    protected static final String X_GRADIENT_BUTTON = "btn btn-gradient ";
    protected static final String X_OUTLINE_BUTTON = "btn btn-outline-gradient ";
    protected static final String X_SECONDARY_BUTTON = "btn btn-secondary ";
    protected static final String X_BTN1 = " btn-1 ";
    protected static final String X_BTN2 = " btn-2 ";

    @Deprecated
    private static final String NFC_MENU_ICON = "<svg viewBox=\'0 0 48 48\' version=\'1.1\' xmlns=\'http://www.w3.org/2000/svg\' xmlns:xlink=\'http://www.w3.org/1999/xlink\'> <title>nfc</title> <g id=\'nfc\' stroke=\'none\' stroke-width=\'1\' fill=\'none\' fill-rule=\'evenodd\'> <path d=\'M24,11 C16.8202983,11 11,16.8202983 11,24 M24,37 C31.1797017,37 37,31.1797017 37,24\' id=\'Shape\' stroke=\'#fff\' fill-rule=\'nonzero\' transform=\'translate(24.000000, 24.000000) rotate(45.000000) translate(-24.000000, -24.000000) \'></path> <path d=\'M23.8076118,5.80761184 C13.8664863,5.80761184 5.80761184,13.8664863 5.80761184,23.8076118 M24.1923882,42.1923882 C34.1335137,42.1923882 42.1923882,34.1335137 42.1923882,24.1923882\' id=\'Shape\' stroke=\'#fff\' fill-rule=\'nonzero\' transform=\'translate(24.000000, 24.000000) rotate(45.000000) translate(-24.000000, -24.000000) \'></path> <path d=\'M11.352,29 L11.352,20.516 L11.38,20.516 L17.288,29 L18.548,29 L18.548,19.088 L17.54,19.088 L17.54,27.488 L17.512,27.488 L11.604,19.088 L10.344,19.088 L10.344,29 L11.352,29 Z M22.244,29 L22.244,24.31 L26.864,24.31 L26.864,23.386 L22.244,23.386 L22.244,20.012 L27.214,20.012 L27.214,19.088 L21.236,19.088 L21.236,29 L22.244,29 Z M33.514,29.252 C33.9246667,29.252 34.3143333,29.2053333 34.683,29.112 C35.0516667,29.0186667 35.3946667,28.8903333 35.712,28.727 C36.0293333,28.5636667 36.3116667,28.37 36.559,28.146 C36.8063333,27.922 37.014,27.684 37.182,27.432 L37.182,27.432 L36.356,26.844 C36.1693333,27.1333333 35.9663333,27.3736667 35.747,27.565 C35.5276667,27.7563333 35.2943333,27.908 35.047,28.02 C34.7996667,28.132 34.5476667,28.2113333 34.291,28.258 C34.0343333,28.3046667 33.7753333,28.328 33.514,28.328 C32.8793333,28.328 32.31,28.2113333 31.806,27.978 C31.302,27.7446667 30.875,27.432 30.525,27.04 C30.175,26.648 29.9066667,26.193 29.72,25.675 C29.5333333,25.157 29.44,24.6133333 29.44,24.044 C29.44,23.4746667 29.5333333,22.931 29.72,22.413 C29.9066667,21.895 30.175,21.44 30.525,21.048 C30.875,20.656 31.302,20.3433333 31.806,20.11 C32.31,19.8766667 32.8793333,19.76 33.514,19.76 C33.7753333,19.76 34.0366667,19.7973333 34.298,19.872 C34.5593333,19.9466667 34.8043333,20.0446667 35.033,20.166 C35.2616667,20.2873333 35.4646667,20.4273333 35.642,20.586 C35.8193333,20.7446667 35.9593333,20.9033333 36.062,21.062 L36.062,21.062 L36.944,20.404 C36.5053333,19.844 35.978,19.4426667 35.362,19.2 C34.746,18.9573333 34.13,18.836 33.514,18.836 C32.7766667,18.836 32.093,18.9666667 31.463,19.228 C30.833,19.4893333 30.287,19.851 29.825,20.313 C29.363,20.775 29.0013333,21.3233333 28.74,21.958 C28.4786667,22.5926667 28.348,23.288 28.348,24.044 C28.348,24.8 28.4786667,25.4953333 28.74,26.13 C29.0013333,26.7646667 29.363,27.313 29.825,27.775 C30.287,28.237 30.833,28.5986667 31.463,28.86 C32.093,29.1213333 32.7766667,29.252 33.514,29.252 Z\' id=\'NFC\' fill=\'#fff\' fill-rule=\'nonzero\'></path> </g> </svg>";
    @Deprecated
    private static final String BT_MENU_ICON = "<svg viewBox=\'0 0 48 48\' version=\'1.1\' xmlns=\'http://www.w3.org/2000/svg\' xmlns:xlink=\'http://www.w3.org/1999/xlink\'> <title>bluetooth</title> <g id=\'bluetooth\' stroke=\'none\' stroke-width=\'1\' fill=\'none\' fill-rule=\'evenodd\'> <polyline id=\'Path-145\' stroke=\'#fff\' fill-rule=\'nonzero\' points=\'15.5 33 33.5 15 24.5 6 24.5 42 33.5 33 15.5 15\'></polyline> </g> </svg>";
    @Deprecated
    private static final String BT_MENU_ICON2 = "<svg viewBox=\'0 0 48 48\' version=\'1.1\' xmlns=\'http://www.w3.org/2000/svg\' xmlns:xlink=\'http://www.w3.org/1999/xlink\'> <title>bluetooth</title> <g id=\'bluetooth\' stroke=\'none\' stroke-width=\'1\' fill=\'none\' fill-rule=\'evenodd\' stroke-linejoin=\'round\'> <polyline id=\'Path-145\' stroke=\'#ffffff\' stroke-linecap=\'round\' points=\'18.5 29 28.5 19 23.5 14 23.5 34 28.5 29 18.5 19\'></polyline> <path d=\'M34.5,24 C38.918278,24 42.5,27.581722 42.5,32 C42.5,36.418278 38.918278,40 34.5,40 L34.5,40 L34.5,40 L34.5,24 Z\' id=\'Rectangle\' stroke=\'#ffffff\'></path> <path d=\'M5.5,24 C9.918278,24 13.5,27.581722 13.5,32 C13.5,36.418278 9.918278,40 5.5,40 L5.5,40 L5.5,40 L5.5,24 Z\' id=\'Rectangle\' stroke=\'#ffffff\' transform=\'translate(9.500000, 32.000000) scale(-1, 1) translate(-9.500000, -32.000000) \'></path> <path d=\'M40,23 C40,14.163444 32.836556,7 24,7 C15.163444,7 8,14.163444 8,23\' id=\'Path\' stroke=\'#ffffff\' stroke-linecap=\'round\'></path> </g> </svg>";
    @Deprecated
    private static final String FACEID_MENU_ICON = "<svg viewBox=\'0 0 48 48\' version=\'1.1\' xmlns=\'http://www.w3.org/2000/svg\' xmlns:xlink=\'http://www.w3.org/1999/xlink\'> <title>face id</title> <g id=\'face-id\' stroke=\'none\' stroke-width=\'1\' fill=\'none\' fill-rule=\'evenodd\'> <g id=\'Group\' transform=\'translate(6.500000, 6.500000)\' fill-rule=\'nonzero\' stroke=\'#fff\'> <path d=\'M35,28.8235294 L35,32 C35,33.6568542 33.6568542,35 32,35 L28.8235294,35 L28.8235294,35\' id=\'Path\'></path> <path d=\'M35,0 L35,3.17647059 C35,4.83332484 33.6568542,6.17647059 32,6.17647059 L28.8235294,6.17647059 L28.8235294,6.17647059\' id=\'Path\' transform=\'translate(31.911765, 3.088235) scale(1, -1) translate(-31.911765, -3.088235) \'></path> <path d=\'M6.17647059,28.8235294 L6.17647059,32 C6.17647059,33.6568542 4.83332484,35 3.17647059,35 L0,35 L0,35\' id=\'Path\' transform=\'translate(3.088235, 31.911765) scale(-1, 1) translate(-3.088235, -31.911765) \'></path> <path d=\'M6.17647059,0 L6.17647059,3.17647059 C6.17647059,4.83332484 4.83332484,6.17647059 3.17647059,6.17647059 L0,6.17647059 L0,6.17647059\' id=\'Path\' transform=\'translate(3.088235, 3.088235) scale(-1, -1) translate(-3.088235, -3.088235) \'></path> </g> <line x1=\'16.5\' y1=\'16.5\' x2=\'16.5\' y2=\'19.5\' id=\'Path-144\' stroke=\'#fff\' fill-rule=\'nonzero\'></line> <line x1=\'31.5\' y1=\'16.5\' x2=\'31.5\' y2=\'19.5\' id=\'Path-144\' stroke=\'#fff\' fill-rule=\'nonzero\'></line> <path d=\'M19,35.4852814 C24.5228475,35.4852814 29,31.0081289 29,25.4852814\' id=\'Path\' stroke=\'#fff\' fill-rule=\'nonzero\' transform=\'translate(24.000000, 30.485281) rotate(45.000000) translate(-24.000000, -30.485281) \'></path> <path d=\'M24.5,16.5 L24.5,22 C24.5,23.6568542 23.1568542,25 21.5,25 L21.5,25 L21.5,25\' id=\'Path-146\' stroke=\'#fff\' fill-rule=\'nonzero\'></path> </g> </svg>";
    @Deprecated
    private static final String FINGERPRINT_MENU_ICON = "<svg viewBox=\'0 0 48 48\' version=\'1.1\' xmlns=\'http://www.w3.org/2000/svg\' xmlns:xlink=\'http://www.w3.org/1999/xlink\'> <title>touch id</title> <g id=\'touch-id\' stroke=\'none\' stroke-width=\'1\' fill=\'none\' fill-rule=\'evenodd\'> <path d=\'M25.1706901,40 C26.1793458,36.919108 26.8646822,34.3176095 27.2266993,32.1955045 C27.5887164,30.0733995 27.846494,27.3415646 28.0000323,24 C28.0000323,21.790861 26.209139,20 24,20 C21.790861,20 20,21.790861 20,24 C19.9626951,24.9535226 19.9330785,25.6439342 19.9111502,26.071235 M19.5234276,30.5255341 C19.4364293,31.0905661 19.3375199,31.6472229 19.2266993,32.1955045 C18.7111655,34.746093 18.1387039,36.9059846 17.5093147,38.6751794\' id=\'Shape\' stroke=\'#fff\' fill-rule=\'nonzero\'></path> <path d=\'M29.6260342,39.0233319 C30.4943797,36.1345401 31.0657154,33.7514397 31.3400414,31.8740306 C31.4803138,30.9140456 31.6063784,29.7586774 31.7182352,28.407926 M32,24 C32,19.581722 28.418278,16 24,16 C19.581722,16 16,19.581722 16,24 C15.9504418,26.9165264 15.7949976,29.2571329 15.5336675,31.0218195 C15.2723374,32.7865061 14.8064574,34.6415227 14.1360273,36.5868691\' id=\'Shape\' stroke=\'#fff\' fill-rule=\'nonzero\'></path> <path d=\'M34.3520257,36.2624987 C35.4506752,32.657073 36,28.5695734 36,24 C36,20.7990427 34.7467021,17.8908087 32.7040515,15.7392434\' id=\'Path\' stroke=\'#fff\' fill-rule=\'nonzero\'></path> <path d=\'M29.3107139,13.2361484 C27.7097318,12.4447401 25.9068032,12 24,12 C17.372583,12 12,17.372583 12,24 C12,26.5 12,29.5 11,33.5\' id=\'Path\' stroke=\'#fff\' fill-rule=\'nonzero\'></path> <path d=\'M39.5912624,27.511666 C39.8637541,26.5044693 40,25.333914 40,24 C40,15.163444 32.836556,8 24,8 M19.8285731,8.54921382 C18.1287429,9.00701143 16.5408709,9.73784428 15.1148862,10.6917832 M12.179019,13.2172476 C9.58314773,16.0614516 8,19.8458438 8,24\' id=\'Shape\' stroke=\'#fff\' fill-rule=\'nonzero\'></path> <path d=\'M24.00001,24 C23.9789236,26.5137351 23.7418028,29.138412 23.2886478,31.8740306 M22.3747213,36.0726273 C22.1479768,36.9062416 21.7513241,38.1313862 21.1847633,39.7480612\' id=\'Shape\' stroke=\'#fff\' fill-rule=\'nonzero\'></path> </g> </svg>";
    /**
     * Element ids matching those written inline: peig-text-input in htmlSettings and getText,
     * workspace-input and workspace-div on the workspace page, and check-workspace on its check
     * button.
     */
    private static final String ID_PEIG_TEXT_INPUT = "peig-text-input";
    private static final String ID_WORKSPACE_INPUT = "workspace-input";
    private static final String ID_WORKSPACE_DIV = "workspace-div";
    private static final String ID_CHECK_WORKSPACE = "check-workspace";


    /**
     * Localized string source; set through setPeigRes and switched to another language by
     * setLanguage before the page is redrawn.
     */
    private PeigRes peigRes;
    /**
     * Tab model of the browser; read through getTabControl, and setScreen uses it directly to
     * find, reuse or create the tab that shows a settings, downloads or tab-list screen.
     */
    protected TabControl tabControl;

    /**
     * State of a running preauthentication: the PREAUTH method being satisfied, the time its
     * redirect began (-1 when none), and the page to reopen afterwards. processContentUrl sets all
     * three on a match and clears them once isAfterPreAuth sees the method's check URL.
     */
    private ServerMethod preauthMethod;
    private long preauthTimer = -1;
    private String preauthReturnUrl = null;
    /**
     * Board of the personal-code dialog, set by getPictureBoardStory and read by
     * htmlPersonalCodeDialog and setPin while that dialog is open.
     */
    private PictureBoardModel<byte[]> pictureBoard;

    private String t1;

    /**
     * Screen drawn by renderScreen and the screen blocking dialogs return to: most of them copy
     * screenType into lastScreen, switch to AUTH and copy it back once dialog is null. lastScreen
     * also steers the back chevron, stopScan and authenticationFinished.
     */
    protected PeigCommand screenType = PeigCommand.MAIN;
    protected PeigCommand lastScreen = PeigCommand.MAIN;
    /**
     * Resource contents kept for the host; getFileJs returns fileJs with the catalog placeholder
     * filled in, and fonts and images are fetched by their position in the order they were added.
     */
    protected String fileCss = "";
    protected String fileJs = "";
    protected String filejQuery = "";
    protected String fileSprite = "";
    protected ArrayList<byte[]> fileFont = new ArrayList<>();
    protected ArrayList<byte[]> fileImg = new ArrayList<>();
    /**
     * Workspace apps rebuilt by readServerCommands from enabled BROWSER and INDIVIDUAL commands;
     * they feed the main-page tiles, the search suggestions and findUrl.
     */
    List<Provider> providers = new ArrayList<>();

    /**
     * Result last passed to setupDisplay; htmlFinish shows a checkmark for Green or Orange and an
     * exclamation mark for any other value.
     */
    protected PeigProcessStatus processStatus;

    /**
     * URL prefix that marks page links as commands for this class; only URLs containing it, over
     * http or https, and holding a query have their parameters read. getPeigDirective returns the
     * same value here.
     */
    public static final String PEIG_DIRECTIVE = "http://peigdirective";

    /**
     * Markup of the open dialog, or null when none. Blocking methods poll it, mostly every 100 ms,
     * and return once it is null; processButton, processSelection, cleanup and button actions
     * clear it. It may also hold one of the marker strings below, which updateDialog replaces with
     * markup built at render time.
     */
    protected volatile String dialog = null;
    /**
     * Buttons of the current dialog or page, found by answer number when a click arrives;
     * cleanButtons replaces both lists. Pin buttons are the ones pin and selection links resolve
     * against.
     */
    protected ArrayList<HtmlButton> buttons = new ArrayList<>();
    protected ArrayList<HtmlButton> pinButtons = new ArrayList<>();
    /**
     * Value of the last selected pin button, set by processSelection; htmlBluetoothSelector keeps
     * waiting while it is null and returns it once set.
     */
    private volatile byte[] byteAnswer = null;
    /**
     * Sequence built by setPin from non-keyboard pin buttons such as replica pictures;
     * getReplicaStory starts it empty and returns it.
     */
    private List<byte[]> listAnswer = null;
    /**
     * Poll interval in milliseconds of the wait loop in invokeLocalFactorTechnologySelector.
     */
    private int buttonSleepTime = 300;
    /**
     * Number of the last clicked button, written by setAnswer before processButton runs; blocking
     * dialogs return it once dialog is cleared, so a dialog cleared without a click returns
     * whatever number was stored last.
     */
    int answer = 0;
    /**
     * Last text returned by a textresult link or kept for a text-driven button action; getText
     * hands it back and resets it to null.
     */
    String answerStr = null;

    /**
     * Base64 server certificates keyed by server address as produced by
     * StringUtils.parseServerAddress; checkCertificate adds an entry when a pinned certificate
     * matches and isAuthCertificate compares against it.
     */
    private HashMap<String, String> authCerts = new HashMap<>();
    /**
     * Text currently typed in the address bar; htmlTopBar writes it back into the search input,
     * and most navigation and every tab change clear it.
     */
    String search = "";
    /**
     * Cursor position sent with a websearch link; htmlTopBar writes it into the input's
     * data-search-pos attribute, and every command link resets it to 0.
     */
    int searchPosition = 0;
    /**
     * One-shot flags that setScreen turns off the first time the MAIN screen is shown.
     */
    private boolean doSync = true;
    private boolean doRead = true;
    /**
     * Which login slot, login, password or button, the next captured page element is for; set by
     * the capture buttons of htmlUBCDialog and read through getUbcIdSelector.
     */
    protected String ubcIdSelector = null;
    /**
     * URL of the WORKSPACE command found by readServerCommands; while setup is below 2
     * renderScreen loads it in place of the welcome page.
     */
    private String proofUrl = null;
    /**
     * Set while readProviderValues is reading stored values, so another matching page load during
     * that time returns without reading again.
     */
    boolean readingValues = false;
    SimpleDateFormat df = new SimpleDateFormat("dd.M.yyyy, HH:mm");

    /**
     * Placeholders stored in dialog instead of markup; updateDialog swaps each for markup built at
     * render time, so the personal-code, replica and bluetooth dialogs redraw from current state
     * on every refresh.
     */
    protected static final String PF_DIALOG = "/*DIALOG_PF*/";
    protected static final String DIALOG_REPLICA = "/*DIALOG_REPLICA*/";
    protected static final String DIALOG_BT_LIST = "/*BTLIST*/";

    private String t2 = null;
    private boolean b1 = false;
    /**
     * True from the start of a certificate comparison until it matches or the user dismisses the
     * certificate error; checkCertificate returns false for any check made in between.
     */
    boolean certCheckRunning = false;

    /**
     * Builds the server commands, the app list and the setup level from the stored browser
     * controls.
     */
    @Override
    public void init() {
        readServerCommands();
    }


	/**
	 * Turns a URL clicked in a page drawn by renderScreen into a WebGuiAction. Parameters are read
	 * only from directive URLs with a query; the first key present among command, pin, selection,
	 * button, textresult, openurl, search and websearch decides the branch. URLs without the
	 * directive go on to the custom-scheme, load and xopen checks, and anything left is handed
	 * back unchanged as PASS.
	 */
	@Override
	public WebGuiAction processControlUrl(String url) {

		WebGuiAction action = new WebGuiAction();

		// params stays empty for any URL without the directive prefix and a question mark, so
		// ordinary page links skip every parameter branch below.
		UrlEntity urlEnt = UrlEntity.parseNew(url);

		HashMap<String, String> params = new HashMap<>();
		if (url != null && (url.indexOf("http://peigdirective") > -1 || url.indexOf("https://peigdirective") > -1)) {
			if (url.indexOf("?") > -1) {
				params = urlEnt.getParams();
			}
		}

		if (params.get("command") != null) {

			// Any command link resets the saved cursor position of the address bar.
			searchPosition = 0;

			PeigCommand command = PeigCommand.create(params.get("command"));

			// Leaving the scanner through any other command first returns to MAIN or MYPEIG
			// through stopScan, before the command itself changes the screen.
			if (command != PeigCommand.SCAN && screenType == PeigCommand.SCAN) {
				stopScan();
			}

			if (command == PeigCommand.SCAN) {
				startScan();
				action.setActionType(WebGuiActionType.REFRESH);
			} else if (command == PeigCommand.STOP_SCAN) {
				action.setActionType(WebGuiActionType.REFRESH);
			} else if (command == PeigCommand.BROWSER_BOOKMARK) {

				browserBookmark();

				action.setActionType(WebGuiActionType.NTD);

			} else if (command == PeigCommand.UBC_INIT_CAPTURE) {

				// Starts capturing login elements: every method of the user command loses its
				// cached script and becomes a plain SCRIPT, so checkServerCommands runs its script
				// on matching pages instead of reading stored values.
				setDisplayMode(DisplayMode.BROWSER);

				ServerCommand userCommand = getUserCommand();

				if (userCommand != null) {
					for (ServerMethod method : userCommand.getMethods().getList()) {
						method.setCachedScript(null);
						method.setCachedScriptTime(0);
						method.setType(CommandType.SCRIPT);
					}
				}

				action.setActionType(WebGuiActionType.REFRESH);

				editControls();

			}

			else if (command == PeigCommand.ADD_BROWSER_TAB) {

				// A new tab opens showing the MAIN screen.
				addTab();

				setScreen(PeigCommand.MAIN);
				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.CLOSE_BROWSER) {

				// Closing only leaves the browser when it is the current screen; on any other
				// screen the command just redraws.
				if (screenType == PeigCommand.BROWSER) {
					stopBrowserActions();
					setScreen(PeigCommand.MAIN);
				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.ACTIVATE_BROWSER_TAB) {

				// Tab switches are ignored while the AUTH screen is up, so a dialog and the caller
				// waiting on it stay in place; the action is NTD.
				if (screenType == PeigCommand.AUTH) {
					action.setActionType(WebGuiActionType.NTD);
					return action;
				}

				if (screenType == PeigCommand.BROWSER) {
					stopBrowserActions();
				}
				// A bad or absent tab index is swallowed and the page is simply redrawn.
				try {
					selectTab(params.get(PeigCommand.VALUE.name()));
				} catch (Exception e) {
				}

				action.setActionType(WebGuiActionType.REFRESH);
			} else if (command == PeigCommand.CLOSE_BROWSER_TAB) {

				if (screenType == PeigCommand.BROWSER) {
					stopBrowserActions();
				}
				try {
					closeTab(params.get(PeigCommand.VALUE.name()));
				} catch (Exception e) {
				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.REMOVE_STAR) {
				// VALUE holds the bookmark id written by htmlMainMenuBookmark; any failure is
				// ignored and the page redraws either way.
				try {

					String url2 = params.get(PeigCommand.VALUE.name());

					persistence.removeBookmark(url2);

					action.setActionType(WebGuiActionType.REFRESH);

				} catch (Exception e) {

				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.SHOW_BROWSER) {

				setScreen(PeigCommand.BROWSER);

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.BROWSER_BACK) {

				browserBack();

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.BROWSER_FORWARD) {

				browserForward();

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.BROWSER_RELOAD) {

				// Reload depends on the screen: the browser reloads its page, while MAIN loads the
				// URL of the first REFRESH command, which is how the Refresh button of the empty
				// app list asks again.
				if (screenType == PeigCommand.BROWSER) {
					browserReload();
				} else if (screenType == PeigCommand.MAIN) {

					for (ServerCommand sc : getServerCommands().getServerCommands()) {
						if (sc.getType() == ControlType.REFRESH) {
							loadPage(sc.getUrl());
							break;
						}
					}

				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.REMOVE_DOWNLOAD) {

				// The removed entry is also flagged as cancelled; an unknown id throws inside the
				// try and is ignored. Neither download branch sets an action type, so the action
				// keeps WebGuiAction's own default.
				try {
					String value = params.get(PeigCommand.VALUE.name());
					DownloadHistory dh = persistence.removeDownload(value);
					dh.setCancel(true);
				} catch (Exception e) {

				}

			} else if (command == PeigCommand.CANCEL_DOWNLOAD) {

				try {
					String value = params.get(PeigCommand.VALUE.name());
					DownloadHistory dh = persistence.findDownload(value);
					if (dh != null) {
						dh.setCancel(true);
					}
				} catch (Exception e) {

				}

			} else if (command == PeigCommand.CHANGE_PF) {

				// Personal-factor change, comfort-factor and recovery work is handed to
				// invokeLater, so this call returns NTD at once while the login processor's
				// blocking dialogs wait for clicks that arrive through later calls.
				WebGuiPrototype.this.invokeLater(new Runnable() {
					@Override
					public void run() {
						getLoginProcessor().changeLf();
					}
				});

				
				action.setActionType(WebGuiActionType.NTD);

			} else if (command == PeigCommand.ADD_CF) {

				// The comfort factor is added only when the login processor allows it; otherwise
				// nothing happens beyond NTD. REMOVE_CF below follows the same rule.
				if (getLoginProcessor().allowAddComfortFactor()) {
					WebGuiPrototype.this.invokeLater(new Runnable() {
						@Override
						public void run() {
							getLoginProcessor().addComfortFactor();
						}
					});
				}

				action.setActionType(WebGuiActionType.NTD);
			}

			else if (command == PeigCommand.REMOVE_CF) {

				if (getLoginProcessor().allowRemoveComfortFactor()) {
					WebGuiPrototype.this.invokeLater(new Runnable() {
						@Override
						public void run() {
							getLoginProcessor().removeComfortFactor();
						}
					});

				}

				action.setActionType(WebGuiActionType.NTD);

			}

			else if (command == PeigCommand.RECOVER_PEIG) {

				WebGuiPrototype.this.invokeLater(new Runnable() {
					@Override
					public void run() {
						getLoginProcessor().recoveryPeig();
					}
				});

				action.setActionType(WebGuiActionType.NTD);
			}

			else if (command == PeigCommand.RECOVER_PF) {

				WebGuiPrototype.this.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Cached page content is cleared before personal-factor recovery starts.
						clearContentCache();
						getLoginProcessor().recoverPersonalFactor();
					}
				});

				action.setActionType(WebGuiActionType.NTD);

			}

			else if (command == PeigCommand.SET_LANGUAGE) {

				String value = params.get(PeigCommand.VALUE.name());

				setLanguage(value);

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.PROOF_DEV) {

				// Toggles setup between 2 and 0: a setup of 0 or 1 becomes 2, and 2 becomes 0.
				// renderScreen treats values below 2 as not yet set up and shows the welcome flow,
				// so this switches that flow on and off.
				if (getPrefs().getSetup() < 2) {
					getPrefs().setSetup(2);
				} else {
					getPrefs().setSetup(0);
				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.CONFIRMATION) {

				String value = params.get(PeigCommand.VALUE.name());

				// VALUE is 0, 1 or 2 from the confirmation radio buttons in settings; a
				// non-numeric value is ignored and the level stays unchanged.
				try {
					setSecurityLevel(Integer.parseInt(value));
				} catch (Exception e) {
				}

				action.setActionType(WebGuiActionType.NTD);

			} else if (command == PeigCommand.CF_BIOMETRIC) {

			} else {

				// Any other command is taken as a screen name and shown directly, e.g.
				// command=SETTINGS opens the settings tab and command=MYPEIG loads the devices
				// page.
				action.setActionType(WebGuiActionType.REFRESH);

				setScreen(command);
			}

			return action;

		} else if (params.get("pin") != null) {
			// Each answer branch first stops the alert sound and vibration a blocking dialog may
			// have started. Integer.parseInt is not guarded here, so a non-numeric value throws
			// NumberFormatException out of this method.
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			// The number is the answer of a pin button; setPin passes it to the picture board or
			// appends the button's bytes to listAnswer.
			int pin = (Integer.parseInt(params.get("pin")));
			setPin(pin);

			return action;

		} else if (params.get("selection") != null) {
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			// A selection resolves against pinButtons, e.g. a device in the bluetooth list, and
			// stores that button's value in byteAnswer.
			int selection = Integer.parseInt(params.get("selection"));
			processSelection(selection);
			return action;

		} else if (params.get("button") != null) {
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			// setAnswer runs first so a blocking dialog that wakes when processButton clears
			// dialog already reads this number as its result.
			int button = Integer.parseInt(params.get("button"));
			setAnswer(button);

			processButton(button);
			return action;

		} else if (params.get("textresult") != null) {
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			// Text fields send their value URL-encoded; it is stored as answerStr and then treated
			// as a click on answer 1, the number text buttons use, e.g. the name confirm button in
			// settings or OK in getText.
			String resultText = URLDecoder.decode(params.get("textresult"));
			setAnswerStr(resultText);

			processButton(1);

			refreshResources();
			return action;

		} else if (params.get("openurl") != null) {

			search = "";

			String urlOpen = params.get("openurl").toLowerCase();

			if (urlOpen.equals("")) {
				setScreen(PeigCommand.MAIN);
				action.setActionType(WebGuiActionType.REFRESH);

			} else {
				if (urlOpen.indexOf(".") > -1) {
					String urlent;
					if (!urlOpen.startsWith("http")) {
						urlent = "https://" + urlOpen;
					} else {
						urlent = urlOpen;
					}

					action.setUrl(urlent);

					action.setActionType(WebGuiActionType.OPEN);

					// Only a real address marks the browser as the previous screen; a web search
					// leaves lastScreen as it was.
					lastScreen = PeigCommand.BROWSER;

					displayLoading();
				} else {

					action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(urlOpen));
					action.setActionType(WebGuiActionType.OPEN);

					displayLoading();

				}

			}

			return action;

		} else if (params.get("search") != null) {

			// Empty text returns to the browser or to MAIN depending on lastScreen. Text with a
			// dot opens as an address; otherwise findUrl looks for a bookmark description or app
			// name equal to it, ignoring case, and a web search is the fallback. The search text
			// is cleared after each open.
			search = params.get("search");

			if ("".equals(search)) {

				if (lastScreen == PeigCommand.BROWSER) {
					search = "";
					setScreen(PeigCommand.BROWSER);
					action.setActionType(WebGuiActionType.REFRESH);

				} else {

					search = "";

					setScreen(PeigCommand.MAIN);
					action.setActionType(WebGuiActionType.REFRESH);
				}

			} else {

				if (search.indexOf(".") > -1) {

					action.setActionType(WebGuiActionType.OPEN);

					if (!search.startsWith("http")) {
						search = "https://" + search;
					}

					lastScreen = PeigCommand.BROWSER;

					action.setUrl(search);

					search = "";

				} else {

					String url2 = findUrl(search);

					if (url2 != null) {

						lastScreen = PeigCommand.BROWSER;

						action.setActionType(WebGuiActionType.OPEN);

						action.setUrl(url2);
						search = "";

					} else {

						action.setActionType(WebGuiActionType.OPEN);
						action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(search));
						search = "";

					}

				}

			}

			return action;
		} else if (params.get("websearch") != null) {

			// Records the text and cursor position for the address bar and shows MAIN; this branch
			// does not return, so it ends at the final PASS with the original URL.
			String pos = params.get("position");
			if (pos != null) {
				try {
					searchPosition = Integer.parseInt(pos);
				} catch (Exception e) {
					searchPosition = 0;
				}
			}

			lastScreen = PeigCommand.BROWSER;
			search = params.get("websearch");
			action.setActionType(WebGuiActionType.PASS);

			setScreen(PeigCommand.MAIN);

		}

		else if (url.indexOf("dralenia://") > -1) {

			String processUrl;
			if (url.indexOf("?INNER_URI=") > -1) {
				processUrl = url.substring(url.lastIndexOf("?INNER_URI=") + "?INNER_URI=".length());
			} else {
				processUrl = url;
			}

			action.setActionType(WebGuiActionType.DRALENIA);
			action.setUrl(processUrl);
			setScreen(PeigCommand.AUTH);
			setDisplayMode(DisplayMode.AUTH);
			return action;

		} else if (url.indexOf("https://load") > -1 || url.indexOf("http://load") > -1) {

			search = "";

			String urlent = StringUtils.replace(StringUtils.replace(StringUtils.replace(url, "https://load/?", ""), "http://load/?", ""), "load/?", "");

			if (urlent.indexOf("https") == -1) {
				urlent = "https://" + urlent;
			}

			setScreen(PeigCommand.BROWSER);

			action.setUrl(urlent);
			action.setActionType(WebGuiActionType.OPEN);

			return action;

		}

		else {

			// An xopen link carries a second address in xurl; both parameters are removed and what
			// remains of the URL becomes the main address of the XOPEN action.
			if (urlEnt.containsParam("xopen")) {

				action.setActionType(WebGuiActionType.XOPEN);

				action.setXUrl(urlEnt.getParams().get("xurl"));

				urlEnt.removeParam("xopen");
				urlEnt.removeParam("xurl");

				action.setUrl(urlEnt.stringValue());

				return action;
			}

		}

		action.setUrl(url);
		action.setActionType(WebGuiActionType.PASS);

		return action;

	}

	/**
	 * Reacts to markers in a URL handed back to the GUI: specialCommand switches bcDisabled, which
	 * makes checkServerCommands ignore pages, and finalAction picks the next screen. Returns true
	 * for finalAction=MAIN and for finalAction=NONE on the scan screen; RESET clears content
	 * cookies, shows MAIN and returns false.
	 */
	@Override
	public boolean processReturnUrl(String url) {
		if (url == null) {
			return false;
		}

		if (url.indexOf("specialCommand=DISABLE_BC") > -1) {

			bcDisabled = true;

		} else if (url.indexOf("specialCommand=ENABLE_BC") > -1) {

			bcDisabled = false;

		}

		// NONE only matters while scanning; on any other screen the MAIN and RESET checks below
		// still run.
		if (url.indexOf("finalAction=NONE") > -1) {

			if (getScreenType() == PeigCommand.SCAN) {
				return true;
			}

		}

		if (url.indexOf("finalAction=MAIN") > -1) {
			setScreen(PeigCommand.MAIN);
			return true;
		} else if (url.indexOf("finalAction=RESET") > -1) {
			clearContentCookies();

			setScreen(PeigCommand.MAIN);
			refreshResources();

			return false;
		}

		return false;
	}

	/**
	 * Counterpart of processControlUrl for URLs loaded in the content browser. Of the commands
	 * only SCAN and MAIN are handled and any other falls to the final PASS; without a command it
	 * handles openurl, search, custom-scheme links, the preauthentication cycle, browser-extension
	 * URLs and load links, and passes everything else through unchanged.
	 */
	@Override
	public WebGuiAction processContentUrl(String url) {

		Log.d("WebGuiPrototype", "processContentUrl: " + url);

		WebGuiAction action = new WebGuiAction();

		// Parsed with parse rather than parseNew as in processControlUrl; parameters again come
		// only from directive URLs with a query.
		UrlEntity urlEnt = UrlEntity.parse(url);

		HashMap<String, String> params = new HashMap<>();
		if (url != null && (url.indexOf("http://peigdirective") > -1 || url.indexOf("https://peigdirective") > -1)) {
			if (url.indexOf("?") > -1) {
				params = urlEnt.getParams();
			}
		}

		if (params.get("command") != null) {

			PeigCommand command = PeigCommand.create(params.get("command"));

			if (command == PeigCommand.SCAN) {

				startScan();

				refreshResources();

				action.setActionType(WebGuiActionType.EMPTY);

				return action;

			} else if (command == PeigCommand.MAIN) {

				stopBrowserActions();
				// MAIN from content also stops browser actions and calls clear on the current tab
				// before the start screen is shown.
				getTabControl().getCurrent().clear();

				setScreen(PeigCommand.MAIN);

				action.setActionType(WebGuiActionType.NTD);

				refreshResources();

				return action;
			}

		} else {
			if (params.get("openurl") != null) {

				search = "";

				String urlOpen = params.get("openurl").toLowerCase();

				if (urlOpen.equals("")) {
					setScreen(PeigCommand.MAIN);
					action.setActionType(WebGuiActionType.REFRESH);

				} else {
					if (urlOpen.indexOf(".") > -1) {
						String urlent;
						if (!urlOpen.startsWith("http")) {
							urlent = "https://" + urlOpen;
						} else {
							urlent = urlOpen;
						}

						action.setUrl(urlent);

						action.setActionType(WebGuiActionType.OPEN);

						lastScreen = PeigCommand.BROWSER;

						displayLoading();
					} else {

						action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(urlOpen));
						action.setActionType(WebGuiActionType.OPEN);

						displayLoading();

					}

				}

				return action;

			} else if (params.get("search") != null) {

				search = params.get("search");

				if ("".equals(search)) {

					search = "";

					setScreen(PeigCommand.MAIN);
					action.setActionType(WebGuiActionType.REFRESH);

				} else {

					// Unlike processControlUrl, text with a dot or an http prefix opens exactly as
					// typed, with no https added and no bookmark lookup, e.g. example.org stays
					// example.org; other text becomes a web search.
					if (search.indexOf(".") > -1 || search.indexOf("https://") > -1 || search.indexOf("http://") > -1) {

						action.setActionType(WebGuiActionType.OPEN);

						lastScreen = PeigCommand.BROWSER;

						action.setUrl(search);

						search = "";

					} else {

						action.setActionType(WebGuiActionType.OPEN);
						action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(search));
						search = "";

					}

				}

				return action;
			} else if (url.indexOf("dralenia://") > -1) {

				String processUrl;
				if (url.indexOf("?INNER_URI=") > -1) {
					processUrl = url.substring(url.lastIndexOf("?INNER_URI=") + "?INNER_URI=".length());
				} else {
					processUrl = url;
				}

				action.setActionType(WebGuiActionType.DRALENIA);
				action.setUrl(processUrl);

				return action;

			}

			else if (isAfterPreAuth(url)) {
				// The check URL of a pending preauthentication completes it: the method goes to
				// level 2 with a session expiry of now plus its session time, the pending state is
				// cleared and the page that started it is loaded. This test comes before
				// getPreAauth, so a URL that completes a pending preauthentication is never taken
				// as the start of a new one.
				Log.d("WebGuiPrototype", "After auth match: " + url);

				Log.d("WebGuiPrototype", "After auth  target: " + preauthMethod.getUrlCheck());

				action.setActionType(WebGuiActionType.NTD);

				preauthMethod.setLevel(2);
				preauthMethod.setSessionExpiration(System.currentTimeMillis() + preauthMethod.getSessionTime());

				preauthTimer = -1;
				preauthMethod = null;

				loadPage(preauthReturnUrl);

				preauthReturnUrl = null;

				return action;
			} else if (getPreAauth(url) != null) {
				Log.d("WebGuiPrototype", "Preauth url: " + url);

				ServerMethod preauth = getPreAauth(url);

				action.setActionType(WebGuiActionType.OPEN);

				this.preauthReturnUrl = url;
				this.preauthMethod = preauth;

				preauthMethod.setLevel(1);

				preauthTimer = System.currentTimeMillis();

				Log.d("WebGuiPrototype", "Preauth redirect: " + preauth.getUrlRedirect());
				action.setUrl(preauth.getUrlRedirect());

				return action;
			} else if (getBrowserExt(url) != null) {
				Log.d("WebGuiPrototype", "Browserext url: " + url);

				if (loadPageExternal(url)) {
					action.setActionType(WebGuiActionType.NTD);
					return action;
				}

			} else if (url.indexOf("https://load") > -1 || url.indexOf("http://load") > -1) {

				// Here the load link is followed in place: the action is EMPTY and loadPage
				// records the address in the current tab and shows the browser.
				search = "";

				action.setActionType(WebGuiActionType.EMPTY);

				String urlent = StringUtils.replace(StringUtils.replace(StringUtils.replace(url, "https://load/?", ""), "http://load/?", ""), "load/?", "");

				if (urlent.indexOf("https") == -1) {
					urlent = "https://" + urlent;
				}

				action.setUrl(urlent);

				lastScreen = PeigCommand.BROWSER;

				loadPage(urlent);

				return action;

			}

		}

		action.setUrl(url);
		action.setActionType(WebGuiActionType.PASS);

		return action;

	}

	/**
	 * Denies an upload when an enabled command has an UPLOAD method whose URL pattern matches url;
	 * a null URL is denied, and any exception is logged and the upload allowed. Iterating a copy
	 * keeps changes made to the command list meanwhile out of the loop.
	 */
	@Override
	public boolean canUpload(String url) {
		if (url == null) {
			return false;
		}

		try {
			if (getServerCommands() != null) {
				List<ServerCommand> scs = new ArrayList<>(getServerCommands().getServerCommands());
				for (ServerCommand sc : scs) {
					if (sc.isDisabled()) {
						continue;
					}
					for (ServerMethod sm : sc.getMethods().getList()) {
						if (checkRegex(sm.getUrl(), url) && sm.getType() == CommandType.UPLOAD) {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}

		return true;
	}

	/**
	 * Same rule as canUpload, for DOWNLOAD methods: a matching enabled method denies, errors
	 * allow, null denies.
	 */
	@Override
	public boolean canDownload(String url) {
		if (url == null) {
			return false;
		}

		try {
			if (getServerCommands() != null) {
				List<ServerCommand> scs = new ArrayList<>(getServerCommands().getServerCommands());
				for (ServerCommand sc : scs) {
					if (sc.isDisabled()) {
						continue;
					}
					for (ServerMethod sm : sc.getMethods().getList()) {
						if (checkRegex(sm.getUrl(), url) && sm.getType() == CommandType.DOWNLOAD) {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}

		return true;
	}

	/**
	 * Last URL of the current tab as the tab control reports it; the top bar, settings and tab
	 * handling treat null as no page open.
	 */
	public String getLastUrl() {
		return getTabControl().getLastUrl();
	}

	/**
	 * First enabled command whose name equals the provider's name, or null; disabled commands
	 * never match.
	 */
	protected ServerCommand getServerCommand(Provider provider) {

		if (getServerCommands() != null) {
			for (ServerCommand sc : getServerCommands().getServerCommands()) {
				if (sc.isDisabled()) {
					continue;
				}
				if (sc.getName().equals(provider.getName())) {
					return sc;
				}
			}
		}

		return null;
	}

	/**
	 * Drops the filled-in scripts of every enabled command named like the provider, so its next
	 * login reads the stored values again instead of reusing the cached script.
	 */
	private void cleanCachedValues(Provider provider) {

		if (getServerCommands() != null) {
			for (ServerCommand sc : getServerCommands().getServerCommands()) {
				if (sc.isDisabled()) {
					continue;
				}
				if (sc.getName().equals(provider.getName())) {

					for (ServerMethod m : sc.getMethods().getList()) {
						m.setCachedScript(null);
						m.setCachedScriptTime(0);
					}

				}
			}
		}

	}

	/**
	 * Runs the server commands whose method URL pattern matches url. The first LOGIN match outside
	 * user commands, or any SERVER_LOGIN or PREAUTH match, starts readProviderValues and ends the
	 * scan; SCRIPT matches run their script and the scan goes on. Nothing happens for an empty URL
	 * or while bcDisabled is set.
	 */
	public void checkServerCommands(String url) {

		if (url == null || url.equals("")) {
			return;
		}

		if (bcDisabled) {
			return;
		}

		// The command edit page first gives processUserCommands a chance to take over user-defined
		// commands; the scan below still runs afterwards.
		if (url.indexOf("commandEditPage") > -1) {
			processUserCommands();
		}

		try {
			if (getServerCommands() != null) {

				Log.d("WebGuiPrototype", "checkServerCommands: " + url);

				List<ServerCommand> scs = new ArrayList<>(getServerCommands().getServerCommands());
				for (ServerCommand sc : scs) {
					if (sc.isDisabled()) {
						continue;
					}

					if (sc.getMethods() == null) {
						continue;
					}

					for (ServerMethod sm : sc.getMethods().getList()) {

						if (url != null && sm.getUrl() != null && checkRegex(sm.getUrl(), url)) {

							if ((sm.getType() == CommandType.LOGIN && sc.getType() != ControlType.USER) || sm.getType() == CommandType.SERVER_LOGIN || sm.getType() == CommandType.PREAUTH) {
								readProviderValues(sc, sm);
								return;
							} else if (sm.getType() == CommandType.SCRIPT) {

								try {
									Log.d("WebGuiPrototype", "Exceuting SCRIPT for: " + url);

									executeSrcipt(sm.getScript());
								} catch (Exception e) {
									Log.e("WebGuiPrototype", e);
								}

							}

						}

					}
				}
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}

	}

	
	/**
	 * Returns the certificate verdict of the first VALIDATE or ENFORCE method whose pattern
	 * matches url. Returns true when none matches, when the URL is empty, when no commands are
	 * loaded or on an exception; false can also mean that another check is still running.
	 */
	public boolean checkSiteCertificate(String url) {
		if (url == null || url.equals("")) {
			return true;
		} else {
			try {
				if(getServerCommands() == null) {
					return true;
				}
				final List<ServerCommand> list = new ArrayList<ServerCommand>(getServerCommands().getServerCommands());
				for (ServerCommand cmd : list) {
					if(cmd.isDisabled()) {
						continue;
					}
					if(cmd.getMethods() == null) {
						continue;
					}
					final List<ServerMethod> methods = cmd.getMethods().getList();
					for(ServerMethod method : methods) {
						if(url != null && checkRegex(method.getUrl(), url)) {
							if(method.getType() == CommandType.VALIDATE || method.getType() == CommandType.ENFORCE) {
								return checkCertificate(url, cmd);
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("WebGuiPrototype", e);
			}
		}
		return true;
	}
	
	/**
	 * Fills a login script with stored values and runs it. The work is deferred through
	 * invokeLater because it may wait in verifyDialog. A cached script is reused at once when its
	 * time is 0 or less or already past; otherwise, if values exist for the command's spid and
	 * display name, LOGIN methods ask the user first, then the values are read, written into the
	 * scripts and the matched method's filled script runs.
	 */
	public void readProviderValues(ServerCommand cmd, ServerMethod method) {
		final String scopeStr = cmd.getSpid();
		final String varName = cmd.getDisplayName();
		invokeLater(new Runnable() {
			public void run() {
				if(method.getCachedScript() != null && (method.getCachedScriptTime() <= 0 || System.currentTimeMillis() > method.getCachedScriptTime())) {
					startLogin(method.getCachedScript());
					return;
				}
				// readingValues keeps overlapping calls from reading twice; each exit after this
				// point resets it, including the path where reading throws.
				if(readingValues) {
					return;
				}
				readingValues = true;
				
				// The AUTH screen is set before verifyDialog because that variant does not switch
				// screens itself and renderScreen draws a dialog only on AUTH.
				if(hasBrowserVars(scopeStr, varName)) {
					WebGuiPrototype.this.setDisplayMode(DisplayMode.AUTH);
					WebGuiPrototype.this.setScreen(PeigCommand.AUTH);
					refreshResources();
					if(method.getType() == CommandType.LOGIN) {
						// Answer 0, the No button, returns to the browser without reading
						// anything.
						int res = verifyDialog(getPeigRes().get_read_values_for() + ": " + varName + "?", "");
						if (res == 0) {
							//cancel
							WebGuiPrototype.this.setScreen(PeigCommand.BROWSER);
							refreshResources();
							readingValues = false;
							return;
						}
					}
				}
				
				ArrayList<String> list = new ArrayList<String>();
				list.add(varName);
				List<PeigCoreBrowserVariable> vars = null;
				try {
					if(hasBrowserVars(scopeStr, varName)) {
						vars = getLoginProcessor().readBrowserVariables(scopeStr, list);
						// A null result means reading failed: a warning is shown and the GUI
						// returns to MAIN.
						if(vars == null) {
							displayWarning(getPeigRes().get_read_values_error(), getPeigRes().get_error(), null);
							WebGuiPrototype.this.setScreen(PeigCommand.MAIN);
							refreshResources();
							readingValues = false;
							return;
						}
						WebGuiPrototype.this.setScreen(PeigCommand.BROWSER);
						refreshResources();
					}
				} catch (Exception e) {
					Log.e("WebGuiPrototype", e);
				}
				// Only the display name was requested, so the first returned variable carries the
				// values; when any came back they are written into the command's scripts and the
				// matched method's filled script starts, for LOGIN and other method types alike.
				if(vars != null && vars.size() > 0 && method.getType() != CommandType.LOGIN) {
					cacheValues(cmd, vars);
					startLogin(method.getCachedScript());
				}
				if(vars != null && vars.size() > 0 && method.getType() == CommandType.LOGIN) {
					cacheValues(cmd, vars);
					startLogin(method.getCachedScript());
				}
				readingValues = false;
			}
		});
	}
	
	@Override
	@Deprecated
	public String getMyPeigAddress() {
		// Builds the home GUI address from the core environment for the login processor's sender
		// with a null scope.
		PeigCorePublic publicPeigCore = new PeigCorePublic(0, getWorkflow().getPeigCoreEnv());
		return publicPeigCore.getHomeAimGuiUrl(getLoginProcessor().getPeigSender(null));
	}
	
	/**
	 * Shows the browser and hands the script to executeSrcipt; failures are logged rather than
	 * thrown to the caller.
	 */
	public void startLogin(String script) {
		setScreen(PeigCommand.BROWSER);
		refreshResources();
		
		try {
			executeSrcipt(script);
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}
	}

	/**
	 * Replaces each {name} placeholder in the method scripts with the value of that name from the
	 * first variable, whose value is a serialized ServerVars list; e.g. a script containing
	 * {login} with a login value of user1 gets user1 in its place. The loop stops at the first
	 * method without a script, or when the value does not deserialize, so later methods stay
	 * uncached.
	 */
	private void cacheValues(ServerCommand command, List<PeigCoreBrowserVariable> vars) {
		List<ServerMethod> methods = command.getMethods().getList();
		for (ServerMethod method : methods) {
			String script = method.getScript();
			if (vars == null || vars.size() == 0 || script == null) {
					break;
			}
			PeigCoreBrowserVariable var = vars.get(0);
			Log.d("WebGuiPrototype", var.getVariableName());
			Log.d("WebGuiPrototype", var.getVariableValue());
			ServerVars serverVars = Serializer.deserialize(var.getVariableValue(), ServerVars.class);
			if (serverVars != null) {
				for (ServerVar serverVar : serverVars.getList()) {
					script = StringUtils.replace(script, "{" + serverVar.getName() + "}", serverVar.getValue());
				}
			} else {
				break; //server vars parsing failed
			}
			Log.d("WebGuiPrototype", script);
			method.setCachedScript(script);
			method.resetCachedScriptTime();
		}
	}
	
	/**
	 * Asks the core whether a stored variable named serviceName exists in scope serviceId; any
	 * exception, including one from a null serviceId, counts as false.
	 */
	public boolean hasBrowserVars(String serviceId, String serviceName) {
		try {
			return new PeigCorePublic(0, getWorkflow().getPeigCoreEnv()).isBrowserVariable(
					getLoginProcessor().getPeigSender(serviceId), serviceId.toCharArray(), serviceName);
		} catch (Exception e) {
			Log.d("WebGuiPrototype", e);
		}
		return false;
	}
	
	/**
	 * Makes the provider's commands forget their filled-in scripts through cleanCachedValues, so
	 * the next login reads values again.
	 */
	public void removeServiceValues(Provider provider) {
		PeigCoreBrowserVariable var = new PeigCoreBrowserVariable();
		var.setVariableName(provider.getName());
		var.setVariableValue("");
		var.setVariableScope(provider.getScope().toCharArray());
		List<PeigCoreBrowserVariable> vars = new ArrayList<PeigCoreBrowserVariable>();
		vars.add(var);
		cleanCachedValues(provider);
	}
	
	/**
	 * Registers an answer-0 button and returns its markup, with text as its label; with a null
	 * action a click just clears dialog through processButton and ends any wait.
	 */
	protected String createCancelButton(String text, Runnable action) {
		HtmlButton button = new HtmlButton(text, 0, ButtonType.NUMBER, "");
		button.setAutoRender(false);
		button.setType(ButtonType.NUMBER);
		button.setAnswer(0);
		if (action != null) {
			button.setAction(action);
		}
		buttons.add(button);
		return button.html();
	}
	
	/**
	 * Registers an answer-0 button whose click runs action and returns its markup; the label is
	 * always the left chevron icon.
	 */
	protected String createBackButton(String text, final Runnable action) {
		HtmlButton button = addButton("<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>", 0, new Runnable() {
			public void run() {
				action.run();
			}
		}, "app-button ");
		button.setAutoRender(false);
		button.setType(ButtonType.NUMBER);
		button.setAnswer(0);
		buttons.add(button);
		return button.html();
	}

	public PeigCommand getLastScreen() {
		return lastScreen;
	}
	
	public PeigCommand getScreenType() {
		return screenType;
	}

	/**
	 * Central screen switch: records screenType, stops sound and vibration, and sets display mode,
	 * tabs and dialogs per screen. MAIN stops browser activity and clears the dialog and buttons
	 * through resetNames; SETTINGS, DOWNLOADS and TABS_MOBILE live in a tab of their own. MYPEIG
	 * and BACKUP load a page, and loadPage itself calls setScreen(BROWSER), so after those two
	 * screenType ends as BROWSER with lastScreen set for the back navigation.
	 */
	public void setScreen(PeigCommand type) {
		Log.d("WebGuiPrototype", "SetScreenType: " + type.name());
		cancelSoundPlay();
		cancelVibration();
		screenType = type;
		if (screenType == PeigCommand.MAIN) {
			stopBrowserActions();
			cancelBringFront();
			setDisplayMode(DisplayMode.DEFAULT);
			resetNames();
			if (doRead) {
				doRead = false;
			}
			if(doSync) {
				doSync = false;
				invokeLater(new Runnable() {
					public void run() {
					}
				});
			}
		} else if (screenType == PeigCommand.SETTINGS || screenType == PeigCommand.DOWNLOADS || screenType == PeigCommand.TABS_MOBILE) {
			// Reuses a tab already showing this screen; otherwise takes the current tab when it
			// has no URL, or opens a new one when it holds a page so that page stays. The tab is
			// tagged with the screen so selectTab shows this screen again later.
			Tab tab = tabControl.findByScrenType(screenType);
			if(tab == null) {
				if(tabControl.getCurrent().getUrl() != null) {
					tab = addTab();
				} else {
					tab = tabControl.getCurrent();
				}
				tab.setScreenType(screenType);
			} else {
				tabControl.selectTab(tab.getIndex());
			}
			setDisplayMode(DisplayMode.DEFAULT);
			// The stored status text is dropped on these screens; htmlFinish shows an empty text
			// for null.
			mainStatus = null;
			resetNames();
		} else if (screenType == PeigCommand.AUTH) {
			// nothing to switch for AUTH
		} else if (screenType == PeigCommand.WORKING) {
			setDisplayMode(DisplayMode.DEFAULT);
		} else if (screenType == PeigCommand.BROWSER) {
			setDisplayMode(DisplayMode.BROWSER);
			cancelBringFront();
		} else if (screenType == PeigCommand.MYPEIG) {
			setDisplayMode(DisplayMode.BROWSER);
			lastScreen = PeigCommand.MAIN;
			loadMyPeig("/peigsPage");
		} else if (screenType == PeigCommand.BACKUP) {
			setDisplayMode(DisplayMode.BROWSER);
			lastScreen = PeigCommand.MYPEIG;
			loadMyPeig("/backupPage");
		} else if (screenType == PeigCommand.UBC_SHOW_DIALOG) {
			setDisplayMode(DisplayMode.DEFAULT);
			ServerCommand cmd = getUserCommand();
			if(cmd != null) {
				cmd.setType(ControlType.USER);
			}
		} else if (screenType == PeigCommand.UBC_INIT_CAPTURE) {
			setDisplayMode(DisplayMode.BROWSER);
		}
		if (screenType != PeigCommand.AUTH) {
			cancelBringFront();
		}
		if (screenType != PeigCommand.MAIN) {
			search = "";
		}
	}

	@Override
	public PeigRes getPeigRes() {
		return peigRes;
	}

	@Override
	public void setPeigRes(PeigRes peigRes) {
		this.peigRes = peigRes;
	}

	/**
	 * Falls back to en when no preferences are available.
	 */
	public String getLanguage() {
		if (getPrefs() != null) {
			return getPrefs().getLanguage();	
		}
		return "en";
	}
	
	/**
	 * Stores the choice, switches the string resources and redraws; the value arrives straight
	 * from a SET_LANGUAGE link, e.g. en or cz.
	 */
	public void setLanguage(String lang) {
		if (getPrefs() != null) {
			getPrefs().setLanguage(lang);
		}
		peigRes.setLang(lang);
		refreshResources();
	}
	
	public int getColor() {
		if (getPrefs() != null) {
			return getPrefs().getAppColor();
		}
		return 0;
	}
	
	/**
	 * num is one-based and stored zero-based, e.g. "3" becomes 2; when preferences exist a
	 * non-numeric value throws NumberFormatException.
	 */
	public void setColor(String num) {
		if (getPrefs() != null) {
			getPrefs().setAppColor(Integer.parseInt(num) - 1);
		}
		refreshResources();
	}
	
	/**
	 * Display code of the language: cz gives CZ, and anything else, including null, gives EN.
	 */
	public String getLanguageStr() {
		Log.d(getLanguage());
		if (getLanguage() == null || "en".equals(getLanguage())) {
			return "EN";
		} else if ("cz".equals(getLanguage())) {
			return "CZ";
		}
		return "EN";
	}

	/**
	 * Stored device name, or the not-named text when the name is null or empty or no preferences
	 * exist.
	 */
	public String getName() {
		if (getPrefs() != null) {
			String name = getPrefs().getAppName();
			if (name == null || "".equals(name)) {
				return getPeigRes().get_peig_not_named();
			}
			return name;
		}
		return getPeigRes().get_peig_not_named();
	}
	
	public void setName(String name) {
		if (getPrefs() != null) {
			getPrefs().setAppName(name);
		}
	}
	
	public int getSecurtyLevel() {
		if (getPrefs() != null) {
			return getPrefs().getSecurityLevel();
		}
		return 0;
	}

	/**
	 * Maps the zero-based level to the one-based resource texts: 1 gives the level-2 text, 2 the
	 * level-3 text, and 0 or any other value the level-1 text.
	 */
	public String getSecurityLevelStr(int i) {
		switch (i) {
		case 1:
			return getPeigRes().get_notification_long_lev_2();
		case 2:
			return getPeigRes().get_notification_long_lev_3();
		default:
			return getPeigRes().get_notification_long_lev_1();
		}
	}
	
	/**
	 * Any positive value reads as visible, zero or less as hidden.
	 */
	public String getVisibilityStr(int i) {
		if (i > 0) {
			return getPeigRes().get_menu_visible();
		}
		return getPeigRes().get_menu_hidden();
	}
	
	public void setSecurityLevel(int securtyLevel) {
		if (getPrefs() != null) {
			getPrefs().setSecurityLevel(securtyLevel);
		}
	}
	
	/**
	 * Defaults to on when no preferences are available.
	 */
	public boolean isOn() {
		if (getPrefs() != null) {
			return getPrefs().isOn();
		}
		return true;
	}

	/**
	 * Besides the preference, pushes the state into LoginProcessor's static status, which is set
	 * even when no preferences exist.
	 */
	public void setOn(boolean on) {
		if (getPrefs() != null) {
			getPrefs().setOn(on);
		}
		LoginProcessor.setPeigStatus(on);
	}
	
	public void setSoundAlertOn(boolean on) {
		if (getPrefs() != null) {
			getPrefs().setSound(on);
		}
	}

	/**
	 * Remembers a Base64 certificate under the origin's server address; a later entry for the same
	 * address replaces the earlier one, and null arguments are ignored.
	 */
	public void addAuthCertificate(String origin, String cert) {
		if (origin == null || cert == null) {
			return;
		}
		String str = StringUtils.parseServerAddress(origin);
		authCerts.put(str, cert);
	}
	
	/**
	 * Removes by the same parsed address key used when adding.
	 */
	public void removeAuthCertificate(String origin) {
		String str = StringUtils.parseServerAddress(origin);
		authCerts.remove(str);
	}
	
	/**
	 * True only when a certificate was recorded for the origin's server address and the browser's
	 * current certificate, Base64-encoded, equals that string exactly; any null along the way
	 * gives false.
	 */
	public boolean isAuthCertificate(String origin) {
		if (origin == null) {
			return false;
		}
		String str = StringUtils.parseServerAddress(origin);
		String savedCert = authCerts.get(str);
		if (savedCert == null) {
			return false;
		}
		byte[] certBytes = getBrowserCertificate(str);
		if (certBytes == null) {
			return false;
		}
		String cert = Base64.encode(certBytes);
		return cert.equals(savedCert);
	}

	/**
	 * Replaces both button lists with new empty ones, so buttons of the previous dialog no longer
	 * answer clicks.
	 */
	protected void cleanButtons() {
		buttons = new ArrayList<HtmlButton>();
		pinButtons = new ArrayList<HtmlButton>();
	}
	
	/**
	 * Returns dialog for rendering, with a placeholder marker replaced by markup built now from
	 * the current picture board, replica entry or bluetooth list. Only the first marker kind found
	 * is replaced, and any exception while building yields an empty string. dialog is read once
	 * into d because other threads may set it to null while this runs.
	 */
	protected String updateDialog() {
		String d = dialog;
		if (d == null) {
			return "";
		}
		try {
			if (d.indexOf("/*DIALOG_PF*/") > -1) {
				d = StringUtils.replace(dialog, "/*DIALOG_PF*/", htmlPersonalCodeDialog());
			} else if (dialog.indexOf("/*DIALOG_REPLICA*/") > -1) {
				d = StringUtils.replace(dialog, "/*DIALOG_REPLICA*/", htmlReplica());
			} else if (dialog.indexOf("/*BTLIST*/") > -1) {
				d = StringUtils.replace(dialog, "/*BTLIST*/", htmlRenderBtList());
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
			return "";
		}
		return d;
	}

	protected void setDialog(String dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Clearing dialog also ends any blocking wait loop, which then returns the answer stored at
	 * that time.
	 */
	@Override
	public void cleanup() {
		dialog = null;
		cleanButtons();
		refreshResources();
	}
	
	public void resetNames() {
		cleanup();
	}
	
	/**
	 * First button with this answer number; a later button with the same number is never found.
	 */
	private HtmlButton getButton(int answer) {
		for (HtmlButton button : buttons) {
			if (button.getAnswer() == answer) {
				return button;
			}
		}
		return null;
	}
	
	private HtmlButton getPinButton(int answer) {
		for (HtmlButton button : pinButtons) {
			if (button.getAnswer() == answer) {
				return button;
			}
		}
		return null;
	}
	
	/**
	 * Runs the action of the button with the given answer, or closes the dialog.
	 * @param index answer of the button which was selected by user
	 */
	public void processButton(int index) {
		HtmlButton button = getButton(index);
		// A button with an action runs it later and leaves dialog alone, so the action decides
		// whether the dialog closes; one without an action closes it, and the waiting caller
		// returns the answer setAnswer stored just before.
		if (button != null && button.getAction() != null) {
			invokeLater(button.getAction());
			return;
		}
		dialog = null;
	}
	
	/**
	 * Stores the value of the selected pin button and runs its action, or closes the dialog.
	 * @param index answer of the button which was selected by user
	 */
	public void processSelection(int index) {
		HtmlButton button = getPinButton(index);
		if (button != null) {
			// byteAnswer is set before any action runs, so htmlBluetoothSelector sees the chosen
			// device even when the action keeps the dialog open.
			byteAnswer = button.getValue();
			if (button.getAction() != null) {
				invokeLater(button.getAction());
				return;
			}
		}
		dialog = null;
	}
	
	/**
	 * Opens a page under the home address, e.g. /peigsPage for MYPEIG or /backupPage for BACKUP.
	 */
	public void loadMyPeig(String path) {
		loadPage(getMyPeigAddressLink() + path);
	}

	/**
	 * Returns to MYPEIG when lastScreen says the scan came from there, otherwise to MAIN.
	 */
	public void stopScan() {
		if (lastScreen == PeigCommand.MYPEIG) {
			setScreen(PeigCommand.MYPEIG);
		} else {
			setScreen(PeigCommand.MAIN);
		}
		refreshResources();
	}

	/**
	 * Fetches nothing itself: it records url in the current tab's history, clears the tab's screen
	 * tag so it shows web content again, and switches to the browser screen.
	 */
	@Override
	public void loadPage(String url) {
		Log.d("WebGuiPrototype", "loadPage: " + url);
		if (getTabControl() != null && getTabControl().getCurrent() != null) {
			getTabControl().getCurrent().addHistory(url, url, false);
		}
		getTabControl().getCurrent().setScreenType(null);
		setScreen(PeigCommand.BROWSER);
		setDisplayMode(DisplayMode.BROWSER);
	}

	/**
	 * Creates and registers a button; answer is the number a button=N link must carry to reach it,
	 * and css replaces the default classes only when non-null.
	 */
	protected HtmlButton addButton(String label, int answer, Runnable action, String css) {
		HtmlButton button = new HtmlButton();
		button.setAnswer(answer);
		button.setText(label);
		button.setAction(action);
		if (css != null) {
			button.setCss(css);
		}
		buttons.add(button);
		return button;
	}
	
	/**
	 * Same as addButton, but the button is of NAVIGATION type.
	 */
	protected HtmlButton addMenuButton(String label, int answer, Runnable action, String css) {
		HtmlButton button = new HtmlButton();
		button.setType(ButtonType.NAVIGATION);
		button.setAnswer(answer);
		button.setText(label);
		button.setAction(action);
		if (css != null) {
			button.setCss(css);
		}
		buttons.add(button);
		return button;
	}
	
	/**
	 * Registers a pin button: label becomes its element id and number its value, which setPin or
	 * processSelection passes on.
	 */
	private HtmlButton addPinButton(int answer, String label, byte[] number, ButtonType type) {
		HtmlButton button = new HtmlButton();
		button.setValue(number);
		button.setAnswer(answer);
		button.setType(type);
		button.setId(label);
		pinButtons.add(button);
		return button;
	}
	
	public void setAnswer(int answer) {
		this.answer = answer;
	}

	/**
	 * Entering text also stops the alert sound and vibration.
	 */
	public void setAnswerStr(String str) {
		cancelSoundPlay();
		cancelVibration();
		answerStr = str;
	}

	/**
	 * Picture-keyboard buttons pass their answer, a board index, to the picture board; other pin
	 * types append their bytes to listAnswer, created on first use.
	 */
	public void setPin(int index) {
		HtmlButton button = getPinButton(index);
		if (button.getType() == ButtonType.KEYBOARD) {
			pictureBoard.addRealChosen(button.getAnswer());
		} else {
			if (listAnswer == null) {
				listAnswer = new ArrayList<byte[]>();
			}
			listAnswer.add(button.getValue());
		}
	}
	
	/**
	 * Builds the whole page for the current screen; synchronized, so only one render at a time
	 * works on screenType and the button lists. Before drawing it may reread the server commands,
	 * runs checkSystem on MAIN, replaces MAIN with WELCOME while setup is below 2, and on WELCOME
	 * with a known workspace URL loads that URL instead.
	 */
	@Override
	public synchronized String renderScreen() {
		Log.d("WebGuiPrototype", "Render screen, screenType=" + screenType + " last screen=" + lastScreen);
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<meta charset=\"UTF-8\" />");
		
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />");
		sb.append(manageStyle());
		sb.append("</head>");
		sb.append("<body id='peig-" + screenType.name().toLowerCase() + "' class=''>");
		
		// && binds tighter than ||, so this reads (setup below 2 and MAIN) or setup equal to 1;
		// readServerCommands also rewrites setup, so the checks after it see the new value.
		if (getPrefs().getSetup() < 2 && screenType == PeigCommand.MAIN || getPrefs().getSetup() == 1) {
			readServerCommands();
		}
		if (screenType == PeigCommand.MAIN) {
			checkSystem();
		}
		// The body id was written above, so a MAIN turned into WELCOME here still carries the main
		// id.
		if (getPrefs().getSetup() < 2 && screenType == PeigCommand.MAIN) {
			screenType = PeigCommand.WELCOME;
		}
		
		// loadPage calls setScreen(BROWSER), so the checks below see BROWSER and only the top bar
		// is drawn.
		if (screenType == PeigCommand.WELCOME && getPrefs().getSetup() < 2 && proofUrl != null) {
			loadPage(proofUrl);
		}
		
		sb.append(htmlTopBar());

		if (screenType == PeigCommand.MAIN) {
			sb.append("<div class='app-container'>");
			sb.append(htmlMain());
			sb.append("</div>");
		} else if (screenType == PeigCommand.WELCOME) {
			sb.append(htmlWelcome());
		} else if (screenType == PeigCommand.WORKSPACE) {
			sb.append(htmlWorkspace());
		} else if (screenType == PeigCommand.SETTINGS) {
			sb.append(htmlSettings());
		} else if (screenType == PeigCommand.DOWNLOADS) {
			sb.append("<div id='downloads' class='app-body'>");
			sb.append(htmlDownloads());
			sb.append("</div>");
		} else if (screenType == PeigCommand.TABS_MOBILE) {
			sb.append("<div id='tabs' class='app-body'>");
			sb.append(htmlTabsMobile());
			sb.append("</div>");
		} else if (screenType == PeigCommand.SCAN) {
			// nothing rendered for SCAN
		} else if (screenType == PeigCommand.AUTH) {
			// AUTH shows the open dialog, or the working spinner while none is set.
			if (dialog != null) {
				sb.append(updateDialog());
			} else {
				sb.append(htmlWorking());
			}
		} else if (screenType == PeigCommand.WORKING) {
			sb.append(htmlWorking());
		} else if (screenType == PeigCommand.FINISH) { 
			sb.append(htmlFinish());
		} else if (screenType == PeigCommand.BROWSER || screenType == PeigCommand.MYPEIG) {
			// nothing rendered for browser screens
		} else if (screenType == PeigCommand.UBC_SHOW_DIALOG) {
			sb.append(htmlUBCDialog());
		} else if (screenType == PeigCommand.ANDROID_UPDATE) {
			sb.append(htmlAndroidUpdate());
		}

		sb.append(manageJs());
		sb.append("</body>");
		sb.append("</html>");
			
		return sb.toString();
	}

	/**
	 * Every page loads the page script; the downloads screen also calls downloadRefresh.
	 */
	public String manageJs() {
		StringBuilder sb = new StringBuilder();
		sb.append("<script src='peig.js' type='text/javascript'></script>");
		if (screenType == PeigCommand.DOWNLOADS) {
			sb.append("<script>downloadRefresh();</script>");
		}
		return sb.toString();
	}
	
	protected String htmlCall(PeigCommand screen) {
		return " onclick='callPeig(\"" + getPeigDirective() + "?command=" + screen.name() + "\"); return true;' ";
	}
	
	/**
	 * Adds VALUE, which the command branches read as a tab index, bookmark id, download id,
	 * language or level, and stops the click from reaching enclosing elements, such as a tab whose
	 * close icon sits inside it.
	 */
	protected String htmlCall(PeigCommand screen, String value) {
		return " onclick='event.stopPropagation(); callPeig(\"" + getPeigDirective() + "?command=" + screen.name() + "&VALUE=" + value + "\"); return true;' ";
	}
	
	/**
	 * Links go through the load pseudo-host so the load branches intercept them; the value is
	 * HTML-escaped for the single-quoted attribute.
	 */
	protected String htmlHref(String value) {
		return " href='https://load?" + escapeHtml(value) + "' ";
	}
	
	/**
	 * Inline PNG from raw bytes, Base64-encoded here; the String variant below expects text that
	 * is already Base64 and writes an empty source for null.
	 */
	protected String htmlImage(byte[] image, String css) {
		return "<img class='" + css + "' src='data:image/png;base64," + Base64.encode(image) + "' />";
	}
	
	protected String htmlImage(String image, String css) {
		if (image == null) {
			image = "";
		}
		return "<img class='" + css + "' src='data:image/png;base64," + image + "' />";
	}
	
	/**
	 * Start page: favourites first, then the app tiles, or the waiting notice when no apps are
	 * loaded.
	 */
	protected String htmlMain() {
		StringBuilder sb = new StringBuilder();
		sb.append("<div id='main-normal'>");
		
		sb.append(htmlMainMenuBookmark());
		
		if (providers == null || providers.size() == 0) {
			sb.append(htmlMainMenuEmpty());
		} else {
			sb.append(htmlMainMenuIcons());
		}
		
		sb.append("</div>");
		sb.append("<div id='main-search' class='hidden d-flex justify-content-center'>");
		sb.append("</div>");
		return sb.toString();
	}


    /**
     * Builds the toolbar: back, forward and reload buttons, the address or search field, the tab,
     * downloads and settings buttons, and in landscape the tab strip. While AUTH or FINISH is
     * shown, back, search, tabs and settings are drawn disabled so navigation cannot leave a
     * running authentication.
     */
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

        // The star and the tab strip's close and add buttons are enabled only once setup reaches
        // 2, outside authentication and scanning.
        boolean enableStar = (!disableForHandshake) && (getPrefs().getSetup() >= 2) && this.screenType != PeigCommand.SCAN;

        sb.append("<div id='top-bar' class='app-bar app-bar--fixed bg-black'>");
        sb.append("<div class='toolbar '>");

        sb.append("<div class='toolbar__section '>");

        String buttonHidden = "";
        if (!isLandscape()) {
            buttonHidden = " app-button-hide ";
        }

        // Back goes to WELCOME from the workspace page, stops scanning on SCAN, and sends
        // BROWSER_BACK on the browser, settings and downloads screens; any other screen, MAIN
        // included, gets a disabled button.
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

            // Forward exists only in landscape and is live only when the screen allows it and the
            // tab has a next history entry.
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
        // The handshake case forces isReload to false, so reload is disabled exactly on AUTH and
        // FINISH; every other screen gets a live BROWSER_RELOAD button.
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
            // On the browser screen the field shows the page address with a bookmark star;
            // elsewhere it is a plain search box that keeps the typed text and cursor position in
            // data attributes.
            if (isReload) {
                String url = getLastUrl();
                if (url == null) {
                    url = "";
                }
                // A filled star marks a saved bookmark and shows even when the star is not
                // clickable; an empty star shows only when it is.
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

                // Typed search text takes precedence over the page address.
                String displayUrl = (this.search != null) && !"".equals(this.search) ? this.search : url;
                String placeholder = getPeigRes().get_search();
                // Only the first enabled browser-title command is considered
                for (ServerCommand cmd : getServerCommands().getServerCommands()) {
                    if (cmd.getType() == ControlType.BROWSER_TITLE && !cmd.isDisabled()) {
                        // When the page URL contains that command's URL as a substring, the
                        // address is hidden and the command's display name becomes the
                        // placeholder.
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


                sb.append(" <input id='peig-search' " + searchDisabled + " onInput='openSearch(event);' onkeyup='openPage(event);'  type='url' value='" + escapeHtml(displayUrl) + "' placeholder='" + placeholder + "' class='text-center addressbar__input' autocomplete='off' ");
                sb.append(">");
                sb.append("<span class='addressbar__close ' onclick='clearSearch();'>");
                sb.append("<svg><use xlink:href='sprite.svg#icon-close'></use></svg>");
                sb.append("</span>");
                sb.append("</label>");

            } else {
                sb.append("<label class=\"addressbar\">");
                sb.append(" <input id='peig-search' " + searchDisabled + " data-search='" + escapeHtml(this.search) + "' data-search-pos='" + this.searchPosition + "' onInput='openSearch(event);' onkeyup='openPage(event);'  type='url' placeholder='" + getPeigRes().get_search() + "' class='text-center addressbar__input' ");
                if (this.search != null) {
                    sb.append(" value='" + escapeHtml(this.search) + "' ");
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

                // In portrait the tabs button opens the tab list; on the tab list it goes back to
                // the last page through a load link, or to MAIN when no page is open.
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
        // Downloads have their own button only in landscape; in portrait the settings menu links
        // to them.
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

    /**
     * Tab strip for landscape. storyTitle, set on the welcome and workspace pages, replaces every
     * tab title; otherwise titles containing the binder, onboard or authenticateCheck markers read
     * Authenticating ... and blank ones the new-tab text. The clickable style, close buttons and
     * add button appear only when enableStar is true, though every tab keeps its activate handler.
     */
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

    /**
     * Tab list for portrait: each row activates its tab, its close span sends CLOSE_BROWSER_TAB,
     * the current tab's label reads close active tab, and untitled tabs read New tab.
     */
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

    /**
     * Suggestion panel for a search URI: its q parameter, lowercased, filters bookmarks and
     * history by description or URL and apps by name, URL or description. Each section lists at
     * most six matches, since the loop breaks once the counter passes 5; without q the first six
     * of each are shown.
     */
    public String htmlMainSearch(String uri) {
        StringBuilder sb = new StringBuilder();

        String search = null;
        if (uri != null) {
            UrlEntity cmdPart = UrlEntity.parse(uri);
            search = cmdPart.getParams().get("q");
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

    /**
     * Favourites grid, drawn only when bookmarks exist. With more than eight, Show All and Hide
     * buttons appear and every bookmark from the ninth on is drawn with the starred-div hidden
     * classes.
     */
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
                // The trash button sends REMOVE_STAR with the bookmark id, which processControlUrl
                // passes to persistence.removeBookmark.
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
        // i1 counts tiles in the open pair: 0 opens the wrapper, 1 closes it, and reaching 2
        // resets to 0. With three apps the first opens a pair, the second closes it, the third
        // opens another, and the check after the loop closes that one. Apps without a URL are
        // skipped and do not advance i1.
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

    /**
     * Escapes &, <, >, " and ' for element text and attributes, e.g. it's <b> becomes it&#39;s
     * &lt;b&gt;; null stays null.
     */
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



    /**
     * Shown when no apps are loaded; its Refresh button sends BROWSER_RELOAD, which on MAIN loads
     * the URL of the first REFRESH command.
     */
    protected String htmlMainMenuEmpty() {
        String ret;
        String but = "<div class='align-center'><a class='btn btn-gradient' "+htmlCall(PeigCommand.BROWSER_RELOAD)+"><span>Refresh</span></a></div>";
        ret = "<div class='p-2 bg-dark2 rounded-3 text-center mb-4'><svg style='max-width:28px; max-height:28px;'><use xlink:href='sprite.svg#icon-cube'></use></svg><p class='fs-12 mb-1 mt-2 fw-bold'> Almost there!<br class='hide-desktop'> Waiting for admin approval. </p></div>";
        return ret+but;
    }

    /**
     * Spinner for screens waiting on background work; drawing it also drops all buttons and sets
     * the display mode to AUTH, so buttons of an earlier dialog stop answering.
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
     * Full-page dialog. head, text1, text2 and imgInclude go in as raw markup, which is why
     * callers pass icon SVG or img tags; yes is drawn before no, so callers put the button they
     * want first into yes.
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
     * Modal variant: no is drawn at the top of the content before the header, head shows in danger
     * style, text2 comes before text1, and yes sits at the bottom.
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
     * Result page after an authentication: mainStatus from setupDisplay as text, a checkmark for
     * Green or Orange, and a done button that returns to MAIN.
     */
    protected String htmlFinish() {
        cleanButtons();
        StringBuilder html = new StringBuilder();
        String pic = "<svg><use xlink:href='sprite.svg#icon-exclamation-circle'></use></svg>";
        if (processStatus == PeigProcessStatus.Green || processStatus == PeigProcessStatus.Orange) {
            pic = "<svg><use xlink:href='sprite.svg#icon-checkmark-circle'></use></svg>";
        }
        if (mainStatus == null) {
            mainStatus = "";
        }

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
     * Settings page, rebuilt on every render, so cleanButtons runs first and the name confirm
     * button is registered again. The left menu holds downloads, QR scan when a camera exists,
     * devices when setup is 2, setup and help links; the right side holds the personal-code, name,
     * language and confirmation panes, each starting with the hidden class.
     */
    protected String htmlSettings() {
        cleanButtons();
        StringBuilder html = new StringBuilder();

        html.append("<div class='page-container pt-3'>");
        html.append("<div class='header '>");
        // The back link passes -1 and the encoded last URL to the page script's showSettings.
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

        // Device management is offered only once setup is 2 and a home address exists; with setup
        // 1 the same backup page is offered as connecting to an existing device instead.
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
        boolean cam = hasCamera();


        html.append("<ul class='app-nav-section__list'>");
        if (myPeigId != null && (getPrefs().getSetup() == 1)) {
            html.append("<li class='app-nav-section__item'>");
            html.append("<a class='fs-14' href='#' " + htmlCall(PeigCommand.BACKUP) + ">");
            html.append("Connect to existing Peig</a>");
            html.append("</li>");
        }

        PeigCorePublic pc = new PeigCorePublic(0, getWorkflow().getPeigCoreEnv());
        // Without a personal factor the menu shows a warning in place of the manage link.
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
        // The version line doubles as the PROOF_DEV toggle.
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

        // TEXT-type button with answer 1: its textresult link stores the typed name in answerStr
        // and calls processButton(1), which runs this action and saves the name.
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
        // Language radios send SET_LANGUAGE with en or cz; the one equal to the stored language is
        // checked.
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
        // Confirmation radios send CONFIRMATION with 0, 1 or 2, stored as the security level; the
        // stored one is checked.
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
     * Two parts: current downloads, neither finished nor cancelled, with progress in percent, a
     * cancel button when the entry allows it and a remove button; then finished downloads grouped
     * under their date.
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

        // Finished entries are grouped by consecutive equal dates: a new date closes the previous
        // group and opens another, so dates A, A, B give two groups and A, B, A three. Entries
        // still running were listed above and are skipped here.
        String date = "";
        for (DownloadHistory dd : persistence.getDownloads()) {
            if (!dd.isFinished()) { continue; }
            if (!dd.getDate().equals(date)) {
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
     * Saves a bookmark; image is the Base64 text htmlImage later inlines.
     */
    protected void addBookmark(String url, String desc, String image) {
        Bookmark bb = new Bookmark();
        bb.setUrl(url);
        bb.setDescription(desc);
        bb.setImage(image);
        persistence.addBookmark(bb);
    }

    /**
     * Shows a message with a done button and returns at once; a call with sub set shows nothing.
     * The button has answer 1 and no action, so a click just clears dialog.
     */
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

    /**
     * Shows caller markup with an OK button and blocks until dialog is cleared, then restores the
     * earlier screen type; the display mode stays AUTH.
     */
    @Override
    public void displayBlockingHtmlDialog(String html) {
        Log.d("WebGuiPrototype", "displayBlockingHtmlDialog");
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
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        screenType = lastScreen;
    }


    /*
     * Base for the web GUI server.
     */
    private String statusText; // PC title
    /**
     * Prompt under the title of the personal-code dialog; statusText holds the title and
     * modeToggleEnabled whether the keyboard switch may appear, all three set by
     * getPictureBoardStory. htmlReplica reuses statusText as its heading.
     */
    private String lastText;

    private boolean modeToggleEnabled = false;

/**
 * Blocking success message with a checkmark and an OK button; the result is always 0.
 */
@Override
public int successBlockingDialog(String msg) {
	Log.d("WebGuiPrototype", "errorDialog");
	dialog = null;
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	dialog = htmlDialog(msg, null, null, addButton(getPeigRes().get_ok(), 0, null, "btn btn-gradient  btn-2 "),null, "<svg><use xlink:href='sprite.svg#icon-checkmark-circle'></use></svg>");
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
        	Log.e("WebGuiPrototype", e);
        }
    }
	screenType = lastScreen;
	return 0;
}

/**
 * Blocking error message with an exclamation mark and an OK button; the result is always 0.
 */
@Override
public int errorBlockingDialog(String msg) {
	Log.d("WebGuiPrototype", "errorDialog");
	dialog = null;
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	dialog = htmlDialog(msg, null, null, addButton(getPeigRes().get_ok(), 0, null, "btn btn-gradient  btn-2 " ),null, "<svg><use xlink:href='sprite.svg#icon-exclamation-circle'></use></svg>");
	refreshResources();
    while (dialog != null) {
        try {
        	Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
        	Log.e("WebGuiPrototype", e);
        }
    }
	screenType = lastScreen;
	return 0;
}    

/**
 * Yes/no question with caller markup that blocks until dialog is cleared; returns answer, 0 for No
 * and 1 for OK. Sound and vibration run while it waits and stop afterwards.
 */
@Override
public int verifyHtmlDialog(String s) {
	Log.d("WebGuiPrototype", "confirmGenericDialog");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    dialog = htmlDialog(null, null, s,
            addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2"),
            addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-1  me-2"),
            null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}

/**
 * Asks with No (0) and OK (1) and returns answer. Unlike the other variants it leaves screenType
 * and display mode as they are, so the caller must already show AUTH for the dialog to be drawn,
 * as readProviderValues does; dialogMessage goes in the header and dialogTitle in the heading
 * under it.
 */
@Override
public int verifyDialog(String dialogMessage, String dialogTitle) {
	Log.d("WebGuiPrototype", "verifyDialog " + dialogMessage + " " + dialogTitle );
	lastScreen = screenType;
	cleanButtons();
    dialog = htmlDialog(dialogMessage, dialogTitle, null,
            addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2"),
            addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-1  me-2"),
            null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}    

/**
 * Question with an image given as Base64 text; OK (1) is drawn before No (0), and the title goes
 * in the header with the message below.
 */
@Override
public int verifyDialog(String dialogMessage, String dialogTitle, String imgData) {
	Log.d("WebGuiPrototype", "verifyDialog dialogText dialogTitle iconData");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    HtmlButton noButton = addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2");
    dialog = htmlDialog(dialogTitle, dialogMessage, null,
            addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-1  me-2"),
            noButton,
            htmlImage(imgData, ""));
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}

/**
 * Question with raw image bytes and Yes (1) and No (0) buttons; redraws once more after the
 * answer.
 */
@Override
public int verifyIcon(String question, byte[] imageData) {
	Log.d("WebGuiPrototype", "verifyIcon iconData");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    dialog = htmlDialog(question, null, null,
            addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2"),
            addButton(getPeigRes().get_yes(), 1, null, "btn btn-gradient  btn-1 "),
            htmlImage(imageData, ""));
	refreshResources();
	while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	refreshResources();
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}

/**
 * Small modal with caller labels: yesStr answers 1, noStr 0. When the earlier screen was itself
 * AUTH it returns to MAIN instead, and it redraws once more before returning answer.
 */
@Override
public int verifyDialog(String text, String title, String yesStr, String noStr) {
	Log.d("WebGuiPrototype", "verifyDialog with custom buttons");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	cleanButtons();
    initSoundPlay();
    initVibration();
    dialog = htmlDialogTiny(title, text, null,
            addButton(yesStr, 1, null, "btn btn-danger "),
            addButton(noStr, 0, null, "btn btn-gradient  btn-small modal-close"),
            null);
	refreshResources();
    while (dialog != null) {
        try {
           Thread.yield();
           Thread.sleep(100);
        } catch (InterruptedException e) {}
    }
    if (lastScreen != PeigCommand.AUTH) {
        screenType = lastScreen;	
	} else {
		screenType = PeigCommand.MAIN;
	}
	refreshResources();
    cancelSoundPlay();
    cancelVibration();
    return answer;
}

/**
 * Blocking warning with an OK button; when img is given the method returns at once and shows
 * nothing.
 */
@Override
public void displayWarning(String header, String msg, String img) {
	Log.d("WebGuiPrototype", "displayWarning");
	if (img != null) {
		return;
	}
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	dialog = htmlDialog(msg, header, null, addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-2 "),null, null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
        		;
        }
    }
	screenType = lastScreen;
}

/**
 * Shows text and an image without buttons and returns 0 at once; the dialog stays until
 * hideDialog, cleanup or a switch to MAIN removes it.
 */
@Override
public int displayIconConfirmationNonBlocking(String text, byte[] img) {
	Log.d("WebGuiPrototype", "displayIconConfirmationNonBlocking");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	dialog = htmlDialog(text, null, null, null,null, htmlImage(img, ""));
    refreshResources();
	return 0;
}

/**
 * Blocking dialog with img as raw header markup and text as its heading, dismissed by OK.
 */
@Override
public void displayIconBlockingDialog(String text, String img) {
	Log.d("WebGuiPrototype", "displayIconBlockingDialog");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    dialog = htmlDialog(img, text, null, addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-2 "), null, null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
}

/**
 * Clears the dialog and buttons, which also releases any caller still waiting on dialog.
 */
@Override
public void hideDialog() {
	Log.d("WebGuiPrototype", "hideDialog");
	cleanup();
}

/**
 * QR code for pairing from the devices page. Its one button cancels: it runs okMethod and returns
 * to MYPEIG. lastScreen is pinned to MYPEIG so later back navigation and authenticationFinished
 * return there.
 */
public void displayReplicaQrCode(String qr, Runnable okMethod) {
	Log.d("WebGuiPrototype", "displayReplicaQrCode");
	byte[] qrBufferedImage;
	qrBufferedImage = generateQRCode(qr);
	setDisplayMode(DisplayMode.AUTH);
	screenType = PeigCommand.AUTH;
	lastScreen = PeigCommand.MYPEIG;
	cleanButtons();
	HtmlButton nobutton = new HtmlButton(peigRes.get_cancel(), 0, ButtonType.NUMBER, "btn btn-outline-gradient  btn-2 "); 
	nobutton.setAction(new Runnable(){
        @Override
        public void run() {
          okMethod.run();
          setScreen(PeigCommand.MYPEIG);
          refreshResources();
        }
	   });
	buttons.add(nobutton);
    dialog = htmlDialog(peigRes.get_scan_qr_code(), "", null, nobutton,null, htmlImage(qrBufferedImage, "qr"));
	refreshResources();
}

/**
 * From the devices page the replica variant is used. Otherwise the code is shown with a cancel
 * button (answer 0) whose action is okMethod, and a scan button is registered under answer 1.
 */
@Override
public void displayQRCode(String qr, final Runnable okMethod) {
	Log.d("WebGuiPrototype", "displayQRCode");
	if (lastScreen == PeigCommand.MYPEIG) {
		displayReplicaQrCode(qr, okMethod);
		return;
	}
	byte[] qrBufferedImage;
	qrBufferedImage = generateQRCode(qr);
	setDisplayMode(DisplayMode.AUTH);
	setScreen(PeigCommand.AUTH);
	cleanButtons();
	HtmlButton okbutton = addButton(peigRes.get_scan(), 1, okMethod, "btn btn-gradient  topbar-text-button");
	okbutton.setCommand(PeigCommand.SCAN);
	// The action given to addButton is replaced here, so answer 1 runs okMethod first and then
	// starts the scanner from a later task.
	okbutton.setAction(new Runnable(){
	   @Override
	   public void run() {
		 okMethod.run();
		 
	     invokeLater(new Runnable(){
	    	 @Override
	    	 public void run() {
	    		 startScan(); 
	    		 refreshResources();
	    	 }
	     });
	   }
	});
	HtmlButton nobutton = new HtmlButton(peigRes.get_cancel(), 0, ButtonType.NUMBER, "btn btn-outline-gradient  btn-2 ");
	nobutton.setAutoRender(false);
	nobutton.setType(ButtonType.NUMBER);
	nobutton.setAnswer(0);
	nobutton.setAction(okMethod);
	buttons.add(nobutton);
    dialog = htmlDialog(peigRes.get_scan_qr_code(), null, null, nobutton, null, htmlImage(qrBufferedImage, "qr"));
	refreshResources();
}

@Override
public void hideQRCode() {
	Log.d("WebGuiPrototype", "hideQRCode");
	cleanup();
}

/**
 * Asks for the personal code on the picture board and blocks. With numToPic set and no personal
 * factor yet, a blocking intro runs first. The board and texts are stored for
 * htmlPersonalCodeDialog, which the marker in dialog makes run on every render. After Continue
 * (answer 1) it returns what pictureBoard.resetChosen gives back, the same call the Reset button
 * uses; any other ending returns null.
 */
@Override
public byte[] getPictureBoardStory(PictureBoardModel<byte[]> pictureBoard, String title, String lastText, String text, boolean numToPic) {
	Log.d("WebGuiPrototype", "getPictureBoardStory");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	cleanButtons();
	setDisplayMode(DisplayMode.AUTH);

	if (numToPic && getWorkflow() != null && !new PeigCorePublic(0, getWorkflow().getPeigCoreEnv()).isLfAvaible(null) ) {
		
		htmlPictureBoardStoryFirstRun();
	}
	
	this.pictureBoard = pictureBoard;
	this.statusText = title;
	this.lastText = lastText;
    this.modeToggleEnabled = numToPic;
	dialog = "/*DIALOG_PF*/";
	refreshResources();

    initSoundPlay();
    initVibration();
    // The loop ends when Continue or Cancel clears dialog through its action; setAnswer has
    // already stored which one was pressed.
    while (dialog != null) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
     }
    cancelSoundPlay();
    cancelVibration();
	screenType = lastScreen;
	dialog = null;
	refreshResources();
	Log.d("WebGuiPrototype", "getPictureBoardStory, returned NULL? " + (answer != 1 ) );
	if (answer == 1 ) {
		return pictureBoard.resetChosen();
	} else {
		return null;
	}
}

/**
 * Blocking intro before the first personal code. Continue has answer 0 and no action, so a click
 * clears dialog and lets getPictureBoardStory go on to the board; a cancel button with answer -1
 * is also registered and clears dialog through its action.
 */
protected void htmlPictureBoardStoryFirstRun() {
	StringBuilder html = new StringBuilder();
	HtmlButton cancelbutton = addMenuButton(getPeigRes().get_cancel(), -1,
        new Runnable()
	    {
	        @Override
	        public void run() 
	        {
	          dialog = null;
	        }
	    }, "");
	cancelbutton.setId("cancel");
    HtmlButton continueKey = addButton(getPeigRes().get_continueKey(), 0, null, "btn btn-gradient  btn-2 ");
	html.append(continueKey.html());
    html.append("</div>");
	dialog = htmlDialog(peigRes.get_pc_create_now(), null, 
			peigRes.get_pc_create_now_text(),  
			continueKey, 
			null, null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

/**
 * Each pin button becomes a link to the directive with pin set to its answer, which
 * processControlUrl hands to setPin; the button's value is the picture shown.
 */
protected String renderPinButtons(){
    if(pinButtons == null || pinButtons.size() == 0) return "";
    
    StringBuilder html = new StringBuilder(); 
    html.append("<div class='code-layout mb-4'>");
    for(HtmlButton b : pinButtons) {
            html.append("<a class='' ");
            html.append(" href='"+getPeigDirective()+"?pin="+b.getAnswer()+"'");
            html.append(" onclick='changePin();'");            
            if(b.getId()!=null){
                html.append(" id='"+b.getId() +"'");
            }
            html.append(">");
            html.append(htmlImage(b.getValue(), "code-item"));
            html.append("</a>");
            html.append("   ");

    }
    html.append("</div>");

    return html.toString();
}


/**
 * Rebuilt on each render: clears the buttons, then shows title and prompt, one dot per chosen
 * picture, a Reset link (-2), the picture keys, Cancel (0) and Continue (1), and while nothing is
 * chosen a keyboard switch (3).
 */
protected String htmlPersonalCodeDialog() {
	
	String title = this.statusText;
	String text = this.lastText;
	boolean numToPic = this.modeToggleEnabled;

	cleanButtons();

	StringBuilder html = new StringBuilder();
	html.append("<div class='d-flex align-items-center justify-content-center flex-column p-2 p-md-2 text-center'>");

		html.append("<h2 class='mb-2'>");
	    html.append(title);
		html.append("</h2>");

		html.append("<p class='mb-4 ps-2 pe-2 fs-12'>");
	    html.append(text);
		html.append("</p>");

		html.append("<div class='d-flex align-items-center justify-content-center mb-2'>");
		html.append("<div class='code-input' id='pin-box'>");
		// Dots are capped at ten, e.g. 14 chosen pictures draw ten dots and none draws an empty
		// box.
		int chosenCount = pictureBoard.getChosenCount();
		if (chosenCount == 0) { 
		} else {
			// at most 10 placeholders are shown
			if (chosenCount > 10) {
				chosenCount = 10;
			}
			for (int i=0;i<chosenCount;i++) {
				html.append("<span></span>");
			} 			
		}
		html.append("</div>");
		
	    HtmlButton resetButton = addButton(getPeigRes().get_reset(), -2,
	            new Runnable(){
	            @Override
	            public void run() {
					pictureBoard.resetChosen();
	                refreshResources();
	            }
	        }, " btn btn-link  ml-3");
			resetButton.setId("reset");
	    html.append(resetButton.html());
		html.append("</div>");
		
		html.append("<div class=''>");
			if (pictureBoard.getImages() != null) {
				int i=0;
				for (byte[] image:pictureBoard.getImages()) {
						if (image != null) {
							// Key i gets its answer and id from getShuffledIndex(i), and setPin
							// later passes that index to addRealChosen; null images are skipped
							// but still advance i so positions stay aligned.
							addPinButton(pictureBoard.getShuffledIndex(i), "pin-" + pictureBoard.getShuffledIndex(i), image, ButtonType.KEYBOARD); // picto
						}
						i++;
				}
			}			
			html.append(renderPinButtons()); // pin
		html.append("</div>");

		html.append("<div class='d-flex justify-content-center'>");

		HtmlButton continueButton = addButton(getPeigRes().get_continueKey(), 1,
				new Runnable() {
					@Override
					public void run() {
						dialog = null;
					}
				}, "btn btn-gradient  btn-1  me-2");
		continueButton.setId("ok");

		HtmlButton cancelButton = addButton(getPeigRes().get_cancel(), 0,
				new Runnable() {
					@Override
					public void run() {
						dialog = null;
					}
				}, "btn btn-outline-gradient  btn-1  me-2");
		cancelButton.setId("cancel");

		// Continue stays hidden until at least one picture is chosen.
		if (pictureBoard.getChosenCount() == 0)
			continueButton.addCss("hidden");

		html.append(cancelButton.html());
		html.append(continueButton.html());

		// The switch label names the other keyboard: the pin text when the mode is not 0, the
		// picture text otherwise; a click turns mode 1 into 0 and any other mode into 1.
		if (numToPic && pictureBoard.getChosenCount() == 0) {
			String piclabel = getPeigRes().get_lf_picture_kb();
			HtmlButton keyboardButton = addButton(
					pictureBoard.getMode()!=0 ? getPeigRes().get_lf_pin_kb() : piclabel, 3,
							new Runnable() {
								@Override
								public void run() {
									int mode = pictureBoard.getMode() == 1 ? 0 : 1;
									pictureBoard.toggle(mode);

									refreshResources();
								}
							}, " btn btn-link ml-3");
			keyboardButton.setId("select");
			html.append(keyboardButton.html());

		}
		html.append("</div>");
		html.append("</div>");


	return html.toString();		
}



/**
 * Blocking text prompt. The input value comes back as textresult, is stored in answerStr and
 * treated as a click on OK (answer 1), whose action clears dialog; Back clears it too and opens
 * settings. Returns answerStr and resets it to null, so Back returns whatever answerStr held,
 * normally null. lastScreen is not saved here, so the screen restored is the one the last saving
 * dialog recorded.
 */
@Override
public String getText(String title, String labelText, String defaultText) {
	Log.d("WebGuiPrototype", "getText");
	cleanButtons();
	screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	HtmlButton backButton = addMenuButton(getPeigRes().get_back(), -1,
			new Runnable()
		    {
		        @Override
		        public void run() {
		        	dialog = null;
		        	setScreen(PeigCommand.SETTINGS);
		        	refreshResources();
		        }
		    }, "");
		    		backButton.setId("back");

	labelText = "<div class=''>" + labelText + "</div>";
	// String.valueOf keeps escapeAttribute's non-null rule even for a null default, which then
	// shows as the text null.
	String text = "<div style='margin-bottom: 20px;'>" + 
				"<input type='url' class='' id='peig-text-input' placeholder='' value='"+escapeAttribute(String.valueOf(defaultText))+"'>" +
			"</div>";

	final HtmlButton okbutton = addButton(getPeigRes().get_ok(), 1, new Runnable()
	    {
	        @Override
	        public void run() 
	        {
	          dialog = null;
	        }
	    }, "btn btn-gradient  btn-2 ");
	okbutton.setType(ButtonType.TEXT);

	dialog = title + labelText +  "<div class='peig-dialog'>" + text
			+ okbutton.html();
	
	refreshResources();
    while (dialog != null) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
	String txt = this.answerStr;
	this.answerStr = null;
    return txt;

}

/**
 * This escapes the five characters that are special in HTML attributes. For example, a'b<c becomes
 * a&#39;b&lt;c. The argument must be non-null.
 */
private static String escapeAttribute(String s) {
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
 * Non-blocking: shows the code pictures to type into the other device with Continue, which clears
 * dialog, and Cancel, which also sets the workflow's recall flag and sets screenType to BACKUP
 * directly, without setScreen.
 */
@Override
public void htmlWaitingReplicaDialog(String title, List<byte[]> userCode, PeigUserWorkflowHtml wkHtml) {
	Log.d("WebGuiPrototype", "htmlWaitingReplicaDialog(String text)");

	screenType = PeigCommand.AUTH;
	cleanButtons();
	StringBuilder html = new StringBuilder();
	html.append("<div class='home-intro__top'>");
  		html.append("Enter this code to your new device in the same order.");
        html.append("<div class='d-flex align-items-center justify-content-center mb-5 p-4 text-center'>");
            for(int i=0;i<userCode.size();i++) {
        	    html.append(htmlImage(userCode.get(i), "code-item me-1"));
            }
        html.append("</div>");
        html.append("<div class='d-flex justify-content-center'>");

	    final HtmlButton continueButton = addButton(getPeigRes().get_continueKey(), 1,
	            new Runnable()
	            {
	                @Override
	                public void run() 
	                {
	                  dialog = null;
	                }
	            }, "btn btn-gradient  btn-2  ");
			continueButton.setId("ok");

	    final HtmlButton cancelButton = addButton(getPeigRes().get_cancel(), 0, null, "btn btn-outline-gradient  btn-2  me-2");
	    cancelButton.setAction(new Runnable()
	            {
	                @Override
	                public void run() 
	                {
	                	dialog = null;
	                    wkHtml.setRecallConfirmReplica(true);
	                	screenType = PeigCommand.BACKUP;
	                }
	            });
	    cancelButton.setId("cancel");

	    html.append(cancelButton.html());

	    html.append(continueButton.html());

        html.append("</div>");
	html.append("</div>");
	
	dialog = html.toString();
	refreshResources();
}

/**
 * Blocking entry of a replica code: one REPLICA pin button per picture command, numbered 0 to n-1,
 * and the replica marker as dialog so htmlReplica redraws the entered count. Pin clicks append
 * each picture's bytes to listAnswer, which is returned as entered after Continue and empty after
 * Cancel.
 */
@Override
public List<byte[]> getReplicaStory(int replicaSize, int counter, byte[][] pctBoardCommands) {
	Log.d("WebGuiPrototype", "getReplicaStory");
	cleanButtons();

	listAnswer = new ArrayList<byte[]>();
	
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
    initSoundPlay();
    initVibration();
 
	statusText = peigRes.get_replica_title();

	int ks = 0;
	for(byte[] pctBoard : pctBoardCommands) { 
		addPinButton(ks, "pin-" + ks, pctBoard, ButtonType.REPLICA);
		ks++;
	}
	
	dialog = "/*DIALOG_REPLICA*/";
	refreshResources();
    while (dialog != null) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
     }
    cancelSoundPlay();
    cancelVibration();
	screenType = lastScreen;
    return listAnswer;
}


   /**
    * Replica entry: heading from statusText, up to ten dots for entries so far, Reset (-2) and
    * Cancel (0), which both empty listAnswer, and Continue (1). Unlike htmlPersonalCodeDialog it
    * keeps the pin buttons getReplicaStory created instead of rebuilding them.
    */
   protected String htmlReplica() {
      StringBuilder sb = new StringBuilder();
      sb.append("<div class='home-intro__top'>");
      if (statusText != null) {
         sb.append(statusText);
      }

      // Prompt
      sb.append(
            "<div class='d-flex align-items-center justify-content-center flex-column p-2 p-md-2 text-center'>");
      sb.append("<div class='d-flex align-items-center justify-content-center mb-2'>");
      sb.append("<div class='code-input' id='pin-box'>");

      int len = listAnswer != null ? listAnswer.size() : 0;
      if (len != 0) {
         if (len > 10)
            len = 10;
         for (int i = 0; i < len; i++)
            sb.append("<span></span>");
      }
      sb.append("</div>");
      HtmlButton hb = addButton(getPeigRes().get_reset(), -2, () -> {
         listAnswer = new ArrayList<>();
         refreshResources();
      }, " btn btn-link  ml-3");
      hb.setId("reset");
      sb.append(hb.html());
      sb.append("</div>");

      // Keyboard
      sb.append("<div class=''>");
      sb.append(renderPinButtons());
      sb.append("</div>");

      sb.append("<div class='d-flex justify-content-center'>");
      hb = addButton(getPeigRes().get_continueKey(), 1,
            () -> dialog = null, "btn btn-gradient  btn-1  me-2");
      hb.setId("ok");
      HtmlButton hbc = addButton(getPeigRes().get_cancel(), 0, () -> {
         listAnswer = new ArrayList<>();
         dialog = null;
      }, "btn btn-outline-gradient  btn-1  me-2");
      hbc.setId("cancel");
      sb.append(hbc.html());
      sb.append(hb.html());

      sb.append("</div>");

      sb.append("</div>");
      sb.append("</div>");

      return sb.toString();
   }

   /**
    * Blocking notice that the personal factor is locked, with the remaining seconds split into
    * days, hours and minutes; e.g. 93 780 seconds gives 1 563 minutes, 3 after mod 60, and 26
    * hours, that is 1 day and 2 hours, shown as 1, the day abbreviation, 2 h 3 min. Polls once a
    * second.
    */
   @Override
   public void displayLockedLf(PeigLocalFactorTimeLock clf) {
      Log.d("WebGuiPrototype", "displayLockedLf");

      lastScreen = screenType;
      screenType = PeigCommand.AUTH;
      setDisplayMode(DisplayMode.AUTH);
      cleanButtons();
      HtmlButton hb = addButton(getPeigRes().get_done(), 1, null, "btn btn-gradient  btn-2 ");

      String txt = peigRes.get_lf_time_to_unlock() + " ";
      int unlockRemainingTime = clf.getUnlockRemainingTime();
      int minutes = unlockRemainingTime / 60;
      minutes = minutes % 60;
      int hours = unlockRemainingTime / 3600;
      int days = hours / 24;
      hours = hours % 24;
      if (days > 0) {
         txt += days + " " + peigRes.get_day_abbr() + " ";
      }
      txt += hours + " h " + minutes + " min";

      dialog = htmlDialog(peigRes.get_lf_locked(), txt, null, hb, null, null);
      refreshResources();
      while (dialog != null) {
         try {
            Thread.yield();
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      screenType = lastScreen;
   }

   /**
    * Picks the screen after an authentication. An external one only leaves AUTH for MAIN.
    * Otherwise scanning keeps its screen, a run started from the devices page goes back there in
    * browser mode, setup 1 returns to WELCOME and anything else shows FINISH with the result page.
    */
   @Override
   public void authenticationFinished(String externalAuth) {

      if (externalAuth != null) {
         if (screenType == PeigCommand.AUTH) {
            setScreen(PeigCommand.MAIN);
         }
         return;
      }

      if (this.screenType == PeigCommand.SCAN) {
         setDisplayMode(DisplayMode.DEFAULT);
      } else if (lastScreen == PeigCommand.MYPEIG) {
         setScreen(PeigCommand.MYPEIG);
         setDisplayMode(DisplayMode.BROWSER);
      } else if (getPrefs().getSetup() == 1) { // 1 = a workspace command was found
         setScreen(PeigCommand.WELCOME);
      } else {
         setScreen(PeigCommand.FINISH);
      }
      refreshResources();
   }

   /**
    * Stores the status and text htmlFinish shows; Working switches to AUTH, Green, Red, Orange and
    * KO switch to MAIN, and other statuses leave the screen as it is.
    */
   @Override
   public void setupDisplay(String mainStatus, PeigProcessStatus status, String mainStateDetail,
         String certificateName, String certificateDetails, int serverLevel, String serverAddress) {
      this.mainStatus = mainStatus;
      this.processStatus = status;

      if (status == PeigProcessStatus.Working) {
         setScreen(PeigCommand.AUTH);
      } else {
         if (status == PeigProcessStatus.Green || status == PeigProcessStatus.Red
               || status == PeigProcessStatus.Orange || status == PeigProcessStatus.KO) {
            setScreen(PeigCommand.MAIN);
         }
      }

      refreshResources();
   }

   /**
    * renderScreen draws no body for SCAN; the top bar shows the scan heading instead of the
    * address field.
    */
   @Override
   public void startScan() {
      Log.d("WebGuiPrototype", "startScan called");
      setDisplayMode(DisplayMode.DEFAULT);
      setScreen(PeigCommand.SCAN);
   }

   /**
    * retrieve certificate of last loaded page; the address is not used
    */
   public byte[] getBrowserCertificate(String url) {

      return getBrowserCertificate();
   }

   /**
    * true - cert is ok<br>
    * false - cert is not ok or still processing
    */
   protected boolean checkCertificate(String url, ServerCommand cmd) {
      if (cmd.getCertificate() == null) {
         return true;
      }
      if (certCheckRunning) {
         return false;
      }
      // On a mismatch the flag stays set until the user dismisses the error dialog, so checks made
      // meanwhile return false without comparing again.
      certCheckRunning = true;
      String serverUrl = StringUtils.parseServerAddress(url);
      byte[] crt = getBrowserCertificate(serverUrl);

      if (crt != null) {
         String certStr = Base64.encode(crt);
         if (cmd.getCertificate().equals(certStr)) {
            addAuthCertificate(url, certStr);
            // yes, cert matches
            certCheckRunning = false;
            return true;
         }
      }

      // no, the browser certificate is missing or does not match
      setScreen(PeigCommand.AUTH);
      // Cached content is cleared and the error is shown from a later task, because
      // errorBlockingDialog waits for a click; after it the GUI returns to MAIN and the flag is
      // released.
      setDisplayMode(DisplayMode.DEFAULT);
      refreshResources();
      clearContentCache();

      invokeLater(() -> {
         errorBlockingDialog(peigRes.get_certificate_error());
         setDisplayMode(DisplayMode.DEFAULT);
         setScreen(PeigCommand.MAIN);
         refreshResources();
         certCheckRunning = false;
      });

      return false;
   }

   /**
    * Welcome page with one Continue button whose action moves to the workspace page by setting
    * screenType directly.
    */
   public String htmlWelcome() {
      cleanButtons();
      HtmlButton hb = addButton(peigRes.get_continueKey(), 1, null, "btn btn-gradient  btn-2 ");
      hb.setAction(() -> {
         screenType = PeigCommand.WORKSPACE;
         cleanButtons();
         refreshResources();
      });
      return "<div class='home-template bg-abstract-primary-2'>" +
            "<div class='home-intro bg-abstract-primary-in mb-4'>" +
            "<div class='home-intro__main'>" +
            "<div class='home-intro__slide home-intro__slide--active'>" +
            "<h1>Hello</h1>" +
            "</div>" +
            "</div>" +
            "</div>" +
            // buttons -->
            hb.html() +
            "<div class='home-template__bottom '><a href='#' class='btn btn-link text-gradient-primary fs-12 text-uppercase'></a></div></div>";
   }

   /**
    * Join page: a prompt, the workspace input with its hint list, and the buttons from
    * htmlWorkspaceBottom.
    */
   public String htmlWorkspace() {
      cleanButtons();
      return "<div class='home-template bg-abstract-primary-2'>" +

            "<div class='home-intro bg-abstract-primary-in mb-4'>" +
            "<div class='home-intro__top'>" + peigRes.get_join_workspace() + "</div>" +

            "<div class='home-intro__default d-flex align-items-center justify-content-center'>" +
            "<div id='workspace-div'>" +
            "<p class='text-e fs-14 text-center'>What’s the name of the workspace you want to join?</p>" +
            htmlWorkspace2() +

            "</div>" +

            "</div>" +

            "</div>" +
            htmlWorkspaceBottom() +
            "</div>";
   }

   /**
    * Input for the workspace name with focus and blur handlers and an empty hint list under it.
    */
   public String htmlWorkspace2() {
      String searchContial = "<div class='home-intro__inner'>" +
            "<div class='ms-auto me-auto'>" +
            "<div class='input-group mb-3'>" +
            "<input" +
            " onfocus='fixFocus(this, event);'" +
            " onblur='fixBlur(event); return true;'" +
            " type='url'" +
            " class='form-control bg-white text-center'"
            +
            " autocomplete='off'"
            +
            " id='workspace-input'" +
            " data-type='workspace'" +
            " placeholder='" + peigRes.get_input_workspace() + "'" +
            " value='" +
            "'" +
            ">" +
            "</div>" +
            "</div>" +
            "<div class='position-relative'>" +
            "<div class='list-group position-absolute w-100' id='workspace-hints'>" +
            "" +
            "</div>" +
            "</div>" +
            "</div>";

      return searchContial;
   }

   /**
    * The check button calls the page's checkWorkspace script; Cancel (0) and Proceed (1) start
    * hidden. Cancel returns to WELCOME, and Proceed, of WORKSPACE type, reads the typed address
    * from answerStr.
    */
   public String htmlWorkspaceBottom() {
      String txt = peigRes.get_join_workspace();
      HtmlButton hb = addButton(peigRes.get_cancel(), 0, null, "btn btn-outline-gradient  btn-1 hidden  me-3");
      hb.setId("workspace-cancel");
      hb.setType(ButtonType.NUMBER);
      hb.setAction(() -> {
         cleanButtons();

         screenType = PeigCommand.WELCOME;
         refreshResources();
      });
      String button1 = hb.html();

      hb = addButton("Proceed", 1, null, "hidden btn btn-gradient  btn-1  me-3");
      hb.setId("workspace-confirm");
      hb.setType(ButtonType.WORKSPACE);
      hb.setAction(() -> {
         cleanButtons();
         invokeLater(new Runnable() {

            @Override
            public void run() {
               if (answerStr != null && !"".equals(answerStr)) {
                  if (answerStr.indexOf("https") == -1) {
                     if (answerStr.indexOf("dralenia-join") == -1) {
                        answerStr = answerStr + "/dralenia-join";
                        answerStr = StringUtils.replace(answerStr, "//", "/");
                     }
                     answerStr = "https://" + answerStr;
                  }

                  loadPage(answerStr);
                  refreshResources();
               } else {
                  refreshResources();
               }
            }
         });
      });
      return "<div class='d-flex align-items-center justify-content-center'>" +
            "<div  id='check-workspace' class='btn btn-gradient  btn-2 ' onclick='checkWorkspace();'>" + txt
            + "</div>" + button1 + hb.html() + "</div>";
   }

   /**
    * Editor for a user-captured auto login on the current page. It shows the element chosen for
    * each slot of the user command's first LOGIN method, custom element 0 for login, 1 for
    * password and 2 for the button, or NOT SELECTED. Capture buttons (101 to 103) pick a slot and
    * return to the browser; Test, Save, Delete and Export (4 to 7) appear only when a user command
    * exists, and Cancel (0) always.
    */
   public String htmlUBCDialog() {
      cancelBringFront();
      StringBuilder sb = new StringBuilder();
      sb.append("<div class=''>");
      sb.append("<div class='mt-5 h1'>");
      sb.append("Edit Auto login");
      sb.append("</div>");

      sb.append("</div>");

      String login = "";
      String password = "";
      String button = "";

      if (getLastUrl() != null && !"".equals(getLastUrl())) {

         ServerCommand lastCommand = getUserCommand();
         if (lastCommand != null) {
            for (ServerMethod method : lastCommand.getMethods().getList()) {
               if (method.getType() == CommandType.LOGIN) {
                  login = method.getCustomEl().get(0) + " ("
                        + method.getCustomAttr().get(0) + ")";

                  password = method.getCustomEl().get(1) + " ("
                        + method.getCustomAttr().get(1) + ")";

                  button = method.getCustomEl().get(2) + " ("
                        + method.getCustomAttr().get(2) + ")";
                  break;
               }
            }
         }

         sb.append("<div class='mt-5 '>");

         if (lastCommand != null) {
            sb.append("<div  class='mt-4 mb-4  '>");
            sb.append("Service URL: <span class='green'>" + escapeHtml(getLastUrl()) + "</span>");
            sb.append("</div>");
         }

         sb.append("<div class='mt-4 mb-4 '>");
         sb.append("");
         sb.append("</div>");

         String lhb = "Capture login" + //
               (("".equals(login)) ? " <span class='red'>NOT SELECTED</span>" : " <span class='green'>" + escapeHtml(login)
                     + "</span>");
         HtmlButton hb = addButton(lhb,
               101, null, " mt-4 mb-4 ");
         hb.setType(ButtonType.NUMBER);

         // editControls prepares element picking, and ubcIdSelector, read through
         // getUbcIdSelector, names the slot the next picked element fills.
         hb.setAction(() -> {
            cleanButtons();
            editControls();
            ubcIdSelector = "login";
            setScreen(PeigCommand.BROWSER);
         });
         sb.append(hb.html());

         String plhb = "Capture password" + //
               (("".equals(password)) ? " <span class='red'>NOT SELECTED</span>" : " <span class='green'>" + escapeHtml(password)
                     + "</span>");
         hb = addButton(plhb, 102, null, " mt-4 mb-4 ");
         hb.setType(ButtonType.NUMBER);

         hb.setAction(() -> {
            cleanButtons();
            editControls();
            ubcIdSelector = "password";
            setScreen(PeigCommand.BROWSER);
         });
         sb.append(hb.html());

         String blhb = "Capture button" + //
               (("".equals(button)) ? " <span class='red'>NOT SELECTED</span>" : " <span class='green'>" + escapeHtml(button)
                     + "</span>");
         hb = addButton(blhb, 103, null, " mt-4 mb-4 ");
         hb.setType(ButtonType.NUMBER);

         hb.setAction(() -> {
            cleanButtons();
            editControls();
            ubcIdSelector = "button";
            setScreen(PeigCommand.BROWSER);
         });
         sb.append(hb.html());

         sb.append("<hr/>");

         if (lastCommand != null) {
            // Test button
            hb = addButton("Test", 4, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            hb.setAction(() -> {
               // Test and Save both mark the command USER_TEST and drop its cached script, then
               // return to the browser and reload the page; Delete leaves an existing command as
               // it is.
               saveUserCommand("TEST", answerStr);
               cleanButtons();
               setScreen(PeigCommand.BROWSER);
               refreshResources();
               browserReload();
            });
            sb.append(hb.html());

            // Save button
            hb = addButton("Save / stop", 5, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            hb.setAction(() -> {
               saveUserCommand("SAVE", answerStr);
               cleanButtons();
               setScreen(PeigCommand.BROWSER);
               browserReload();

               refreshResources();
            });
            sb.append(hb.html());

            // Delete button
            hb = addButton("Delete", 6, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            hb.setAction(() -> {
               saveUserCommand("DELETE", answerStr);

               cleanButtons();
               setScreen(PeigCommand.BROWSER);
               browserReload();

               refreshResources();
            });
            sb.append(hb.html());

            // Export button
            hb = addButton("Export", 7, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            // Export opens the command edit page on the home server; checkServerCommands calls
            // processUserCommands when a URL containing commandEditPage loads.
            hb.setAction(() -> {
               String serverUrl = StringUtils.parseServerAddress(getMyPeigAddress());
               loadPage("https://" + serverUrl + "/dralenia-securityadmin/commandEditPage");
               setScreen(PeigCommand.BROWSER);
               refreshResources();
            });
            sb.append(hb.html());
         }
      }

      // Cancel button
      HtmlButton hb = addButton("Cancel", 0, null, " mt-4 ");
      hb.setType(ButtonType.NUMBER);

      hb.setAction(() -> {
         cleanButtons();
         browserReload();
         setScreen(PeigCommand.BROWSER);
         refreshResources();
      });
      sb.append(hb.html());

      sb.append("</div>");

      return sb.toString();
   }

   public TabControl getTabControl() {
      return tabControl;
   }

   /**
    * Every tab helper clears the search text before changing tabs.
    */
   public Tab addTab() {
      search = "";
      return getTabControl().addTab();
   }

   public Tab addTab(String url) {
      search = "";
      return getTabControl().addTab(url);
   }

   /**
    * A shadow tab is created without loading; selectTab loads its URL the first time it is
    * selected.
    */
   public void addShadowTab(String url) {
      search = "";
      getTabControl().addTab(url).setShadow(true);
   }

   /**
    * A tab tagged with a screen shows that screen; otherwise a blank tab shows MAIN and a tab with
    * a URL shows the browser, loading it now if it was still a shadow.
    */
   public Tab selectTab(String index) {
      Log.d("WebGuiPrototype", "selectTab index: " + index);

      search = "";

      Tab tab = getTabControl().selectTab(index);

      if (tab.getScreenType() != null) {
         setScreen(tab.getScreenType());
      } else {
         if (tab.getUrl() == null) {
            setScreen(PeigCommand.MAIN);
         } else {
            setScreen(PeigCommand.BROWSER);
            setDisplayMode(DisplayMode.BROWSER);
            if (tab.isShadow()) {
               tab.setShadow(false);
               loadPage(tab.getUrl());
            }
         }
      }
      return tab;
   }

   /**
    * Returns null when no tab has the index. If the closed tab was current the last tab is
    * selected, and the screen then follows whether a page is open.
    */
   public Tab closeTab(String index) {
      Tab closedTab = getTabControl().closeTab(index);
      if (closedTab == null)
         return null;

      if (closedTab.getIndex().equals(getTabControl().getCurrentTab())) {
         getTabControl().selectLastTab();
      }

      String currUrl = getTabControl().getLastUrl();
      if (currUrl == null) {
         setScreen(PeigCommand.MAIN);
      } else {
         setScreen(PeigCommand.BROWSER);
      }

      return closedTab;
   }

   public void nextTab() {
      selectTab(getTabControl().nextTab());
   }

   public void previousTab() {
      selectTab(getTabControl().previousTab());
   }

   /**
    * With no next entry the start screen is shown; otherwise history moves forward and the URL
    * loads.
    */
   public void browserForward() {
      String url = getTabControl().getNextUrl();
      if (url == null) {
         setScreen(PeigCommand.MAIN);
      } else {
         getTabControl().getCurrent().switchNextHistory();
         loadPage(url);
      }
   }

   /**
    * History moves back before the check; with no previous URL loadPage(null) runs and then MAIN
    * is shown.
    */
   public void browserBack() {
      String url = getTabControl().getPreviousUrl();
      getTabControl().getCurrent().switchPreviousHistory();
      if (url == null) {
         loadPage(null);
         setScreen(PeigCommand.MAIN);
      } else {
         loadPage(url);
      }
   }

   protected boolean canGoBack() {
      return getTabControl().canGoBack();
   }

   protected boolean canGoForward() {
      return getTabControl().canGoForward();
   }

   /**
    * reads the stored browser controls into server commands and providers
    */
   @Override
   public void readServerCommands() {
      serverCommands = new ServerCommands();

      List<BrowserControlSet> settings = getWorkflow().getPeigCoreEnv().getStore().getBrowserControl();
      providers = new ArrayList<>();
      // foundProof becomes the new setup value, and PROOFING wins in either order: WORKSPACE then
      // PROOFING goes 1 then 2, while PROOFING then WORKSPACE keeps 2 because the workspace case
      // only raises 0 to 1.
      int foundProof = 0;
      for (BrowserControlSet set : settings) {
         try {
            ServerCommand sc = parseCommand(set.getBcValue());
            if (sc != null) {

               // Disabled, user, default and template controls are forced disabled and are not
               // inserted into serverCommands, so no page ever matches them.
               if (sc.isDisabled() || sc.getType() == ControlType.USER || sc.getType() == ControlType.USER_TEST
                     || sc.getType() == ControlType.DEFAULT || sc.getType() == ControlType.TEMPLATE) {
                  sc.setDisabled(true);

                  addProviderFromBrowserControl(sc, new String(set.getBcSpid()));

                  continue;
               }

               if (sc.getType() == ControlType.PROOFING) {
                  foundProof = 2;
                  continue;
               }

               if (sc.getType() == ControlType.WORKSPACE) {
                  // The WORKSPACE command is not kept as a command either; only its URL is
                  // remembered as proofUrl.
                  proofUrl = sc.getUrl();
                  if (foundProof == 0)
                     foundProof = 1;
                  continue;
               }

               // Each inserted command takes its name from the control id and its spid from the
               // control's bytes as a String; a control that fails to parse is logged and skipped
               // while the rest still load.
               sc.setName(set.getBcId());
               sc.setSpid(new String(set.getBcSpid()));

               serverCommands.insertOrUpdate(sc);

               addProviderFromBrowserControl(sc, new String(set.getBcSpid()));
            }
         } catch (Exception e) {
            Log.e("WebGuiPrototype", e);
         }
      }

      // 0 = none, 1 = workspace command found, 2 = proofing command found
      Log.d("WebGuiPrototype", "Setup: " + getPrefs().getSetup() + " > " + foundProof);
      getPrefs().setSetup(foundProof);
   }

   /**
    * Only enabled BROWSER and INDIVIDUAL commands become apps: the name is the display name, the
    * key the command name, plus URL, scope and, when non-empty, the icon.
    */
   public void addProviderFromBrowserControl(ServerCommand sc, String spid) {
      if (sc.getType() == ControlType.BROWSER || sc.getType() == ControlType.INDIVIDUAL) {
         if (sc.getType() == ControlType.USER || sc.getType() == ControlType.USER_TEST) {
            return;
         }

         if (sc.isDisabled()) {
            return;
         }
         Provider provider = new Provider();
         provider.setName(sc.getDisplayName());
         provider.setKey(sc.getName());
         provider.setUrl(sc.getUrl());
         if (sc.getIcon() != null && !"".equals(sc.getIcon())) {
            provider.setImage(sc.getIcon());
         }
         provider.setScope(spid);

         providers.add(provider);
      }
   }


	
	/**
	 * Returns true if the url is filtered
	 * @param url - matched address
	 * @return <code>true</code> if filtered
	 */
	public boolean isFilteredUrl(String url) {
		if (url == null)
			return true;
		if (url.indexOf("dralenia-binder") > -1)
			return true;
		// Before setup reaches 2 every URL is filtered; after that, pages matching a BROWSER_TITLE
		// command or a preauth redirect pattern are kept out of history and saved sessions.
		if (getPrefs().getSetup() < 2)
			return true;

		for (ServerCommand command : getServerCommands().getServerCommands() ) {
			if (command.getType() == ControlType.BROWSER_TITLE) {
				if (checkRegex(command.getUrl(), url) == true)
					return true;
			}
			if (command.getType() == ControlType.COMMAND || 
				command.getType() == ControlType.TEMPLATE) {
				
				for (ServerMethod method : command.getMethods().getList())
					if (method.getType() == CommandType.PREAUTH)
						if (checkRegex(method.getUrlRedirect(), url) == true)
							return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the preauth method whose url matches the given url
	 * @param url - matched address
	 * @return matching preauth method or <code>null</code>
	 */
	public ServerMethod getPreAauth(String url) {
		if (url == null)
			return null;
		// A positive timer suppresses the lookup for 10 000 ms after it was set; the initial -1
		// never does. restoreTabSessions sets it to the current time, so calls within that window
		// return null.
		if (preauthTimer > 0 && System.currentTimeMillis() < preauthTimer + 10000) 
			return null;
		// Only COMMAND and TEMPLATE commands are searched, and methods already at level 2 are
		// skipped, so a completed preauthentication does not start again while its level stays 2.
		for (ServerCommand command : getServerCommands().getServerCommands() ) {
			if (command.getType() == ControlType.COMMAND || 
				command.getType() == ControlType.TEMPLATE) {
				
				for (ServerMethod method : command.getMethods().getList())
					if (method.getType() == CommandType.PREAUTH && method.getLevel() != 2)
						if (checkRegex(method.getUrl(), url) == true)
							return method;
			}
		}
		return null;
	}
	
	/**
	 * Returns true if current url is shortly after preauth
	 * @param url - matched address
	 * @return <code>true</code> if the url matches the preauth check url
	 */
	public boolean isAfterPreAuth(String url) {

		// All three pending values exist only between the preauth redirect and its check URL;
		// outside that window the answer is false.
		if (url == null || preauthReturnUrl == null || preauthMethod == null) 
			return false;

		if (checkRegex(preauthMethod.getUrlCheck(), url))
			return true;
		return false;
	}

	/**
	 * Returns browser extension method associated with the URL
	 * @param url - matched address
	 * @return matching browser extension method or <code>null</code>
	 */
	public ServerMethod getBrowserExt(String url) {

		if (url == null)
			return null;

		// Only COMMAND commands count, and the first matching BROWSER_EXT method is returned.
		for (ServerCommand command : getServerCommands().getServerCommands() ) {
			if (command.getType() == ControlType.COMMAND) {
				for (ServerMethod method : command.getMethods().getList())
					if (method.getType() == CommandType.BROWSER_EXT)
						if (checkRegex(method.getUrl(), url) == true) {
							return method;
						}
			}
		}
		return null;
	}
	
	/**
	 * Adds to browser history new entry
	 * @param guid - tab id
	 * @param url - matched address
	 * @param title - title of address
	 */
	public void addBrowserHistory(String guid, String url, String title) {

		// Filtered URLs go neither into history nor into bookmark titles; when a title is given it
		// is also passed to updateBookmark.
		if (isFilteredUrl(url))
			return;
		
		persistence.addToHistory(guid, url, title);
		if (title != null)
			persistence.updateBookmark(guid, url, title);
	}
	
	/**
	 * Returns url of the bookmark or provider matching the title (case insensitive)
	 * @param title - bookmark description or provider name
	 * @return url or <code>null</code>
	 */
	protected String findUrl(String title) {
		// Match is on equality ignoring case, not substring; bookmarks are tried before apps, e.g.
		// mail finds a bookmark described Mail before an app named mail.
		if (title == null || "".equals(title))
			return null;
		title = title.toLowerCase();
		
		// check bookmarks
		for (Bookmark bookmark : persistence.getBookmarks())
			if (bookmark.getDescription() != null && title.equals(bookmark.getDescription().toLowerCase()))
				return bookmark.getUrl();
		// check providers
		for (Provider provider : providers)
			if (provider.getName() != null && title.equals(provider.getName().toLowerCase()))
				return provider.getUrl();
		return null;
	}
	
	/**
	 * Stores to database current tabs
	 */
	public void storeTabSessions() {
		
		// Tabs with filtered URLs, which includes tabs without a URL and every tab while setup is
		// below 2, are not saved; each saved entry records whether its tab is current.
		ArrayList<SessionVO> sessions = new ArrayList<SessionVO>();
		LinkedHashMap tabs = getTabControl().getTabs();
		
		Log.d("WebGuiPrototype", ".storeTabSessions "+tabs.size());
		
		for (String guid : (Set<String>) tabs.keySet()) {
			Tab tab = (Tab) tabs.get(guid);
			if (isFilteredUrl(tab.getUrl()))
				continue;
			
			sessions.add(new SessionVO(guid, tab.getUrl(), tab.getTitle(), 
					getTabControl().isCurrent(tab)));
		}
		persistence.storeTabSessions(sessions);
	}
	
	/**
	 * Restores tabs from database
	 */
	public void restoreTabSessions() {
		
		// Rebuilds tabs from saved sessions as shadow tabs, one after another. The active session,
		// or else the last one, is loaded at once; if its URL needs preauthentication its redirect
		// loads instead and the pending state is set as in processContentUrl, with the timer
		// blocking getPreAauth for 10 000 ms.
		ArrayList<SessionVO> sessions = persistence.getSessions();
		
		Log.d("WebGuiPrototype", ".restoreTabSessions "+sessions.size());
		getTabControl().getTabs().clear();
		Tab activeTab = null;
		Tab tab = null;
		
		for (SessionVO session : sessions) {
			tab = getTabControl().addShadowTab(session.getUrl());
			// This wait has no time limit; it ends only once getBrowser() on the new tab is
			// non-null.
			while (tab.getBrowser() == null) {
				try {
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("restored tab: "+session.getUrl());
			if (session.isActive()) {
				Log.d("active tab: "+tab.getIndex());
				activeTab = tab;
			}
		}
		// fall back to the last restored tab
		if (activeTab == null)
			activeTab = tab;
		if (activeTab != null && activeTab.getUrl() != null) {
			activeTab.setShadow(false);
			getTabControl().selectTab(activeTab.getIndex());

			if (getPreAauth(activeTab.getUrl()) != null) {
				Log.d("WebGuiPrototype", "Preauth url: " + activeTab.getUrl());
				ServerMethod sm = getPreAauth(activeTab.getUrl());
				preauthReturnUrl = activeTab.getUrl();
				preauthMethod = sm;
				preauthMethod.setLevel(1);
				preauthTimer = System.currentTimeMillis();
				Log.d("WebGuiPrototype", "Preauth redirect: " + sm.getUrlRedirect());
				loadPage(sm.getUrlRedirect());
			} else {
				loadPage(activeTab.getUrl());
			}
		}
		refreshResources();
	}
	
	/**
	 * Wipe data like in factory mode
	 */
	@Override
	public void wipe() {
		
		// Resets to factory state: setup 0, no commands, an empty saved session list, wiped
		// persistence, saved settings, WELCOME as both screens, every tab closed. closeTab sets
		// the screen to MAIN or BROWSER again, and renderScreen turns MAIN back into WELCOME while
		// setup is below 2.
		proofUrl = null;
		search = "";
		searchPosition = 0;
		getPrefs().setSetup(0);
		clearContentCache();
		getServerCommands().getServerCommands().clear();

		// clear stored tab sessions
		ArrayList<SessionVO> sessions = new ArrayList<SessionVO>();
		persistence.storeTabSessions(sessions);

		// remove persistence
		persistence.wipeData();
		saveSettings();

		screenType = PeigCommand.WELCOME;
		lastScreen = PeigCommand.WELCOME;

		try {
			// Tabs are closed from a copy of the values, so the loop does not read the map while
			// closing changes it; any failure stops closing and is ignored.
			Object tabs[] = getTabControl().getTabs().values().toArray();
			for (Object tab : tabs)
				closeTab(((Tab)tab).getIndex());
		}
		catch (Exception e) {
		}
		
		refreshResources();
	}
	
	
	// Getters and setters
	
	public String getFileCss() {
		return fileCss;
	}

	public void setFileCss(String fileCss) {
		this.fileCss = fileCss;
	}

	public String getFileJs() {
		// the catalog's address is a setting, read each time the page loads the script
		return fileJs == null ? null : StringUtils.replace(fileJs, "CATALOG_ADDRESS", getCatalogAddress());
	}

	public void setFileJs(String fileJs) {
		this.fileJs = fileJs;
	}

	public String getFilejQuery() {
		return filejQuery;
	}

	public void setFilejQuery(String filejQuery) {
		this.filejQuery = filejQuery;
	}

	public String getFileSprite() {
		return fileSprite;
	}

	public void setFileSprite(String fileSprite) {
		this.fileSprite = fileSprite;
	}

	/**
	 * Fonts are indexed in insertion order; an index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public byte[] getFileFont(int offset) {
		return fileFont.get(offset);
	}

	/**
	 * Null data is ignored, so indexes count only real entries; addFileImg keeps the same rule for
	 * images.
	 */
	public void addFileFont(byte[] fileFont) {
		if (fileFont == null)
			return;
		this.fileFont.add(fileFont);
	}

	public byte[] getFileImg(int offset) {
		return fileImg.get(offset);
	}

	public void addFileImg(byte[] fileImg) {
		if (fileImg == null)
			return;
		this.fileImg.add(fileImg);
	}

	
	/**
	 * Shows the list of local factor technologies and waits for the user's choice.
	 * 
	 * @param caption - comfort factor dialog caption
	 * @param intro - comfort factor dialog intro
	 * @param message - comfort factor dialog message
	 * @param deviceSupport - offered local factor technologies
	 * @return exchange result with update local factor technology index or null for canceled
	 * @deprecated
	 */
	@Override
	@Deprecated
	public PeigLocalFactorExchange invokeLocalFactorTechnologySelector(
			String caption, String intro, String message,
			List<LocalFactorTechnology> deviceSupport) {
		Log.d("WebGuiPrototype", "invokeLocalFactorTechnologySelector");
		
		cleanButtons();
		screenType = PeigCommand.AUTH;
		setDisplayMode(DisplayMode.AUTH);
		
		StringBuilder contents = new StringBuilder();
		
		// -1 means no choice; it stays so when dialog is cleared without a button, e.g. by
		// hideDialog, and the method then returns null.
		answer = -1;
		// e.g. icons: BLUETOOTH, NFC, FINGERPRINT, FACE RECOGNITION
		int counter = 0;
		PeigCommand command = null;
		// Each technology gets an icon button and a label button sharing the number counter; only
		// the icon button is registered, and getButton finds it for either. Fingerprint and face
		// types carry CF_BIOMETRIC as input, NFC CF_NFC and bluetooth CF_BLUETOOTH.
		for (LocalFactorTechnology device : deviceSupport) {
			// one row per device
			contents.append("<div class=''>");
			
			contents.append("<div class=''>");
			String img = "";
			if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>touch id</title> <g id='touch-id' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <path d='M25.1706901,40 C26.1793458,36.919108 26.8646822,34.3176095 27.2266993,32.1955045 C27.5887164,30.0733995 27.846494,27.3415646 28.0000323,24 C28.0000323,21.790861 26.209139,20 24,20 C21.790861,20 20,21.790861 20,24 C19.9626951,24.9535226 19.9330785,25.6439342 19.9111502,26.071235 M19.5234276,30.5255341 C19.4364293,31.0905661 19.3375199,31.6472229 19.2266993,32.1955045 C18.7111655,34.746093 18.1387039,36.9059846 17.5093147,38.6751794' id='Shape' stroke='#fff' fill-rule='nonzero'></path> <path d='M29.6260342,39.0233319 C30.4943797,36.1345401 31.0657154,33.7514397 31.3400414,31.8740306 C31.4803138,30.9140456 31.6063784,29.7586774 31.7182352,28.407926 M32,24 C32,19.581722 28.418278,16 24,16 C19.581722,16 16,19.581722 16,24 C15.9504418,26.9165264 15.7949976,29.2571329 15.5336675,31.0218195 C15.2723374,32.7865061 14.8064574,34.6415227 14.1360273,36.5868691' id='Shape' stroke='#fff' fill-rule='nonzero'></path> <path d='M34.3520257,36.2624987 C35.4506752,32.657073 36,28.5695734 36,24 C36,20.7990427 34.7467021,17.8908087 32.7040515,15.7392434' id='Path' stroke='#fff' fill-rule='nonzero'></path> <path d='M29.3107139,13.2361484 C27.7097318,12.4447401 25.9068032,12 24,12 C17.372583,12 12,17.372583 12,24 C12,26.5 12,29.5 11,33.5' id='Path' stroke='#fff' fill-rule='nonzero'></path> <path d='M39.5912624,27.511666 C39.8637541,26.5044693 40,25.333914 40,24 C40,15.163444 32.836556,8 24,8 M19.8285731,8.54921382 C18.1287429,9.00701143 16.5408709,9.73784428 15.1148862,10.6917832 M12.179019,13.2172476 C9.58314773,16.0614516 8,19.8458438 8,24' id='Shape' stroke='#fff' fill-rule='nonzero'></path> <path d='M24.00001,24 C23.9789236,26.5137351 23.7418028,29.138412 23.2886478,31.8740306 M22.3747213,36.0726273 C22.1479768,36.9062416 21.7513241,38.1313862 21.1847633,39.7480612' id='Shape' stroke='#fff' fill-rule='nonzero'></path> </g> </svg>"; 
				command = PeigCommand.CF_BIOMETRIC;
			}
			else if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>face id</title> <g id='face-id' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <g id='Group' transform='translate(6.500000, 6.500000)' fill-rule='nonzero' stroke='#fff'> <path d='M35,28.8235294 L35,32 C35,33.6568542 33.6568542,35 32,35 L28.8235294,35 L28.8235294,35' id='Path'></path> <path d='M35,0 L35,3.17647059 C35,4.83332484 33.6568542,6.17647059 32,6.17647059 L28.8235294,6.17647059 L28.8235294,6.17647059' id='Path' transform='translate(31.911765, 3.088235) scale(1, -1) translate(-31.911765, -3.088235) '></path> <path d='M6.17647059,28.8235294 L6.17647059,32 C6.17647059,33.6568542 4.83332484,35 3.17647059,35 L0,35 L0,35' id='Path' transform='translate(3.088235, 31.911765) scale(-1, 1) translate(-3.088235, -31.911765) '></path> <path d='M6.17647059,0 L6.17647059,3.17647059 C6.17647059,4.83332484 4.83332484,6.17647059 3.17647059,6.17647059 L0,6.17647059 L0,6.17647059' id='Path' transform='translate(3.088235, 3.088235) scale(-1, -1) translate(-3.088235, -3.088235) '></path> </g> <line x1='16.5' y1='16.5' x2='16.5' y2='19.5' id='Path-144' stroke='#fff' fill-rule='nonzero'></line> <line x1='31.5' y1='16.5' x2='31.5' y2='19.5' id='Path-144' stroke='#fff' fill-rule='nonzero'></line> <path d='M19,35.4852814 C24.5228475,35.4852814 29,31.0081289 29,25.4852814' id='Path' stroke='#fff' fill-rule='nonzero' transform='translate(24.000000, 30.485281) rotate(45.000000) translate(-24.000000, -30.485281) '></path> <path d='M24.5,16.5 L24.5,22 C24.5,23.6568542 23.1568542,25 21.5,25 L21.5,25 L21.5,25' id='Path-146' stroke='#fff' fill-rule='nonzero'></path> </g> </svg>"; 
				command = PeigCommand.CF_BIOMETRIC;
			}
			else if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>nfc</title> <g id='nfc' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <path d='M24,11 C16.8202983,11 11,16.8202983 11,24 M24,37 C31.1797017,37 37,31.1797017 37,24' id='Shape' stroke='#fff' fill-rule='nonzero' transform='translate(24.000000, 24.000000) rotate(45.000000) translate(-24.000000, -24.000000) '></path> <path d='M23.8076118,5.80761184 C13.8664863,5.80761184 5.80761184,13.8664863 5.80761184,23.8076118 M24.1923882,42.1923882 C34.1335137,42.1923882 42.1923882,34.1335137 42.1923882,24.1923882' id='Shape' stroke='#fff' fill-rule='nonzero' transform='translate(24.000000, 24.000000) rotate(45.000000) translate(-24.000000, -24.000000) '></path> <path d='M11.352,29 L11.352,20.516 L11.38,20.516 L17.288,29 L18.548,29 L18.548,19.088 L17.54,19.088 L17.54,27.488 L17.512,27.488 L11.604,19.088 L10.344,19.088 L10.344,29 L11.352,29 Z M22.244,29 L22.244,24.31 L26.864,24.31 L26.864,23.386 L22.244,23.386 L22.244,20.012 L27.214,20.012 L27.214,19.088 L21.236,19.088 L21.236,29 L22.244,29 Z M33.514,29.252 C33.9246667,29.252 34.3143333,29.2053333 34.683,29.112 C35.0516667,29.0186667 35.3946667,28.8903333 35.712,28.727 C36.0293333,28.5636667 36.3116667,28.37 36.559,28.146 C36.8063333,27.922 37.014,27.684 37.182,27.432 L37.182,27.432 L36.356,26.844 C36.1693333,27.1333333 35.9663333,27.3736667 35.747,27.565 C35.5276667,27.7563333 35.2943333,27.908 35.047,28.02 C34.7996667,28.132 34.5476667,28.2113333 34.291,28.258 C34.0343333,28.3046667 33.7753333,28.328 33.514,28.328 C32.8793333,28.328 32.31,28.2113333 31.806,27.978 C31.302,27.7446667 30.875,27.432 30.525,27.04 C30.175,26.648 29.9066667,26.193 29.72,25.675 C29.5333333,25.157 29.44,24.6133333 29.44,24.044 C29.44,23.4746667 29.5333333,22.931 29.72,22.413 C29.9066667,21.895 30.175,21.44 30.525,21.048 C30.875,20.656 31.302,20.3433333 31.806,20.11 C32.31,19.8766667 32.8793333,19.76 33.514,19.76 C33.7753333,19.76 34.0366667,19.7973333 34.298,19.872 C34.5593333,19.9466667 34.8043333,20.0446667 35.033,20.166 C35.2616667,20.2873333 35.4646667,20.4273333 35.642,20.586 C35.8193333,20.7446667 35.9593333,20.9033333 36.062,21.062 L36.062,21.062 L36.944,20.404 C36.5053333,19.844 35.978,19.4426667 35.362,19.2 C34.746,18.9573333 34.13,18.836 33.514,18.836 C32.7766667,18.836 32.093,18.9666667 31.463,19.228 C30.833,19.4893333 30.287,19.851 29.825,20.313 C29.363,20.775 29.0013333,21.3233333 28.74,21.958 C28.4786667,22.5926667 28.348,23.288 28.348,24.044 C28.348,24.8 28.4786667,25.4953333 28.74,26.13 C29.0013333,26.7646667 29.363,27.313 29.825,27.775 C30.287,28.237 30.833,28.5986667 31.463,28.86 C32.093,29.1213333 32.7766667,29.252 33.514,29.252 Z' id='NFC' fill='#fff' fill-rule='nonzero'></path> </g> </svg>";
				command = PeigCommand.CF_NFC;
			}
			else if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>bluetooth</title> <g id='bluetooth' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <polyline id='Path-145' stroke='#fff' fill-rule='nonzero' points='15.5 33 33.5 15 24.5 6 24.5 42 33.5 33 15.5 15'></polyline> </g> </svg>";
				command = PeigCommand.CF_BLUETOOTH;
			}
			HtmlButton button = new HtmlButton(img, counter, ButtonType.NUMBER, "");
			button.setInput(command.name());
			buttons.add(button);
			contents.append(button.html());
			
			contents.append("</div>");
			contents.append("<div class=''>");
			button = new HtmlButton(device.getStringValue(), counter, ButtonType.NUMBER, "");
			button.setInput(command.name());
			contents.append(button.html());
			contents.append("</div>");
			
			contents.append("</div>");
			counter++;
		}
		dialog = contents.append("</div>")
				.append("</div>")
				.append("</div>").toString();
		refreshResources();

		// wait On Button Click
		while (dialog != null) {
			try {
				Thread.sleep(buttonSleepTime);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		screenType = lastScreen;
		
		if (answer == -1)
			return null;
		// The answer is the row index, e.g. with NFC and bluetooth offered, answer 1 returns
		// bluetooth wrapped as a comfort-factor exchange.
		LocalFactorTechnology technology = deviceSupport.get(answer);
		if (technology == null)
			return null;
		PeigLocalFactorExchange result = new PeigLocalFactorExchange();
		result.setLocalFactorTechnologyIndex(technology);
		result.setLfType(PeigLocalFactorMain.LocalFactorIndex.COMFORT_FACTOR);
		return result;
	}

	/**
	 * Waits until a nearby bluetooth device with the expected uuid digest is found.
	 * 
	 * @param comfortMac - Base64 digest of the expected device uuid
	 * @param action - usage purpose
	 * @param transaction - transaction message and context
	 * @param cif - comfort factor interact
	 * @return uuid of the matching device, or null when canceled
	 */
	@Override	
	public byte[] htmlBluetoothConfirm(String comfortMac, String action, String transaction, String cif) {
		Log.d("WebGuiPrototype", "htmlBluetooth");
		
		initBtListening();
		
		byteAnswer = null;
		lastScreen = screenType;
		screenType = PeigCommand.AUTH;
		setDisplayMode(DisplayMode.AUTH);
		cleanButtons();
		StringBuilder contents = new StringBuilder();
		// A non-null dialog keeps the wait loop below running until it is cleared elsewhere or a
		// device matches.
		
		contents.append(addButton(getPeigRes().get_cancel(), 0, null, "btn btn-secondary  btn-1 ").html());
		dialog = contents.toString();
		
		refreshResources();
		
		// wait On Button Click
		while (dialog != null) {
			try {
				// Polls the bluetooth list once per second. Each device's uuid is hashed with
				// doBase64Digest and compared with comfortMac, and the first match ends the wait.
				Thread.sleep(1000);
				
				ArrayList<DeviceInfo> list = getBtList();
				if (list != null) {
					for (DeviceInfo uuidInfo : list) {
						// filter devices
						String uuidHash = PeigUserWorkflowHtml.doBase64Digest(uuidInfo.getUuid());
						if (uuidHash.equals(comfortMac)) {
							dialog = null;
							screenType = lastScreen;
							destroyBtListening();
							return uuidInfo.getUuid();
						}
					}
				}
			} 
			catch (InterruptedException e) {
			}
		}
		
		// Cancel (answer 0, no action) clears dialog, so the loop ends and null is returned after
		// listening stops.
		screenType = lastScreen;
		destroyBtListening();
		return null;
	}




    /**
     * Lists nearby bluetooth devices through the list marker and blocks until one is chosen or the
     * dialog closes, redrawing every second so htmlRenderBtList shows the current list. A
     * selection link stores the device uuid in byteAnswer through processSelection; that value, or
     * null, is returned.
     */
    @Override
    public byte[] htmlBluetoothSelector() {
        Log.d("WebGuiPrototype","htmlBluetoothSelector");

        byteAnswer= null;
        initBtListening();
        lastScreen= screenType;
        screenType= PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);

        cleanButtons();

        getBtList();



        String infoText= peigRes.get_lf_bt_select_device_desc();
        String selectText= peigRes.get_lf_bt_select_device();


        infoText= "<div class=' '>"+infoText+"</div>";
        selectText= "<div class=' '>"+selectText+"</div>";

        // the device list is rendered in place of the BTLIST marker
        dialog = infoText+selectText+"</div>/*BTLIST*/</div></div>";


        refreshResources();

        // wait until a device is selected or the dialog is closed
        while (byteAnswer ==null && dialog!= null) {

            try {
                Thread.sleep(1000);
                refreshResources();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        screenType= lastScreen;
        destroyBtListening();

        return byteAnswer;
    }

    /**
     * Always a new empty list here, so no device is listed or matched unless a subclass overrides
     * it.
     */
    protected ArrayList<DeviceInfo> getBtList() {
        return  new ArrayList<>();
    }

    /**
     * pinButtons is replaced on every render, so selections resolve against the devices last
     * drawn. Each device gets two SELECTION buttons, icon and name, with the same answer and uuid,
     * so processSelection finds the first and stores the same uuid either way; type 1 devices get
     * a different icon from the rest.
     */
    protected String htmlRenderBtList() {

        StringBuilder sb= new StringBuilder();

        sb.append("<div class=''>");

        sb.append("<div class=''>");

        ArrayList<DeviceInfo> btList = getBtList();

        pinButtons= new ArrayList<>();

        if (btList != null) {

            int cnt = 0;
            for (DeviceInfo device : btList) {

                sb.append("<div class=''>");

                sb.append("<div class=''>");
                HtmlButton button;
                button= addPinButton(cnt, "device-"+device.getName(), device.getUuid(), ButtonType.SELECTION);
                if (device.getType() == 1) {
                    button.setText("<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>" +
                            " <title>bluetooth</title>" +
                            " <g id='bluetooth' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd' stroke-linejoin='round'> " +
                            "<polyline id='Path-145' stroke='#ffffff' stroke-linecap='round' points='18.5 29 28.5 19 23.5 14 23.5 34 28.5 29 18.5 19'></polyline> " +
                            "<path d='M34.5,24 C38.918278,24 42.5,27.581722 42.5,32 C42.5,36.418278 38.918278,40 34.5,40 L34.5,40 L34.5,40 L34.5,24 Z' id='Rectangle' stroke='#ffffff'></path> " +
                            "<path d='M5.5,24 C9.918278,24 13.5,27.581722 13.5,32 C13.5,36.418278 9.918278,40 5.5,40 L5.5,40 L5.5,40 L5.5,24 Z' id='Rectangle' stroke='#ffffff' transform='translate(9.500000, 32.000000) scale(-1, 1) translate(-9.500000, -32.000000) '></path> " +
                            "<path d='M40,23 C40,14.163444 32.836556,7 24,7 C15.163444,7 8,14.163444 8,23' id='Path' stroke='#ffffff' stroke-linecap='round'></path> " +
                            "</g> " +
                            "</svg>");
                } else {
                    button.setText("<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>" +
                            " <title>bluetooth</title>" +
                            " <g id='bluetooth' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> " +
                            "<polyline id='Path-145' stroke='#fff' fill-rule='nonzero' points='15.5 33 33.5 15 24.5 6 24.5 42 33.5 33 15.5 15'></polyline> " +
                            "</g> " +
                            "</svg>");
                }

                sb.append(button.html());
                sb.append("</div>");

                sb.append("<div class=''>");
                button= addPinButton(cnt, "device-"+device.getName(), device.getUuid(), ButtonType.SELECTION);
                button.setText(escapeHtml(device.getName()));
                sb.append(button.html());
                sb.append("</div>");

                sb.append("</div>");

                cnt++;


            }

        }

        sb.append("</div>");

        sb.append("</div>");

        return sb.toString();
    }

    /**
     * Waits for a fingerprint by calling verifyFingerprintTouchId once a second; any result of 0
     * or more ends the wait and is returned. The chevron cancel button (answer 0, no action)
     * clears dialog, after which 0 is returned; with the base verifyFingerprintTouchId the first
     * poll already returns 0.
     */
    @Override
    public int htmlFingerprintTouchId(String dialogTitle, String dialogMessage, String cancelCaption){
        Log.d("WebGuiPrototype","htmlFingerprintTouchId");
        byteAnswer= null;
        lastScreen= screenType;
        screenType= PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);
        cleanButtons();

        StringBuilder sb= new StringBuilder();
        String firstButton = "<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>";
        sb.append(createCancelButton(firstButton,null));
        sb.append("<div class=' '>"+dialogTitle+"</div>");
        sb.append("<div class=' '>"+dialogMessage+"</div>");
        sb.append("</div>");


        dialog= sb.toString();
        sb.append(addButton(getPeigRes().get_cancel(), 0, null, "btn btn-secondary  btn-1 ").html());
        refreshResources();

        // poll until the fingerprint is verified or the dialog is closed
        while (dialog != null) {

            try {

                int res = verifyFingerprintTouchId();
                if (res >-1) {

                    dialog= null;
                    screenType= lastScreen;

                    return res;
                }

                Thread.sleep(1000);
                refreshResources();
            } catch (InterruptedException e) {
            }

        }
        dialog= null;

        screenType= lastScreen;
        return 0;

    }




    /**
     * Shows the NFC prompt, then calls verifyNfc directly on this thread and returns its result.
     * The cancel buttons' actions call cancelVerifyNfc rather than clearing dialog, since
     * verifyNfc, not a wait loop, holds this call; the base verifyNfc returns null.
     */
    @Override
    public byte[] htmlNfc(String dialogTitle, String dialogMessage, String cancelCaption){
        Log.d("WebGuiPrototype","htmlNfc");
        byteAnswer= null;
        lastScreen= screenType;
        screenType= PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);
        cleanButtons();

        StringBuilder sb= new StringBuilder();
        String firstButton = "<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>";
        sb.append(createCancelButton(firstButton,new Runnable() {
            @Override
            public void run() {
                System.out.println("this = " + this);
                cancelVerifyNfc();
            }
        }));
        sb.append("<div class=' '>"+dialogTitle+"</div>");
        sb.append("<div class=' '>"+dialogMessage+"</div>");




        dialog= sb.toString();


        sb.append(addButton(getPeigRes().get_cancel(), 0, new Runnable() {
            @Override
            public void run() {
                cancelVerifyNfc();
            }
        }, "btn btn-secondary  btn-1 ").html());

        refreshResources();

        if (dialog!= null) {
            byte[] result= verifyNfc();

            dialog= null;

            screenType= lastScreen;

            return result;
        } else {
            screenType= lastScreen;
            return null;
        }


    }


    @Override
    public char[] confirmGenericTransactionWithSelection(char[] signingName, String title, List<PeigCoreAimIdRecord> accepted) {
        lastScreen = screenType;
        screenType = PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);

        System.out.print("TODO");
        return null;
    }


    public String getUbcIdSelector() {
        return ubcIdSelector;
    }

    public void setUbcIdSelector(String ubcIdSelector) {
        this.ubcIdSelector = ubcIdSelector;
    }

    /**
     * Same as the three-argument form with no script text.
     */
    public void saveUserCommand(String type, String method) {
        saveUserCommand(type, method, null);
    }
    /**
     * With an existing user command only its first method changes: TEST and SAVE mark the command
     * USER_TEST and drop the cached script, TEST also its time, DELETE returns with nothing
     * changed, and login, password or button store the captured element in that slot. Otherwise a
     * new USER command for the current content URL is built with login and password variables and
     * one LOGIN method, its slot filled and the command inserted.
     */
    public void saveUserCommand(String type, String method, String scriptText) {
    ServerCommand serverCommand1= getUserCommand();

        if (serverCommand1!= null) {
            Iterator<ServerMethod> iterator = serverCommand1.getMethods().getList().iterator();
            // only the first method of an existing user command is updated
            if (iterator.hasNext()) {
                ServerMethod cmd = iterator.next();
                if ("TEST".equals(type)) {
                    serverCommand1.setType(ControlType.USER_TEST);
                    cmd.setCachedScript(null);
                    cmd.setCachedScriptTime(0);
                } else if ("SAVE".equals(type)) {
                    serverCommand1.setType(ControlType.USER_TEST);
                    cmd.setCachedScript(null);
                } else if ("DELETE".equals(type)) {
                    return;
                } else {
                    editMethod(cmd, type, method, scriptText);
                }
                getServerCommands().insertOrUpdate(serverCommand1);
                return;
            }
        }

        ServerCommand cmd= new ServerCommand();
        cmd.setType(ControlType.USER);
        cmd.setName(StringUtils.parseServerAddress(getContentUrl()));
        cmd.setDisplayName("User: "+ StringUtils.parseServerAddress(getContentUrl()));
        cmd.setUrl(getContentUrl());
        cmd.setSpid(StringUtils.parseServerAddress(getMyPeigAddress()));

        cmd.setSecurity(1);

        cmd.setIcon(getBrowserIcon());

        {
            ServerMethod method1 = new ServerMethod();
            method1.setUrl(getContentUrl());
            method1.initCustomScript();
            method1.setType(CommandType.LOGIN);
            cmd.setMethods(new ServerMethods());
            cmd.setVariables(new ServerVars());

            ServerVar var = new ServerVar();
            var.setName("login");
            var.setText("login");
            cmd.getVariables().getList().add(var);

            var = new ServerVar();
            var.setName("password");
            var.setText("password");
            cmd.getVariables().getList().add(var);

            cmd.getMethods().getList().add(method1);

            editMethod(method1, type, method, scriptText);

        }

        getServerCommands().insertOrUpdate(cmd);
    }

    /**
     * Maps the slot name to custom-script index 0, 1 or 2; any other type changes nothing.
     */
    private void editMethod(ServerMethod method1, String type, String method, String scriptText) {
        int idx = 0;
        if ("login".equals(type)) {
            idx = 0;
        } else if ("password".equals(type)) {
            idx = 1;
        } else if ("button".equals(type)) {
            idx = 2;
        } else {
            return;
        }

        method1.setCustomScript(idx, method, scriptText);
        method1.processCustomScript();
    }

    /**
     * First command of USER or USER_TEST type, or null when there is none.
     */
    public ServerCommand getUserCommand() {
        ServerCommand serverCommand1 = null;

        for (ServerCommand cmd : this.getServerCommands().getServerCommands()) {
            if (cmd.getType() == ControlType.USER || cmd.getType() == ControlType.USER_TEST) {
                serverCommand1 = cmd;
                break;
            }
        }
        return serverCommand1;
    }

    /**
     * Hooks with empty bodies or fixed results; being non-final, each can be overridden to supply
     * browser, sound, vibration, scanning and device behavior. With these bodies getPrefs returns
     * null, which the preference helpers above check for, and generateQRCode,
     * getBrowserCertificate and verifyNfc return null.
     */
    protected void browserBookmark() {}

    protected void browserReload() {}

    public void cancelSoundPlay() {}

    protected void cancelVerifyNfc() {}

    public void cancelVibration() {}

    protected void checkSystem() {}

    public void destroyBtListening() {}

    public void displayLoading() {}

    protected void editControls() {}

    @Override
    public void enforceHomeAim(char[] cs, String s) {}

    public void executeSrcipt(String s) {}

    public byte[] generateQRCode(String s) {
        return null;
    }

    public byte[] getBrowserCertificate() {
        return null;
    }

    protected String getBrowserIcon() {
        return null;
    }

    /**
     * Same value as CATALOG_PROD; getFileJs writes this into the served script in place of the
     * catalog placeholder.
     */
    public String getCatalogAddress() {
        return "https://app.catalog.example/workspace/find?name=";
    }

    public String getContentUrl() {
        return null;
    }

    public String getCsstResource(String s) {
        return "";
    }

    public String getFontResource(String s) {
        return "";
    }

    /**
     * Abstract, so every concrete subclass has to supply it, as it does refreshResources.
     */
    public abstract String getGovServerPrefix();

    /**
     * Same value as PEIG_DIRECTIVE; htmlCall and renderPinButtons build their links from this
     * method, so an override changes every command link.
     */
    public String getPeigDirective() {
        return "http://peigdirective";
    }

    public Prefs getPrefs() {
        return null;
    }

    protected String htmlAndroidUpdate() {
        return "";
    }

    public void initBtListening() {}

    public void initSoundPlay() {}

    public void initVibration() {}

    public boolean isSoundAlert() {
        return false;
    }

    @Override
    public boolean loadPageExternal(String s) {
        return false;
    }

    public String manageStyle() {
        return "<link rel='stylesheet' href='style.css'>";
    }

    public void onPageFinished() {}

    protected void processUserCommands() {}

    @Override
    public abstract void refreshResources();

    @Override
    public PeigReturnCode setHomeAimUrl(String s) {
        return null;
    }

    public void stopBrowserActions() {}

    /**
     * 0 counts as a finished check in htmlFingerprintTouchId, which stops waiting on any result of
     * 0 or more.
     */
    protected int verifyFingerprintTouchId() {
        return 0;
    }

    protected byte[] verifyNfc() {
        return null;
    }
}
